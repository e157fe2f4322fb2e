/*
 * Stand-in for the Matisse album picker (a fork of it), written for this project.
 * Reads a picture's size without decoding its pixels.
 */
package com.zhihu.matisse.internal.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class PhotoMetadataUtils {

    private static final String TAG = "PhotoMetadataUtils";

    private PhotoMetadataUtils() {
    }

    /**
     * The picture's size scaled to fit the screen, keeping its aspect; the screen's size when the
     * picture can't be read.
     */
    public static Point getBitmapSize(Uri uri, Activity activity) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = activity.getContentResolver().openInputStream(uri);
            // No EXIF orientation is read here, so a photo saved sideways with a rotation tag
            // keeps its stored width and height, whereas Matisse swaps them for such photos before
            // scaling.
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + uri, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return new Point(metrics.widthPixels, metrics.heightPixels);
        }
        float scale = Math.min((float) metrics.widthPixels / width, (float) metrics.heightPixels / height);
        return new Point(Math.round(width * scale), Math.round(height * scale));
    }
}
