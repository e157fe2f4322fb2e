/*
 * Decodes images at a bounded size, crops them to circles and writes them back as JPEG files; it
 * also reads install facts: version name, network type, packing channel and signature. Every
 * decode runs two passes. A bounds-only pass feeds sampleSize, the sampled decode goes through
 * scaleDown, and writeJpeg saves the result, so a picture is never decoded at full size. Stream
 * and file failures are logged and turned into null or false rather than thrown. The channel is
 * the only state kept between calls.
 */
package cn.galbelor.genpai.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.meituan.android.walle.WalleChannelReader;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Avatar image helpers (scaled decode, round crop, JPEG saving) and the app facts sent with every request.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /** Network type codes (h_nt): no connection, Wi-Fi, mobile data. */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    /**
     * Cached after the first getChannel call and kept for the life of the process.
     */
    private static String channel;

    private ImageUtils() {
    }

    /**
     * Decodes the file with its longer side at most maxSize pixels, or returns null.
     */
    public static Bitmap decodeBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that cannot be read or is not an image leaves the bounds at zero or below, and
        // the method returns null here.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Example: a 3000x2000 picture with maxSize 1000 gets sample 2, decodes at 1500x1000 and
        // is then scaled to 1000x667 by scaleDown.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;
        return scaleDown(BitmapFactory.decodeFile(path, options), maxSize);
    }

    /**
     * The largest power of two that keeps the longer side at or above maxSize.
     */
    private static int sampleSize(int width, int height, int maxSize) {
        int longer = Math.max(width, height);
        int sample = 1;
        // The sample doubles only while the halved side stays at or above maxSize. A side of 4000
        // with maxSize 1000 goes from 1 to 2 (2000) to 4 (1000) and stops before 8 (500), so
        // sampling alone never takes the side below maxSize.
        while (longer / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Scales the bitmap so its longer side is at most maxSize, recycling the original when a copy is made.
     */
    private static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        float scale = (float) maxSize / longer;
        // Math.max keeps each side at least one pixel for very thin pictures. For example, 5000x1
        // at maxSize 1000 rounds the height 0.2 to 0, which becomes 1.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // The input is recycled only when a separate bitmap came back, since the caller keeps just
        // the returned one.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * The centre square of the bitmap cut to a circle; recycles the source when asked.
     */
    public static Bitmap toRoundBitmap(Bitmap source, boolean recycleSource) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The crop square is centred: a 300x200 source gives size 200, left 50 and top 0.
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // With SRC_IN, the source is drawn only where the circle already is, so pixels outside it
        // stay transparent in the ARGB_8888 output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        if (recycleSource && output != source) {
            source.recycle();
        }
        return output;
    }

    /**
     * Rewrites src as a JPEG of the given quality into dst (which may be src), longer side at most maxSize.
     */
    public static boolean compress(File src, File dst, int quality, int maxSize) {
        // The whole picture is decoded into memory before dst is opened for writing, which is what
        // lets dst be the same file as src.
        Bitmap bitmap = decodeBitmap(src.getPath(), maxSize);
        if (bitmap == null) {
            return false;
        }
        // The bitmap is recycled whether or not the write succeeded, so callers only get the
        // boolean.
        boolean saved = writeJpeg(bitmap, dst, quality);
        bitmap.recycle();
        return saved;
    }

    /**
     * Saves the picked image (a file path or a content:// or file:// URI) into dst as a JPEG, longer side at
     * most maxSize.
     */
    public static boolean saveImage(String srcPath, ContentResolver resolver, int maxSize, File dst) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The source is opened twice, once for bounds and once for pixels, because a stream read
        // for bounds cannot be rewound.
        if (!readBounds(srcPath, resolver, options)) {
            return false;
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxSize);
        options.inJustDecodeBounds = false;
        InputStream in = null;
        Bitmap bitmap = null;
        try {
            in = openImage(srcPath, resolver);
            // decodeStream returns null for data it cannot decode, and scaleDown passes that null
            // on to the check below.
            bitmap = scaleDown(BitmapFactory.decodeStream(in, null, options), maxSize);
        } catch (IOException e) {
            Log.e(TAG, "open failed: " + srcPath, e);
        } finally {
            close(in);
        }
        if (bitmap == null) {
            return false;
        }
        boolean saved = writeJpeg(bitmap, dst, 90);
        bitmap.recycle();
        return saved;
    }

    /**
     * Reads only the image bounds into options; false when the image cannot be opened.
     */
    private static boolean readBounds(String srcPath, ContentResolver resolver, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = openImage(srcPath, resolver);
            BitmapFactory.decodeStream(in, null, options);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "open failed: " + srcPath, e);
            return false;
        } finally {
            close(in);
        }
    }

    private static InputStream openImage(String srcPath, ContentResolver resolver) throws IOException {
        // Only strings starting with content: or file: go through the ContentResolver; anything
        // else is treated as a plain file path.
        if (srcPath.startsWith("content:") || srcPath.startsWith("file:")) {
            InputStream in = resolver.openInputStream(Uri.parse(srcPath));
            // A null stream becomes an IOException, so both callers handle it on the same path as
            // an open failure.
            if (in == null) {
                throw new IOException("no stream for " + srcPath);
            }
            return in;
        }
        return new FileInputStream(srcPath);
    }

    private static boolean writeJpeg(Bitmap bitmap, File dst, int quality) {
        File parent = dst.getParentFile();
        // Missing parent folders are created before the write, so a fresh cache path does not fail
        // with FileNotFoundException.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            // bitmap.compress reports false when encoding fails; the finally block closes the
            // stream either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Log.e(TAG, "save failed: " + dst, e);
            return false;
        } finally {
            close(out);
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // A failing close is ignored because the read or write result has already been
                // decided.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Puts a ".nomedia" file into the app's root folder so the gallery does not list its cached pictures and
     * videos.
     */
    public static void createNoMediaFile(String dir) {
        File noMedia = new File(dir, ".nomedia");
        // An existing .nomedia file is left untouched, so repeated calls cost only one exists
        // check; a failed create is only logged.
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "cannot create " + noMedia, e);
            }
        }
    }

    /**
     * The versionName of the installed package, or "" when it has none.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * NETWORK_WIFI, NETWORK_MOBILE or NETWORK_NONE for the active connection.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Any connected network that is not Wi-Fi, such as Ethernet, is reported as
        // NETWORK_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    /**
     * The channel the APK was packed with (Walle), or "none"; read once.
     */
    public static String getChannel(Context context) {
        if (channel == null) {
            String packed = WalleChannelReader.getChannel(context.getApplicationContext());
            // A null from WalleChannelReader, as for an APK packed without a channel, is stored as
            // "none", so later calls never read the APK again.
            channel = packed != null ? packed : "none";
        }
        return channel;
    }

    /**
     * The first signing certificate of the installed package as a hex string, or "" when there is none.
     */
    public static String getSignature(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                // toCharsString gives the hex encoding of the certificate; only the first one is
                // used when the package lists several.
                return info.signatures[0].toCharsString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
        }
        return "";
    }
}
