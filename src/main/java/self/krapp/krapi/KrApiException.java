/*
 * Carries only a message, which is passed unchanged to Exception.
 */
package self.krapp.krapi;

/**
 * A failed request; its message is shown to the user.
 */
public class KrApiException extends Exception {
    public KrApiException(String message) {
        super(message);
    }
}
