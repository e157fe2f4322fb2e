package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * @desp 音乐首页或分类的一页: the categories (home only), the category shown and its music
 */
public class UgcVideoMusicHomeJson {

    /**
     * 音乐分类, only in the home response
     */
    @JSONField(name = "categories")
    public ArrayList<UgcVideoMusicCategoryJson> categoryList;

    /**
     * 当前分类ID
     */
    @JSONField(name = "cid")
    public long currentCid;

    /**
     * 当前分类的音乐
     */
    @JSONField(name = "list")
    public ArrayList<UgcVideoMusicJson> musicList;

    /**
     * 1 when more pages follow
     */
    @JSONField(name = "more")
    public int more;

    /**
     * Offset sent with the next page request
     */
    @JSONField(name = "offset")
    public long offset;
}
