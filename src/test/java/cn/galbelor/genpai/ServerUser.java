/*
 * Acts as a second account against the test server over HTTP. Each JSON body is POSTed with a sign
 * parameter, which is CryptoUtils.hash of the exact body text, and each reply is unwrapped from
 * its ret/data envelope. register must run first: it sets mid and token, and call adds that token
 * to every later body. publish chains upload, convert and create requests to post a video,
 * optionally as a follow-shot. follow and like are single calls.
 */
package cn.galbelor.genpai;

import cn.galbelor.genpai.util.CryptoUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Another user of the stand-in server, acting from a second phone over the server's HTTP API
 * (signed as the app signs its requests).
 */
public class ServerUser {

    /**
     * One client shared by every user, so connections are pooled across all requests.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    public final String phone;
    /**
     * Every user has the same password. register sends it only in the form produced by
     * CryptoUtils.encryptPassword.
     */
    public final String password = "secret1";
    public long mid;
    /**
     * Null until register reads it from the /account/register reply, so the two sign-up requests
     * carry no token.
     */
    public String token;

    private ServerUser(String phone) {
        this.phone = phone;
    }

    /** Signs up with a new phone number (SMS code from the server's log). */
    public static ServerUser register(String name) {
        ServerUser user = new ServerUser(AppTestSupport.newPhone());
        JSONObject body = new JSONObject();
        body.put("phone", user.phone);
        body.put("region_code", 86);
        // The same body object is reused and extended, so /account/register also carries phone and
        // region_code from this first request.
        user.call("/verifycode/register", body);
        body.put("code", AppTestSupport.smsCode(user.phone));
        body.put("pw", CryptoUtils.encryptPassword(user.password));
        body.put("name", name);
        body.put("gender", 1);
        JSONObject account = user.call("/account/register", body);
        user.mid = account.getLongValue("mid");
        user.token = account.getString("token");
        return user;
    }

    private static String base() {
        // The property is read on every request, so when ShareTest restores genpai.server, later
        // requests go to that host.
        return "http://" + System.getProperty("genpai.server");
    }

    /** A signed POST; returns the envelope's data, or fails with the server's message. */
    public JSONObject call(String path, JSONObject body) {
        // This changes the caller's body: the token is added before the body is serialised, so the
        // sign covers it.
        if (token != null) {
            body.put("token", token);
        }
        String text = body.toJSONString();
        // The text is serialised once and used for both the sign and the body, so the hash always
        // matches the bytes sent.
        return send(new Request.Builder().url(base() + path + "?sign=" + CryptoUtils.hash(text))
                .post(RequestBody.create(JSON_TYPE, text)).build());
    }

    private static JSONObject send(Request request) {
        try {
            // Both an IOException and a ret other than 1 become an AssertionError carrying the URL
            // and the whole reply, so callers need no checked exceptions.
            JSONObject reply = JSON.parseObject(CLIENT.newCall(request).execute().body().string());
            if (reply.getIntValue("ret") != 1) {
                throw new AssertionError(request.url() + ": " + reply);
            }
            return reply.getJSONObject("data");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Multipart upload that bypasses call: the token goes inside a "json" form part and no sign is
     * added. It returns the uri the server gave the file.
     */
    private String upload(String kind, byte[] data, String type) {
        JSONObject json = new JSONObject();
        json.put("token", token);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("json", json.toJSONString())
                .addFormDataPart("file", "file", RequestBody.create(MediaType.parse(type), data)).build();
        return send(new Request.Builder().url(base() + "/upload/" + kind).post(body).build()).getString("uri");
    }

    /**
     * Turns an uploaded uri into a media server id. The one item is sent under resId "r", and the
     * reply is read back under that same key in resinfo. For example, an upload's uri gives
     * resinfo.r.mediaServerId.
     */
    private long convert(String uri) {
        JSONObject media = new JSONObject();
        media.put("resId", "r");
        media.put("uri", uri);
        media.put("width", 360);
        media.put("height", 640);
        JSONArray list = new JSONArray();
        list.add(media);
        JSONObject body = new JSONObject();
        body.put("list", list);
        return call("/upload/convert", body).getJSONObject("resinfo").getJSONObject("r").getLongValue("mediaServerId");
    }

    /** Publishes a video (a follow-shot of pid when pid > 0) and returns its id. */
    public long publish(long pid) {
        try {
            byte[] cover = Files.readAllBytes(Paths.get("src/main/res/drawable/default_avatar.png"));
            // The video bytes are text, not real MP4 data. The nanoTime in them makes each publish
            // upload different content.
            byte[] video = ("video of " + mid + " at " + System.nanoTime()).getBytes("UTF-8");
            JSONObject v = new JSONObject();
            v.put("id", convert(upload("video", video, "video/mp4")));
            v.put("w", 360);
            v.put("h", 640);
            v.put("dur", 3);
            JSONObject img = new JSONObject();
            img.put("id", convert(upload("img", cover, "image/png")));
            JSONObject body = new JSONObject();
            // The localid is also taken from nanoTime, so it differs for every publish.
            body.put("localid", System.nanoTime());
            body.put("video", v);
            body.put("img", img);
            body.put("texts", new JSONArray());
            // A pid above 0 makes a follow-shot: the body gets pid and from and goes to
            // /ugcvideo/review/create. A pid of 0 or below creates a post through
            // /ugcvideo/post/create. ShareTest calls publish(0) and then publish(post).
            if (pid > 0) {
                body.put("pid", pid);
                body.put("from", "other");
            }
            return call(pid > 0 ? "/ugcvideo/review/create" : "/ugcvideo/post/create", body).getLongValue("id");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public void follow(long uid) {
        JSONObject body = new JSONObject();
        body.put("uid", uid);
        call("/ugc/attention/add", body);
    }

    public void like(long pid) {
        JSONObject body = new JSONObject();
        body.put("pid", pid);
        body.put("type", 1);
        call("/ugcvideo/post/like", body);
    }
}
