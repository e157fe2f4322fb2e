package cn.galbelor.genpai.network.exception;

/**
 * Checked exception, not an IOException, that carries only a message.
 */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
