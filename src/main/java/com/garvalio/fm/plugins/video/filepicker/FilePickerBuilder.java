/*
 * Gathers options as extras on one Intent, which pickPhoto addresses to FilePickerActivity and
 * starts from the given activity.
 */
package com.garvalio.fm.plugins.video.filepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Sets up the FilePickerActivity and starts it for a result with request code 233; the chosen
 * paths come back as an ArrayList under "SELECTED_PHOTOS". The camera, document and select-all
 * parts are left out: their switches are accepted and change nothing.
 */
public class FilePickerBuilder {

    public static final int REQUEST_CODE = 233;

    /**
     * One intent per builder, so a second pickPhoto sends the same extras again.
     */
    private final Intent intent = new Intent();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    public FilePickerBuilder enableCameraSupport(boolean enable) {
        return this;
    }

    public FilePickerBuilder enableDocSupport(boolean enable) {
        return this;
    }

    public FilePickerBuilder enableSelectAll(boolean enable) {
        return this;
    }

    /**
     * A flag that is never set reads false in the activity, so with neither picker enabled the
     * list is empty.
     */
    public FilePickerBuilder enableImagePicker(boolean enable) {
        intent.putExtra(FilePickerActivity.IMAGES, enable);
        return this;
    }

    public FilePickerBuilder enableVideoPicker(boolean enable) {
        intent.putExtra(FilePickerActivity.VIDEOS, enable);
        return this;
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        intent.putExtra(FilePickerActivity.MAX_COUNT, maxCount);
        return this;
    }

    public void pickPhoto(Activity context) {
        intent.setClass(context, FilePickerActivity.class);
        // The result reaches the given activity's onActivityResult with REQUEST_CODE.
        context.startActivityForResult(intent, REQUEST_CODE);
    }
}
