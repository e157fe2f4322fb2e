/*
 * Lazily created singleton that sends push client-id bind and unbind requests through a service
 * object built by HttpEngine.create. If HttpEngine has no instance when the singleton is
 * constructed, the service stays null for the singleton's whole life. Both calls then return an
 * Observable that completes without emitting. Otherwise each request body is a JSON object holding
 * only the client id under "clientid".
 */
package cn.galbelor.genpai.background.api;

import cn.galbelor.appbase.network.HttpEngine;
import cn.galbelor.genpai.background.netjson.PlaceholderJson;

import com.alibaba.fastjson.JSONObject;

import rx.Observable;
import rx.Subscriber;

public class PushRegistrar {

    private static volatile PushRegistrar instance;

    public static PushRegistrar getInstance() {

        // Double-checked locking: the unsynchronized check avoids locking once the instance
        // exists, and the volatile field makes other threads see a fully constructed object.
        if (instance == null) {
            synchronized (PushRegistrar.class) {
                if (instance == null) {
                    instance = new PushRegistrar();
                }
            }
        }
        return instance;
    }

    private static String registerTimeKey = "key_push_register_time";

    private static String registerClientIdKey = "key_push_register_cr";

    private PushApiService pushService;

    private PushRegistrar() {

        // Returning early leaves pushService null; the singleton is never rebuilt, so a later
        // HttpEngine does not help this instance.
        if (HttpEngine.getInstance() == null) {
            return;
        }

        pushService = HttpEngine.getInstance().create(PushApiService.class);
    }

    public Observable<PlaceholderJson> bindClientId(String clientId) {

        if (pushService == null) {
            // Emits no item and no error, only completion, so subscribers see the call finish
            // quietly when there is no service.
            return Observable.unsafeCreate(new Observable.OnSubscribe<PlaceholderJson>() {
                @Override
                public void call(Subscriber<? super PlaceholderJson> subscriber) {
                    subscriber.onCompleted();
                }
            });
        }

        JSONObject jo = new JSONObject();

        jo.put("clientid", clientId);

        // The body is {"clientid": clientId}, passed to the service as is.
        return pushService.bindClientId(jo);
    }

    public Observable<PlaceholderJson> unbindClientId(String clientId) {

        if (pushService == null) {
            return Observable.unsafeCreate(new Observable.OnSubscribe<PlaceholderJson>() {
                @Override
                public void call(Subscriber<? super PlaceholderJson> subscriber) {

                    subscriber.onCompleted();
                }
            });
        }

        JSONObject jo = new JSONObject();
        jo.put("clientid", clientId);
        // Same body shape as bindClientId; only the service method differs.
        return pushService.unbindClientId(jo);
    }
}
