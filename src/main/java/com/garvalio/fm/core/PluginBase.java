/*
 * Base class for plugins. Its subclasses expose methods that execute finds by name and calls by
 * reflection. The context must be set by init and the fragment by setFragment before onResult,
 * requestPermissions or startActivityForResult are used. Results go out as package-limited
 * broadcasts. Permission answers and activity results come back as broadcasts to the receivers
 * these methods register.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A plugin: loaded by the PluginManager from the manifest's meta-data, registered under name(),
 * and called by the host with execute. Its results reach the host as broadcasts on TAG.
 */
public abstract class PluginBase {

    public static final String TAG = PluginBase.class.getName();

    protected Activity context;
    private PluginManager pluginManager;
    /**
     * The fragment that requests permissions and starts activities for results. It must be set
     * before either is used.
     */
    private Fragment fragment;

    public abstract String name();

    protected void init(Activity context) {
        this.context = context;
    }

    void setPluginManager(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public Object execute(String method, PluginRequest request) {
        return execute(method, request, null);
    }

    /**
     * Runs this plugin's own method of that name, in whichever of the forms (), (request),
     * (response) and (request, response) it is written, and returns what it returns.
     */
    public Object execute(String method, PluginRequest request, PluginResponse response) {
        // getDeclaredMethods lists only this class's own methods, not inherited ones, and in no
        // set order. With overloads, the first callable one found wins.
        for (Method m : getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            boolean callable = true;
            for (int i = 0; i < types.length; i++) {
                // A parameter of any other type makes this overload uncallable, while a method
                // with no parameters is always callable. For example, (PluginRequest,
                // PluginResponse) receives [request, response].
                callable &= types[i] == PluginRequest.class || types[i] == PluginResponse.class;
                args[i] = types[i] == PluginRequest.class ? request : response;
            }
            if (!callable) {
                continue;
            }
            try {
                m.setAccessible(true);
                return m.invoke(this, args);
            } catch (Exception e) {
                // Unwraps InvocationTargetException so that the report shows what the plugin
                // method itself threw.
                error(response, method + ": " + (e instanceof InvocationTargetException ? e.getCause() : e));
                return null;
            }
        }
        // Reached when no declared method has this name and only request or response parameters.
        // Without a response, the message goes to FmLog.
        error(response, name() + " has no method " + method);
        return null;
    }

    private static void error(PluginResponse response, String message) {
        if (response != null) {
            response.onError(message);
        } else {
            FmLog.e(message);
        }
    }

    /**
     * Sends key and value to the host's own package, with this plugin's name.
     */
    protected void onResult(final String key, final Object value) {
        context.sendBroadcast(new Intent(TAG) {{
            // Limits delivery to receivers in the host's own package.
            setPackage(context.getPackageName());
            putExtra("name", name());
            putExtra("key", key);
            // The value is sent as text, so a null value arrives as "null".
            putExtra("value", String.valueOf(value));
        }});
    }

    /**
     * Answers at once when every permission is held already; otherwise asks through the
     * LifeFragment, whose answer comes back on Permission.TAG.
     */
    protected void requestPermissions(final String[] permissions, final int requestCode,
                                      Permission.PermissionReceiver receiver) {
        // Every permission must already be held. An empty array counts as granted and answers true
        // at once.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            receiver.onRequestPermissionsResult(true);
            return;
        }
        // The code is set before registering, so the receiver can match the answer to this
        // request.
        receiver.requestCode = requestCode;
        ActivityEvent.register(context, receiver, Permission.TAG);
        // Posted to the UI thread, so the caller may be on any thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.requestPermissions(permissions, requestCode);
            }
        });
    }

    protected void startActivityForResult(ActivityEvent.ActivityReceiver receiver) {
        startActivityForResult(receiver.intent, receiver.requestCode);
    }

    /**
     * The result comes back to every ActivityEvent as onActivityResult.
     */
    protected void startActivityForResult(final Intent intent, final int requestCode) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragment.startActivityForResult(intent, requestCode);
            }
        });
    }

    protected void async(AsyncBlock block, PluginResponse response) {
        async(response, block);
    }

    /**
     * Runs the block on a new thread; a throw goes to the response, or to the log without one.
     */
    protected void async(final PluginResponse response, final AsyncBlock block) {
        // Each call starts its own new thread. There is no pool and no limit.
        new Thread() {
            @Override
            public void run() {
                try {
                    block.run();
                } catch (Throwable throwable) {
                    // Only the message is reported, so a throwable without a message reports
                    // "null".
                    error(response, String.valueOf(throwable.getMessage()));
                }
            }
        }.start();
    }

    public interface AsyncBlock {
        void run() throws Throwable;
    }
}
