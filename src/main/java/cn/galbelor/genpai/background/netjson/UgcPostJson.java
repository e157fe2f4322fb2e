/*
 * Wraps the created item under "post"; post stays null when the reply has no such key.
 */
package cn.galbelor.genpai.background.netjson;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Response of /ugcvideo/post/create and /ugcvideo/review/create: the new post or review.
 */
public class UgcPostJson {
    @JSONField(name = "post")
    public UgcVideoInfo post;

}
