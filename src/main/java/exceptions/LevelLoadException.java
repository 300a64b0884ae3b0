/*
 * Checked error for an unreadable level; the cause constructor keeps the underlying failure
 * attached.
 */
package exceptions;

/**
 * A level of the list could not be read. Checked, as the PuzzleStore methods declare it.
 */
public class LevelLoadException extends Exception {
    public LevelLoadException(String message) {
        super(message);
    }

    public LevelLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
