/*
 * Binds the JSON key uri to one string field via fastjson.
 */
package cn.galbelor.genpai.background.netjson.upload;

import com.alibaba.fastjson.annotation.JSONField;

public class AllCheckJson {
    @JSONField(name = "uri")
    public String uri;

}
