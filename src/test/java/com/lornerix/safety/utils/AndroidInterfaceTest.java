/*
 * Gets the AndroidInterface that MainActivity hands its page, then calls its methods as page
 * script would. It checks the effect on MyApplication, toasts, sound, dialogs, started activities
 * and notifications. Alarm tests run the main looper until a notification is posted. The remote
 * alarm test serves its alarm from TestBackend and checks the account sent with the poll.
 */
package com.lornerix.safety.utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.media.SoundPool;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lornerix.safety.R;
import com.lornerix.safety.TestBackend;
import com.lornerix.safety.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidInterfaceTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The bridge as the safety window hands it to its page. */
    private AndroidInterface bridge(String siteUrl) {
        app.setWebsiteUrl(siteUrl);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (AndroidInterface) shadowOf(webView).getJavascriptInterface("android");
    }

    private static Location fix(long time) {
        Location location = new Location("gps");
        location.setTime(time);
        return location;
    }

    private String latestNotificationText() throws InterruptedException {
        // Waits up to 10 s for the first notification, then returns the text set as its body.
        TestBackend.idleUntil(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void currentLocationIsGivenOnlyForAFixOfTheLastTenSeconds() {
        AndroidInterface bridge = bridge("http://localhost:8089/site/");
        // With no fix known, the bridge answers "0,0".
        assertEquals("0,0", bridge.getCurrentLocation());

        // The point is returned only while the stored location's time is within ten seconds of
        // now: 2 s old returns it, 11 s old falls back to "0,0".
        app.setCurrentPoint("151.2,-33.8");
        app.setCurrentLocation(fix(System.currentTimeMillis() - 2000));
        assertEquals("151.2,-33.8", bridge.getCurrentLocation());

        app.setCurrentLocation(fix(System.currentTimeMillis() - 11000));
        assertEquals("0,0", bridge.getCurrentLocation());
    }

    @Test
    public void pageCallsReachTheApp() throws Exception {
        AndroidInterface bridge = bridge("http://localhost:8089/site/");

        // "1" turns GPS upload on and "0" turns it off; "x" in between did not turn it off.
        bridge.setMotionFlag("1");
        assertTrue(app.isUploadGPS());
        bridge.setMotionFlag("x");
        assertTrue(app.isUploadGPS());
        bridge.setMotionFlag("0");
        assertFalse(app.isUploadGPS());

        bridge.saveAppParam("{\"sysNoticeVoice\":\"true\"}");
        assertEquals("{\"sysNoticeVoice\":\"true\"}", bridge.getAppParam());
        // Saving null gives back an empty string, not null.
        bridge.saveAppParam(null);
        assertEquals("", bridge.getAppParam());

        JSONObject metadata = new JSONObject(bridge.getAppMetadata());
        assertEquals("MRF Safety Lite", metadata.getString("appName"));
        assertEquals("1.0", metadata.getString("appVersion"));
        // The method list and its argument list are checked by position, so reordering either
        // fails this test.
        assertEquals("setAppAlarm", metadata.getJSONArray("appMethods").getString(5));
        assertEquals("1", metadata.getJSONArray("appMethodsArgs").getJSONObject(2).getString("flag"));

        // An empty message shows no toast.
        bridge.show("");
        assertEquals(0, ShadowToast.shownToastCount());
        bridge.show("Hello from the page");
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());

        bridge.makeSound();
        // The private pool is read by reflection. The shadow pool loads nothing itself, so the
        // load is reported by hand before the play is checked.
        Field pool = AndroidInterface.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        SoundPool soundPool = (SoundPool) pool.get(bridge);
        shadowOf(soundPool).notifyResourceLoaded(R.raw.alert, true);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.alert));
    }

    @Test
    public void navigationOpensTheNavigationAppOrSaysItIsMissing() {
        AndroidInterface bridge = bridge("http://localhost:8089/site/");
        // Clears starts made while building MainActivity, so only what goToNav starts is seen
        // below.
        shadowOf(app).clearNextStartedActivities();

        // With the navigation package missing, a dialog says it is not installed and nothing
        // starts.
        bridge.goToNav("-33.8", "151.2");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("not installed"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once that package is installed in the package manager, the same call opens its activity
        // and passes the coordinates on as the string extras they came in as.
        PackageInfo nav = new PackageInfo();
        nav.packageName = "com.mrfnav.maps.pro";
        shadowOf(app.getPackageManager()).installPackage(nav);
        bridge.goToNav("-33.8", "151.2");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.mrfnav.maps.pro", intent.getComponent().getPackageName());
        assertEquals("com.mrfnav.maps.MwmActivity", intent.getComponent().getClassName());
        assertEquals("-33.8", intent.getStringExtra("latitude"));
        assertEquals("151.2", intent.getStringExtra("longitude"));
    }

    @Test
    public void localAlarmPostsANotificationWithTheAppSound() throws Exception {
        AndroidInterface bridge = bridge("http://localhost:8089/site/");
        // An empty alarmUrl makes the alarm local, so its own alarmMsg becomes the notification
        // text.
        bridge.saveAppParam("{\"sysNoticeVoice\":\"false\"}");
        bridge.setAppAlarm("{\"alarmUrl\":\"\",\"param\":\"account\",\"interval\":60,"
                + "\"alarmCatalog\":\"2\",\"alarmMsg\":\"Check in now\"}");

        assertEquals("Check in now", latestNotificationText());
        // The channel's sound URI ends with the id of R.raw.alarm, so the app's own sound is set
        // on it.
        assertTrue(notifications.getNotificationChannel("MRFNotificationID").getSound().toString()
                .endsWith("/" + R.raw.alarm));
    }

    @Test
    public void remoteAlarmIsPolledAndPostedWhenDue() throws Exception {
        TestBackend backend = new TestBackend();
        try {
            // alarmTime is written in GMT with a Z suffix and set to now, so the alarm is due at
            // once.
            SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            backend.answer(TestBackend.SIMULATOR + "GetAlarm", "{\"FaultMessage\":{\"Code\":1},\"Result\":"
                    + "{\"alarmCatalog\":1,\"alarmMsg\":\"Shift ends\",\"alarmTime\":\"" + gmt.format(new Date()) + "\"}}");
            // The param "account" sends this user's Account with the poll, as the body check below
            // shows.
            app.setSafetyUser(new JSONObject("{\"Account\":\"acc-alice\",\"LoginName\":\"Alice\"}"));
            AndroidInterface bridge = bridge(backend.siteUrl());

            // alarmUrl is relative; the GetAlarm body check shows it was requested under the site
            // URL.
            bridge.setAppAlarm("{\"alarmUrl\":\"Services/SpotSimulatorService.svc/GetAlarm\",\"param\":\"account\","
                    + "\"interval\":60,\"alarmCatalog\":\"1\"}");

            assertEquals("Shift ends", latestNotificationText());
            assertEquals("acc-alice", backend.body("GetAlarm").getString("account"));
        } finally {
            backend.server.shutdown();
        }
    }
}
