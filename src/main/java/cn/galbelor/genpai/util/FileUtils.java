/*
 * Static file helpers built on plain streams. readFile reads a whole file and throws on failure.
 * writeFile and copyFile create a missing parent folder, return false with a log entry on failure,
 * and close their streams quietly through close. deleteFile removes a path recursively.
 */
package cn.galbelor.genpai.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading, writing, copying and deleting files.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * The whole file as text in the given charset.
     */
    public static String readFile(File file, String charset) throws IOException {
        // The stream is opened before the try, so a failure to open throws with nothing to close.
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding once at the end keeps multi-byte characters intact when they are split
            // across reads. An unknown charset name throws UnsupportedEncodingException.
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the file's content with the text in the given charset, creating its folder; a failure is logged.
     */
    public static boolean writeFile(String data, File file, String charset) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is ignored; if it fails, opening the stream fails and the
            // method returns false.
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so it
            // is logged and returns false too.
            out.write(data.getBytes(charset));
            return true;
        } catch (IOException e) {
            Log.e(TAG, "write failed: " + file, e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Copies src over dst, creating dst's folder; a failure is logged and returns false.
     */
    public static boolean copyFile(File src, File dst) {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copy failed: " + src + " -> " + dst, e);
            return false;
        } finally {
            // Both streams are closed even when only src opened, because close skips nulls.
            close(in);
            close(out);
        }
    }

    /**
     * Same as copyFile.
     */
    public static boolean copy(File src, File dst) {
        return copyFile(src, dst);
    }

    /**
     * Deletes the file, or the folder with everything in it; an empty path does nothing.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // listFiles returns null for a plain file or an unreadable folder. A folder's children are
        // removed first, because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The children's results are ignored; the return value only says whether the top
                // path itself was removed.
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * The text after the last '.' of the file name, or "" when the name has none.
     */
    public static String getExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        // A dot before the last '/' belongs to a folder name: "a.b/c" gives "", while "a/b.tar.gz"
        // gives "gz".
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1);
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
