/*
 * Checked exception for a failed upload, with a flag that says whether another attempt may follow.
 */
package cn.galbelor.genpai.background.upload;

/**
 * An upload failure. Only recoverable ones (transport errors) are retried with the fallback
 * uploader.
 */
public class UploadException extends Exception {
    /**
     * Stays false unless the three-argument constructor sets it.
     */
    public boolean recoverable;

    public UploadException(String message) {
        super(message);
    }

    public UploadException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public UploadException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }
}
