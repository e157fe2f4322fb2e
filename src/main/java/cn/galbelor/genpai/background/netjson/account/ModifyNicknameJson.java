/*
 * Binds the JSON keys mid and member_info to a long and a nested MemberInfo via fastjson.
 */
package cn.galbelor.genpai.background.netjson.account;

import cn.galbelor.genpai.background.netjson.MemberInfo;

import com.alibaba.fastjson.annotation.JSONField;

public class ModifyNicknameJson {

    @JSONField(name = "mid")
    public long mid;

    @JSONField(name = "member_info")
    public MemberInfo memberInfo;

}
