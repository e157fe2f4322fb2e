package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * @desp 小视频详情: a post with the first page of its follow-shot reviews
 */
public class UgcVideoDetailInfoJson {

    /**
     * true when the id is of the other kind, so the other detail request is to be tried
     */
    @JSONField(name = "grade")
    public boolean grade;

    /**
     * 帖子
     */
    @JSONField(name = "post")
    public UgcVideoInfo post;

    /**
     * 跟拍视频第一页
     */
    @JSONField(name = "list")
    public List<UgcVideoInfo> reviewFirstPageList;

    /**
     * 1 when more reviews follow
     */
    @JSONField(name = "more")
    public int more;

    /**
     * Paging cursor sent back with the next review list request
     */
    @JSONField(name = "offset")
    public String offset;
}
