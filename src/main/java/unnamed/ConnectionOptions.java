package unnamed;

/**
 * Options of a transport.
 */
public final class ConnectionOptions {
    /** Content type of the HTTP requests. */
    public final String contentType;

    public ConnectionOptions(String contentType) {
        this.contentType = contentType;
    }
}
