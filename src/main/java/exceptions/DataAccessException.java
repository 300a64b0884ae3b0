/*
 * Wraps failures of the store in an unchecked exception; the two-argument constructor keeps the
 * underlying cause for logging.
 */
package exceptions;

/**
 * Unchecked error of the game's store. It extends RuntimeException directly, so it can share a
 * multi-catch with IllegalStateException, NullPointerException and SQLite exceptions.
 */
public class DataAccessException extends RuntimeException {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
