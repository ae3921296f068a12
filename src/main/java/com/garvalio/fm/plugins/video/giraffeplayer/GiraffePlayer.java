/*
 * The constructor posts bind to the UI thread. Every later call except setDefaultRetryTime,
 * setFullScreenOnly and onBackPressed goes through withViews, so it runs after bind. The video
 * dimensions come first from setFullScreenOnly and are replaced once the video is prepared. Both
 * handler codes report them together with the current position.
 */
package com.garvalio.fm.plugins.video.giraffeplayer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvalio.fm.plugins.video.R;

/**
 * Plays one video with Android's VideoView, in the views of R.layout.vedio_play that it finds in
 * the activity; without them every call does nothing. All view work is posted to the UI thread in
 * the order of the calls.
 */
public class GiraffePlayer {

    /**
     * code 0: the user closed the player or went back; code 1: the user asked for full screen.
     */
    public interface ResultHandler {
        void handle(int code, int currentPosition, int videoHeight, int videoWidth);
    }

    private final Activity activity;
    private final boolean showFullScreen;
    private final ResultHandler handler;
    private VideoView videoView;
    private TextView titleView;
    private View backView;
    private String path;
    /**
     * Milliseconds. The default of 0 turns retrying off.
     */
    private int retryTime;
    private int videoHeight;
    private int videoWidth;
    /**
     * Written only by onPause, so an onResume that comes before any pause starts nothing.
     */
    private boolean playingBeforePause;

    public GiraffePlayer(Activity activity, boolean showFullScreen, ResultHandler handler) {
        this.activity = activity;
        this.showFullScreen = showFullScreen;
        this.handler = handler;
        // The constructor returns before bind has run, so every view field is still null at that
        // point.
        ui(new Runnable() {
            @Override
            public void run() {
                bind();
            }
        });
    }

    private void ui(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /**
     * Posts the work like ui, where it runs only when bind found the views.
     */
    private void withViews(final Runnable work) {
        ui(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    work.run();
                }
            }
        });
    }

    private void bind() {
        // If the video view is missing, the other views are not looked up. withViews therefore
        // needs to check only videoView.
        videoView = activity.findViewById(R.id.video_view);
        if (videoView == null) {
            return;
        }
        titleView = activity.findViewById(R.id.app_video_title);
        backView = activity.findViewById(R.id.app_video_finish);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View fullScreen = activity.findViewById(R.id.app_video_fullscreen);
        fullScreen.setVisibility(showFullScreen ? View.VISIBLE : View.GONE);
        fullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 1 tells the handler the user asked for full screen.
                handler.handle(1, videoView.getCurrentPosition(), videoHeight, videoWidth);
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Replaces the dimensions that were passed to setFullScreenOnly.
                videoHeight = mp.getVideoHeight();
                videoWidth = mp.getVideoWidth();
            }
        });
        // After an error the same path is played again retryTime ms later.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // With retryTime 3000, the latest path is replayed three seconds after each error,
                // and again after every later error.
                if (retryTime > 0 && path != null) {
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            play(path);
                        }
                    }, retryTime);
                }
                // Returning true tells MediaPlayer the error was handled, so the completion
                // listener is not called.
                return true;
            }
        });
    }

    public void setTitle(final String title) {
        withViews(new Runnable() {
            @Override
            public void run() {
                titleView.setText(title);
            }
        });
    }

    public void setDefaultRetryTime(int retryTime) {
        // Not posted to the UI thread. The new value applies from the next error on.
        this.retryTime = retryTime;
    }

    /**
     * Full screen only turns the activity to landscape when the video is wider than high.
     */
    public void setFullScreenOnly(boolean fullScreenOnly, int videoHeight, int videoWidth) {
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
        // A 1920 by 1080 video turns the activity to landscape. A square or portrait video, or
        // fullScreenOnly set to false, leaves the orientation as it is.
        if (fullScreenOnly && videoWidth > videoHeight) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void setShowNavIcon(final boolean show) {
        withViews(new Runnable() {
            @Override
            public void run() {
                backView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void play(final String path) {
        // Stored at once, before the posted work runs, so a retry uses the latest path.
        this.path = path;
        withViews(new Runnable() {
            @Override
            public void run() {
                videoView.setVideoPath(path);
                // VideoView holds the start until the new path is prepared.
                videoView.start();
            }
        });
    }

    /**
     * Seeks to position ms; start also starts playing.
     */
    public void seekTo(final int position, final boolean start) {
        withViews(new Runnable() {
            @Override
            public void run() {
                videoView.seekTo(position);
                if (start) {
                    videoView.start();
                }
            }
        });
    }

    public void onPause() {
        withViews(new Runnable() {
            @Override
            public void run() {
                // Records whether the video was playing, so onResume restarts only a video that
                // was.
                playingBeforePause = videoView.isPlaying();
                videoView.pause();
            }
        });
    }

    public void onResume() {
        withViews(new Runnable() {
            @Override
            public void run() {
                if (playingBeforePause) {
                    videoView.start();
                }
            }
        });
    }

    public void onDestroy() {
        withViews(new Runnable() {
            @Override
            public void run() {
                videoView.stopPlayback();
            }
        });
    }

    /**
     * The VideoView fills its parent, so a new configuration needs no other layout.
     */
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Reports code 0 with the current position; false when there is no video view.
     */
    public boolean onBackPressed() {
        // Runs on the caller's thread. Until bind has run on the UI thread, videoView is null and
        // this returns false.
        if (videoView == null) {
            return false;
        }
        handler.handle(0, videoView.getCurrentPosition(), videoHeight, videoWidth);
        return true;
    }
}
