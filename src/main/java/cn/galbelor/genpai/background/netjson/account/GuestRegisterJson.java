/*
 * Holds four values that fastjson maps to and from the JSON keys named in each field's annotation.
 */
package cn.galbelor.genpai.background.netjson.account;

import com.alibaba.fastjson.annotation.JSONField;

public class GuestRegisterJson {
    @JSONField(name = "mid")
    public long mid;

    @JSONField(name = "pw")
    public String pw;

    @JSONField(name = "did_action")
    public String didAction;

    @JSONField(name = "token")
    public String token;
}
