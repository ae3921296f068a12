/*
 * Drives the core through HostTest with an extra "fm.web" plugin, WebPlugin. Its heard list
 * records the events and calls it receives, and answers collects the responses. The tests cover
 * plugin loading, the forms of execute, events broadcast from the host activity, permission
 * answers, activity results, async errors, loadWeb, and the log tag. Each test starts the host
 * itself, after any grants and plugin names are set.
 */
package com.garvalio.fm.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Window;

import com.garvalio.fm.example.HostTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

public class CoreTest extends HostTest {

    /**
     * Grants the Bluetooth group and names WebPlugin under "fm.web" before the host starts.
     */
    private void startWithWeb() {
        grant(Permission.BLUETOOTH_PERMISSION);
        name("fm.web", WebPlugin.class);
        start();
    }

    private Fragment fragment() {
        return host.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG);
    }

    @Test
    public void initLoadsTheNamedPluginsAndBroadcastsOnCreate() {
        startWithWeb();
        assertTrue(host.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNotNull(fragment());
        // Four plugins: fm.web plus the host's own.
        assertEquals(4, Model.getPluginManager().getPlugins().size());
        assertEquals("fm.excel", Model.getPluginManager().getPlugin("fm.excel").name());
        assertNull(Model.getPluginManager().getPlugin("fm.none"));
        assertEquals("onCreate", WebPlugin.heard.get(0));
    }

    @Test
    public void executeRunsEachFormAndReturnsItsValue() throws Exception {
        startWithWeb();
        assertEquals(false, call("fm.bluetooth", "getOpenState", "{}"));
        assertEquals(1, call("fm.web", "count", "{}"));
        assertEquals("echoed", call("fm.web", "echo", "{text: hi}"));
        call("fm.web", "loadFromCore", "{url: u}");
        assertEquals("loadFromCore u false", WebPlugin.heard.get(1));
        assertNull(call("fm.web", "fly", "{}"));
        // A missing method is reported through the response as an error, and the call returns
        // null.
        assertEquals("[success hi, error fm.web has no method fly]", answers.toString());
        assertTrue(host.results.contains("fm.web echo hi"));
        // With no response, the same message goes to the log instead.
        Model.getPluginManager().getPlugin("fm.web").execute("fly", null);
        assertEquals("fm.web has no method fly", ShadowLog.getLogsForTag(app.getPackageName()).get(0).msg);
    }

    @Test
    public void lifecycleKeysAndNewIntentsReachEveryActivityEvent() {
        startWithWeb();
        Configuration landscape = new Configuration(host.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // ORIENTATION_LANDSCAPE is 2, which is the number expected in heard below.
        host.onConfigurationChanged(landscape);
        // KEYCODE_BACK is 4. Only this key is reported as handled; the A key below is not.
        assertTrue(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(Model.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        controller.newIntent(new Intent("again"));
        controller.pause().stop().destroy();
        idle();
        // onStart, onResume and onStop do not appear in heard, even though the controller drove
        // the stop.
        assertEquals("[onCreate, onConfigurationChanged 2, onKeyDown 4, onNewIntent again, onPause, onDestroy]",
                WebPlugin.heard.toString());
    }

    @Test
    public void permissionsAnswerOnceWithAllGrantedOnly() throws Exception {
        startWithWeb();
        call("fm.web", "ask", "{}");
        for (ShadowApplication.Wrapper heard : shadowOf(app).getRegisteredReceivers()) {
            // Every app receiver listens either for a system action or with RECEIVER_NOT_EXPORTED,
            // which checks register's flag.
            assertTrue(heard.intentFilter.getAction(0).startsWith("android.") || heard.flags == Context.RECEIVER_NOT_EXPORTED);
        }
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // Code 8 is ignored by the receiver waiting for 7. The first code-7 answer holds a denial,
        // so it reports false and unregisters. The second code-7 answer is therefore not heard.
        fragment().onRequestPermissionsResult(8, Permission.CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        fragment().onRequestPermissionsResult(7, Permission.merge(Permission.CAMERA, Permission.MICROPHONE), denied);
        idle();
        fragment().onRequestPermissionsResult(7, Permission.CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        grant(Permission.CAMERA, Permission.MICROPHONE);
        // With both permissions now held, ask answers true at once, without the fragment.
        call("fm.web", "ask", "{}");
        assertEquals("[success false, success true]", answers.toString());
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                Permission.merge(Permission.CAMERA, Permission.MICROPHONE));
    }

    @Test
    public void activityResultsReachTheirReceiverAndEveryActivityEvent() throws Exception {
        startWithWeb();
        call("fm.web", "capture", "{}");
        ShadowActivity shadow = shadowOf(host);
        // The other activity was started first with code 6, and capture with code 5.
        Intent other = shadow.getNextStartedActivityForResult().intent;
        Intent capture = shadow.getNextStartedActivityForResult().intent;
        assertEquals("capture", capture.getAction());
        // RESULT_OK (-1) reaches every ActivityEvent, but not the capture receiver, which waits
        // for code 5.
        shadow.receiveResult(other, Activity.RESULT_OK, null);
        idle();
        // RESULT_CANCELED (0) for code 5 reaches the receiver, giving "success 5 0", and the
        // general listeners too.
        shadow.receiveResult(capture, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("[success 5 0]", answers.toString());
        assertEquals("[onCreate, onActivityResult 6 -1, onActivityResult 5 0]",
                WebPlugin.heard.toString());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(app.getPackageName(), sent.getPackage());
        }
    }

    @Test
    public void asyncRunsOffTheCallerAndReportsThrows() throws Exception {
        startWithWeb();
        call("fm.web", "work", "{}");
        call("fm.web", "work", "{fail: broken}");
        call("fm.web", "work", "{fail: unheard, quiet: true}");
        // Polls until the three threads are done: the plain run, the throw reported as an error,
        // and the quiet throw that lands in the log.
        await(() -> WebPlugin.heard.contains("work on caller false") && answers.size() == 1
                && !ShadowLog.getLogsForTag(app.getPackageName()).isEmpty());
        assertEquals("[error broken]", answers.toString());
        assertEquals("unheard", ShadowLog.getLogsForTag(app.getPackageName()).get(0).msg);
    }

    @Test
    public void loadWebNeedsAnFmWebPlugin() {
        start();
        // Without an fm.web plugin, loadWeb returns false.
        assertFalse(Model.loadWeb("https://example.org", true));
        startWithWeb();
        assertTrue(Model.loadWeb("https://example.org", true));
        assertEquals("loadFromCore https://example.org true", WebPlugin.heard.get(1));
    }

    @Test
    public void fmLogWritesUnderTheHostsPackage() {
        start();
        FmLog.e("bad");
        FmLog.i("fine");
        // FmLog writes under the package tag that the host's start set, in the order of the calls.
        assertEquals("bad", ShadowLog.getLogsForTag(app.getPackageName()).get(0).msg);
        assertEquals("fine", ShadowLog.getLogsForTag(app.getPackageName()).get(1).msg);
    }
}
