/*
 * A static info screen whose only actions are closing on its back button and reporting the screen
 * view on each resume.
 */
package com.pe.videodownloader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * The menu's "my products" screen: a title bar and a short text. Back returns home.
 */
public class MyProductActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_product_activity);
        findViewById(R.id.btnMyProductBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, so returning to the screen counts again.
        VideoDownloaderApplication.getInstance().trackScreen("My Product Screen");
    }
}
