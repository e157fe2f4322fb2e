/*
 * Describes one uploaded file for the convert request. fastjson writes and reads it under the
 * camel-case keys given in its annotations, and resId links a request entry to its entry in the
 * reply.
 */
package cn.galbelor.genpai.background.netjson.upload;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One uploaded file in the convert request; the server answers with the same object and fills
 * mediaServerId.
 */
public class ConvertMediaInfo {
    @JSONField(name = "fmt")
    public String fmt;

    @JSONField(name = "width")
    public int width;

    @JSONField(name = "height")
    public int height;

    @JSONField(name = "md5")
    public String md5;

    @JSONField(name = "resId")
    public String resId;

    @JSONField(name = "resType")
    public String resType;

    @JSONField(name = "rotate")
    public int rotate;

    @JSONField(name = "uri")
    public String uri;

    @JSONField(name = "videoThumbUri")
    public String videoThumbUri;

    /**
     * Stays 0 until the reply fills it in.
     */
    @JSONField(name = "mediaServerId")
    public long mediaServerId;

}
