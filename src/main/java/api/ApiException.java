package api;

/**
 * Thrown when the server refuses a request: bad credentials or an HTTP error status.
 */
public class ApiException extends Exception {
    public final int code;

    public ApiException(String message, int code) {
        super(message);
        this.code = code;
    }
}
