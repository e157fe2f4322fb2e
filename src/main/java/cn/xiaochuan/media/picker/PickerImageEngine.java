/*
 * Gives the media picker bitmaps decoded on the calling thread: the bounds are read first, a
 * power-of-two sample size is chosen from them, and then the image is decoded and set on the view.
 * GIFs go through the same path, so they show as a still picture. A Uri that can't be opened is
 * logged and leaves the view unchanged.
 */
package cn.xiaochuan.media.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.zhihu.matisse.engine.ImageEngine;

import java.io.IOException;
import java.io.InputStream;

/**
 * The picker's image engine: decodes with BitmapFactory, subsampled to about the asked size, and
 * sets the bitmap on the view. A GIF shows its first frame.
 */
public class PickerImageEngine implements ImageEngine {

    private static final String TAG = "PickerImageEngine";

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        Bitmap bitmap = decode(context, uri, resizeX, resizeY);
        // A null bitmap leaves whatever the view showed before.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // BitmapFactory decodes only the first frame of a GIF.
        loadImage(context, resizeX, resizeY, imageView, uri);
    }

    /**
     * Reads the bounds first, then decodes with the largest power-of-two sample size that keeps
     * the bitmap at least resizeX by resizeY. Null when the Uri can't be read.
     */
    private static Bitmap decode(Context context, Uri uri, int resizeX, int resizeY) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds, only outWidth and outHeight are filled and the returned bitmap
        // is null.
        decodeStream(context, uri, options);
        options.inSampleSize = 1;
        // Doubles while the next size would still cover the request: for 4000x3000 and 500x500 it
        // goes 1 to 2 to 4 and stops before 8, because 3000/8 is 375, giving a 1000x750 bitmap. A
        // request of 0, or bounds that could not be read, keeps the sample at 1.
        while (resizeX > 0 && resizeY > 0
                && options.outWidth / (options.inSampleSize * 2) >= resizeX
                && options.outHeight / (options.inSampleSize * 2) >= resizeY) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // Opens a new stream, because the bounds pass used up the first one.
        return decodeStream(context, uri, options);
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Null when the data can't be decoded.
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    // A failure while closing is ignored; the decode result stands.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
