/*
 * Lazily created singleton that runs follow and unfollow requests through a shared static
 * AttentionApi and turns their Observable results into a two-method callback. Requests subscribe
 * on the io scheduler and deliver their outcome on the Android main thread. The subscription is
 * not kept, so a request cannot be cancelled once it has started.
 */
package cn.galbelor.genpai.background.api.attention;

import android.util.Log;

import rx.Observer;

public class AttentionManager {
    private static AttentionManager instance;
    private static AttentionApi attentionApi;
    private static final String TAG = AttentionManager.class.getSimpleName();

    /**
     * The static AttentionApi is created together with the first instance, so it exists whenever
     * an instance does.
     */
    public static AttentionManager getInstance() {
        if (instance == null) {
            instance = new AttentionManager();
            attentionApi = new AttentionApi();
        }
        return instance;
    }

    public interface AttentionCallback {
        void onSuccess();

        void onFailure(Throwable throwable);
    }

    public void addAttention(long mid, final AttentionCallback callback) {
        attentionApi.addAttention(mid)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "addAttention failed " + e.getMessage());
                        callback.onFailure(e);
                    }

                    @Override
                    public void onNext(String s) {
                        callback.onSuccess();
                    }

                });
    }

    public void cancelAttention(long mid, final AttentionCallback callback) {
        attentionApi.cancelAttention(mid)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "cancelAttention failed " + e.getMessage());
                        callback.onFailure(e);
                    }

                    @Override
                    public void onNext(String s) {
                        callback.onSuccess();
                    }

                });
    }
}
