/*
 * Plain data holder: PlayFragment fills the public fields and PlayStatsReporter turns the whole
 * object into JSON, so renaming a field changes the key the server receives.
 */
package cn.galbelor.genpai.background.stats.play;

/**
 * One player's play record, filled by PlayFragment when the player is released. The field names
 * are the JSON keys sent to /video/stat.
 */
public class PlayStats {

    /**
     * 视频文件ID
     */
    public long videoId;

    /**
     * 帖子或跟拍ID
     */
    public long postId;

    /**
     * The id of the page the player was opened from
     */
    public long entryId;

    public String from;

    /**
     * "post" or "review"
     */
    public String type;

    /**
     * 所跟拍的帖子ID, 0 为帖子本身
     */
    public long pid;

    /**
     * "local": played through the local proxy cache
     */
    public String source;

    public String url;

    public int playMode;

    /**
     * playedMs, firstPlayMs and durationMs are sent exactly as set; no unit is converted here.
     */
    public long playedMs;

    /**
     * Load time until the first frame
     */
    public long firstPlayMs;

    public long durationMs;

    /**
     * Stalls while playing
     */
    public int bufferCount;

    public PlayStats() {

    }
}
