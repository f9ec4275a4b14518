package unnamed;

/**
 * The session controller: handles the events of the connection on the UI
 * thread. Once connected it asks for a new session with the hello while it
 * has none; a lost connection is opened again.
 */
final class Session implements ConnectionListener {
    private final Codec codec;
    /** The connection; set by the start once it exists. */
    Channel channel;

    Session(Codec codec) {
        this.codec = codec;
    }

    /** Connecting. */
    public final void onOpen() {
    }

    public final void onClose() {
    }

    /** Connected: a new session starts with the hello and an empty queue. */
    public final void onError() {
        if (this.codec.getSessionId() == 0) {
            this.channel.reset();
            Asset hello = new ByteBuffer(40);
            this.codec.writeCommand((byte) 1, hello);
            this.channel.send(hello);
        }
    }

    public final void onReset() {
    }

    /** The connection was lost or closed. */
    public final void onFlags(boolean idle, boolean started) {
        this.channel.startTimer();
    }

    public final void onStart() {
    }

    public final void onMessage(int id, Asset message) {
    }

    public final void onFinish() {
    }

    public final void onData(int id, boolean flag, String text, int code, byte[] data) {
    }
}
