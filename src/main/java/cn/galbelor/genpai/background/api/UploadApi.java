/*
 * Wraps the convert call of the upload host in an Observable. A JSON body is built from the list
 * and the param, sent through UploadCenter, and the reply is parsed into ConvertImageIdJson.
 */
package cn.galbelor.genpai.background.api;

import cn.galbelor.genpai.background.netjson.upload.ConvertImageIdJson;
import cn.galbelor.genpai.background.netjson.upload.ConvertMediaInfo;
import cn.galbelor.genpai.background.upload.UploadCenter;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import rx.Observable;

/**
 * Calls of the upload host that follow the uploads themselves.
 */
public class UploadApi {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Asks the server to turn uploaded files into media; the reply maps each resId to its info
     * with mediaServerId filled. The call runs on the subscribing thread, so the result is
     * delivered before subscribe returns.
     */
    public Observable<ConvertImageIdJson> convertMedia(final List<ConvertMediaInfo> list, final String convertParam) {
        // fromCallable does nothing until subscription. Each subscribe sends a new request, and an
        // exception thrown by call() reaches onError.
        return Observable.fromCallable(new Callable<ConvertImageIdJson>() {
            @Override
            public ConvertImageIdJson call() throws Exception {
                JSONObject body = new JSONObject();
                // The list is read at subscribe time, not when convertMedia is called, so changes
                // made to it before then are sent. Each entry goes out under ConvertMediaInfo's
                // JSONField names.
                body.put("list", list);
                body.put("param", convertParam);
                Call call = UploadCenter.getInstance().newCall("/upload/convert",
                        RequestBody.create(JSON_TYPE, body.toJSONString()));
                return UploadCenter.getInstance().execute(call, ConvertImageIdJson.class);
            }
        });
    }
}
