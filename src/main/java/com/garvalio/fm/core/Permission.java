/*
 * Holds named permission arrays, a merge helper, and the abstract receiver that a plugin passes to
 * PluginBase.requestPermissions. That method sets the receiver's request code and registers it on
 * TAG. Every answer then reaches every registered receiver, and each one ignores codes other than
 * its own.
 */
package com.garvalio.fm.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Permission groups that plugins ask for, and the receiver of one request's answer. The LifeFragment
 * broadcasts every answer on TAG.
 */
public final class Permission {

    public static final String TAG = Permission.class.getName();

    public static final String[] BLUETOOTH_PERMISSION = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    public static final String[] CAMERA = new String[]{Manifest.permission.CAMERA};
    public static final String[] MICROPHONE = new String[]{Manifest.permission.RECORD_AUDIO};
    public static final String[] STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Keeps order and duplicates: CAMERA merged with MICROPHONE gives [CAMERA, RECORD_AUDIO].
     * Neither argument may be null.
     */
    public static String[] merge(String[] first, String[] second) {
        String[] merged = new String[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Hears the answer to its own request code once; granted is true only when every permission was
     * granted.
     */
    public static abstract class PermissionReceiver extends BroadcastReceiver {

        /**
         * Package-private and 0 by default. PluginBase.requestPermissions sets it before
         * registering the receiver.
         */
        int requestCode;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as -1.
            if (intent.getIntExtra("requestCode", -1) != requestCode) {
                return;
            }
            // Unregisters before reporting, so each request is answered only once.
            context.unregisterReceiver(this);
            int[] grantResults = intent.getIntArrayExtra("grantResults");
            // A missing or empty result array counts as denied. For [GRANTED, DENIED] the loop
            // stops at the second entry with granted set to false.
            boolean granted = grantResults != null && grantResults.length > 0;
            for (int i = 0; granted && i < grantResults.length; i++) {
                granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
            onRequestPermissionsResult(granted);
        }

        protected abstract void onRequestPermissionsResult(boolean granted);
    }
}
