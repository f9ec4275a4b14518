package unnamed;

/**
 * The session controller: handles the events of the connection and the
 * messages it delivers on the UI thread, and keeps the statistics. Once
 * connected it asks for a new session with the hello while it has none; a
 * lost connection is opened again. The commands are those of
 * {@link SessionCodec}.
 */
final class Session implements ConnectionListener, StatsSink {
    private final SessionCodec codec;
    private final ResourceCache resources;
    /** The statistics, EventRelay.figures; {@link #keys} lists their keys. */
    private final IntMap figures;
    private final IntList keys = new IntList();
    /** The connection, the canvas and the relay; set by the start once they exist. */
    Channel channel;
    GameCanvas canvas;
    EventRelay relay;

    Session(SessionCodec codec, ResourceCache resources, IntMap figures) {
        this.codec = codec;
        this.resources = resources;
        this.figures = figures;
    }

    /** Connecting: the timer menu shows while there is no screen. */
    public final void onOpen() {
        if (this.canvas.topScreen() == null) {
            this.canvas.scheduleScreen(0);
        }
    }

    /** Nothing in the transports closes this way. */
    public final void onClose() {
    }

    /** Connected: a new session starts with the hello and an empty queue. */
    public final void onConnected() {
        if (this.codec.getSessionId() == 0) {
            this.channel.reset();
            Asset hello = new ByteBuffer(40);
            this.codec.writeCommand((byte) 1, hello);
            this.channel.send(hello);
        }
    }

    /** The connection was refused; the RECONNECT command (14) opens it again. */
    public final void onReset() {
    }

    /** The connection was lost or closed. */
    public final void onFlags(boolean idle, boolean started) {
        this.channel.startTimer();
    }

    /** The server does not know the session: a new one is asked for. */
    public final void onStart() {
        this.codec.sessionId = 0;
        onConnected();
    }

    public final void onMessage(int id, Asset message) {
        GameCanvas canvas = this.canvas;
        switch (id) {
            case 2:
                if (this.codec.getSessionId() != 0) {
                    this.channel.reset();
                }
                this.codec.sessionId = message.readInt();
                this.channel.signalReady();
                break;
            case 3: {
                int screenId = message.readInt();
                byte flags = message.readByte();
                this.resources.putScreen(screenId, message.remainingBytes());
                canvas.onEvent(screenId, this.resources.loadScreen(screenId, true), (flags & 1) != 0, (flags & 2) != 0);
                break;
            }
            case 4:
                canvas.forwardTo(message.readInt(), message);
                break;
            case 5:
                this.resources.loadFont(message.readUnsignedByte(), message);
                canvas.refreshIfNeeded();
                break;
            case 6: {
                int imageId = message.readInt();
                int width = message.readShort();
                int height = message.readShort();
                int left = message.readShort();
                int top = message.readShort();
                int alphaSize = message.readInt();
                this.resources.putImage(imageId, new CachedImage(message.remainingBytes(), alphaSize, width, height, left, top));
                canvas.refreshIfNeeded();
                break;
            }
            case 7: {
                byte kind = message.readByte();
                int value = message.readInt();
                if (kind == 0) {
                    canvas.handleTimer(value);
                } else if (kind == 1) {
                    canvas.popIfCurrent(value);
                } else if (kind == 2) {
                    canvas.refreshIfTop(value);
                } else {
                    canvas.onCommand(value);
                }
                break;
            }
            case 16:
            case 38:
            case 50:
            case 52:
                canvas.loadState(id, message);
                break;
            case 81:
                this.relay.receive(id, message);
                break;
            default:
                // 28: the transports have read its flags
                break;
        }
    }

    /** An HTTP request starts; the pump counts it. */
    public final void onFinish() {
    }

    /** Nothing in the transports hands data this way. */
    public final void onData(int id, boolean flag, String text, int code, byte[] data) {
    }

    /** Sends the statistics (command 81). */
    public final void sendStatistics() {
        Asset data = new ByteBuffer(40);
        this.codec.writeCommand((byte) 81, data);
        data.writeInt(2);
        data.writeShort((short) this.keys.size());
        for (int i = 0; i < this.keys.size(); i++) {
            data.writeInt(this.keys.get(i));
            data.writeInt(this.figures.get(this.keys.get(i)).intValue());
        }
        this.channel.send(data);
    }

    public final void count(int key) {
        Integer count = this.figures.get(key);
        sendPair(key, count == null ? 1 : count.intValue() + 1);
    }

    public final void sendPair(int key, int value) {
        if (this.keys.indexOf(key) < 0) {
            this.keys.add(key);
        }
        this.figures.load(new int[]{key, 1, value});
    }
}
