/*
 * Supplies the push layer's shared identifiers and message builders. init() must run first: it
 * derives the notification channel name and the intent action strings from the app package, and
 * the action getters return null until then. sendClientId and sendPush wrap data in an intent
 * stamped with an increasing id from nextAid, and hand it straight to MessageHandler instead of
 * broadcasting it. The build methods produce the protocol Talk messages for the handshake,
 * acknowledgements and heartbeats.
 */
package cn.galbelor.genpai.background.push.service;

import android.content.Intent;
import android.text.TextUtils;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.push.MessageHandler;
import cn.galbelor.genpai.background.push.Push;

import java.io.IOException;

public class PushHelper {
    public static String channelName;
    private static String startAction;
    private static String stopAction;
    private static String clientIdAction;
    private static String pushAction;

    private static long lastAid;

    public static void init() {
        String pkg = AppController.getInstance().getPackageName();
        // Only the last package segment names the channel: for a package a.b.app the channel is
        // xc_push_app; with no dot (index -1) or a dot at position 0 the whole package name is
        // used.
        int index = pkg.lastIndexOf('.');

        if (index > 0) {
            channelName = "xc_push_" + pkg.substring(index + 1);
        } else {
            channelName = "xc_push_" + pkg;
        }

        // Actions carry the full package as prefix, e.g. a.b.app.push.client_id.
        startAction = pkg + ".push.start";
        stopAction = pkg + ".push.stop";
        clientIdAction = pkg + ".push.client_id";
        pushAction = pkg + ".push.push";
    }

    public static String getClientIdAction() {
        return clientIdAction;
    }

    public static String getPushAction() {
        return pushAction;
    }

    /**
     * Gives ids that strictly increase and are never below the current time: with lastAid 1000 and
     * a clock of 900 it returns 1001; with a clock of 5000 it returns 5000.
     */
    static long nextAid() {
        lastAid = Math.max(lastAid + 1, System.currentTimeMillis());
        return lastAid;
    }

    /**
     * 发送客户端id至Service
     *
     * @param clientId 客户端id
     */
    static void sendClientId(String clientId) {
        Intent intent = new Intent(getClientIdAction());
        intent.putExtra("aid", nextAid());
        intent.putExtra("client_id", clientId);
        MessageHandler.getInstance().handleIntent(intent);
    }

    /**
     * Each call takes a fresh aid, so two pushes with the same msgID still reach the handler with
     * distinct aids.
     */
    static void sendPush(long msgID, int dt, byte[] data) {
        Intent intent = new Intent(getPushAction());
        intent.putExtra("aid", nextAid());
        intent.putExtra("data", data);
        intent.putExtra("dt", dt);
        intent.putExtra("msg_id", msgID);
        MessageHandler.getInstance().handleIntent(intent);
    }

    /**
     * 创建Syn Talk，有token时带上认证
     */
    static Push.Talk buildSynTalk() throws IOException {
        Push.Talk.Builder builder = Push.Talk.newBuilder().
                setType(Push.Talk.ProType.SYN).
                setNettype(NetworkState.getNetType()).
                setInstallid(AppController.getInstance().getAppDeviceId()).
                setAppid("genpai").
                setClientver("1.0.0").
                setClienttype("android");

        // Auth is attached only when a non-empty token exists, so a handshake made before login
        // goes out without it.
        String token = AccountManager.getInstance().getToken();
        if (!TextUtils.isEmpty(token)) {
            builder.setAuth(token);
        }

        return builder.build();
    }

    /**
     * 创建Ack Talk
     */
    static Push.Talk buildAckTalk(long msgID, int dt) {
        // Acknowledges one received message by its id and data type.
        return Push.Talk.newBuilder().
                setType(Push.Talk.ProType.ACK).
                setAckmsgid(msgID).
                setDatatype(dt).
                build();
    }

    /**
     * 创建Heart Talk
     */
    static Push.Talk buildHeartTalk() {
        // Carries only the type, since a heartbeat needs no payload.
        return Push.Talk.newBuilder().setType(Push.Talk.ProType.HEART).build();
    }
}
