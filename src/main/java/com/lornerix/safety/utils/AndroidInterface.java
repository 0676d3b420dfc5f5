/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface, linking the page to the
 * shared MyApplication state, an alarm sound, local notifications and an alarm poller. The
 * constructor registers an MRFNotification receiver for local broadcasts with the action
 * "MRFSafetyLiteNotify". Every alarm path delivers its message by sending that action with topic,
 * msg, sysNotification and notificationId extras. setAppAlarm either broadcasts a local alarm at
 * once or starts a timer that posts the user's account to a server and broadcasts when the reply
 * shows an alarm is due. release cancels that timer and unregisters the receiver.
 */
package com.lornerix.safety.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.elvishew.xlog.XLog;
import com.google.gson.Gson;
import com.lornerix.safety.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class AndroidInterface {

    private static final String TAG = "ContentValues";

    /**
     * Set only by the context constructor; the bridge methods all read it, so an instance made
     * with the no-argument constructor cannot serve them.
     */
    private Context mContext;
    /**
     * Copied into each broadcast's sysNotification extra; true until setAppAlarm reads a stored
     * app param.
     */
    boolean sysNoticeVoice = true;
    private MRFNotification mrfNotification;
    private IntentFilter intentFilter;
    public LocalBroadcastManager localBroadcastManager;

    /**
     * Created lazily by the first makeSound call.
     */
    private SoundPool soundPool;
    private int soundID;
    /**
     * Poll period in milliseconds, 60000 by default; setAppAlarm replaces it with interval seconds
     * times 1000.
     */
    int timerInterval =  1 * 60 * 1000;
    /**
     * Limits a scheduled server alarm to one broadcast per alarm time; reset when the time changes
     * or comes back empty.
     */
    private int notifyCount = 0;

    public AndroidInterface(){

    }

    /**
     * The receiver is registered here and stays registered until release, so every instance made
     * this way needs a matching release.
     */
    public AndroidInterface(Context context){
        mContext = context;
        mrfNotification = new MRFNotification();
        intentFilter = new IntentFilter("MRFSafetyLiteNotify");
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
        }
        localBroadcastManager.registerReceiver(mrfNotification, intentFilter);
    }

    @JavascriptInterface
    public String getCurrentLocation() {
        // Returns "0,0" unless a point exists and its fix is at most 10 s old; for example a fix
        // taken 12000 ms ago gives "0,0". Epoch milliseconds do not depend on time zone, so the
        // GMT setting has no effect on the comparison. The point keeps the "longitude,latitude"
        // order stored by the location service.
        String result = "0,0";
        MyApplication application = (MyApplication) mContext.getApplicationContext();
        String currentPoint = application.getCurrentPoint();
        if (currentPoint != null) {
            Location currentLocation = application.getCurrentLocation();
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
            if(c.getTimeInMillis() - currentLocation.getTime() <= 1000 * 10){
                result = application.getCurrentPoint();
            }
        }
        return result;
    }

    @JavascriptInterface
    public void show(String str){
        // Null or empty text shows no toast.
        if(StringUtils.isNotEmpty(str)) {
            Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
        }
    }

    @JavascriptInterface
    public void setCurrentUser(String user){
        Toast.makeText(mContext, "setCurrentUser", Toast.LENGTH_LONG).show();
        if(StringUtils.isNotEmpty(user)) {
            MyApplication application = (MyApplication) mContext.getApplicationContext();
        }
    }

    @JavascriptInterface
    public void updateTraccarPosition() {
        MyApplication application = (MyApplication) mContext.getApplicationContext();
    }

    @JavascriptInterface
    public void makeSound(){
        // The first call loads the sound and plays it from the load-complete listener, because a
        // sample cannot play before it is loaded; later calls play the stored sound ID directly at
        // 0.6 volume on both channels, once, at normal rate.
        if(soundPool == null){
            // At most five streams at a time, on the alarm audio stream.
            soundPool = new SoundPool(5, AudioManager.STREAM_ALARM, 5);
            soundID = soundPool.load(mContext, R.raw.alert, Integer.MAX_VALUE);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.play(soundID, 0.6f, 0.6f, 1, 0, 1.0F);
                }
            });
        }else{
            soundPool.play(soundID, 0.6f, 0.6f, 1, 0, 1.0F);
        }
    }

    @JavascriptInterface
    public void setMotionFlag(String flag){
        MyApplication application = (MyApplication) mContext.getApplicationContext();
        // Only "1" and "0" change the flag; any other value, null included, leaves it as it is.
        // The location service checks this flag on every upload tick.
        if("1".equals(flag)){
            application.setUploadGPS(true);
        }else if("0".equals(flag)){
            application.setUploadGPS(false);
        }
    }

    @JavascriptInterface
    public String getAppMetadata(){
        // Gson writes the object's four fields: appName, appVersion, appMethods and
        // appMethodsArgs.
        AppMetaData metaData = new AppMetaData(mContext);
        return new Gson().toJson(metaData);
    }

    @JavascriptInterface
    public String getAppParam() {
        String getValue = "";
        try{
            MyApplication application = (MyApplication) mContext.getApplicationContext();
            // On any exception the empty string is returned.
            getValue = application.getAppParam();

        }catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }
        return getValue;
    }
    @JavascriptInterface
    public void saveAppParam(String scVal) {
        try{
            MyApplication application = (MyApplication) mContext.getApplicationContext();
            // Null is stored as the empty string, so getAppParam and the empty check in
            // setAppAlarm never see null from this path.
            if (scVal!=null) {
                application.setAppParam(scVal);
            } else {
                application.setAppParam("");
            }
        }catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }
    }
    /**
     * These four fields are shared between setAppAlarm and the poll task. A later call replaces
     * the URL, param name and callback, and the running timer picks them up on its next tick.
     */
    private String requestUrl = "";
    private String requestParam = "";
    private  Timer requestTimer;
    private Callback callback;
    @JavascriptInterface
    public void setAppAlarm(String scVal){
        try {
            // Expects the JSON keys alarmUrl, param, interval and alarmCatalog, plus alarmMsg for
            // a local alarm. A missing key throws to the outer catch, which only logs, and fields
            // already set stay changed. For example
            // {"alarmUrl":"/a","param":"p","interval":30,"alarmCatalog":"1"} sets requestUrl to
            // the website URL plus "/a" and a 30000 ms poll period.
            JSONObject jsonObject = new JSONObject(scVal);
            MyApplication application = (MyApplication) mContext.getApplicationContext();
            requestUrl = application.getWebsiteUrl() + jsonObject.getString("alarmUrl");
            requestParam = jsonObject.getString("param");
            String appParam = application.getAppParam();
            // parseBoolean is true only for "true" in any case, and a missing sysNoticeVoice key
            // gives false; an empty app param keeps the previous value.
            if(!appParam.equalsIgnoreCase("")) {
                try {
                    JSONObject newJSONObj = new JSONObject(appParam);
                    String noticeVoice = newJSONObj.getString("sysNoticeVoice");
                    sysNoticeVoice = Boolean.parseBoolean(noticeVoice);
                }catch (Exception e){
                    sysNoticeVoice = false;
                }
            }

            // Used only when the poll timer is first created; later calls do not change the period
            // of a running timer.
            timerInterval = 1000 * jsonObject.getInt("interval");
            //alarm in local
            if(jsonObject.getString("alarmCatalog").equalsIgnoreCase("2")){
                // Catalog "2" is a local alarm, broadcast at once without polling. The ID is the
                // epoch time in seconds cast to int, so two alarms in the same second share an ID.
                long sinceEpoch = Calendar.getInstance().getTimeInMillis();
                sinceEpoch /= 1000;
                int notificationId = (int) sinceEpoch;

                String alarmMsg = jsonObject.getString("alarmMsg");
                Intent broadcastIntent = new Intent("MRFSafetyLiteNotify");
                broadcastIntent.putExtra("topic", "");
                broadcastIntent.putExtra("msg", alarmMsg);
                broadcastIntent.putExtra("sysNotification", sysNoticeVoice);
                broadcastIntent.putExtra("notificationId", notificationId);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }else {
                //alarm from remote
                callback = new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                        XLog.e("Error:", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The reply wraps JSON text in "d"; inside it, FaultMessage.Code equal to
                        // 1 means success, and Result is itself JSON text holding alarmCatalog,
                        // alarmMsg and, for scheduled alarms, alarmTime. Any parse error is logged
                        // and the poll ends.
                        String responseStr = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseStr);
                            JSONObject jsonResult = new JSONObject(jsonObject.getString("d"));
                            JSONObject faultResult = jsonResult.getJSONObject("FaultMessage");
                            int code = faultResult.getInt("Code");
                            if (code == 1) {
                                JSONObject result = new JSONObject(jsonResult.getString("Result"));
                                int alarmCatalog = result.getInt("alarmCatalog");
                                String alarmMsg = result.getString("alarmMsg");

                                // An immediate alarm is broadcast on every poll whose reply has
                                // catalog 2; notifyCount is not consulted here.
                                if (alarmCatalog == 2) {
                                    long sinceEpoch = Calendar.getInstance().getTimeInMillis();
                                    sinceEpoch /= 1000;
                                    int notificationId = (int) sinceEpoch;

                                    Intent broadcastIntent = new Intent("MRFSafetyLiteNotify");
                                    broadcastIntent.putExtra("topic", "");
                                    broadcastIntent.putExtra("msg", alarmMsg);
                                    broadcastIntent.putExtra("sysNotification", sysNoticeVoice);
                                    broadcastIntent.putExtra("notificationId", notificationId);
                                    localBroadcastManager.sendBroadcast(broadcastIntent);
                                } else {
                                    String alarmTime = result.getString("alarmTime");
                                    // An empty time means no scheduled alarm, so the counter is
                                    // cleared so the next alarm time can fire.
                                    if (alarmTime.equalsIgnoreCase("")) {
                                        notifyCount = 0;
                                        return;
                                    }
                                    // The first time seen becomes the stored time; a different
                                    // time resets the counter and replaces it, letting the new
                                    // alarm fire once.
                                    if (application.getDefaultExpireTime().equalsIgnoreCase("")) {
                                        application.setDefaultExpireTime(alarmTime);
                                    }

                                    if (!alarmTime.equalsIgnoreCase(application.getDefaultExpireTime())) {
                                        notifyCount = 0;
                                        application.setDefaultExpireTime(alarmTime);
                                    }

                                    // Now is formatted and re-parsed so that it drops
                                    // milliseconds, like the alarm time. Integer division
                                    // truncates toward zero, so any difference under 60000 ms
                                    // either way gives 0; for example alarm 10:05:00 with now
                                    // 10:04:30 gives 30000 ms and 0, and now 10:05:40 also gives
                                    // 0. A poll must land inside that window, just under two
                                    // minutes wide, for the alarm to fire.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    Date alarmDate = sdf.parse(alarmTime);
                                    Date d = sdf.parse(sdf.format(new Date()));
                                    long diff = alarmDate.getTime() - d.getTime();
                                    long diffMinutes = diff / (60 * 1000);

                                    if (diffMinutes == 0 && notifyCount == 0) {
                                        notifyCount += 1;
                                        // The ID is the current time in whole seconds, cast to
                                        // int.
                                        long sinceEpoch = d.getTime();
                                        sinceEpoch /= 1000;
                                        int notificationId = (int) sinceEpoch;

                                        Intent broadcastIntent = new Intent("MRFSafetyLiteNotify");
                                        broadcastIntent.putExtra("topic", "");
                                        broadcastIntent.putExtra("msg", alarmMsg);
                                        broadcastIntent.putExtra("sysNotification", sysNoticeVoice);
                                        broadcastIntent.putExtra("notificationId", notificationId);
                                        localBroadcastManager.sendBroadcast(broadcastIntent);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            XLog.e("Error:", e);
                        }
                    }
                };
                // Only the first non-local call creates the timer; the first poll runs at once,
                // with a delay of 0.
                if(requestTimer == null) {
                    requestTimer = new Timer();
                    TimerTask requestTask = new TimerTask() {
                        @Override
                        public void run() {
                            // With an empty URL the tick does nothing.
                            if(!requestUrl.isEmpty()) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    // The body has a single key, the param name, mapped to the
                                    // stored user's Account. A null user or a missing Account
                                    // throws and is logged, and that tick sends nothing.
                                    JSONObject userObj = application.getSafetyUser();
                                    jsonObject.put(requestParam, userObj.getString("Account"));
                                    // The callback field is read at each tick, so the latest
                                    // callback set by setAppAlarm handles the reply.
                                    HttpUtil.get().postBody(requestUrl, jsonObject, callback);
                                } catch (Exception e) {
                                    Log.e(TAG, Log.getStackTraceString(e));
                                    XLog.e("Error:", e);
                                }
                            }
                        }
                    };
                    requestTimer.schedule(requestTask, 0, timerInterval);
                }
            }
        }catch (Exception e){
            Log.e(TAG, Log.getStackTraceString(e));
            XLog.e("Error:", e);
        }
    }

    @JavascriptInterface
    public void goToNav(String latitude, String longitude){
        try {
            String packageName = "";

            PackageManager packageManager = mContext.getPackageManager();
            List<PackageInfo> packageList = packageManager.getInstalledPackages(0);

            if (packageList != null) {
                for (int i = 0; i < packageList.size(); i++) {
                    PackageInfo packageInfo = packageList.get(i);
                    String sName = packageInfo.packageName;
                    String sNameL = sName.toLowerCase();

                    int iFind = sNameL.indexOf("com.mrfnav.maps");
                    if (iFind <= -1) {
                        continue;
                    }
                    packageName = sName;
                    break;
                }

                if (packageName.isEmpty()) {
                    showMessageDialog("Message", "The MRF Navigation app is not installed, please download it from google play");
                    return;
                }

                ComponentName name = new ComponentName(packageName, "com.mrfnav.maps.MwmActivity");
                Intent intent = new Intent(Intent.ACTION_MAIN);
                Bundle bundle = new Bundle();
                bundle.putString("latitude", latitude);
                bundle.putString("longitude", longitude);
                intent.putExtras(bundle);
                intent.setComponent(name);
                mContext.startActivity(intent);
            }
        }catch (Exception e) {
            showMessageDialog("Message", "The MRF Navigation app is not installed, please download it from google play");
        }

    }

    /**
     * Ends the remote alarm's polling and the notification receiver, when the page's window goes.
     */
    public void release() {
        // Cancelling stops later polls; a poll already running is allowed to finish.
        if (requestTimer != null) {
            requestTimer.cancel();
        }
        localBroadcastManager.unregisterReceiver(mrfNotification);
    }

    /**
     * Shows a dialog with a single Ok button that only dismisses it.
     */
    private void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
