/*
 * Checks ObjectSerializer's byte output and its encoder lookup. Encoders are lambdas that add
 * named fields to a context. The builder maps classes to encoders through register or configure,
 * and each serializer keeps the mapping it was built with.
 */
package app.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import encoders.EncodingException;
import encoders.ValueEncoder;

public class ObjectSerializerTest {

    static class Point {
        final int x;
        final int y;

        Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * A subclass with no encoder of its own; the failure below shows that Point's encoder is not
     * used for it.
     */
    static class Point3 extends Point {
        Point3() {
            super(0, 0);
        }
    }

    static class Shape {
        final String name;
        final Point at;

        Shape(String name, Point at) {
            this.name = name;
            this.at = at;
        }
    }

    /**
     * Fields are written in the order they are added, so x then y is also their byte order.
     */
    private static final ValueEncoder<Point> POINT = (p, ctx) -> ctx.add("x", p.x).add("y", p.y);
    private static final ValueEncoder<Shape> SHAPE = (s, ctx) -> ctx.add("name", s.name).add("at", s.at);

    @Test
    public void encodesAnObjectWithANestedObject() {
        ObjectSerializer serializer = ObjectSerializer.builder()
                .configure(c -> c.register(Shape.class, SHAPE))
                .register(Point.class, POINT)
                .build();

        // Each field is a name-length byte, the name, a type byte and the value; strings and
        // objects add a length byte before their content.
        byte[] expected = {
            4, 'n', 'a', 'm', 'e', 4, 3, 'd', 'o', 't',   // "name": string "dot"
            2, 'a', 't', 6, 8,                            // "at": object of 8 bytes
            1, 'x', 2, 2,                                 //   "x": integer 1 (zigzag 2)
            1, 'y', 2, 3,                                 //   "y": integer -2 (zigzag 3)
        };
        assertArrayEquals(expected, serializer.encodeToBytes(new Shape("dot", new Point(1, -2))));
    }

    @Test
    public void aValueWithNoEncoderForItsClassFailsNamingItsType() {
        ObjectSerializer serializer = ObjectSerializer.builder()
                .register(Shape.class, SHAPE)
                .register(Point.class, POINT)
                .build();

        // The failure inside the nested field surfaces with a message naming the subclass, not
        // Shape.
        EncodingException nested = assertThrows(EncodingException.class,
                () -> serializer.encodeToBytes(new Shape("dot", new Point3())));
        assertEquals("Couldn't find encoder for type " + Point3.class.getCanonicalName(), nested.getMessage());
        // A serializer built with no encoders fails the same way on a top-level value.
        EncodingException top = assertThrows(EncodingException.class,
                () -> ObjectSerializer.builder().build().encodeToBytes(new Point(1, 2)));
        assertEquals("Couldn't find encoder for type " + Point.class.getCanonicalName(), top.getMessage());
    }

    @Test
    public void aLaterRegisterReplacesTheEncoderOnlyInSerializersBuiltAfterIt() {
        ObjectSerializer.SerializerBuilder builder = ObjectSerializer.builder().register(Point.class, POINT);
        ObjectSerializer before = builder.build();
        ValueEncoder<Point> onlyX = (p, ctx) -> ctx.add("x", p.x);
        // Registering again on the same builder changes only serializers built afterwards; before
        // still writes both fields.
        ObjectSerializer after = builder.register(Point.class, onlyX).build();

        // y = 2 zigzags to 4, next to x = 1 at 2.
        assertArrayEquals(new byte[] {1, 'x', 2, 2, 1, 'y', 2, 4}, before.encodeToBytes(new Point(1, 2)));
        assertArrayEquals(new byte[] {1, 'x', 2, 2}, after.encodeToBytes(new Point(1, 2)));
    }
}
