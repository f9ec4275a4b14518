package unnamed;

import java.io.InputStream;

/**
 * Reads the asset being decoded as a stream.
 */
final class DecoderInput extends InputStream {
    /** The asset being decoded. */
    Asset source;

    public final int read() {
        return source.remaining() > 0 ? source.readByte() & 0xFF : -1;
    }

    public final int read(byte[] buffer, int offset, int length) {
        int count = Math.min(length, source.remaining());
        if (count <= 0) {
            return length == 0 ? 0 : -1;
        }
        byte[] bytes = new byte[count];
        source.readFully(bytes);
        System.arraycopy(bytes, 0, buffer, offset, count);
        return count;
    }
}
