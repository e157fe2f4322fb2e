/*
 * Holds one static map from Long keys to Integer values, shared by every caller.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import java.util.HashMap;

/**
 * process-wide shared map; it is a plain HashMap, so keep all access on one thread.
 */
public class MusicFavorCache {

    public static final HashMap<Long, Integer> favorMap = new HashMap<>();
}
