package unnamed;

/**
 * The codec: writes the headers of the messages sent, holds the session id
 * that the server gives and knows the commands of the messages received.
 *
 * <p>A message sent starts {@code [short length][byte command][long clock]
 * [int sequence]}: the clock is the client's time in milliseconds; the
 * transport fills in the length and the sequence. The hello (command 1) has
 * {@code [int session id][long clock][long start time][long LZMA2 dictionary
 * size][short protocol version, 1][long free memory]} in place of the clock;
 * session id 0 asks for a new session.
 *
 * <p>Commands sent: 1 hello, 10 end, 32 keep-alive, 39 resend request,
 * 51 layout, 54 upload, 66 ping. Commands received: 16 palette, 28
 * connection flags, 38 cache size and mode, 50 image tiles, 52 theme
 * screen ids, 81 configuration and statistics.
 */
final class SessionCodec implements Codec {
    private final Settings settings;
    private volatile int sessionId = 0;

    SessionCodec(Settings settings) {
        this.settings = settings;
    }

    public final int getSessionId() {
        return this.sessionId;
    }

    public final boolean isDraining() {
        return false;
    }

    public final boolean supports(int command) {
        switch (command) {
            case 16:
            case 28:
            case 38:
            case 50:
            case 52:
            case 81:
                return true;
            default:
                return false;
        }
    }

    public final void writeCommand(byte command, Asset packet) {
        packet.writeShort((short) 0);
        packet.writeByte(command);
        if (command == 1) {
            packet.writeInt(this.sessionId);
            packet.writeLong(System.currentTimeMillis());
            packet.writeLong(this.settings.getStartTime());
            packet.writeLong(this.settings.getConfig().get(47).intValue());
            packet.writeShort((short) 1);
            packet.writeLong(Runtime.getRuntime().freeMemory());
        } else {
            packet.writeLong(System.currentTimeMillis());
        }
        packet.writeInt(0);
    }
}
