/*
 * Lists the app's recorded videos from the device's shared video store in a vertical RecyclerView.
 * onCreate sets up the views, layout manager, decoration and adapter once, and hands the adapter
 * the videoFiles list. Each onResume refills that list from MediaStore and notifies the adapter.
 * It then switches between the list and the empty view, and once layout has run it scales and
 * fades each row by its distance from the list's vertical center.
 */
package com.selmelia.videorec;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import decoration.CarouselItemDecoration;

import adapter.VideoListAdapter;

import java.util.ArrayList;

public class VideoListActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    public RecyclerView recyclerView;
    public TextView emptyView;
    public final ArrayList<VideoFile> videoFiles = new ArrayList<>();
    public VideoListAdapter adapter;

    /**
     * Exactly one of the empty view and the list is visible at a time, chosen only by whether
     * videoFiles has any entries.
     */
    public final void updateEmptyState() {
        if (videoFiles.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rows shrink and fade as they move away from the vertical center, capped at 60% scale and 50%
     * alpha. For example, with a 1000 px list, centerY is 500. A row centered at 250 has a ratio
     * of 0.5, so its scale is 1 - 0.2 = 0.8 and its alpha is 1 - 0.25 = 0.75. Any row 500 px or
     * more from the center gets the floor values.
     */
    public final void applyCarouselEffect() {
        float centerY = recyclerView.getHeight() / 2f;
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            final View child = recyclerView.getChildAt(i);
            final float childCenterY = child.getY() + child.getHeight() / 2f;
            final float distance = Math.abs(centerY - childCenterY);
            final float ratio = distance / centerY;
            final float scale = 1.0f - Math.min(ratio * 0.4f, 0.4f);

            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setAlpha(1.0f - Math.min(ratio * 0.5f, 0.5f));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);
        final var layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new CarouselItemDecoration(RecyclerView.VERTICAL, this));
        adapter = new VideoListAdapter(this, videoFiles);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The list is cleared first, so returning to the screen rebuilds it rather than appending
        // the same videos again.
        videoFiles.clear();
        final String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED
        };
        // Only display names starting with VideoRec_ are matched, through a bound LIKE argument,
        // with the most recently added first.
        final String selection = MediaStore.Video.Media.DISPLAY_NAME + " LIKE ?";
        final String[] selectionArgs = new String[]{"VideoRec_%"};
        final String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";
        try (final Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder)) {
            if (cursor != null) {
                final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                final int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
                final int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
                final int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);
                while (cursor.moveToNext()) {
                    final long id = cursor.getLong(idColumn);
                    final String name = cursor.getString(nameColumn);
                    final long size = cursor.getLong(sizeColumn);
                    final long date = cursor.getLong(dateColumn);
                    // Each row's playable content URI is built by appending its MediaStore ID to
                    // the external video collection URI.
                    final Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    videoFiles.add(new VideoFile(uri, name, size, date));
                }
            }
        } catch (Exception e) {
            // On any failure the toast is shown, but rows added before the failure stay, and the
            // adapter and empty state are still refreshed below.
            Toast.makeText(this, R.string.load_error, Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
        updateEmptyState();
        // Apply carousel effect after layout
        recyclerView.post(() -> applyCarouselEffect());
    }
}
