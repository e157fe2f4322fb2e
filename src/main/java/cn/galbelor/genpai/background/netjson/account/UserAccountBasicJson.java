/*
 * Binds the JSON keys mid, pw and token to public fields through fastjson annotations.
 */
package cn.galbelor.genpai.background.netjson.account;

import com.alibaba.fastjson.annotation.JSONField;

public class UserAccountBasicJson {
    @JSONField(name = "mid")
    public long mid;

    @JSONField(name = "pw")
    public String pw;

    @JSONField(name = "token")
    public String token;
}
