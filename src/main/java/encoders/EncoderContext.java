/*
 * The sink that encoders write into: each add records one named field and returns the context, so
 * that calls can be chained.
 */
package encoders;

import java.io.IOException;

/**
 * What an encoder writes its value's fields to. A field's value may be null, a Boolean, a whole
 * number (Byte, Short, Integer, Long), a Float or Double, a String, a byte[], or an object of a
 * type with its own registered encoder, which is encoded as a nested object.
 */
public interface EncoderContext {
    EncoderContext add(String name, Object value) throws IOException;
}
