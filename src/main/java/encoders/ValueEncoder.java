/*
 * A functional interface, so an encoder can be written as a lambda that takes the value and the
 * context.
 */
package encoders;

import java.io.IOException;

/**
 * Encodes one value of type T by adding its fields to the context.
 */
@FunctionalInterface
public interface ValueEncoder<T> {
    void encode(T value, EncoderContext context) throws IOException;
}
