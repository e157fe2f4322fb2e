package cn.galbelor.genpai.background.social.share;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShareLogo {
    /**
     * Every call returns the path of the same logo file, copied once from the asset of that name
     * into the app's files folder (WeChatHelper decodes it by path).
     */
    public static String getLogoFileName() {
        final String FILE = "share_logo_v32500.jpg";
        File logo = new File(ShareContext.getContext().getFilesDir(), FILE);
        if (!logo.exists()) {
            copyAsset(FILE, logo);
        }
        return logo.getAbsolutePath();
    }

    /**
     * Copies the asset to the file; a failure is logged and leaves no partial file.
     */
    private static void copyAsset(String name, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = ShareContext.getContext().getAssets().open(name);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            Log.e("ShareLogo", "copy failed: " + name, e);
            dst.delete();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignore) {
            }
        }
    }
}
