/*
 * Serialises a PlayStats to JSON on the caller's thread and lets StatsApi send it on an io
 * scheduler thread. The singleton and its StatsApi are both created lazily. report returns at once
 * and passes no result back to the caller.
 */
package cn.galbelor.genpai.background.stats.play;

import android.util.Log;

import cn.galbelor.genpai.background.api.StatsApi;

import com.alibaba.fastjson.JSON;

import rx.Observer;

/**
 * Sends play records to /video/stat in the background. A failed report is only logged.
 */
public class PlayStatsReporter {
    private static final String TAG = PlayStatsReporter.class.getSimpleName();

    private static PlayStatsReporter instance;

    /**
     * Null until the first report.
     */
    private StatsApi statsApi;

    private PlayStatsReporter() {

    }

    public static PlayStatsReporter getInstance() {
        if (instance == null) {
            instance = new PlayStatsReporter();
        }
        return instance;
    }

    /**
     * Nothing is retried: an error reaches onError, is logged and dropped, and the subscription is
     * not kept, so it cannot be cancelled.
     */
    public void report(PlayStats stats) {
        // Created on the first report, when HttpEngine is ready.
        if (statsApi == null) {
            statsApi = new StatsApi();
        }
        // The record is turned into JSON text now, so later changes to it are not sent.
        statsApi.reportVideo(JSON.toJSONString(stats))
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "play stats not sent: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Void result) {
                    }
                });
    }
}
