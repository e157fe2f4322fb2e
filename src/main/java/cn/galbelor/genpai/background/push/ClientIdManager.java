/*
 * Keeps the push client ID of this device in sync with the server: new IDs are bound through
 * PushRegistrar and written to user preferences only after the server answers, and old IDs are
 * unbound. cachedClientId marks the last ID bound in this process, so repeated uploads of the same
 * ID send no request, and forgetUploadedId clears that mark so the next upload binds again.
 */
package cn.galbelor.genpai.background.push;

import android.text.TextUtils;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.background.api.PushRegistrar;
import cn.galbelor.genpai.background.netjson.PlaceholderJson;

import rx.Observer;

/**
 * 消息推送过程中使用的ID管理器
 */

public class ClientIdManager {

    /**
     * Null at process start and after forgetUploadedId, so the first upload always goes out even
     * when preferences already hold the same ID.
     */
    private static String cachedClientId;

    /**
     * 当前客户端的ID缓存到本地
     *
     * @param clientId 客户端id
     */
    private static void saveClientId(String clientId) {
        AppController.getUserPrefs().edit().putString("key_android_client_id", clientId).apply();
    }

    /**
     * 当前客户端的ID
     *
     * @return 客户端id
     */
    public static String getClientId() {
        return AppController.getUserPrefs().getString("key_android_client_id", null);
    }

    /**
     * 将客户端ID上传服务器
     * @param clientId 客户端id
     */
    static void uploadClientId(final String clientId) {
        // The comparison ignores case, so "abc" followed by "ABC" sends nothing; a null or empty
        // ID never reaches the server.
        if (!TextUtils.isEmpty(clientId) && !clientId.equalsIgnoreCase(cachedClientId)) {
            PushRegistrar.getInstance().bindClientId(clientId).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<PlaceholderJson>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(PlaceholderJson placeholderJson) {
                    // Cache and preferences change only on a successful response; on error nothing
                    // is saved, so a later call with the same ID tries again.
                    cachedClientId = clientId;
                    saveClientId(clientId);
                }
            });
        }
    }

    /**
     * 登录状态改变：下一个客户端ID重新绑定到当前帐号
     */
    public static void forgetUploadedId() {
        cachedClientId = null;
    }

    /**
     * 将客户端ID从服务器注销
     * @param clientId 客户端id
     */
    public static void unregisterClientId(String clientId) {
        if (!TextUtils.isEmpty(clientId)) {
            // The unbind result is ignored and both the request and its callbacks stay on io
            // threads.
            PushRegistrar.getInstance().unbindClientId(clientId).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.schedulers.Schedulers.io()).subscribe(new Observer<PlaceholderJson>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onNext(PlaceholderJson deviceRegisterJson) {
                }
            });
        }
    }

}
