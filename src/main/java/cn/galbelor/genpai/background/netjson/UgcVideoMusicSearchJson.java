package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

/**
 * @desp 音乐搜索结果的一页
 */
public class UgcVideoMusicSearchJson {

    /**
     * 搜索到的音乐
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
