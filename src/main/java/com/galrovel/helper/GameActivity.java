package com.galrovel.helper;

import android.app.Activity;
import android.os.Bundle;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first, so the plugin receives a fully created activity.
        U3dPlugin.onCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        U3dPlugin.onPause();
    }

    @Override
    protected void onDestroy() {
        // Plugin teardown runs before super.onDestroy, while the activity is still intact.
        U3dPlugin.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        U3dPlugin.onAttachedToWindow();
    }
}
