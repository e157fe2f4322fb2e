/*
 * Stand-in for the Matisse album picker (a fork of it), written for this project.
 * The album is the system's picker (ACTION_GET_CONTENT); what it returns comes back as
 * ResultItems whose paths are files the app can read.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    private static final String TAG = "Matisse";

    // Kept for obtainResult, which gets only the result Intent.
    private static Context appContext;

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
    }

    public static Matisse from(Activity activity) {
        appContext = activity.getApplicationContext();
        return new Matisse(activity);
    }

    /**
     * Starts a pick of the given types; mediaTypeExclusive has no meaning for the system picker.
     */
    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * The picked items of a RESULT_OK from forResult, in the order picked.
     */
    public static List<ResultItem> obtainResult(Intent data) {
        List<ResultItem> items = new ArrayList<ResultItem>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                items.add(new ResultItem(toPath(clipData.getItemAt(i).getUri(), i)));
            }
        } else if (data.getData() != null) {
            items.add(new ResultItem(toPath(data.getData(), 0)));
        }
        return items;
    }

    /**
     * A file Uri is read where it is; other content is copied into the cache as "picked/pick_<index>",
     * which the next pick overwrites. If the copy fails the Uri itself is returned.
     */
    private static String toPath(Uri uri, int index) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File dir = new File(appContext.getCacheDir(), "picked");
        dir.mkdirs();
        File file = new File(dir, "pick_" + index);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = appContext.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "cannot copy " + uri, e);
            return uri.toString();
        } finally {
            close(in);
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
