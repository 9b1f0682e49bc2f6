/**
 * Reads and writes primitive values at one shared cursor over a caller-supplied byte array. reset
 * installs the array and rewinds the cursor to zero, and every read or write after that advances
 * it by the bytes it used. Ints are big-endian: writeInt(0x01020304) stores bytes 1, 2, 3, 4 in
 * that order. readInt rebuilds the value, masking each byte with 0xFF so a negative byte does not
 * spread sign bits into higher positions. Booleans take one byte, with any nonzero value read as
 * true.
 */
public final class ByteStream {
    private int position;
    private byte[] buffer;

    public final void reset(byte[] byteArray, int off, int len) {
        buffer = byteArray;
        position = 0;
    }

    public final int getPosition() {
        return position;
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    public final byte readByte() {
        return buffer[position++];
    }

    public final int readInt() {
        return (buffer[position++] & 0xFF) << 24 | (buffer[position++] & 0xFF) << 16 |
                (buffer[position++] & 0xFF) << 8 | buffer[position++] & 0xFF;
    }

    public final void readBytes(byte[] byteArray, int off, int len) {
        PlatformUtil.copyArray(buffer, position, byteArray, 0, len);
        position += len;
    }

    public final void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public final void writeByte(int value) {
        buffer[position++] = (byte) value;
    }

    public final void writeInt(int value) {
        buffer[position++] = (byte) (value >>> 24);
        buffer[position++] = (byte) (value >>> 16);
        buffer[position++] = (byte) (value >>> 8);
        buffer[position++] = (byte) value;
    }

    public final void writeBytes(byte[] byteArray, int off, int len) {
        PlatformUtil.copyArray(byteArray, 0, buffer, position, len);
        position += len;
    }
}
