/*
 * A static, synchronized guard around PathManager's folder getters, so callers on different
 * threads don't run the set-up twice at once.
 */
package cn.galbelor.genpai.ui.videomaker;

import cn.galbelor.genpai.background.login.PathManager;

/**
 * One-shot set-up of the video maker: makes the folders it works in (PathManager's video, tmp and font dirs).
 * Called at app start and again by MainActivity; once the folders exist, later calls do nothing.
 */
public class VideoMakerHelper {

    private static boolean initialized;

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        PathManager pathManager = PathManager.getInstance();
        // Without external storage there is no video dir; the next call tries again
        initialized = pathManager.getUgcVideoDir() != null;
        // The tmp and font dirs are asked for on every call until then, but whether they exist
        // doesn't change initialized.
        pathManager.getTmpDir();
        pathManager.getFontDir();
    }
}
