package unnamed;

/**
 * A connection to the server that queues, sequences and sends messages.
 */
public interface Channel {
    boolean isReady();

    boolean isOpen();

    void terminate();

    void abort();

    void signalReady();

    void reset();

    /** Sends the end of the session, then closes. */
    void flushQueue();

    void send(Asset packet);

    /** Sends the bytes of a download with the actions the server runs on success or failure. */
    void send(short onSuccess, Asset data, byte flags, short onFail);

    /** Opens the connection. */
    void startTimer();

    /** Sets the keep-alive interval; negative stops it. */
    void setInterval(short seconds);
}
