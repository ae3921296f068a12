/*
 * Base for tests that drive plugins through a real HostActivity under Robolectric. A test grants
 * or names what it needs, calls start, then invokes plugin methods with call. call builds a
 * request from lenient JSON and records every response answer in answers, while broadcasts land in
 * host.results. Many answers come from other threads, so await keeps turning the main looper until
 * a condition holds.
 */
package com.garvalio.fm.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts a HostActivity as a host app does, in a fresh process state, and waits for the plugins'
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    protected Application app;
    protected ActivityController<HostActivity> controller;
    protected HostActivity host;
    /** What the response handed to {@link #call} heard: "success X" or "error Y". */
    protected final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // Empties the plugin manager's list so each test begins with no plugins loaded, as a new
        // process would.
        Model.getPluginManager().getPlugins().clear();
    }

    /**
     * Each argument is one permission group, granted whole to the application shadow.
     */
    protected void grant(String[]... permissions) {
        for (String[] group : permissions) {
            shadowOf(app).grantPermissions(group);
        }
    }

    /** Names another plugin class in the app's meta-data, as a host's manifest would. */
    protected void name(String key, Class<?> plugin) {
        // Writes into the installed package's meta-data; used before start, as in BluetoothTest's
        // startWith.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, plugin.getName());
    }

    protected HostActivity start() {
        // setup takes the activity through create, start and resume; the idle after it runs
        // whatever those steps posted to the main looper.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
        idle();
        return host;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to 30 seconds. */
    protected static void await(BooleanSupplier condition) {
        // Checks after each idle and sleeps 10 ms between rounds so background threads can post
        // their work; after 30 seconds the test fails with "timed out".
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    protected static PluginRequest request(String json) throws Exception {
        PluginRequest request = new PluginRequest();
        JSONObject object = new JSONObject(json);
        // The method reference turns JSONObject.keys into an Iterable for the loop. Values keep
        // their JSON types, so a nested position stays a JSONObject. The parser is lenient, which
        // lets tests write {path: '/a.mp4'} with unquoted keys and single quotes.
        for (String key : (Iterable<String>) object::keys) {
            request.put(key, object.get(key));
        }
        return request;
    }

    protected Object call(String plugin, String method, String json) throws Exception {
        // Answers go to a synchronized list because a plugin may answer from another thread; the
        // value returned is whatever execute gives directly.
        Object result = Model.getPluginManager().getPlugin(plugin).execute(method, request(json), new PluginResponse() {
            @Override
            public void onSuccess(Object value) {
                answers.add("success " + value);
            }

            @Override
            public void onError(String message) {
                answers.add("error " + message);
            }
        });
        // One idle lets answers already posted to the main looper arrive; later ones need await.
        idle();
        return result;
    }
}
