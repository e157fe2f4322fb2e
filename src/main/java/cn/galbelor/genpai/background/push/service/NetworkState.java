/*
 * Gives the push code the current network type, read through ImageUtils against the application
 * context.
 */
package cn.galbelor.genpai.background.push.service;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.util.ImageUtils;

/**
 * Network type sent in the push SYN.
 */
public class NetworkState {

    /**
     * The type of the active connection, with ImageUtils' codes: NETWORK_NONE, NETWORK_WIFI or
     * NETWORK_MOBILE.
     */
    public static int getNetType() {
        return ImageUtils.getNetworkType(AppController.getInstance());
    }
}
