/*
 * Lets subclasses react to the host activity's events, which arrive as broadcasts on TAG and are
 * dispatched by reflection to the method they name. init must run before any instance is made,
 * because each instance takes its context from the static activity when it is built. The
 * constructor registers the instance, and it stays registered until unregister is called.
 * ActivityReceiver narrows this to a single activity result and drops everything else.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.Method;

/**
 * Hears the host's lifecycle broadcasts on TAG from the moment it is created. Each broadcast names
 * a method, which is called on this object with the "args" values in the order of the "keys" array.
 */
public class ActivityEvent {

    public static final String TAG = ActivityEvent.class.getName();

    private static Activity activity = null;

    /**
     * Copies the static activity when the instance is built, so a later init never changes an
     * instance that already exists.
     */
    private final Context context = activity;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            call(intent.getStringExtra("method"), intent.getBundleExtra("args"));
        }
    };

    public static void init(Activity activity) {
        ActivityEvent.activity = activity;
    }

    public ActivityEvent() {
        register(context, receiver, TAG);
    }

    /**
     * Registers for the action so that, from Android 13 on, no other app can send it to receiver.
     */
    static void register(Context context, BroadcastReceiver receiver, String action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    void unregister() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Builds the argument list from args in the order of its "keys" array. If args is null or has
     * no keys, the list is empty and only a method with no parameters can match. For example, keys
     * ["requestCode", "resultCode", "data"] give three values and select onActivityResult.
     */
    void call(String name, Bundle args) {
        String[] keys = args == null ? null : args.getStringArray("keys");
        Object[] values = new Object[keys == null ? 0 : keys.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = args.get(keys[i]);
        }
        // Searches the concrete class first and then each superclass up to Object, so an override
        // wins over the empty default here. Only the name and the parameter count are matched, not
        // the types.
        for (Class<?> type = getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == values.length) {
                    try {
                        method.setAccessible(true);
                        method.invoke(this, values);
                    } catch (Exception e) {
                        // The logged cause is whatever the invoked method threw.
                        FmLog.e(name + ": " + e.getCause());
                    }
                    // Returns after the first match even if the invoke failed. A name that matches
                    // no method is ignored without a log.
                    return;
                }
            }
        }
    }

    protected void onCreate() {
    }

    protected void onStart() {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onStop() {
    }

    protected void onDestroy() {
    }

    protected void onConfigurationChanged(Configuration config) {
    }

    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
    }

    protected void onKeyDown(KeyEvent event) {
    }

    protected void onNewIntent(Intent intent) {
    }

    /**
     * Hears the result of the one activity that it starts, through PluginBase.startActivityForResult,
     * and stops listening then.
     */
    public static abstract class ActivityReceiver extends ActivityEvent {

        /**
         * Both are read by PluginBase.startActivityForResult to start the activity this receiver
         * waits for.
         */
        final Intent intent;
        final int requestCode;

        public ActivityReceiver(Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }

        @Override
        void call(String name, Bundle args) {
            // Any other method name, or a result for another request code, is dropped.
            // Unregistering before dispatch means a second result with the same code is not heard.
            if ("onActivityResult".equals(name) && args.getInt("requestCode") == requestCode) {
                unregister();
                super.call(name, args);
            }
        }

        @Override
        protected abstract void onActivityResult(Integer requestCode, Integer resultCode, Intent data);
    }
}
