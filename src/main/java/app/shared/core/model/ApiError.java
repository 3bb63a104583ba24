/*
 * Immutable code and message of a failure; every shown caller passes code 0 with a message naming
 * the call.
 */
package app.shared.core.model;

/**
 * A failed backend call: the HTTP code (0 without an answer) and a message.
 */
public class ApiError {
    private final int code;
    private final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
