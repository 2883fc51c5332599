package com.fentero.courier;

import android.app.Activity;
import android.os.Bundle;

import com.fentero.courier.unlocker.CurrentSceneProvider;

/**
 * The app's launcher activity. It records itself so that BringToFront and Unlocker act on it.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentSceneProvider.setCurrentActivity(this);
    }
}
