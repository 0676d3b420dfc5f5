/*
 * Checks MainActivity's WebView set-up, its start of GPSService and its Switch user item, and
 * checks that NetworkActivity's Retry button leads back to login.
 */
package com.lornerix.safety.activity;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lornerix.safety.R;
import com.lornerix.safety.gps.GPSService;
import com.lornerix.safety.utils.AndroidInterface;
import com.lornerix.safety.utils.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SafetyWindowTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void safetyWindowLoadsTheSiteWithTheBridgeAndStartsGps() {
        // Set before building, because onCreate loads whatever URL MyApplication holds at that
        // moment.
        app.setWebsiteUrl("http://localhost:8089/site/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // MainActivity sets the WebView itself as its content view, so the WebView is the first
        // child of the content frame.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:8089/site/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("android") instanceof AndroidInterface);
        assertEquals(GPSService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A RoboMenu stands in for the menu the framework would pass, so the item added in
        // onCreateOptionsMenu can be selected directly.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Switch user", menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(loginActivity.class.getName(), login.getComponent().getClassName());
        // The default 0 would come back if the extra were missing, so 1 proves it was put.
        assertEquals(1, login.getIntExtra("switchUser", 0));
        // Opening login finishes this window, so Back can't return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retryGoesBackToLogin() {
        NetworkActivity activity = Robolectric.buildActivity(NetworkActivity.class).setup().get();
        activity.findViewById(R.id.btn_retry).performClick();
        assertEquals(loginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
