/*
 * Hosts either a single-video picker or a fullscreen player, chosen by the "type" extra, and hands
 * the outcome back to VideoApi. Picking forwards the picker's OK result and finishes. Playing
 * starts a GiraffePlayer at the given position. When the player reports code 0, the activity
 * returns result code 1 with the position, so the inline player can resume there. Lifecycle,
 * configuration and back-press events are passed on to the player.
 */
package com.garvalio.fm.plugins.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.garvalio.fm.plugins.video.filepicker.FilePickerBuilder;
import com.garvalio.fm.plugins.video.giraffeplayer.GiraffePlayer;

public class VideoPlayActivity extends AppCompatActivity{


    /**
     * The video size is read only when ishorizontal is true; otherwise it stays 0.
     */
    private GiraffePlayer player;
    private int mvideoHeight;
    private int mvideoWidth;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vedio_play);

        Intent intent = getIntent();
        if(intent !=null){
            // An unknown or absent type leaves only the inflated layout on screen.
            int type= intent.getIntExtra("type", -1);
            switch(type){
                case VideoApi.TYPE_VIDEO_PICK:
                    pick();
                    break;
                case VideoApi.TYPE_VIDEO_PLAY:
                    play(intent);
                    break;
                default:
                    break;
            }
        }
    }

    private void play(Intent intent){

        String path =intent.getStringExtra("path");

        int currentPosition = intent.getIntExtra("currentPosition",0);

        // Set to true only by VideoApi's fullscreen button, along with the video size that
        // setFullScreenOnly receives.
        boolean ishorizontal= intent.getBooleanExtra("ishorizontal",false);

        if(ishorizontal){
            mvideoHeight = intent.getIntExtra("videoHeight",0);
            mvideoWidth = intent.getIntExtra("videoWidth",0);
        }

        player = new GiraffePlayer(this, false, new GiraffePlayer.ResultHandler() {
            @Override
            public void handle(int code, int position, int videoHeight, int videoWidth) {
                // Code 0 returns result 1 on the launching intent with the position, which
                // VideoApi uses to seek the inline player.
                if (code == 0){  //返回；
                    Intent intent = getIntent();
                    Bundle mBundle = new Bundle();
                    mBundle.putInt("currentPosition", position);
                    intent.putExtras(mBundle);
                    VideoPlayActivity.this.setResult(1, intent);
                    finish();
                }
            }
        });
        player.setTitle("");
        player.setDefaultRetryTime(5000);
        player.setFullScreenOnly(ishorizontal,mvideoHeight,mvideoWidth);
        player.setShowNavIcon(true);
        player.play(path);
        // The seek after play resumes from the inline position, or from 0 when the extra is
        // absent.
        player.seekTo(currentPosition,false);

    }

    private void pick(){

        // The picker allows one video only, with camera, images and documents off; its result
        // comes back in onActivityResult.
        FilePickerBuilder.getInstance()
        .enableCameraSupport(false)
        .enableImagePicker(false)
        .enableDocSupport(false)
        .enableSelectAll(false)
        .enableVideoPicker(true)
        .setMaxCount(1)
        .pickPhoto(this);

    }


    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            player.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.onDestroy();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first; the default runs only when there is no player or
        // it does not consume it.
        if (player == null || !player.onBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the picker's OK result is forwarded. The activity finishes on every result,
        // so a cancelled pick returns RESULT_CANCELED to VideoApi.
        if(resultCode== Activity.RESULT_OK && requestCode == FilePickerBuilder.REQUEST_CODE){
            setResult(Activity.RESULT_OK,data);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
