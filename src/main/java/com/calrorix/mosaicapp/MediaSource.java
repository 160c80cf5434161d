package com.calrorix.mosaicapp;

import android.content.Context;
import android.net.Uri;

/**
 * The picked video, as what is needed to open it.
 */
public class MediaSource {
    public final Context context;
    public final Uri uri;

    public MediaSource(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }
}
