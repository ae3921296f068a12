/*
 * Builds the plugin registry from the host app's manifest meta-data. load reads each meta-data
 * value, passes those shaped like dotted class names to createObject, which instantiates direct
 * PluginBase subclasses, wires them to this manager and the lifecycle fragment, calls init, and
 * stores them by name. Any failure is caught, so a bad entry skips one plugin or leaves the
 * registry empty.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;
import java.util.regex.Pattern;

public class PluginManager {

    /**
     * Keyed by each plugin's name(); a second plugin with the same name replaces the first.
     */
    private HashMap<String, PluginBase> plugins = new HashMap<>();


    void load(Fragment fragment) {
        try {
            Activity activity = fragment.getActivity();
            PackageManager pm = activity.getPackageManager();
            // Without GET_META_DATA, metaData is null; when the manifest declares none it is also
            // null, keySet throws, the catch swallows it, and no plugins load.
            ApplicationInfo appInfo = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            Set<String> keys = bundle.keySet();
            for (String key :
                    keys) {
                Log.e("ss", "load class: " + key);
                String value = bundle.getString(key);
                // Only meta-data values that look like class names are loaded as plugins
                if (value != null && Pattern.matches("^[a-zA-Z]\\w+(\\.\\w+)+$", value)) {
                    Log.e("ss11", "load class: " + value);
                    createObject(value, fragment);
                }
            }
        } catch (Throwable e) {
        }
    }

    private void createObject(String className, Fragment fragment) {
        try {
            Class<?> pluginClass = Class.forName(className);
            Log.e("ss11", "createObject class: " + pluginClass.getSuperclass());
            // Requires PluginBase as the direct superclass, so a class extending another plugin is
            // not loaded.
            if (pluginClass.getSuperclass() == PluginBase.class) {
                // newInstance needs an accessible no-argument constructor; otherwise the exception
                // is logged and the class skipped.
                PluginBase plugin = (PluginBase) pluginClass.newInstance();
                plugin.setPluginManager(this);
                plugin.setFragment(fragment);
                plugin.init(fragment.getActivity());
                // Stored only after init returns, so a plugin whose init throws never enters the
                // map.
                plugins.put(plugin.name(), plugin);
                Log.e("TAG", "createObject-------------------" + plugin.name() + "---------" + plugins.size());
            }
        } catch (Throwable e) {
            Log.e("ss11", "load class: " + e.getMessage());
        }
    }

    public PluginBase getPlugin(String plugin) {
        return plugins.get(plugin);

    }

    /**
     * Returns the live map, so changes made by callers affect getPlugin.
     */
    public HashMap<String, PluginBase> getPlugins() {
        return plugins;
    }
}
