package cn.galbelor.genpai.background.api;

import e.b.f_2;
import e.b.x;

import f.e_2;

import okhttp3.ad;

public interface DownloadApi {
    /**
     * No path is given here; the url argument supplies the whole address.
     */
    @f_2
    e_2<ad> download(@x String url);
}
