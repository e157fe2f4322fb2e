/*
 * Entry point for push Intents: the action is checked on the caller's thread, then all further
 * work moves to the shared BackgroundExecutor thread. A client-ID action compares the received ID
 * with the stored one, unbinding the stored ID when it differs, and then uploads the new one; a
 * push action decodes the payload and passes type 2 messages to NotifyHandler.
 */
package cn.galbelor.genpai.background.push;

import android.content.Intent;
import android.text.TextUtils;

import cn.galbelor.genpai.background.push.service.PushHelper;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * 消息处理器
 */

public class MessageHandler {

    private static final Logger logger = Logger.getLogger("ZYMessageHandler");
    private static final HashSet<Long> handledIds = new HashSet<>();

    /**
     * The holder class defers building the instance until getInstance first runs, and class
     * initialization makes that creation happen once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final MessageHandler instance = new MessageHandler();
    }

    public static MessageHandler getInstance() {
        return SingletonHolder.instance;
    }

    public void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            logger.error("action is invalid");
            return;
        }
        // Running on the single background thread keeps unbinds, uploads and stores in the order
        // the intents arrived.
        BackgroundExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (action.equals(PushHelper.getClientIdAction())) {
                    String clientId = intent.getStringExtra("client_id");
                    logger.info("client id: " + clientId);
                    if (TextUtils.isEmpty(clientId)) {
                        logger.info("client id: " + clientId + " no change, ignore");
                        return;
                    }
                    // Example: stored "A", received "B" unbinds "A" and uploads "B"; received "A"
                    // unbinds nothing and leaves uploadClientId to decide; a null or empty stored
                    // ID only uploads.
                    String client = ClientIdManager.getClientId();
                    if (client == null || client.isEmpty()) {
                        ClientIdManager.uploadClientId(clientId);
                        return;
                    }
                    if (!clientId.equals(client)) {
                        ClientIdManager.unregisterClientId(client);
                    }
                    ClientIdManager.uploadClientId(clientId);
                } else if (action.equals(PushHelper.getPushAction())) {
                    // A missing "dt" extra gives 0, which matches no branch in handleMessage, so
                    // the message is dropped.
                    int msgType = intent.getIntExtra("dt", 0);
                    byte[] payload = intent.getByteArrayExtra("data");
                    handleMessage(msgType, payload);
                }
            }
        });
    }

    private static void handleMessage(int msgType, byte[] payload) {
        try {
            if (msgType == 2) {
                // A null payload throws here; that and any exception from NotifyHandler are caught
                // below, so a bad message only prints a stack trace and the thread keeps running.
                String notify = new String(payload, org.apache.commons.io.Charsets.UTF_8);
                logger.error(notify);
                NotifyHandler.handlePushList(notify);
            } else if (msgType == 1) {
                logger.error("先不处理聊天");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
