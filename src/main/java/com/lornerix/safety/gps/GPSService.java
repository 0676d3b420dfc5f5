/*
 * Runs as a foreground service that listens for location fixes, stores each fix in the shared
 * MyApplication object and, once uploading is switched on, sends the latest fix to a
 * TrackingController every five minutes. onCreate builds the notification that onStartCommand
 * hands to startForeground. onStartCommand then registers this service as a listener through
 * getLocation and creates the controller. Each onLocationChanged call refreshes trackLocation,
 * which the timer thread reads, and runs a sixty-second movement check that sets moveStatus; the
 * timer copies moveStatus into every Position it sends. onDestroy removes the listener and cancels
 * the timer.
 */
package com.lornerix.safety.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.elvishew.xlog.XLog;
import com.lornerix.safety.R;
import com.lornerix.safety.utils.MyApplication;
import com.lornerix.safety.utils.TrackingController;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GPSService extends Service implements LocationListener {

    private static final String TAG = "ContentValues";

    private Context mContext;
    /**
     * Written only by getLocation from getLastKnownLocation; onLocationChanged's parameter has the
     * same name, so listener updates never reach this field, and getLatitude and getLongitude
     * reflect only the fix cached here.
     */
    Location location; // location
    /**
     * Stays 0.0 until a non-null fix is cached, and keeps its last value when location is null.
     */
    double latitude; // latitude
    double longitude; // longitude
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 5000; // 5 seconds
    // Declaring a Location Manager
    protected LocationManager locationManager;

    /**
     * Set by getLocation; canGetLocation becomes true only on the GPS-provider branch and is never
     * set back to false.
     */
    boolean isGPSEnabled = false;
    // flag for network status
    boolean isNetworkEnabled = false;
    // flag for GPS status
    boolean canGetLocation = false;
    /**
     * Built once in onCreate; notification is what startForeground shows, so onCreate must run
     * before onStartCommand.
     */
    Notification.Builder builder;
    Notification notification;
    /**
     * Both are assigned in onStartCommand; onLocationChanged dereferences application, so it
     * relies on onStartCommand having run first.
     */
    private MyApplication application;
    private TrackingController trackingController;
    /**
     * Stays null until the first fix that arrives while both upload flags are true; the null check
     * keeps it to one timer per service instance.
     */
    private Timer trackTimer;
    /**
     * Written on the listener's thread and read by the timer thread, so the timer always sends the
     * most recent fix, not the one current when it was scheduled.
     */
    private Location trackLocation;
    private int times = 0;
    /**
     * Anchor time and place of the movement window used by onLocationChanged.
     */
    private Date startDate;
    private Location startLocation;
    private Date lastTimeInterval;
    private Location lastLocation;
    /**
     * 1 after the last check found the device more than 20 m from the anchor, 0 after it found it
     * within 20 m; starts at 0.
     */
    private int moveStatus = 0;

    private final String CHANNEL_ID = "MRFSafetyLiteID";
    private final String CHANNEL_NAME = "MRFSafetyLite";

    //constructor method
    public GPSService(Context context) {
        // onStartCommand replaces this context with the application context.
        this.mContext = context;
    }

    /**
     * The framework creates services through a no-argument constructor, so this one is what runs
     * when the service is started by intent.
     */
    public GPSService(){

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a notification must name a registered channel, so the channel is created
        // before the builder refers to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            // Set the Notification Channel for the Notification Manager.
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).
                    createNotificationChannel(mChannel);

            builder = new Notification.Builder(this, CHANNEL_ID);
            notification = builder.setSmallIcon(R.mipmap.ic_launcher).setContentText("GPS Services running")
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                    .build();
        }else{
            // Older platforms have no channels; ongoing and maximum priority are set on the
            // builder instead.
            builder = new Notification.Builder(this);
            builder.setOngoing(true);
            builder.setContentText("GPS Services running").setSmallIcon(R.mipmap.ic_launcher);
            builder.setPriority(Notification.PRIORITY_MAX);
            notification = builder.build();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getLocation calls getSystemService on mContext, so mContext must be set before
        // getLocation runs.
        mContext = this.getApplicationContext();
        application = (MyApplication) this.mContext.getApplicationContext();
        // Promotes the service with notification id 1, using the notification built in onCreate.
        startForeground(1, notification);
        getLocation();
        trackingController = new TrackingController(this.mContext);
        return super.onStartCommand(intent, Service.START_FLAG_REDELIVERY, startId);
    }

    /**
     * Returns null without either location permission. With GPS on, it registers for GPS updates
     * and caches the GPS last-known fix. With GPS off, it registers with the network provider only
     * while no fix is cached; for example, once location is non-null and GPS stays off, a call
     * registers nothing and returns the cached fix. The last-known fix can itself be null.
     */
    public Location getLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (!isGPSEnabled) {
                if (location == null) {
                    // A 5000 ms interval with a 0 m minimum distance asks for updates about every
                    // five seconds, whether or not the device moves.
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
            }else {
                this.canGetLocation = true;
                // Get location from the GPS provider
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("GPS Enabled", "GPS Enabled");
                    if (locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a null mContext or a revoked permission, is logged to both
            // loggers and the method still returns the current location field.
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }

        return location;
    }/**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     */
    public void stopUsingGPS(){
        // Removes only the listener; the upload timer keeps running and keeps sending the last
        // trackLocation.
        if(locationManager != null){
            locationManager.removeUpdates(GPSService.this);
        }
    }/**
     * Function to get latitude
     * */

    public double getLatitude(){
        // Refreshes the cached coordinate from the cached fix; with no fix it returns the previous
        // value, 0.0 at first.
        if(location != null){
            latitude = location.getLatitude();
        }
        // return latitude

        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to check GPS enabled
     * @return boolean
     * */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, but every binder's getService returns this same
        // service instance, so in-process clients share its state.
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public GPSService getService(){
            return GPSService.this;
        }

    }
    @Override
    public void onLocationChanged(final Location location) {
        Log.d(TAG, new Date().toString());
        Log.d(TAG, location.getLatitude() + ";" + location.getLongitude());
        // Stored as "longitude,latitude"; for example longitude 103.8 and latitude 1.3 give
        // "103.8,1.3".
        String newPoint = location.getLongitude() + "," + location.getLatitude();

        //fixed current point.
        application.setCurrentPoint(newPoint);

        trackLocation = location;
        application.setCurrentLocation(location);

        // isSafetyFlag is checked only here, when the timer is created; isUploadGPS is checked
        // here and again on every tick, so turning it off pauses sending without stopping the
        // timer.
        if (application.isUploadGPS() && application.isSafetyFlag() && trackTimer == null) {
            trackTimer = new Timer();

            // Scheduled with a 300000 ms delay and period, so the first send comes five minutes
            // after creation and one follows every five minutes.
            TimerTask trackTask = new TimerTask() {
                @Override
                public void run() {
                    if (trackLocation != null) {
                        // Builds the Position from the latest fix and tags it with the current
                        // moveStatus.
                        Position p = new Position(trackLocation);
                        p.setMovingStatus(moveStatus);
                        if (application.isUploadGPS())
                            trackingController.send(p);
                    }
                }
            };
            //last 300 seconds, 5 minutes
            trackTimer.schedule(trackTask, 300000, 300000);
        }
        // The first fix sets the anchor. A fix arriving 60 s or more after the anchor time is
        // compared with the anchor: within 20 m sets moveStatus to 0 and keeps the anchor, so the
        // window keeps growing; beyond 20 m sets it to 1 and re-anchors. For example, a fix 65 s
        // after the anchor and 30 m away gives 1 and a new anchor, and later fixes within 60 s of
        // it leave moveStatus at 1.
        if (startDate == null) {
            startDate = new Date();
            startLocation = location;
        } else if ((new Date().getTime() - startDate.getTime()) / 1000 >= 60) {
            // A fresh Location carrying only the anchor's coordinates, so distanceTo measures just
            // the straight-line distance in metres.
            Location compareLocation = new Location("start");
            compareLocation.setLatitude(startLocation.getLatitude());
            compareLocation.setLongitude(startLocation.getLongitude());

            if (location.distanceTo(compareLocation) <= 20) {
                XLog.v("speed is lower than 20 " + new Date());
                moveStatus = 0;
            } else {
                startDate = new Date();
                startLocation = location;
                moveStatus = 1;
            }
        }

    }

    /**
     * Required by LocationListener; provider and status changes are ignored.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public void onDestroy() {
        // Removes the foreground notification, the listener and the timer; nulling the fields lets
        // a later getLocation or fix on this instance create them again.
        super.onDestroy();
        stopForeground(true);
        if(locationManager != null){
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        if (trackTimer != null) {
            trackTimer.cancel();
            trackTimer = null;
        }
        XLog.e("Service has been killed");
    }

    private Notification buildForegroundNotification() {
        Notification.Builder b;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b=new Notification.Builder(this, createNotificationChannel());
        }
        else {
            b=new Notification.Builder(this);
        }

        b.setOngoing(true);
        b.setContentTitle(getString(R.string.app_name)).setContentText("GPS Services running")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(getString(R.string.app_name) + " is running");

        b.setPriority(Notification.PRIORITY_MAX);

        return(b.build());
    }

    private String createNotificationChannel() {
        return("my_service");
    }
}
