/*
 * A test plugin registered as fm.web whose methods each try one kind of method that execute can
 * reach: a request and response pair, a name with two overloads, a permission request, activity
 * results and an async block. Everything it observes, including the activity callbacks, is added
 * to the static heard list. A new instance clears that list first, so a test reads one instance's
 * history in order. Answers leave through onResult, the response or a plain return value.
 */
package com.garvalio.fm.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A host's own "fm.web" plugin, named in the meta-data by the tests; it writes each form that
 * execute takes and keeps what reaches it.
 */
public class WebPlugin extends PluginBase {

    /**
     * Static and shared by every instance; entries are plain lines such as "onPause" or "work on
     * caller false".
     */
    public static final List<String> heard = new ArrayList<>();

    public WebPlugin() {
        // Cleared in the constructor so history from an earlier instance never carries into the
        // next one.
        heard.clear();
        // Each callback records its own name plus the one argument worth telling apart: the
        // orientation, the request and result codes, the key code or the intent action.
        new ActivityEvent() {
            @Override
            protected void onCreate() {
                heard.add("onCreate");
            }

            @Override
            protected void onPause() {
                heard.add("onPause");
            }

            @Override
            protected void onDestroy() {
                heard.add("onDestroy");
            }

            @Override
            protected void onConfigurationChanged(Configuration config) {
                heard.add("onConfigurationChanged " + config.orientation);
            }

            @Override
            protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                heard.add("onActivityResult " + requestCode + " " + resultCode);
            }

            @Override
            protected void onKeyDown(KeyEvent event) {
                heard.add("onKeyDown " + event.getKeyCode());
            }

            @Override
            protected void onNewIntent(Intent intent) {
                heard.add("onNewIntent " + intent.getAction());
            }
        };
    }

    @Override
    public String name() {
        return "fm.web";
    }

    /**
     * Records the url and isShowSearchBox arguments, which become an empty string and false when a
     * key is absent.
     */
    private void loadFromCore(PluginRequest request) {
        heard.add("loadFromCore " + request.getString("url", "") + " " + request.getBoolean("isShowSearchBox", false));
    }

    /**
     * Shares its name with the two-argument echo; its distinct return value shows a caller which
     * overload was run.
     */
    private String echo(String text) {
        return "not this one";
    }

    /**
     * Sends the same text twice, as an onResult under key echo and as the response's success, then
     * returns echoed; a missing text becomes the empty string in both.
     */
    private String echo(PluginRequest request, PluginResponse response) {
        onResult("echo", request.getString("text", ""));
        response.onSuccess(request.getString("text", ""));
        return "echoed";
    }

    private int count() {
        return heard.size();
    }

    /**
     * Asks for the camera and microphone groups in one request under code 7, and answers success
     * with the single granted flag rather than one per permission.
     */
    private void ask(final PluginResponse response) {
        requestPermissions(Permission.merge(Permission.CAMERA, Permission.MICROPHONE), 7, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                response.onSuccess(granted);
            }
        });
    }

    private void capture(final PluginResponse response) {
        // Only this start, under request code 5, has a receiver bound to the response; a result
        // code of -1 would answer "5 -1".
        startActivityForResult(new ActivityEvent.ActivityReceiver(new Intent("capture"), 5) {
            @Override
            protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                response.onSuccess(requestCode + " " + resultCode);
            }
        });
        // A second start under code 6, with nothing here bound to the response.
        startActivityForResult(new Intent("other"), 6);
    }

    private void work(final PluginRequest request, PluginResponse response) {
        // Captured before async so the block can tell whether it ran on the thread that called
        // work.
        final Thread caller = Thread.currentThread();
        // With quiet present, the response handed to async is null, so the outcome has no response
        // to go to.
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // With fail present, the block throws with the fail text as the message before
                // anything is recorded.
                if (request.has("fail")) {
                    throw new IllegalStateException(request.getString("fail", ""));
                }
                heard.add("work on caller " + (Thread.currentThread() == caller));
            }
        }, request.has("quiet") ? null : response);
    }
}
