/*
 * A bare activity that plays the host app for the plugins. It listens for their onResult
 * broadcasts, starts Model, and forwards key presses and new intents to it. Broadcasts arrive on
 * the main thread and are kept in arrival order in results.
 */
package com.garvalio.fm.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.PluginBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: Model.init before setContentView, keys and new intents passed on, and the
 * plugins' onResult broadcasts heard, each kept as "plugin key value".
 */
public class HostActivity extends Activity {

    /**
     * Public so tests can read and clear it.
     */
    public final List<String> results = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Joins the name, key and value extras with single spaces, e.g. "fm.bluetooth
            // connectBlue true".
            results.add(intent.getStringExtra("name") + " " + intent.getStringExtra("key") + " "
                    + intent.getStringExtra("value"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before Model.init so onResult broadcasts sent while plugins load, such as a
        // load-time state report, are not missed; not exported, so only this app's broadcasts
        // reach it.
        registerReceiver(receiver, new IntentFilter(PluginBase.TAG), RECEIVER_NOT_EXPORTED);
        Model.init(this);
        setContentView(new FrameLayout(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The default handling runs only when Model.onKeyDown returns false.
        return Model.onKeyDown(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Model sees the new intent after the activity's own handling.
        Model.onNewIntent(intent);
    }
}
