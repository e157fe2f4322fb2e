package cn.galbelor.genpai.ui.videomaker.bgm;

import java.util.HashMap;

/**
 * process-wide shared map; it is a plain HashMap, so keep all access on one thread.
 */
public class MusicIndexCache {

    public static final HashMap<Long, Integer> indexMap = new HashMap<>();
}
