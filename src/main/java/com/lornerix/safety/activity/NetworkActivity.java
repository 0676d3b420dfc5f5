package com.lornerix.safety.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lornerix.safety.R;

/**
 * Shown when the user can't be fetched after sign-in; Retry goes back to the login screen.
 */
public class NetworkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);

        findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in starts over from the login screen. Finishing means Back from there does
                // not return to this screen.
                startActivity(new Intent(NetworkActivity.this, loginActivity.class));
                finish();
            }
        });
    }
}
