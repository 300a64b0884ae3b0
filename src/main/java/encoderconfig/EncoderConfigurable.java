package encoderconfig;

import encoders.ValueEncoder;

/**
 * Takes the encoder of a type; registering a type again replaces its encoder.
 */
public interface EncoderConfigurable {
    <T> EncoderConfigurable register(Class<T> type, ValueEncoder<? super T> encoder);
}
