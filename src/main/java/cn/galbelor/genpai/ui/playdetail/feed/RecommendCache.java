/*
 * Holds video lists keyed by video id in one lazily created shared instance: put stores a list,
 * replacing any earlier one for that id. take returns it once and drops it, so a second take, or a
 * take for an unknown id, yields null.
 */
package cn.galbelor.genpai.ui.playdetail.feed;

import cn.galbelor.genpai.background.netjson.UgcVideoInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 临时缓存列表, 取出后即移除
 */
public class RecommendCache {

    private static RecommendCache instance = null;

    private HashMap<Long, ArrayList<UgcVideoInfo>> cache = new HashMap<>();

    private RecommendCache() {

    }

    public static RecommendCache getInstance() {
        if (instance == null) {
            instance = new RecommendCache();
        }
        return instance;
    }

    public void put(long videoId, ArrayList<UgcVideoInfo> videos) {
        cache.put(videoId, videos);
    }

    public ArrayList<UgcVideoInfo> take(long videoId) {

        ArrayList<UgcVideoInfo> videos = cache.get(videoId);
        cache.remove(videoId);
        return videos;
    }

}
