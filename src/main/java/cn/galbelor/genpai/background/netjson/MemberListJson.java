package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * @desp 关注或粉丝列表的一页
 */
public class MemberListJson {

    /**
     * Starts empty, so an instance built without a list is never null.
     */
    @JSONField(name = "list")
    public List<MemberInfo> list = new ArrayList<>();

    /**
     * Offset sent with the next page request
     */
    @JSONField(name = "offset")
    public int offset;

    /**
     * Greater than 0 when more pages follow
     */
    @JSONField(name = "more")
    public int more;
}
