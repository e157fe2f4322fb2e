package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * @desp 用户发布或点赞的视频列表的一页
 */
public class UserUgcVideoListJson {

    /**
     * Starts empty, so an instance built without a list is never null.
     */
    @JSONField(name = "list")
    public List<UgcVideoInfo> videoList = new ArrayList<>();

    /**
     * 1 when more pages follow
     */
    @JSONField(name = "more")
    public int more;

    /**
     * Offset sent with the next page request
     */
    @JSONField(name = "offset")
    public int offset;

    /**
     * 视频总数
     */
    @JSONField(name = "total")
    public int total;
}
