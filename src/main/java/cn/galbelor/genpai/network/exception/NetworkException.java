package cn.galbelor.genpai.network.exception;

import java.io.IOException;

/**
 * IOException that carries only a message.
 */
public class NetworkException extends IOException {

    public NetworkException(String message) {
        super(message);
    }
}
