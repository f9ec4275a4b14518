package unnamed;

import java.io.IOException;
import java.io.InputStream;
import org.tukaani.xz.LZMA2InputStream;

/**
 * Decodes LZMA2-encoded messages. Each message is a run of LZMA2 chunks with
 * no end marker; the dictionary lasts from one message to the next.
 */
final class Lzma2Decoder extends InputStream {
    private final DecoderInput input;
    private final LZMA2InputStream decoder;

    Lzma2Decoder(DecoderInput input, int dictionarySize, Resources memory) {
        this.input = input;
        memory.reserve(LZMA2InputStream.getMemoryUsage(dictionarySize) << 10);
        this.decoder = new LZMA2InputStream(input, dictionarySize);
    }

    /**
     * Returns the uncompressed size of the message at hand, the sum of its
     * chunk sizes.
     */
    public final int available() {
        Asset source = input.source;
        int start = source.getPosition();
        int total = 0;
        int control;
        while (source.remaining() > 0 && (control = source.readUnsignedByte()) != 0) {
            int size = source.readUnsignedShort() + 1;
            if (control < 0x80) {
                // uncompressed chunk
                total += size;
                source.skip(size);
            } else {
                total += ((control & 0x1F) << 16) + size;
                source.skip(source.readUnsignedShort() + 1 + (control >= 0xC0 ? 1 : 0));
            }
        }
        source.setPosition(start);
        return total;
    }

    public final int read() throws IOException {
        return decoder.read();
    }

    /** Fills the buffer with decoded bytes. */
    public final int read(byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int count = decoder.read(buffer, done, buffer.length - done);
            if (count < 0) {
                throw new IOException("LZMA2 message ends early");
            }
            done += count;
        }
        return done;
    }
}
