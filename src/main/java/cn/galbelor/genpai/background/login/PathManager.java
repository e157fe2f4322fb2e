/*
 * Resolves and lazily creates the app's storage directories. A root directory is chosen once and
 * cached in rootDir. It prefers mounted external storage, then a detected SD card mount, then the
 * app's external cache, and finally its internal cache. Picture, video and temp paths are built on
 * the root and cached on first request. The download path is also gated on the root and cached
 * once resolved. Data and font directories come from app-specific locations instead.
 */
package cn.galbelor.genpai.background.login;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.util.ImageUtils;
import cn.galbelor.genpai.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class PathManager {

    private static PathManager instance;
    private static int limit = 10000000;
    private String rootDir;
    private String downloadDir;
    private String videoDir;
    private File fontDir;
    private String tmpDir;

    private String dataDir;

    private Logger logger = Logger.getLogger("PathManager");

    private PathManager() {
    }

    public static PathManager getInstance() {
        if (instance == null) {
            instance = new PathManager();
        }

        return instance;
    }

    /**
     * Sets rootDir as a side effect and reports whether that worked. While rootDir stays null,
     * every later request calls it again.
     */
    private boolean initRootDir() {
        File dir = null;
        if (isExternalStorageAvailable() && isExternalStorageMounted()) {
            dir = Environment.getExternalStorageDirectory();
        } else {
            // get sd card mounts
            Map<String, File> sdCardMounts = findSdCardMounts();
            if (!sdCardMounts.isEmpty()) {
                dir = sdCardMounts.get("sdCard"); // default sdcard
            }
        }

        // An absent or missing candidate falls back to the app cache directories, which are used
        // directly without the package-name subfolder or a no-media marker.
        if (dir == null || !dir.exists()) {
            dir = AppController.getInstance().getExternalCacheDir();
            if (dir != null) {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                rootDir = dir.getAbsolutePath() + "/";
            } else {
                dir = AppController.getInstance().getCacheDir();
                if (dir != null) {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    rootDir = dir.getAbsolutePath() + "/";
                }
            }
        } else {
            rootDir = dir.getPath();
            if (!rootDir.endsWith("/")) {
                rootDir += "/";
            }

            File oldPathFile = new File(rootDir + AppController.getInstance().getPackageName());
            // A plain file at the package-name path is deleted so that a directory of that name
            // can be created in its place.
            if (oldPathFile.exists() && oldPathFile.isDirectory() == false) {
                oldPathFile.delete();
            }

            rootDir += AppController.getInstance().getPackageName() + "/";
            File rootDirFile = new File(rootDir);
            // If the directory neither exists nor can be created, rootDir is reset to null. The
            // failure toast is then shown and later calls retry.
            if (!rootDirFile.exists() && !rootDirFile.mkdirs()) {
                rootDir = null;
            } else {
                ImageUtils.createNoMediaFile(rootDir);
            }
        }

        if (rootDir == null) {
            String tips = "SD卡不可用，请检查！";
            ToastUtils.show(tips);
        }

        return rootDir != null;
    }

    private boolean ensureRootDir() {
        // Short-circuits, so initialization runs only while the root is still unknown.
        return rootDir != null || initRootDir();
    }

    public String getRootDir() {
        return ensureRootDir() ? rootDir : null;
    }

    public String getDataDir() {
        if (dataDir == null) {
            File file = AppController.getInstance().getFilesDir();
            if (file != null) {
                logger.info("filesDir: " + file.getPath());
                // Uses the internal files directory, e.g. <files>/data/, regardless of external
                // storage. If the files directory is unavailable, the field stays null and the
                // next call retries.
                dataDir = file.getPath() + "/data/";
                (new File(dataDir)).mkdirs();
            }
        }

        return dataDir;
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        // Read-only media counts as available here but not as mounted in isExternalStorageMounted,
        // and initRootDir requires both.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps only mount points that appear both as vold block devices in /proc/mounts and as
     * dev_mount entries in /system/etc/vold.fstab. /mnt/sdcard is seeded into both lists. If
     * either file is absent or fails to parse, only the entries gathered so far are used.
     */
    public static Map<String, File> findSdCardMounts() {
        Map<String, File> out = new HashMap<String, File>(10);

        List<String> filtered = new ArrayList<String>(10);
        List<String> vold = new ArrayList<String>(10);

        filtered.add("/mnt/sdcard");
        vold.add("/mnt/sdcard");

        try {
            File proc = new File("/proc/mounts");
            if (proc.exists()) {

                Scanner scanner = new Scanner(proc);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("/dev/block/vold/")) {
                        // The second space-separated field of a mount line is its mount point.
                        String mountPath = line.split(" ")[1];
                        if (!mountPath.equals("/mnt/sdcard")) {
                            filtered.add(mountPath);
                        }
                    }
                }
                scanner.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            File file = new File("/system/etc/vold.fstab");
            if (file.exists()) {
                Scanner scanner = new Scanner(file);
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    if (line.startsWith("dev_mount")) {
                        String[] lineElements = line.split(" ");
                        // The third field of a dev_mount line is the mount path, cut at its first
                        // colon; for example, /mnt/ext:auto becomes /mnt/ext.
                        String element = lineElements[2];
                        if (element.contains(":")) {
                            element = element.substring(0, element.indexOf(":"));
                        }
                        if (!element.equals("/mnt/sdcard")) {
                            vold.add(element);
                        }
                    }
                }
                scanner.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // shrink filter array;
        for (int i = 0; i < filtered.size(); i++) {
            // Decrementing i after a removal keeps the index on the element that shifted into the
            // removed slot.
            if (!vold.contains(filtered.get(i))) {
                filtered.remove(i);
                --i;
            }
        }
        vold.clear();

        List<String> sdCardPotentialPaths = new ArrayList<String>(10);

        for (String mountPath : filtered) {
            do {
                File root = new File(mountPath);
                // Paths that are missing, not directories or not writable are skipped; break
                // leaves the single-pass do-while.
                if (!root.exists() || !root.isDirectory() || !root.canWrite()) {
                    break;
                }

                File[] list = root.listFiles();
                String filesListStr = "[";

                if (list != null) {
                    for (File file : list) {
                        String name = file.getName();
                        long size = file.length();
                        // A fingerprint of name hashes and sizes lets the same storage mounted at
                        // two paths be recorded only once.
                        filesListStr += name.hashCode() + ":" + size + ", ";
                    }
                }

                filesListStr += "]";
                if (!sdCardPotentialPaths.contains(filesListStr)) {
                    String mountPointName = "sdCard_" + out.size();
                    // Names follow insertion order: the first mount is sdCard, the second
                    // externalSdCard, and the third sdCard_2.
                    if (out.size() == 0) {
                        mountPointName = "sdCard";
                    } else if (out.size() == 1) {
                        mountPointName = "externalSdCard";
                    }

                    sdCardPotentialPaths.add(filesListStr);
                    out.put(mountPointName, root);

                }
            } while (false);
        }

        filtered.clear();
        return out;
    }

    public String getTempDir() {
        // Returns a path under the pic directory without a trailing slash and without creating it.
        return getPicDir() + "temp";
    }

    public String getPicDir() {
        // Created once under the root, e.g. <root>/pic/. Returns null while no root can be
        // established.
        if (picDir == null && ensureRootDir()) {
            picDir = rootDir + "pic" + "/";
            (new File(picDir)).mkdirs();
        }

        return picDir;
    }

    public String getUgcVideoDir() {
        if (videoDir == null && ensureRootDir()) {
            videoDir = rootDir + "ugcvideo" + "/";
            (new File(videoDir)).mkdirs();
        }

        return videoDir;
    }

    public File getFontDir() {
        if (fontDir == null) {
            // Prefers the app's external font files directory and falls back to the external
            // cache. If neither is available, the result is null and the next call retries.
            fontDir = AppController.getInstance().getExternalFilesDir("font");
            if (fontDir == null) {
                fontDir = AppController.getInstance().getExternalCacheDir();
            }
            if (fontDir != null && !fontDir.exists()) {
                fontDir.mkdirs();
            }
        }
        return fontDir;
    }

    private String picDir;

    public String getTmpDir() {
        if (tmpDir == null && ensureRootDir()) {
            tmpDir = rootDir + "tmp" + "/";
            (new File(tmpDir)).mkdirs();
        }

        return tmpDir;
    }

    /**
     * 获取下载目录，未设置时默认为DCIM/genpai/
     */
    public String getDownloadDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppController.getInstance().getExternalMediaDirs();
        }

        // An already-set path is only re-created if missing. If creation fails, a toast is shown
        // and null is returned, but the field is not cleared.
        if (!TextUtils.isEmpty(downloadDir)) {
            File file = new File(downloadDir);
            if (!file.exists() && !file.mkdirs()) {
                ToastUtils.show("SD卡不可用");
                return null;
            }

        } else if (!ensureRootDir()) {
            return null;
        } else {
            SharedPreferences prefs = AppController.getSharedCommonPrefs();
            // A user-chosen path stored under key_download_path takes precedence over the DCIM
            // default.
            String defDir = prefs.getString("key_download_path", "");

            if(TextUtils.isEmpty(defDir)) {
                // The default is the public DCIM directory plus genpai/, and it is cached even
                // before its creation succeeds.
                downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/genpai/";
                File file = new File(downloadDir);
                if (!file.exists() && !file.mkdirs()) {
                    ToastUtils.show("SD卡不可用");
                    return null;
                }

            }else{

                File file = new File(defDir);
                if (!file.exists() && !file.mkdirs()) {
                    ToastUtils.show("SD卡不可用");
                    return null;
                }else{
                    // The preference path is cached only once its directory exists or has been
                    // created.
                    downloadDir = defDir;
                }
            }


        }

        return downloadDir;
    }
}
