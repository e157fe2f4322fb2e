/*
 * Carries one music track's name, read from the JSON key title.
 */
package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * @desp 音乐数据
 */

public class MusicJson {
    @JSONField(name = "title")
    public String musicName;
}
