/*
 * Sends the device's positions to the server's TrackSimulator endpoint as "TRACK" messages, using
 * device fields from MyApplication's spotSimulator. The constructor builds the URL once from
 * MyApplication's websiteUrl, so that value must be set first. send(Position) drops a position
 * when the app's current location is more than 10 seconds old; send(Position, String) sends every
 * position, stamps it with the position's own time and adds the given content. Both store the
 * position in MyApplication, hold a partial wake lock while posting, and only log failures.
 */
package com.lornerix.safety.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elvishew.xlog.XLog;
import com.lornerix.safety.gps.Position;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class TrackingController {

    private static final String TAG = TrackingController.class.getSimpleName();

    private static final int RETRY_DELAY = 30 * 1000;
    /**
     * When a send throws after lock(), unlock is skipped, and the lock then lapses on its own
     * after this timeout.
     */
    private static final int WAKE_LOCK_TIMEOUT = 120 * 1000;

    private Context context;
    private String url;
    private Handler handler;

    private boolean isOnline;
    private boolean isWaiting;
    private SharedPreferences preferences;
    private PowerManager.WakeLock wakeLock;

    private void lock() {
        wakeLock.acquire(WAKE_LOCK_TIMEOUT);
    }
    private void unlock() {
        // Checking isHeld first keeps release from throwing when the timeout has already freed the
        // lock.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public TrackingController(Context context) {
        this.context = context;
        // new Handler() binds to the looper of the constructing thread and throws on a thread
        // without a looper, so this class must be built on the main thread or another looper
        // thread.
        this.handler = new Handler();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        MyApplication myapplication = (MyApplication) this.context.getApplicationContext();

        // The path is appended directly, so websiteUrl must end with a slash; a null websiteUrl
        // yields a URL starting with "null".
        url = myapplication.getWebsiteUrl()+"Services/SpotSimulatorService.svc/TrackSimulator";
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial lock keeps the CPU running with the screen off while a request is in flight.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
    }

    public void start() {
    }

    public void stop() {
        // Removes every pending callback posted to this handler, such as the delayed runnable from
        // retry; a request already running is not stopped.
        handler.removeCallbacksAndMessages(null);
    }

    public void onPositionUpdate(Position position) {
        // Null positions are ignored. send logs as well, so each update is logged as "send" twice.
        if (position != null) {
            log("send", position);
            send(position);
        }
    }

    private void log(String action, Position position) {
        String message = action;
        if (position != null) {
            // Time is logged in whole seconds through integer division of the epoch milliseconds.
            message += " (id:" + position.getId() +
                    " time:" + position.getTime().getTime() / 1000 +
                    " lat:" + position.getLatitude() +
                    " lon:" + position.getLongitude() + ")";
        }
        Log.d(TAG, message);
    }

    public void send(Position position) {
        try {
            log("send", position);
            Calendar calNow = Calendar.getInstance();
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            calNow.setTimeZone(timeZone);
            MyApplication myapplication = (MyApplication) this.context.getApplicationContext();
            long maxAge = 10000L;

            // 当前定位超过10秒未更新则不发送
            if (calNow.getTimeInMillis() - myapplication.getCurrentLocation().getTime() > maxAge) {
                return ;
            }
            lock();
            myapplication.setCurrentPoint(position.getLongitude()+","+position.getLatitude());
            myapplication.setCurrentPosition(position);

            JSONObject spotSimulator = myapplication.getSpotSimulator();

            JSONObject messageObj = new JSONObject();
            messageObj.put("id", 0);
            // getString throws if either key is missing, which aborts the send before any request
            // is made.
            messageObj.put("messengerId", spotSimulator.getString("ESN"));
            messageObj.put("messengerName", spotSimulator.getString("DeviceName"));

            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

            // Uses the current time, not the position's time, rounded to seconds, e.g. 1500 ms
            // gives 1.5, which rounds to 2.
            messageObj.put("unixTime", Math.round(date.getTime()/1000.0) );
            messageObj.put("messageType", "TRACK");
            messageObj.put("latitude", position.getLatitude());
            messageObj.put("longitude", position.getLongitude());
            // Only a moving status of exactly 1 maps to "1"; every other status is sent as "0".
            messageObj.put("modelId", position.getMovingStatus()==1?"1":"0");// 1：运动,0:静止
            messageObj.put("showCustomMsg", "Y");


            sdf.setTimeZone(timeZone);
            // Formatted in GMT; the Z pattern writes the offset as "+0000".
            messageObj.put("dateTime", sdf.format(date));
            messageObj.put("batteryState", "GOOD");
            messageObj.put("hidden", 0);
            messageObj.put("messageContent", "");

            JSONObject jo = new JSONObject();
            // The message is sent as a JSON string nested under messageObj, not as a nested
            // object.
            jo.put("messageObj", messageObj.toString());

            String str = HttpUtil.get().remoteRequestPost(url, jo);
            // The reply is parsed only so that a non-JSON response throws and is logged; the
            // parsed result is discarded.
            new JSONObject(str);
            unlock();
        }catch(Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }
    }

    public void send(Position position,String content) {
        try {
            log("send", position);
            // Unlike send(Position), there is no staleness check, so the lock is taken for every
            // call.
            lock();

            MyApplication myapplication = (MyApplication) this.context.getApplicationContext();
            myapplication.setCurrentPoint(position.getLongitude()+","+position.getLatitude());
            myapplication.setCurrentPosition(position);
            JSONObject spotSimulator = myapplication.getSpotSimulator();

            JSONObject messageObj = new JSONObject();
            messageObj.put("id", 0);
            messageObj.put("messengerId", spotSimulator.getString("ESN"));
            messageObj.put("messengerName", spotSimulator.getString("DeviceName"));


            // Both unixTime and dateTime here come from the position's own time, not from the time
            // of sending.
            messageObj.put("unixTime", Math.round(position.getTime().getTime() / 1000.0)) ;
            messageObj.put("messageType", "TRACK");
            messageObj.put("latitude", position.getLatitude());
            messageObj.put("longitude",  position.getLongitude());
            messageObj.put("modelId", position.getMovingStatus()==1?"1":"0");// 1：运动,0:静止
            messageObj.put("showCustomMsg", "Y");

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            sdf.setTimeZone(timeZone);
            messageObj.put("dateTime", sdf.format(position.getTime()));
            messageObj.put("batteryState", "GOOD");
            messageObj.put("hidden", 0);
            messageObj.put("messageContent",content );

            JSONObject jo = new JSONObject();
            jo.put("messageObj", messageObj.toString());

            String str = HttpUtil.get().remoteRequestPost(url, jo);
            new JSONObject(str);
            unlock();
        }catch(Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }
    }

    private void retry() {
        log("retry", null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, RETRY_DELAY);
    }

}
