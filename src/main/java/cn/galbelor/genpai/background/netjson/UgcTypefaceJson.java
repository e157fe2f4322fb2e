/*
 * Holds the download URL of a typeface, read from the JSON key furl.
 */
package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

public class UgcTypefaceJson {

    @JSONField(name = "furl")
    public String typefaceUrl;
}
