/*
 * Reads the VIDEOS, IMAGES and MAX_COUNT extras that FilePickerBuilder sets. It fills one path
 * list from the MediaStore queries and collects taps until the count is reached.
 */
package com.garvalio.fm.plugins.video.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the device's videos and/or images from the MediaStore; once the maximum count is chosen it
 * returns their paths under "SELECTED_PHOTOS". Back returns RESULT_CANCELED.
 */
public class FilePickerActivity extends ListActivity {

    static final String VIDEOS = "videos";
    static final String IMAGES = "images";
    static final String MAX_COUNT = "maxCount";

    /**
     * Videos come first, then images, each sorted newest first. A list position is an index into
     * this list.
     */
    private final ArrayList<String> paths = new ArrayList<>();
    /**
     * Distinct paths in the order they were tapped.
     */
    private final ArrayList<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(VIDEOS, false)) {
            load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        if (getIntent().getBooleanExtra(IMAGES, false)) {
            load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
    }

    private void load(Uri uri) {
        // Only the DATA column is asked for, so it is column 0.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor leaves the list as it was.
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Tapping a path again adds nothing, but the count is still checked.
        if (!selected.contains(paths.get(position))) {
            selected.add(paths.get(position));
        }
        // MAX_COUNT defaults to 1, so a single tap finishes. With maxCount 3, three distinct paths
        // must be tapped. A count of 0 or less also finishes on the first tap.
        if (selected.size() >= getIntent().getIntExtra(MAX_COUNT, 1)) {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", selected));
            finish();
        }
    }
}
