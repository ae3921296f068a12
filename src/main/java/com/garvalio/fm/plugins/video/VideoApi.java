/*
 * Serves the "fm.video" plugin requests: recording with the system camera, picking a video,
 * playing one inline or fullscreen, and making a JPEG thumbnail. Record, pick and play first ask
 * for permissions, then start an activity or a player, and report a result or a cancel error
 * through the response where one is given. The player and inline layout fields are shared by
 * successive play calls and by the ActivityEvent built in the constructor, whose callbacks pass
 * pause, resume and destroy on to the player. When the fullscreen VideoPlayActivity returns result
 * code 1, the inline player seeks to the position it sends back.
 */
package com.garvalio.fm.plugins.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.video.giraffeplayer.GiraffePlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoApi extends PluginBase {

    /**
     * Request codes for the activities started here; the play code is also matched in the
     * constructor's result callback to resume inline playback.
     */
    private static final int REQUEST_CODE_RECORD = 96;
    private static final int REQUEST_CODE_PLAY = 97;
    private static final int REQUEST_CODE_PICK = 98;

    /**
     * Values of the "type" extra that VideoPlayActivity switches on to choose between picking and
     * playing.
     */
    static final int TYPE_VIDEO_PICK = 99; //选择视频但不播放
    static final int TYPE_VIDEO_PLAY = 100; //播放视频

    /**
     * Player and inline layout of the latest play call; a new play call destroys the previous
     * player and removes its layout before replacing both.
     */
    private GiraffePlayer player;
    private RelativeLayout relativeLayout;

    public VideoApi() {
        // These callbacks hand the host activity's lifecycle to pause, resume and destroy, so the
        // inline player follows it.
        new ActivityEvent() {
            @Override
            public void onCreate() {
                super.onCreate();
            }

            @Override
            public void onResume() {
                super.onResume();
                VideoApi.this.resume();
            }

            @Override
            public void onPause() {
                super.onPause();
                VideoApi.this.pause();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                VideoApi.this.destroy();
            }

            @Override
            public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                Log.e("TAG", "onActivityResult--------------------------------");

                // Result code 1 is what VideoPlayActivity sets when leaving fullscreen, with the
                // playback position under "currentPosition"; seeking here lets inline playback
                // continue where fullscreen stopped.
                if (requestCode==REQUEST_CODE_PLAY && resultCode==1){
                    int currentPosition = data.getExtras().getInt("currentPosition");
                    Log.e("TAG", "currentPosition--------------"+currentPosition);
                    player.seekTo(currentPosition,false);
                }

            }
        };
    }

    /**
     * 录制视频
     *
     * @param request
     * @param response
     */
    private void record(final PluginRequest request, final PluginResponse response) {
        // Camera, microphone and storage are merged into one request, and the capture intent is
        // built only if the receiver reports them granted.
        requestPermissions(Permission.merge(
                Permission.merge(Permission.CAMERA, Permission.MICROPHONE), Permission.STORAGE
        ), 0x36, new Permission.PermissionReceiver() {

            private String getFile(String filename) {
                // Emulated external storage sends the file to the app's external files directory;
                // otherwise it goes to the internal files directory.
                File cacheFile = Environment.isExternalStorageEmulated()
                        ? new File(context.getExternalFilesDir(""), filename)
                        : new File(context.getFilesDir(), filename);
                return cacheFile.getAbsolutePath();
            }

            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }
                int quality = request.getInt("quality", 1);  //0-低；1-高；默认高
                int duration = request.getInt("duration", 60);  //秒数
                // Without a "path" argument, a random UUID name ending in ".mp4" is placed in the
                // directory from getFile; the recorder writes there and that absolute path is the
                // success value.
                final File path = new File(request.getString("path", getFile(UUID.randomUUID().toString() + ".mp4")));
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(path));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality);
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, REQUEST_CODE_RECORD) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        // Results other than OK with the record code, or CANCELED, send no
                        // response at all.
                        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_RECORD) {
                            response.onSuccess(path.getAbsolutePath());
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            response.onError("cancelRecord");
                        }
                    }
                });
            }
        });
    }

    /**
     * 选择视频
     *
     * @param response
     */
    private void pick(final PluginResponse response) {
        // Only storage is requested here, because the picking itself happens inside
        // VideoPlayActivity.
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            protected void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    Log.e("TAG", "permission denied");
                    response.onError("permission denied");
                    return;
                }
                //调用图片选择器activity
                Intent intent = new Intent(context, VideoPlayActivity.class);
                // TYPE_VIDEO_PICK makes VideoPlayActivity open the file picker and finish with the
                // picker's result.
                intent.putExtra("type", TYPE_VIDEO_PICK);
                startActivityForResult(new ActivityEvent.ActivityReceiver(intent, REQUEST_CODE_PICK) {
                    @Override
                    protected void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null && requestCode == REQUEST_CODE_PICK) {
                            // The "SELECTED_PHOTOS" list holds the chosen paths; VideoPlayActivity
                            // sets the picker's maximum count to one.
                            ArrayList<String> result = data.getStringArrayListExtra("SELECTED_PHOTOS");
                            JSONArray videos = new JSONArray(result);
                            response.onSuccess(videos);
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            response.onError("cancelPick");
                        }
                    }
                });

            }
        });
    }


    /**
     * 播放视频
     *
     * @param request
     */
    private void play(final PluginRequest request) {
        // Play has no response object, so every failure below is only logged and the caller gets
        // no reply.
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                final String path = request.getString("path", "");
                String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Any path containing the external storage root counts as on the card and needs
                // the storage permission before playing.
                boolean sdCard = path.contains(sd);

                // Paths starting with "http" skip the existence check; a local path that does not
                // exist only logs "file not found".
                if (path.startsWith("http") || new File(path).exists()) {
                    if (sdCard) {
                        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
                            @Override
                            protected void onRequestPermissionsResult(boolean granted) {
                                if (!granted) {
                                    FmLog.e("permission denied");
                                    return;
                                }
                                play(path, request);
                            }
                        });
                    } else {
                        play(path, request);
                    }
                } else {
                    FmLog.e("file not found");
                }
            }
        });
    }


    /**
     * 播放视频
     */
    private void play(final String path, final PluginRequest request) {
        // The player of an earlier play is stopped, and its inline view removed, first.
        if (player != null) {
            player.onDestroy();
            // The old layout is captured in a local because relativeLayout is reassigned below,
            // possibly before this runnable runs on the UI thread.
            final ViewGroup previous = relativeLayout;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) context.getWindow().getDecorView()).removeView(previous);
                }
            });
        }

        //判断是否有 位置及高度参数
        if (request.has("position")) {
            // With "position", the player is shown inline at x/y with the given width and height.
            // Otherwise a fullscreen activity is started. The player below is created in both
            // cases, but plays only inline.
            relativeLayout = (RelativeLayout) context.getLayoutInflater().inflate(R.layout.vedio_play, null);
            //显示在指定位置
            JSONObject position = request.getJSONObject("position");
            // A missing or non-integer field only prints the trace; the layout is then not
            // inserted, yet the player below is still created and started.
            try {
                int x = position.getInt("x");
                int y = position.getInt("y");
                int height = position.getInt("height");
                int width = position.getInt("width");
                insertView(relativeLayout, width, height, x, y);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            //全屏启动
            Intent intent = new Intent(context, VideoPlayActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("type", TYPE_VIDEO_PLAY);
            intent.putExtra("ishorizontal",false);
            // Fullscreen from the start passes ishorizontal false and no position, so
            // VideoPlayActivity plays from 0 with its own sizing.
            startActivityForResult(intent, REQUEST_CODE_PLAY);
        }

        // Code 0 from the player removes the inline view and destroys the player; code 1 opens
        // VideoPlayActivity with the current position and video size and ishorizontal true, and
        // its return lands in the constructor's seek.
        player = new GiraffePlayer(context, true, new GiraffePlayer.ResultHandler() {
            @Override
            public void handle(int code, int currentPosition, int videoHeight, int videoWidth) {
                //进入全屏时，开启新的Activity
                if (code == 0) {
                    removeView();
                }
                else if (code ==1){
                    Intent intent = new Intent(context, VideoPlayActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("type", TYPE_VIDEO_PLAY);
                    intent.putExtra("videoHeight",videoHeight);
                    intent.putExtra("videoWidth",videoWidth);
                    intent.putExtra("currentPosition",currentPosition);
                    intent.putExtra("ishorizontal",true);
                    startActivityForResult(intent, REQUEST_CODE_PLAY);
                }
            }
        });
        player.setTitle(request.getString("title", ""));
        player.setDefaultRetryTime(5000);
        // The inline player is not fullscreen-only; the zero sizes are passed as they stand.
        player.setFullScreenOnly(false,0,0);
        player.setShowNavIcon(false);
        // Only inline mode starts playback here; in the fullscreen branch VideoPlayActivity plays
        // the file itself.
        if (request.has("position")) {
            player.play(path);
        }
    }


    /**
     * 获取视频缩略图
     *
     * @param request
     * @param response
     */
    private void getThumbnail(final PluginRequest request, final PluginResponse response) {

        async(new AsyncBlock() {

            // Returns the "thumbnails" directory, creating it when absent; getExternalFilesDir can
            // return null, and then null is returned unchanged.
            private File thumbnail() {
                File thumbnail = Environment.isExternalStorageEmulated()
                        ? context.getExternalFilesDir("thumbnails")
                        : new File(context.getFilesDir(), "thumbnails");
                if (thumbnail != null && !thumbnail.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    thumbnail.mkdirs();
                }
                return thumbnail;
            }

            private void thumbnail(final String path, boolean sdCard) {
                try {
                    String name = new File(path).getName();
                    // The extension is cut at the last dot, so "clip.v2.mp4" gives "clip.v2" and
                    // the thumbnail "clip.v2.jpg".
                    if (name.contains(".")) {
                        name = name.substring(0, name.lastIndexOf("."));
                    }
                    File result = new File(thumbnail(), name + ".jpg");  //缩略图
                    // An existing, non-empty file with the same base name is returned as is. Videos
                    // with equal names in different folders share one thumbnail.
                    if (result.length() > 0) {
                        response.onSuccess(result.getAbsolutePath());
                    } else {
                        //noinspection ResultOfMethodCallIgnored
                        result.createNewFile();
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(path);  //视频
                        // Time 0 asks for the frame at the start of the video.
                        Bitmap frameAtTime = retriever.getFrameAtTime(0);
                        retriever.release();
                        if (frameAtTime != null) {
                            FileOutputStream stream = new FileOutputStream(result);
                            // Quality 100 writes the JPEG at the highest quality setting.
                            frameAtTime.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            stream.close();
                            response.onSuccess(result.getAbsolutePath());
                        } else {
                            response.onError("no frame");
                        }
                    }
                } catch (Throwable throwable) {
                    // Any failure while reading the video or writing the file is reported with the
                    // throwable's message.
                    FmLog.e(throwable.getMessage());
                    response.onError(throwable.getMessage());
                }
            }

            @Override
            public void run() throws Throwable {
                final String path = request.getString("path", "");
                String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
                // Only absolute paths containing the external storage root ask for storage; other
                // paths are read without a permission request.
                boolean sdCard = path.startsWith("/") && path.contains(sd);
                if (sdCard) {
                    requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
                        @Override
                        protected void onRequestPermissionsResult(boolean granted) {
                            if (!granted) {
                                FmLog.e("permission denied");
                                response.onError("permission denied");
                                return;
                            }
                            thumbnail(path, false);
                        }
                    });
                } else {
                    thumbnail(path, true);
                }
            }
        }, response);

    }




    /**
     * A view that already has a parent is left alone; otherwise it is added to the decor view on
     * the UI thread with a size in pixels, a 72-pixel top margin and x/y as its position.
     */
    private void insertView(final ViewGroup view, final int width, final int height, final int x, final int y) {
        if (view != null && view.getParent() == null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            width,
                            height);
                    params.setMargins(0, 72, 0, 0);
                    view.setLayoutParams(params);
                    view.setX(x);
                    view.setY(y);
                    ViewGroup content = (ViewGroup) context.getWindow().getDecorView();
                    content.addView(view);
                }
            });
        }
    }

    /**
     * Removes the inline layout and destroys the player on the UI thread; the player field keeps
     * its reference afterwards.
     */
    private void removeView(){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(relativeLayout!=null) {
                    ViewGroup content = (ViewGroup) context.getWindow().getDecorView();
                    content.removeView(relativeLayout);
                }
                destroy();
            }
        });

    }


    public void pause(){
        if (player != null)
            player.onPause();
    }

    public void resume(){
        if (player != null)
            player.onResume();
    }

    public void destroy(){
        if (player != null)
            player.onDestroy();
    }

    @Override
    public String name() {
        return "fm.video";
    }
}
