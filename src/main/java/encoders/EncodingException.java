/*
 * Takes a message only, with no cause; as it is unchecked, it can leave encode, which declares
 * only IOException.
 */
package encoders;

/**
 * A value could not be encoded, e.g. no encoder is registered for its type. Unchecked.
 */
public class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}
