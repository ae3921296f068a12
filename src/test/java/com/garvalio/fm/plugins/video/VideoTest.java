/*
 * Drives the fm.video plugin through HostActivity: recording, picking, inline and full-screen
 * playing, and thumbnails. Results from other activities are relayed by hand: the test takes the
 * intent the host started, builds that activity or answers with receiveResult, and hands its
 * result back to the starter. Answers collect in answers as "success X" or "error Y", and each
 * test compares the exact list at its end.
 */
package com.garvalio.fm.plugins.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvalio.fm.core.Model;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.example.HostActivity;
import com.garvalio.fm.example.HostTest;
import com.garvalio.fm.plugins.video.filepicker.FilePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

public class VideoTest extends HostTest {

    /** Plays the media store: one video. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has just the asked columns, and the single value per row needs a
            // projection of exactly one column or addRow throws; any other uri gets an empty
            // cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{"/movies/a.mp4"});
            }
            return cursor;
        }

        /**
         * The rest are inert stubs; the tests only query.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Intent nextStarted(Activity activity) {
        // Idles first so a start posted to the main looper has happened; with no started activity,
        // the trailing .intent throws.
        idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private String video() throws Exception {
        // An empty file, so the plugin finds a file where the path points.
        File file = new File(app.getFilesDir(), "clip.mp4");
        file.createNewFile();
        return file.getPath();
    }

    @Override
    protected HostActivity start() {
        // Without this grant fm.bluetooth asks for its permission at start, as BluetoothTest's
        // denial test shows, so every start here grants it first.
        grant(Permission.BLUETOOTH_PERMISSION);
        return super.start();
    }

    @Test
    public void recordAnswersWithThePathACancelOrADenial() throws Exception {
        start();
        call("fm.video", "record", "{path: '/videos/a.mp4'}");
        // Denies the request the first record made, by calling the life fragment's permission
        // callback as the dialog's answer would.
        host.getFragmentManager().findFragmentByTag(Model.LifeFragment.TAG)
                .onRequestPermissionsResult(0x36, Permission.CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        grant(Permission.CAMERA, Permission.MICROPHONE, Permission.STORAGE);
        // After the grant, the capture intent carries the path as a file uri in EXTRA_OUTPUT and 9
        // as the duration limit; RESULT_OK answers with the path.
        call("fm.video", "record", "{path: '/videos/a.mp4', quality: 0, duration: 9}");
        Intent capture = nextStarted(host);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(Uri.fromFile(new File("/videos/a.mp4")), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(9, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        shadowOf(host).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // A record with no arguments still starts a capture, and RESULT_CANCELED answers error
        // cancelRecord.
        call("fm.video", "record", "{}");
        shadowOf(host).receiveResult(nextStarted(host), Activity.RESULT_CANCELED, null);
        idle();
        // One answer per record in call order: the denial, the path, the cancel.
        assertEquals("[error permission denied, success /videos/a.mp4, error cancelRecord]", answers.toString());
    }

    @Test
    public void pickReturnsTheChosenVideoOrACancel() throws Exception {
        // Registers the stub provider under the media store's authority so the picker lists one
        // video.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        grant(Permission.STORAGE);
        start();
        call("fm.video", "pick", "{}");
        Intent pick = nextStarted(host);
        // The host's pick starts VideoPlayActivity, which in turn starts FilePickerActivity; each
        // is built from the intent its starter sent.
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, pick).setup().get();
        Intent picker = nextStarted(player);
        FilePickerActivity list = Robolectric.buildActivity(FilePickerActivity.class, picker).setup().get();
        ListView view = list.getListView();
        // Clicking row 0 makes the picker finish with a result; that result goes to the player,
        // which then finishes too, and its result goes back to the host.
        view.performItemClick(null, 0, 0);
        ShadowActivity picked = shadowOf(list);
        assertTrue(list.isFinishing());
        shadowOf(player).receiveResult(picker, picked.getResultCode(), picked.getResultIntent());
        assertTrue(player.isFinishing());
        shadowOf(host).receiveResult(pick, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        call("fm.video", "pick", "{}");
        shadowOf(host).receiveResult(nextStarted(host), Activity.RESULT_CANCELED, null);
        idle();
        // The path comes back inside a JSON array, with each slash written as \/ by org.json; the
        // second pick, cancelled, answers cancelPick.
        assertEquals("[success [\"\\/movies\\/a.mp4\"], error cancelPick]", answers.toString());
    }

    @Test
    public void playInlineGoesFullScreenAndBackToThePosition() throws Exception {
        start();
        String path = video();
        // With a position the video plays inside the host: its root gets width 300 and x 10, and
        // the title text is Clip.
        call("fm.video", "play", "{path: '" + path + "', title: Clip, position: {x: 10, y: 20, width: 300, height: 200}}");
        // The view appears only after the call returns, so the test waits for it before reading.
        await(() -> host.findViewById(R.id.video_view) != null);
        VideoView inline = host.findViewById(R.id.video_view);
        ShadowVideoView video = shadowOf(inline);
        assertEquals(path, video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("Clip", ((TextView) host.findViewById(R.id.app_video_title)).getText().toString());
        View root = (View) inline.getParent();
        assertEquals(300, root.getLayoutParams().width);
        assertEquals(10f, root.getX(), 0);

        // The prepared callback is fired by hand with a 640 by 360 player, after seeking to 500,
        // so full screen opens at that position.
        inline.seekTo(500);
        video.getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 640;
            }

            @Override
            public int getVideoHeight() {
                return 360;
            }
        });
        // Full screen starts VideoPlayActivity, which resumes at 500, hides its own fullscreen
        // button and asks for landscape.
        host.findViewById(R.id.app_video_fullscreen).performClick();
        Intent full = nextStarted(host);
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, full).setup().get();
        VideoView fullVideo = player.findViewById(R.id.video_view);
        assertEquals(500, fullVideo.getCurrentPosition());
        assertEquals(View.GONE, player.findViewById(R.id.app_video_fullscreen).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        fullVideo.seekTo(1234);
        // Back finishes the player with result code 1 and its intent; handing that to the host
        // moves the inline video to 1234.
        player.onBackPressed();
        assertEquals(1, shadowOf(player).getResultCode());
        shadowOf(host).receiveResult(full, 1, shadowOf(player).getResultIntent());
        idle();
        assertEquals(1234, inline.getCurrentPosition());

        // Pausing and resuming the host pauses and restarts the inline video; the finish button
        // then detaches the root and stops playback.
        controller.pause();
        idle();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.resume();
        idle();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        host.findViewById(R.id.app_video_finish).performClick();
        idle();
        assertNull(root.getParent());
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

        // A second inline play followed by a play with no position removes the inline view and
        // stops it.
        call("fm.video", "play", "{path: '" + path + "', position: {x: 0, y: 0, width: 9, height: 9}}");
        await(() -> host.findViewById(R.id.video_view) != null);
        VideoView second = host.findViewById(R.id.video_view);
        call("fm.video", "play", "{path: '" + path + "'}");
        await(() -> host.findViewById(R.id.video_view) == null);
        assertEquals(ShadowVideoView.STOP, shadowOf(second).getCurrentVideoState());
    }

    @Test
    public void playWithoutPositionIsFullScreenAndAMissingFileIsLogged() throws Exception {
        start();
        String path = video();
        // With no position the play goes full screen at once, through a started-for-result intent
        // whose type extra is TYPE_VIDEO_PLAY.
        call("fm.video", "play", "{path: '" + path + "'}");
        await(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent full = nextStarted(host);
        assertEquals(VideoApi.TYPE_VIDEO_PLAY, full.getIntExtra("type", 0));
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, full).setup().get();
        assertEquals(path, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
        // Unlike the full screen reached from inline, this player is not expected to ask for
        // landscape.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        // A path to no file produces no answer, only a log line tagged with the package name, so
        // the wait is on the log.
        call("fm.video", "play", "{path: '/nowhere/clip.mp4'}");
        await(() -> ShadowLog.getLogsForTag(app.getPackageName()).stream().anyMatch(l -> l.msg.equals("file not found")));
    }

    @Test
    public void thumbnailIsTheFirstFrameOnceOrAnError() throws Exception {
        start();
        String path = video();
        // With no frame known for the path, the first call answers error no frame; it is awaited
        // so it stays first in answers.
        call("fm.video", "getThumbnail", "{path: '" + path + "'}");
        await(() -> answers.size() == 1);
        // A frame at time 0 is added, so the second call writes clip.jpg, named after the video,
        // and answers with its path.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        call("fm.video", "getThumbnail", "{path: '" + path + "'}");
        await(() -> answers.size() == 2);
        assertEquals("error no frame", answers.remove(0));
        File thumbnail = new File(answers.get(0).substring("success ".length()));
        assertEquals("clip.jpg", thumbnail.getName());
        assertTrue(thumbnail.length() > 0);
        // reset drops the frame, yet a call for the same path still answers with the existing
        // thumbnail; /broken.mp4 is set to throw, and the exception's message becomes the error.
        ShadowMediaMetadataRetriever.reset();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/broken.mp4"), new IllegalArgumentException("no video"));
        call("fm.video", "getThumbnail", "{path: '" + path + "'}");
        call("fm.video", "getThumbnail", "{path: '/broken.mp4'}");
        // The two calls may answer in either order, hence contains rather than a fixed list.
        await(() -> answers.size() == 3);
        assertTrue(answers.contains("success " + thumbnail.getPath()));
        assertTrue(answers.contains("error no video"));
    }
}
