/*
 * Streams an OkHttp response body into a sibling ".tmp" file in 16 KB chunks, forces it to
 * storage, then moves it onto the target, copying instead when the rename fails. Returns false if
 * opening, reading, writing, syncing or closing throws; the target file is then not touched.
 */
package cn.galbelor.genpai.background.api;

import cn.galbelor.genpai.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

public class FileDownloader {

    public static boolean writeResponseToFile(File file, ResponseBody response) {
        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
        boolean success = true;
        FileOutputStream os = null;
        InputStream is = null;
        try {
            os = new FileOutputStream(tmpFile, false);
            is = response.byteStream();
            byte[] buffer = new byte[16 * 1024];
            int nRead = -1;
            while (-1 != (nRead = is.read(buffer))) {
                os.write(buffer, 0, nRead);
            }
            // Flushes the written bytes to the storage device before the rename, so the target
            // never points at data that is still only in OS buffers.
            os.getFD().sync();
            os.close();
            // Nulling each stream after a normal close lets the finally block skip it, so it is
            // not closed twice.
            os = null;
            is.close();
            is = null;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Fall back to copying when the temporary file cannot be renamed
        if (success && !tmpFile.renameTo(file)) {
            FileUtils.copyFile(tmpFile, file);
        }
        // The result reports only the download into the temporary file; the rename or copy outcome
        // does not change it.
        return success;
    }
}
