package app.exception;

/**
 * A failure the SDK reports to its caller by message, e.g. a rejected server reply.
 */
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
