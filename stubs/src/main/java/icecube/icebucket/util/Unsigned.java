/*
 * Stand-in for the byte-order helper of the icebucket utility library, which no registry serves:
 * only the members this project calls. Indexes are absolute, values are high byte first, and the
 * buffer's position is left untouched.
 */
package icecube.icebucket.util;

import java.nio.ByteBuffer;

public final class Unsigned
{
    private Unsigned()
    {
    }

    public static short getUnsignedByte(ByteBuffer buffer, int index)
    {
        return (short) (buffer.get(index) & 0xFF);
    }

    public static int getUnsignedShort(ByteBuffer buffer, int index)
    {
        return (getUnsignedByte(buffer, index) << 8) | getUnsignedByte(buffer, index + 1);
    }

    public static long getUnsignedInt(ByteBuffer buffer, int index)
    {
        return ((long) getUnsignedShort(buffer, index) << 16) | getUnsignedShort(buffer, index + 2);
    }

    public static void putUnsignedByte(ByteBuffer buffer, int index, int value)
    {
        buffer.put(index, (byte) value);
    }

    public static void putUnsignedShort(ByteBuffer buffer, int index, int value)
    {
        putUnsignedByte(buffer, index, value >> 8);
        putUnsignedByte(buffer, index + 1, value);
    }

    public static void putUnsignedInt(ByteBuffer buffer, int index, long value)
    {
        putUnsignedShort(buffer, index, (int) (value >> 16));
        putUnsignedShort(buffer, index + 2, (int) value);
    }
}
