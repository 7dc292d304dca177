/*
 * Converts float arrays to and from byte arrays for Room columns by viewing a ByteBuffer as a
 * FloatBuffer in its default big-endian order, so each float takes four bytes and toFloats
 * reverses toBytes.
 */
package app.buffer;

import androidx.room.TypeConverter;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class FloatByteConverter {
    public static final FloatByteConverter INSTANCE = new FloatByteConverter();

    /**
     * float数组转byte数组
     */
    @TypeConverter
    public static final byte[] toBytes(float[] floatArray) {
        if (floatArray == null) {
            return null;
        }

        // The buffer is always 768 bytes, room for 192 floats: input over 192 floats throws
        // BufferOverflowException, and shorter input leaves zero bytes at the end.
        ByteBuffer buffer = ByteBuffer.allocate(768);
        FloatBuffer fb = buffer.asFloatBuffer();
        fb.put(floatArray);

        return buffer.array();
    }

    /**
     * byte数组转float数组
     */
    @TypeConverter
    public static final float[] toFloats(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        FloatBuffer floatBuffer = buffer.asFloatBuffer();

        // The float view's limit is byteArray.length / 4, so trailing bytes short of a whole float
        // are dropped, and a 768-byte value reads back as 192 floats.
        float[] array = new float[floatBuffer.limit()];
        floatBuffer.get(array);

        return array;
    }
}
