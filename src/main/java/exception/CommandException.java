package exception;

/**
 * A failed step of the Android TV remote protocol (pairing reply, command session, pairing
 * secret); checked, so each caller decides whether the session goes on.
 */
public class CommandException extends Exception {

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
