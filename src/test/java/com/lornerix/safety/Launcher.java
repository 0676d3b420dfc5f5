/*
 * Builds whichever activity the launch intent names, grants what it asks for at start, then reads
 * or fills the login form. Without the id property it prints the title and fields with the
 * password masked. With it, it types the three properties, clicks Login and runs the main looper
 * until an activity starts or a toast shows. It then builds the started activity and, if that
 * activity's content is a WebView, prints the URL it loaded.
 */
package com.lornerix.safety;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would for a user (README: "Start the app"). With
 * -Did, -Duser and -Dpassword it signs in and prints the outcome; without them, the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The class comes from the manifest's launch intent, so this follows whatever activity the
        // app declares as its entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        // Null when nothing was asked for. Otherwise each requested permission is granted, and the
        // activity gets a result array of the same length, all granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        // Runs work posted during setup, then drops any activity start it queued, so the later
        // check sees only what Login starts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();

        String id = System.getProperty("id");
        if (id == null) {
            System.out.println(text(activity, R.id.title));
            System.out.println("identifier: " + text(activity, R.id.txt_appid));
            System.out.println("username: " + text(activity, R.id.txt_username));
            // Each character becomes an asterisk, so "secret" prints as "******" and only the
            // length shows.
            System.out.println("password: " + text(activity, R.id.txt_password).replaceAll(".", "*"));
            return;
        }
        ((TextView) activity.findViewById(R.id.txt_appid)).setText(id);
        ((TextView) activity.findViewById(R.id.txt_username)).setText(System.getProperty("user", ""));
        ((TextView) activity.findViewById(R.id.txt_password)).setText(System.getProperty("password", ""));
        activity.findViewById(R.id.btn_login).performClick();

        // Polls for up to 10 s. A started activity means sign-in went on; a toast with no start
        // means it stopped with that message.
        TestBackend.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null
                || ShadowToast.shownToastCount() > 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("login enabled: " + activity.findViewById(R.id.btn_login).isEnabled());
            return;
        }
        System.out.println("started: " + started.getComponent().getShortClassName());
        // Built from the recorded intent so its extras reach onCreate.
        Activity next = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
                .setup().get();
        ViewGroup content = next.findViewById(android.R.id.content);
        if (content.getChildAt(0) instanceof WebView) {
            System.out.println("page: " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
