/*
 * An immutable value passed from the media query to the adapter; its size is what the media store
 * holds, not a fresh length read from the file.
 */
package com.selmelia.videorec;

import android.net.Uri;

/**
 * One recording from MediaStore. date is DATE_ADDED, in seconds.
 */
public class VideoFile {
    public final Uri uri;
    public final String name;
    public final long size;
    public final long date;

    public VideoFile(Uri uri, String name, long size, long date) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.date = date;
    }
}
