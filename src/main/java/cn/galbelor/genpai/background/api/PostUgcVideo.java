/*
 * Holds the parts of the publish request body. Each part is written by fastjson under the short
 * names in its JSONField annotations, such as w for width, so renaming a Java field keeps the wire
 * name.
 */
package cn.galbelor.genpai.background.api;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Parts of the publish request (/ugcvideo/post/create, /ugcvideo/review/create): the converted
 * video, its cover image and the texts laid over it.
 */
public class PostUgcVideo {

    /**
     * The video: id is the mediaServerId its convert returned.
     */
    public static class UGCVideoInfo {
        @JSONField(name = "id")
        public long id;

        @JSONField(name = "w")
        public int width;

        @JSONField(name = "h")
        public int height;

        /**
         * 视频时长 (s)
         */
        @JSONField(name = "dur")
        public long duration;
    }

    /**
     * The cover image: id is the mediaServerId its convert returned.
     */
    public static class UgcImageInfo {
        /**
         * Uses the same wire names as UGCVideoInfo but has no dur.
         */
        @JSONField(name = "id")
        public long id;

        @JSONField(name = "w")
        public int width;

        @JSONField(name = "h")
        public int height;
    }

    /**
     * A text laid over the video: its content and its position on the frame.
     */
    public static class UgcTextInfo {
        @JSONField(name = "text")
        public String text;

        @JSONField(name = "x")
        public float x;

        @JSONField(name = "y")
        public float y;
    }
}
