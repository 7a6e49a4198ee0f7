/*
 * Shows a splash layout for about two seconds from creation, then opens CaptureActivity and
 * finishes. The pending runnable is removed on pause and posted again on resume, with the delay
 * measured from creation, so a late resume opens the capture screen at once.
 */
package com.belvebex.panorama.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belvebex.panorama.PanoLog;
import com.belvebex.panorama.R;

public class SplashActivity extends Activity {

    private View splashView;
    /**
     * Creation time, used to post only the part of the two-second delay that remains.
     */
    private long activityStarted;
    private Runnable openCapture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        PanoLog.enter(this, "onCreate");
        super.onCreate(savedInstanceState);
        activityStarted = System.currentTimeMillis();
        setContentView(R.layout.splashlayout);
        splashView = findViewById(R.id.splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // show the splash for about two seconds after creation, then open the capture screen
        splashView.postDelayed(openCapture = new Runnable() {

            @Override
            public void run() {
                PanoLog.e(this, "onPreviewReady", "HIT");
                Intent intent = new Intent(SplashActivity.this, CaptureActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from the capture
                // screen does not return to it.
                finish();

            }
        }, activityStarted + 2000 - System.currentTimeMillis());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume posts it again with the time that is left
        splashView.removeCallbacks(openCapture);
    }

}
