/*
 * Shows the site page in a WebView with JavaScript on and an AndroidInterface registered as
 * "android", then starts GPSService. The interface is made in onCreate and released in onDestroy,
 * so it lives exactly as long as this window. The menu holds one item that reopens loginActivity
 * with a switchUser extra and finishes this window.
 */
package com.lornerix.safety.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.lornerix.safety.gps.GPSService;
import com.lornerix.safety.utils.AndroidInterface;
import com.lornerix.safety.utils.MyApplication;

/**
 * The safety window: the site's page, with the app's functions open to it as "android".
 */
public class MainActivity extends AppCompatActivity {
    private AndroidInterface androidInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication application = (MyApplication) getApplicationContext();

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Kept in a field so onDestroy can release the same instance the page was given.
        androidInterface = new AndroidInterface(this);
        webView.addJavascriptInterface(androidInterface, "android");
        setContentView(webView);
        // The URL is read from MyApplication at this moment; the tests place it there with
        // setWebsiteUrl before building the activity.
        webView.loadUrl(application.getWebsiteUrl());

        startService(new Intent(this, GPSService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        androidInterface.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Switch user");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection lands here whatever its id. The extra 1 makes loginActivity fill in a
        // remembered login without signing in, as LoginActivityTest shows.
        Intent intent = new Intent(this, loginActivity.class);
        intent.putExtra("switchUser", 1);
        startActivity(intent);
        finish();
        return true;
    }
}
