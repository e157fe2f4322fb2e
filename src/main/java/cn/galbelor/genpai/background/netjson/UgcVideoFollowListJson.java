package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * @desp 跟拍视频列表的一页
 */
public class UgcVideoFollowListJson {

    /**
     * Starts empty, so an instance built without a list is never null.
     */
    @JSONField(name = "list")
    public List<UgcVideoInfo> ugcVideoList = new ArrayList<>();

    /**
     * 1 when more reviews follow
     */
    @JSONField(name = "more")
    public int more;

    /**
     * Paging cursor sent back with the next request
     */
    @JSONField(name = "offset")
    public String offset;
}
