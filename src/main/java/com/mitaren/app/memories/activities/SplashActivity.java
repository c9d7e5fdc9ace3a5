/*
 * Forwards every launch to HomeActivity, passing the last path segment of the launching URI as the
 * "UUID" extra when there is one, then finishes so it leaves the back stack.
 */
package com.mitaren.app.memories.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = new Bundle();

        if (getIntent() != null) {

            Uri data = getIntent().getData();

            if (data != null) {

                Log.d("SplashActivity", "getIntent().getData() = " + data);
                // For a URI ending in /abc123 this gives abc123; a null or empty segment adds no
                // extra.
                String UUID = data.getLastPathSegment();

                if (UUID != null && !UUID.isEmpty()) {

                    bundle.putString("UUID", UUID);

                }
            }
        }

        Intent i = new Intent(SplashActivity.this, HomeActivity.class);
        i.putExtras(bundle);
        startActivity(i);

        // close this activity
        finish();

    } // method

} // class
