/*
 * Wraps the recommended videos found under the JSON key list; the field starts as an empty list
 * rather than null.
 */
package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

public class UgcVideoRecommendListJson {
    @JSONField(name = "list")
    public List<UgcVideoInfo> videoList = new ArrayList<>();
}
