/*
 * Stores one object of a fixed class as a UTF-8 JSON file at a given path, using fastjson. Reads
 * return a lazy Observable that reads and parses the file on each subscription. Writes build their
 * own Observable and subscribe to it at once, with every result ignored.
 */
package cn.galbelor.genpai.background.filecache;

import android.text.TextUtils;

import cn.galbelor.genpai.util.FileUtils;

import com.alibaba.fastjson.JSON;

import rx.Observable;
import rx.Subscriber;

import java.io.File;
import java.io.IOException;

/**
 * 以JSON形式把对象缓存到文件中
 */
public class FileCache<T> {

    private String path;
    private Class<T> type;

    public FileCache(String path, Class<T> type) {
        this.path = path;
        this.type = type;
    }

    public Observable<T> read(){
        return Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                subscriber.onStart();
                try {
                    File file = new File(path);
                    String fileJson = FileUtils.readFile(file, org.apache.commons.io.Charsets.UTF_8.name());
                    // An empty read emits a null item followed by completion, so subscribers must
                    // accept null.
                    if(!TextUtils.isEmpty(fileJson)) {
                        T t = JSON.parseObject(fileJson, type);
                        subscriber.onNext(t);
                    }
                    else{
                        subscriber.onNext(null);
                    }

                    subscriber.onCompleted();
                } catch (IOException e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    public void write(final T value){
        Observable<T> observable = Observable.create(new Observable.OnSubscribe<T>() {
            @Override
            public void call(Subscriber<? super T> subscriber) {
                subscriber.onStart();
                // A null value writes nothing and leaves any existing file unchanged.
                if(null == value){
                    return;
                }
                //write
                File file = new File(path);
                if(!file.exists()) {
                    try {
                        // If the file cannot be created, the write is abandoned without notifying
                        // the subscriber.
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                FileUtils.writeFile(JSON.toJSONString(value), file, org.apache.commons.io.Charsets.UTF_8.name());
            }
        });

        observable
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<T>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(T t) {

                    }
                });
    }
}
