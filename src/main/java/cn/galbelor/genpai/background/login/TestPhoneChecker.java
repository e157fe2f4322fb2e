/*
 * Keeps a process-wide enabled flag and recognises test phone numbers by fixed prefixes. The flag
 * is not consulted by the prefix check, so callers combine the two themselves.
 */
package cn.galbelor.genpai.background.login;

import android.text.TextUtils;

/**
 * 检测是否测试号码
 */
public class TestPhoneChecker {

    private boolean enabled;

    private static TestPhoneChecker instance;

    public static TestPhoneChecker getInstance(){
        if(null == instance){
            instance = new TestPhoneChecker();
        }
        return  instance;
    }

    public TestPhoneChecker() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 可以提供多个测试号码登录用
     */
    public boolean isTestPhone(String phoneNumber){
        boolean result = false;
        // Null or empty input is never a test number. Otherwise, any number that starts with one
        // of the three prefixes matches, including longer numbers.
        if(!TextUtils.isEmpty(phoneNumber)){
            if(phoneNumber.startsWith("1311111111")){
                result = true;
            }
            else if(phoneNumber.startsWith("1880000000")){
                result = true;
            }
            else if(phoneNumber.startsWith("18900000000")){
                result = true;
            }
        }
        return result;
    }
}
