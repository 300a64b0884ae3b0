/*
 * Serializes an object graph into a compact tagged binary stream by acting as the EncoderContext
 * that per-class ValueEncoders call back into. encode() finds the encoder for the value's exact
 * class and lets it call add() once per field. add() writes the name and a tag, and for a nested
 * object goes through a second writer to measure it first. Every nested writer shares the same
 * encoders and cachedEncoders maps, and cachedEncoders doubles as the lock for lookups.
 */
package app.serial;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import encoders.EncoderContext;
import encoders.ValueEncoder;

/**
 * Writes an object as the fields its registered encoder adds, in the order they are added.
 *
 * <pre>
 * object  := field*            (the top-level object ends with the stream)
 * field   := name tag payload
 * name    := varint(length) UTF-8 bytes
 * tag     := one byte, with its payload:
 *   0 null      nothing
 *   1 boolean   one byte, 0 or 1
 *   2 integer   zigzag varint of the value (Byte, Short, Integer, Long)
 *   3 floating  8 bytes, the IEEE 754 double, big-endian (Float, Double)
 *   4 string    varint(length) UTF-8 bytes
 *   5 bytes     varint(length) bytes (byte[])
 *   6 object    varint(length) then the nested object's fields
 * varint  := unsigned, 7 bits a byte, low bits first, high bit set on all bytes but the last
 * </pre>
 *
 * The length of a nested object is measured by encoding it once into a ByteCountingStream. A
 * value's encoder is the one registered for its own class (a subclass has none of its own unless
 * registered too); with none, the fallback encoder gets it. Each class's lookup is kept in
 * cachedEncoders.
 */
final class ObjectWriter implements EncoderContext {
    private static final int NULL = 0;
    private static final int BOOLEAN = 1;
    private static final int INTEGER = 2;
    private static final int FLOATING = 3;
    private static final int STRING = 4;
    private static final int BYTES = 5;
    private static final int OBJECT = 6;

    private final OutputStream out;
    private final Map encoders;
    /**
     * Shared by this writer and every writer it creates for nested objects. A null result is
     * cached too, so a class with no registered encoder is looked up in encoders only once.
     */
    private final Map cachedEncoders;
    private final ValueEncoder fallbackEncoder;

    ObjectWriter(OutputStream out, Map encoders, Map cachedEncoders, ValueEncoder fallbackEncoder) {
        this.out = out;
        this.encoders = encoders;
        this.cachedEncoders = cachedEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Writes the fields of o, as its encoder (or the fallback) adds them.
     */
    void encode(Object o) throws IOException {
        ValueEncoder encoder = encoderFor(o.getClass());
        (encoder != null ? encoder : fallbackEncoder).encode(o, this);
    }

    @Override
    public EncoderContext add(String name, Object value) throws IOException {
        writeBytes(name.getBytes(StandardCharsets.UTF_8));
        if (value == null) {
            out.write(NULL);
        } else if (value instanceof Boolean) {
            out.write(BOOLEAN);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            out.write(INTEGER);
            // Zigzag maps signed values to unsigned so small negatives stay short: v=-1 gives
            // (-2)^(-1)=1, v=1 gives 2, and v=-2 gives 3, each fitting in one varint byte.
            long v = ((Number) value).longValue();
            writeVarint((v << 1) ^ (v >> 63));
        } else if (value instanceof Float || value instanceof Double) {
            out.write(FLOATING);
            long bits = Double.doubleToLongBits(((Number) value).doubleValue());
            // Most significant byte first: shift 56 writes the top byte and shift 0 the lowest.
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (bits >>> shift) & 0xff);
            }
        } else if (value instanceof String) {
            out.write(STRING);
            writeBytes(((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.write(BYTES);
            writeBytes((byte[]) value);
        } else {
            out.write(OBJECT);
            // The nested object is encoded twice: once into a counter only to learn its byte
            // length for the prefix, then for real. Its encoder must give the same output both
            // times, and at nesting depth d an object is encoded 2^d times.
            ByteCountingStream counter = new ByteCountingStream();
            new ObjectWriter(counter, encoders, cachedEncoders, fallbackEncoder).encode(value);
            writeVarint(counter.getCount());
            // This writer's own encode(), so the nested fields follow the length prefix directly
            // on out.
            encode(value);
        }
        return this;
    }

    private ValueEncoder encoderFor(Class type) {
        synchronized (cachedEncoders) {
            // Uses containsKey rather than a null check, so a cached null (no encoder) still
            // counts as a hit.
            if (!cachedEncoders.containsKey(type)) {
                cachedEncoders.put(type, encoders.get(type));
            }
            return (ValueEncoder) cachedEncoders.get(type);
        }
    }

    private void writeBytes(byte[] bytes) throws IOException {
        writeVarint(bytes.length);
        out.write(bytes);
    }

    private void writeVarint(long value) throws IOException {
        // Loops while bits above the low seven remain. Example: 300 is written as 0xAC then 0x02.
        // The unsigned shift makes a negative long end after ten bytes, for example -1.
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
