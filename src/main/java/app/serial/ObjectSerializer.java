/*
 * Serializes objects by handing them to an ObjectWriter configured with per-class encoders and a
 * fallback encoder, writing either to a given stream or into a byte array. SerializerBuilder
 * collects the encoders, either directly through register or through a ConfigurationModule that
 * calls back into the builder. build gives the serializer copies of the maps. The builder starts
 * with a fallback that throws EncodingException for any value it receives.
 */
package app.serial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import encoders.EncoderContext;
import encoders.EncodingException;
import encoders.ValueEncoder;
import encoderconfig.ConfigurationModule;
import encoderconfig.EncoderConfigurable;

public class ObjectSerializer {
    private final Map encoders;
    private final Map cachedEncoders;
    private final ValueEncoder fallbackEncoder;

    ObjectSerializer(Map encoders, Map cachedEncoders, ValueEncoder fallbackEncoder) {
        this.encoders = encoders;
        this.cachedEncoders = cachedEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static SerializerBuilder builder() {
        return new SerializerBuilder();
    }

    /**
     * Creates a new ObjectWriter for each call over the shared maps, so no writer state carries
     * from one call to the next.
     */
    public void writeTo(Object o, OutputStream out) throws IOException {
        new ObjectWriter(out, encoders, cachedEncoders, fallbackEncoder).encode(o);
    }

    /**
     * Only IOException is swallowed. EncodingException is unchecked, since the default fallback
     * throws it without declaring it, so it propagates out of this method.
     */
    public byte[] encodeToBytes(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try {
            writeTo(o, out);
        } catch (IOException e) {
            // ignored; whatever was written so far is returned
        }

        return out.toByteArray();
    }

    public static final class SerializerBuilder implements EncoderConfigurable {
        /**
         * The thrown message names the value's class, for example "Couldn't find encoder for type
         * java.lang.Thread".
         */
        private static final ValueEncoder DEFAULT_ENCODER = (value, encoderContext) -> unsupportedType(value, encoderContext);

        private final Map encoders = new HashMap<>();
        private final Map cachedEncoders = new HashMap<>();
        private ValueEncoder fallbackEncoder = DEFAULT_ENCODER;

        private static void unsupportedType(Object value, EncoderContext encoderContext) {
            throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
        }

        /**
         * Copies both maps, so registering after build does not change serializers already built.
         */
        public ObjectSerializer build() {
            return new ObjectSerializer(
                new HashMap<>(encoders),
                new HashMap<>(cachedEncoders),
                fallbackEncoder
            );
        }

        public SerializerBuilder configure(ConfigurationModule configurationModule) {
            configurationModule.configure(this);
            return this;
        }

        @Override
        public SerializerBuilder register(Class clazz, ValueEncoder encoder) {
            encoders.put(clazz, encoder);
            // Removing any cachedEncoders entry for the class leaves only the new registration for
            // it in this builder.
            cachedEncoders.remove(clazz);
            return this;
        }

    }
}
