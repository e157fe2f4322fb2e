package cn.galbelor.genpai.background.filecache;

import android.text.TextUtils;

import cn.galbelor.genpai.util.FileUtils;

import com.alibaba.fastjson.JSON;

import f.e_2;
import f.k;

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

    public e_2<T> read(){
        return e_2.a(new e_2.a_2<T>() {
            @Override
            public void call(k<? super T> subscriber) {
                subscriber.onStart();
                try {
                    File file = new File(path);
                    String fileJson = FileUtils.a(file, org.apache.commons.b.a_2.f.name());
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
                }
            }
        });
    }

    public void write(final T value){
        e_2<T> observable = e_2.a(new e_2.a_2<T>() {
            @Override
            public void call(k<? super T> subscriber) {
                subscriber.onStart();
                if(null == value){
                    return;
                }
                //write
                File file = new File(path);
                if(!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                FileUtils.a(JSON.toJSONString(value), file, org.apache.commons.b.a_2.f.name());
            }
        });

        observable
                .b(f.a.b.a_2.a())
                .b(new k<T>() {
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
