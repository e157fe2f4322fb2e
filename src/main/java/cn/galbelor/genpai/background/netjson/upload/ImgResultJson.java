/*
 * Binds the JSON key uri, and toString serializes the object back to JSON with fastjson.
 */
package cn.galbelor.genpai.background.netjson.upload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class ImgResultJson {
    @JSONField(name = "uri")
    public String uri;


    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
