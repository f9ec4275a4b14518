package unnamed;

/**
 * Options of a transport.
 */
public final class DecoderOptions {
    /** Content type of the HTTP requests. */
    public final String contentType;

    public DecoderOptions(String contentType) {
        this.contentType = contentType;
    }
}
