package unnamed;

/**
 * Serialized data that screens, fonts, images and messages are read from and
 * written to; implemented by {@link ByteBuffer}.
 */
public interface Asset {
    byte readByte();

    boolean readBoolean();

    short readShort();

    short readUnsignedByte();

    int readUnsignedShort();

    int readInt();

    long readLong();

    String readString();

    void readFully(byte[] buffer);

    int remaining();

    byte[] remainingBytes();

    int getPosition();

    void setPosition(int position);

    void skip(int length);

    void flip();

    int length();

    byte[] getData();

    void writeByte(byte value);

    void writeBoolean(boolean value);

    void writeShort(short value);

    void writeInt(int value);

    void writeLong(long value);

    void writeString(String value);

    void writeBytesRange(byte[] data, int offset, int length);
}
