package com.garvalio.fm.plugins.mapview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapUtil {
    private static final String TAG = "BtimapUtil";
    /**
     * Maps a tile key to its remote URL. A key is added by getBitmap when a download starts and is
     * removed only by clearTileCache, so while it is present getBitmap never starts another
     * download for that key.
     */
    private static ConcurrentHashMap<String, String> tileList = new ConcurrentHashMap<>();

    public BitmapUtil() {
    }

    /**
     * Deletes the cache directory and forgets every started download, so later calls fetch tiles
     * again. Returns the result of the directory delete.
     */
    public static boolean clearTileCache(Context context) {
        boolean flag = delete(new File(getPath(context)));
        Iterator<String> iterator = tileList.keySet().iterator();
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }

        tileList.clear();

        return flag;
    }

    /**
     * Deletes children before the directory, because File.delete fails on a non-empty directory.
     * Stops and returns false at the first child that cannot be deleted.
     */
    public static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                if (!delete(child)) {
                    return false;
                }
            }
            return file.delete();
        }

        return file.delete();
    }

    // Returns a local file URI when the tile is cached, otherwise starts a download and returns the remote URL.
    public static String getBitmap(String url, Context context, String key) {
        if (url != null && !url.equals("")) {
            // Cache files live in one shared directory, named by the key plus ".jpg".
            File file = new File(getPath(context), key + ".jpg");
            Log.e(TAG, "getBitmap---------------" + file.exists() + file.getPath());
            if (file.exists()) {
                Log.e(TAG, "getBitmap from Local");
                return "file://" + file.getPath();
            }
            // If a download for this key has already started, none is started again; this call
            // still returns the remote URL. The key is recorded here, before the download thread
            // runs, so a call right after this one starts none either.
            if (tileList.putIfAbsent(key, url) == null) {
                getNetBitmap(url, file, context, key);
            }
            return url;
        }

        // A null or empty URL returns an empty string without checking the cache.
        return "";
    }

    /**
     * Downloads on a new thread and writes the decoded image as a JPEG at quality 100 to the cache
     * file.
     */
    private static void getNetBitmap(final String url, final File file, final Context context, final String key) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "getBitmap from net");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Read timeout of 60000 ms, which is 60 seconds.
                    connection.setReadTimeout(60000);
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Data that is no image leaves no cache file.
                    if (bitmap == null) {
                        throw new IOException("not an image: " + url);
                    }
                    FileOutputStream fileOutputStream = new FileOutputStream(file.getPath());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    inputStream.close();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    // A partly written cache file would later be served as the tile.
                    file.delete();
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Uses a fixed path and ignores the context. It creates the directory when missing, so callers
     * can write into it.
     */
    private static String getPath(Context context) {
        File cacheFile = new File("/storage/emulated/0/amap/TileCcache");
        if (!cacheFile.exists()) cacheFile.mkdirs();
        return cacheFile.getPath();
    }
}
