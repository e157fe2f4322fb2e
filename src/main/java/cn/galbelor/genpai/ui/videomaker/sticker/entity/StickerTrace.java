/*
 * Holds one sticker's id and its list of timed placements, mapped by fastjson annotations to the
 * short JSON keys id, trace, t, x, y, s and r so that the motion can be written into a request
 * body.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker laid over a published video and its motion trace ("emojis" of the publish request):
 * where the sticker is at each time it moves to.
 */
public class StickerTrace {

    // the sticker's id
    @JSONField(name = "id")
    public long id;

    // the sticker's places, in time order
    @JSONField(name = "trace")
    public List<TracePoint> trace = new ArrayList<>();

    /**
     * One place of the sticker: from time t (ms into the video) its centre is at (x, y), as
     * fractions of the frame's width and height, scaled by s and rotated r degrees clockwise.
     */
    public static class TracePoint {
        /**
         * The annotation names, not the Java field names, are the JSON keys. A field can be
         * renamed without changing the format, but changing a name attribute changes it.
         */
        @JSONField(name = "t")
        public long time;

        @JSONField(name = "x")
        public float x;

        @JSONField(name = "y")
        public float y;

        @JSONField(name = "s")
        public float scale;

        @JSONField(name = "r")
        public float rotation;
    }
}
