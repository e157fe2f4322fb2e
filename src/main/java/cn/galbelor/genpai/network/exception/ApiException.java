package cn.galbelor.genpai.network.exception;

import java.io.IOException;

import org.json.JSONObject;

/**
 * IOException that carries the server's result code and body. ApiErrorHandler checks this code for
 * a token failure.
 */
public class ApiException extends IOException {

    private final int code;
    private final JSONObject body;

    public ApiException(int code, String message, JSONObject body) {
        super(message);
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }
}
