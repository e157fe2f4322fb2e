/*
 * Lists the five share and login platforms and supplies the application singleton as the Context
 * for share code.
 */
package cn.galbelor.genpai.background.social.share;

import android.content.Context;

import cn.galbelor.genpai.AppController;

public class ShareContext {

    public enum SharePlatform {
        kWeiXinCircle,
        kWeiXin,
        kQzone,
        kQQ,
        kSina;
    }

    public static Context getContext() {
        return AppController.getInstance();
    }
}
