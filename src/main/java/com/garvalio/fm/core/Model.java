/*
 * Sets up a host Activity for the plugin framework and turns its lifecycle, key, new-intent and
 * permission events into broadcasts scoped to the host's package. init stores the activity in
 * static state, hides the title or action bar unless a Qt activity class is present, attaches a
 * headless LifeFragment once, has PluginManager load plugins against it, then broadcasts onCreate.
 * Later LifeFragment callbacks and the static onKeyDown and onNewIntent send the same kind of
 * broadcast, with a "method" extra and an "args" Bundle whose "keys" array lists its entries in
 * order. init must run before onKeyDown or onNewIntent, which read the stored context.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Model {

    /**
     * Returns the one static manager that init fills, so it is never null but holds no plugins
     * before init has run.
     */
    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Looks up the plugin registered as "fm.qt", giving null when none was loaded.
     */
    private static PluginBase getQtApi() {
        return pluginManager.getPlugin("fm.qt");
    }

    /**
     * Written by init and read by onKeyDown and onNewIntent, so those throw NullPointerException
     * if called before init.
     */
    private static Activity context = null;
    private static PluginManager pluginManager = new PluginManager();

    public static PluginManager init(Activity context) {
        Model.context = context;

        ActivityEvent.init(Model.context);
        FmLog.init(Model.context);
        // When the Qt activity class is on the classpath the window is left untouched.
        if (!isQtContext()) {
            if (context instanceof AppCompatActivity){
                ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
            }else {
                // requestWindowFeature has to come before the content view is set, so init must
                // run before setContentView in this branch.
                Model.context.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // An empty builder enables no VM checks and replaces any VM policy set earlier, so
            // checks such as file URI exposure are off from API 24 on.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        FragmentManager fragmentManager = context.getFragmentManager();
        // Reusing a fragment found by tag after the activity is recreated keeps a second one from
        // being added and sending every event twice.
        LifeFragment fragment = (LifeFragment) fragmentManager.findFragmentByTag(LifeFragment.TAG);
        if (fragment == null) {
            fragment = new LifeFragment();
            fragmentManager.beginTransaction().add(fragment, LifeFragment.TAG).commit();
            // Running the add now attaches the fragment, so getActivity() in PluginManager.load
            // returns the activity instead of null.
            fragmentManager.executePendingTransactions();
        }
        // Plugins are created before the onCreate broadcast goes out, so they exist when it is
        // sent.
        pluginManager.load(fragment);
        context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
            setPackage(context.getPackageName());
            putExtra("method", "onCreate");
            putExtra("args", new Bundle());
        }});
        // Runs last; any reflection failure inside only prints a stack trace, so init still
        // returns the manager.
        closeAndroidPDialog();
        return pluginManager;
    }

    /**
     * Two independent reflection steps, each in its own try block, so a failure in the first does
     * not stop the second.
     */
    private static void closeAndroidPDialog() {
        try {
            Class packageClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor constructor = packageClass
                    .getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            //反射 ActivityThread 类的方法 currentActivityThread(),拿到当前 Activity 所在的 ActivityThread 对象
            Class aClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = aClass.getDeclaredMethod("currentActivityThread");
            currentActivityThread.setAccessible(true);
            //获取主线程
            Object activityThread  = currentActivityThread.invoke(null);
            // Throws NoSuchFieldException where ActivityThread has no such field; the catch below
            // absorbs it.
            Field mHiddenApiWarningShown = aClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            //给 mHiddenApiWarningShown 字段赋值为 true，表示已经有警告弹出过了
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Headless fragment that turns the host's lifecycle callbacks into ActivityEvent broadcasts.
     * Like every broadcast here, they name the host's package, so no other app hears them.
     */
    public static class LifeFragment extends Fragment {
        /**
         * Built from class names, giving "com.garvalio.fm.core.Model$LifeFragment", and used by
         * init to find an existing instance.
         */
        public static final String TAG = Model.class.getName() + "$" + LifeFragment.class.getSimpleName();
        private Activity context = null;
        private boolean isStarted = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Captured here because every later callback sends its broadcast through this
            // activity.
            context = getActivity();
            isStarted = false;
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                setPackage(context.getPackageName());
                putExtra("method", "onConfigurationChanged");
                Bundle bundle = new Bundle();
                bundle.putParcelable("config", newConfig);
                // Listing the bundle's keys gives receivers the argument order, here just
                // "config".
                bundle.putStringArray("keys", new String[]{"config"});
                putExtra("args", bundle);
            }});
            super.onConfigurationChanged(newConfig);
        }

        @Override
        public void onStart() {
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                setPackage(context.getPackageName());
                putExtra("method", "onStart");
                putExtra("args", new Bundle());
            }});

            super.onStart();
            isStarted = true;

        }

        @Override
        public void onResume() {
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                setPackage(context.getPackageName());
                putExtra("method", "onResume");
                putExtra("args", new Bundle());
            }});
            super.onResume();
        }

        @Override
        public void onPause() {
            // Pause, stop and destroy call super before broadcasting, while start and resume
            // broadcast before calling super.
            super.onPause();
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                setPackage(context.getPackageName());
                putExtra("method", "onPause");
                putExtra("args", new Bundle());
            }});
        }

        @Override
        public void onStop() {
            super.onStop();
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                setPackage(context.getPackageName());
                putExtra("method", "onStop");
                putExtra("args", new Bundle());
            }});
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                setPackage(context.getPackageName());
                putExtra("method", "onDestroy");
                putExtra("args", new Bundle());
            }});
        }

        @Override
        public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                setPackage(context.getPackageName());
                putExtra("method", "onActivityResult");
                Bundle bundle = new Bundle();
                bundle.putInt("requestCode", requestCode);
                bundle.putInt("resultCode", resultCode);
                bundle.putParcelable("intent", data);
                bundle.putStringArray("keys", new String[]{"requestCode", "resultCode", "intent"});
                putExtra("args", bundle);
            }});
        }

        @Override
        public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
            // Permission results go to Permission.TAG as flat extras, without the "method" and
            // "args" wrapping the other events use.
            context.sendBroadcast(new Intent(Permission.TAG) {{
                setPackage(context.getPackageName());
                putExtra("requestCode", requestCode);
                putExtra("permissions", permissions);
                putExtra("grantResults", grantResults);
            }});
        }

    }

    /**
     * Forwards only home, back, power and menu and returns true to mark them handled; any other
     * key, such as KEYCODE_VOLUME_UP, returns false with no broadcast so the caller processes it.
     */
    public static boolean onKeyDown(final KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_MENU) {
            context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
                setPackage(context.getPackageName());
                putExtra("method", "onKeyDown");
                Bundle bundle = new Bundle();
                bundle.putParcelable("event", event);
                bundle.putStringArray("keys", new String[]{"event"});
                putExtra("args", bundle);
            }});
            return true;
        }
        return false;
    }

    /**
     * Returns false with nothing sent when no "fm.web" plugin was loaded; otherwise hands url and
     * isShowSearchBox to its "loadFromCore" action and returns true.
     */
    public static boolean loadWeb(String url, boolean isShowSearchBox) {
        PluginBase web = pluginManager.getPlugin("fm.web");
        if (web != null) {
            PluginRequest re = new PluginRequest();
            re.put("url", url);
            re.put("isShowSearchBox", isShowSearchBox);
            web.execute("loadFromCore", re);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Detects a Qt host by trying to load its activity class; a missing class means a plain
     * Android host.
     */
    private static boolean isQtContext() {
        try {
            Class.forName("org.qtproject.qt5.android.bindings.QtActivity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Wraps the new Intent under "intent" in the args bundle, the same layout onActivityResult
     * uses.
     */
    public static void onNewIntent(final Intent intent) {
        context.sendBroadcast(new Intent(ActivityEvent.TAG) {{
            setPackage(context.getPackageName());
            putExtra("method", "onNewIntent");
            Bundle bundle = new Bundle();
            bundle.putParcelable("intent", intent);
            bundle.putStringArray("keys", new String[]{"intent"});
            putExtra("args", bundle);
        }});
    }
}
