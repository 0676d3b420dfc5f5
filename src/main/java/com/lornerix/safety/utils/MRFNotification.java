/*
 * Broadcast receiver that turns an intent's "topic", "msg", "sysNotification" and "notificationId"
 * extras into a system notification which opens MainActivity when tapped. onReceive saves the
 * context and intent in fields and does all work on a new background thread. On Android O and
 * later it registers a high-importance channel and posts through it; earlier versions build the
 * notification directly. When sysNotification is false the bundled alarm sound plays instead of
 * the system default.
 */
package com.lornerix.safety.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.elvishew.xlog.XLog;
import com.lornerix.safety.R;
import com.lornerix.safety.activity.MainActivity;

import java.util.Random;

public class MRFNotification extends BroadcastReceiver {

    private Intent pIntent;
    private Context pContext;
    private String msg="",topic="";
    private boolean sysNotification=true;
    private int notificationId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The fields let the anonymous Runnable read this broadcast's context and intent after
        // onReceive has returned.
        pIntent=intent;pContext=context;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationManager manager = (NotificationManager) pContext.getSystemService(
                            Context.NOTIFICATION_SERVICE);
                    topic = pIntent.getStringExtra("topic");
                    msg = pIntent.getStringExtra("msg");
                    // A missing extra counts as false, which selects the custom alarm sound.
                    sysNotification = pIntent.getBooleanExtra("sysNotification", false);

                    Random random=new Random();
                    // A repeated id replaces the notification already shown with that id; without
                    // the extra a random id is used, so each broadcast usually adds a separate
                    // notification.
                    notificationId= pIntent.getIntExtra("notificationId",random.nextInt());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        // Once a channel with this id exists, creating it again does not change
                        // its sound or importance, so the sysNotification value of the first call
                        // decides the sound of later notifications on these versions.
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.enableLights(true);
                        channel.setLightColor(Color.RED);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        if (!sysNotification) channel.setSound(Uri.parse("android.resource://" +
                                        pContext.getPackageName() + "/" + R.raw.alarm),
                                Notification.AUDIO_ATTRIBUTES_DEFAULT);
                        manager.createNotificationChannel(channel);

                        Notification.Builder builder = new Notification.Builder(pContext,CHANNEL_ID);

                        // Auto-cancel removes the notification when the user taps it.
                        builder.setAutoCancel(true)
                                .setSmallIcon(R.mipmap.ic_launcher)
                                .setContentTitle(topic)
                                .setContentText(msg)
                                .setLargeIcon(BitmapFactory.decodeResource(pContext.getResources(),
                                        R.mipmap.ic_launcher))
                                .setShowWhen(true)
                                .setWhen(System.currentTimeMillis());

                        Intent intent = new Intent(pContext, MainActivity.class);
                        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares
                        // one PendingIntent that opens MainActivity. API 31+ requires a mutability
                        // flag; nothing fills in this intent, so it is immutable.
                        builder.setContentIntent(PendingIntent.getActivity(pContext, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                        Notification notification=builder.build();
                        manager.notify(notificationId, notification);
                    }else{
                        Intent intent = new Intent(pContext, MainActivity.class);
                        PendingIntent pi = PendingIntent.getActivity(pContext,0 , intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification.Builder builder = new Notification.Builder(pContext);
                        // Ongoing keeps the user from swiping it away; tapping still dismisses it
                        // through auto-cancel.
                        builder.setOngoing(true)
                                .setSmallIcon(R.drawable.logo)
                                .setAutoCancel(true)
                                .setContentTitle(topic)
                                .setContentText(msg)
                                .setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND)
                                .setContentIntent(pi);
                        // The defaults set above leave out the default sound, which would
                        // otherwise play instead of the sound set here.
                        if (!sysNotification) {
                            builder.setSound(Uri.parse("android.resource://" + pContext.getPackageName()
                                    + "/" + R.raw.alarm));
                        }else{
                            // Restores every default, including the system sound, vibration and
                            // lights.
                            builder.setDefaults(Notification.DEFAULT_ALL);
                        }
                        Notification notification = builder.build();
                        manager.notify(notificationId, notification);
                    }
                } catch (Exception e) {
                    // Any failure is only logged, and no notification appears for that broadcast.
                    XLog.e("MrfNotification:" + e);
                }
            }
        }).start();
    }

    /**
     * CHANNEL_NAME is the label users see in the app's notification settings; CHANNEL_ID binds
     * notifications to the channel.
     */
    private final String CHANNEL_ID = "MRFNotificationID";
    private final String CHANNEL_NAME = "MRFNotification";
}
