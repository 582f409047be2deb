/*
 * Checked exception for application errors, carrying only an optional message.
 */
package app.errors;

public class AppException extends Exception {
    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
