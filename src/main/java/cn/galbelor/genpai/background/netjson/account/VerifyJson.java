/*
 * Binds the single JSON key hash_code to a string field.
 */
package cn.galbelor.genpai.background.netjson.account;

import com.alibaba.fastjson.annotation.JSONField;

public class VerifyJson {
    @JSONField(name = "hash_code")
    public String hash_code;
}
