/*
 * Shows a splash layout with a progress bar for 1.5 seconds and then replaces itself with
 * ServersActivity.
 */
package com.dorvirex.kshlibinfatica.a;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.util.Constant;

public class SplashActivity extends BaseActivity {

    /**
     * The delay in milliseconds before the splash screen is left.
     */
    private static final int SPLASH_DURATION =1500;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progressBar=findViewById(R.id.spin_kit);
        splashScreen();
    }

    private void splashScreen() {
            // The task is posted on the main looper, so the launch runs on the UI thread after the
            // delay. finish() removes the splash from the task, so back from the next screen does
            // not return here.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent i = new Intent(getApplicationContext(), ServersActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }, SPLASH_DURATION);
    }

    /**
     * Builds a dialog that cannot be cancelled, so its only exit is the button. The button opens
     * Constant.website in a viewing app and finishes this activity.
     */
    private void piratedDialog(){
        new AlertDialog.Builder(SplashActivity.this)
                .setTitle(getString(R.string.pirated_title))
                .setCancelable(false)
                .setMessage(getString(R.string.pirated_msg))
                .setPositiveButton("Go to website", (dialog, which) -> {
                    Uri uri = Uri.parse(Constant.website);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    finish();
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }
}
