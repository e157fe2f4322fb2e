/*
 * Stand-in for the uCrop crop screen (a fork of it), written for this project.
 * Shows the input picture, turns it by 90 degrees a tap, and on crop writes the centred part of
 * the asked aspect (square when none is asked) as JPEG to the output Uri.
 */
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.galbelor.b.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {

    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_TITLE = "com.yalantis.ucrop.UcropToolbarTitleText";
    public static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    public static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";

    private static final String TAG = "UCropActivity";

    // The picture is decoded at most this many pixels a side.
    private static final int MAX_BITMAP_SIZE = 2048;

    private Unbinder unbinder;

    private ImageView imageView;

    private Uri outputUri;

    // The picture as read; the one shown is it turned by angle degrees.
    private Bitmap source;
    private Bitmap shown;
    private int angle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ucrop_activity);
        // UCropActivity_ViewBinding finds the four buttons from the decor view.
        unbinder = ButterKnife.bind(this);

        imageView = (ImageView) findViewById(R.id.ucrop_image);
        TextView titleView = (TextView) findViewById(R.id.ucrop_title);
        titleView.setText(getIntent().getStringExtra(EXTRA_TITLE));

        Uri inputUri = getIntent().getParcelableExtra(EXTRA_INPUT_URI);
        outputUri = getIntent().getParcelableExtra(EXTRA_OUTPUT_URI);
        source = decode(inputUri);
        if (source == null) {
            // nothing to crop: the caller gets RESULT_CANCELED
            finish();
            return;
        }
        show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    /**
     * Back to the picture as it came in.
     */
    void reset() {
        angle = 0;
        show();
    }

    /**
     * Writes the crop and finishes with RESULT_OK and the output Uri; a failed write finishes
     * with RESULT_CANCELED.
     */
    void crop() {
        // Without these extras both default to 1 and the crop is square; uCrop itself then keeps
        // the picture's own ratio.
        float aspectX = getIntent().getFloatExtra(EXTRA_ASPECT_RATIO_X, 1f);
        float aspectY = getIntent().getFloatExtra(EXTRA_ASPECT_RATIO_Y, 1f);
        int width = shown.getWidth();
        int height = shown.getHeight();
        // the widest part of the asked aspect that fits, centred
        int cropWidth = width;
        int cropHeight = Math.round(width * aspectY / aspectX);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round(height * aspectX / aspectY);
        }
        // The crop is always the centred part; unlike uCrop, the user can't move or scale the
        // frame.
        Bitmap cropped = Bitmap.createBitmap(shown, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);

        if (writeJpeg(cropped)) {
            Intent result = new Intent();
            result.putExtra(EXTRA_OUTPUT_URI, outputUri);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    /**
     * Undoes the turns.
     */
    void resetRotate() {
        angle = 0;
        show();
    }

    /**
     * Turns the picture a quarter clockwise.
     */
    void rotateByAngle() {
        angle = (angle + 90) % 360;
        show();
    }

    private void show() {
        if (angle == 0) {
            shown = source;
        } else {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            shown = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(shown);
    }

    /**
     * Reads the bounds, then decodes with a power-of-two sample size that keeps each side under
     * MAX_BITMAP_SIZE. Null when the Uri can't be read.
     */
    private Bitmap decode(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(uri, options);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > MAX_BITMAP_SIZE
                || options.outHeight / options.inSampleSize > MAX_BITMAP_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decodeStream(uri, options);
    }

    private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + uri, e);
            return null;
        } finally {
            close(in);
        }
    }

    // JPEG at quality 90 into outputUri.
    private boolean writeJpeg(Bitmap bitmap) {
        OutputStream out = null;
        try {
            out = getContentResolver().openOutputStream(outputUri);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + outputUri, e);
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
