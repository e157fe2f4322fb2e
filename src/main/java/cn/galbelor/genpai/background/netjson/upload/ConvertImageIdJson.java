/*
 * Decodes the resinfo JSON object into a map from each key to a ConvertMediaInfo.
 */
package cn.galbelor.genpai.background.netjson.upload;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;

public class ConvertImageIdJson {
    @JSONField(name = "resinfo")
    public HashMap<String, ConvertMediaInfo> convertMediaMap;

}
