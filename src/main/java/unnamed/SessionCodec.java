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
 * session id 0 asks for a new session. Strings are {@code [short length]
 * [UTF-8 bytes]}.
 *
 * <p>Commands sent, with their payloads:
 * <ul>
 * <li>1 hello, 10 end of the session, 32 keep-alive and 39 resend request:
 * none;
 * <li>20 submit: {@code [int screen id][int screen asked for][int operand]
 * [int root element id][boolean into history][short n] n x [string field
 * text][short n] n x [int input code]};
 * <li>21 timing of the answer to a submit: {@code [byte kind, 0][int screen
 * id][int milliseconds][boolean success]};
 * <li>51 layout: {@code [short width][short height][short n] n x [int screen
 * id][short m] m x [string field text]};
 * <li>54 upload: {@code [short action on success][byte flags][short action on
 * failure][int length][bytes]};
 * <li>66 ping: {@code [int 0]};
 * <li>81 statistics: {@code [int 2][short n] n x [int key][int value]}.
 * </ul>
 *
 * <p>A message received is {@code [byte command][int sequence][payload]}.
 * Commands received:
 * <ul>
 * <li>2 session start: {@code [int session id]}, sent with sequence 0; one
 * that comes while the client holds a session starts a new session;
 * <li>3 screen: {@code [int screen id][byte flags][screen as
 * ActionMenu.readFrom reads it]}; flags 1: show it now, 2: replace the
 * stacked screen with this id; otherwise it is kept until a submit waits for
 * it or CHANGE_SCREEN shows it;
 * <li>4 screen update: {@code [int screen id][update as
 * ActionMenu.readChildren reads it]};
 * <li>5 font: {@code [byte font index][font as Font.load reads it]};
 * <li>6 image: {@code [int image id][short width][short height][short left]
 * [short top][int alpha size][PNG or JPEG bytes, then the run-length alpha]};
 * a negative left or top centers the image;
 * <li>7 loading: {@code [byte kind][int value]}: kind 0 shows step value of
 * the timer menu, 1 closes the screen with id value when it is on top, 2
 * redraws it when it is on top, 3 tells that the server handles the
 * operand value of the waiting submit;
 * <li>16 palette, 38 render cache and mode, 50 frames, 52 theme screen ids:
 * as GameCanvas.loadState reads them;
 * <li>28 connection flags: {@code [byte flags]}, read by the transports;
 * <li>81 {@code [int kind]}: 1 configuration {@code [int n] n x [int]}, as
 * IntMap.load reads it; 2 asks for the statistics.
 * </ul>
 */
final class SessionCodec implements Codec {
    private final Settings settings;
    /** Set by the session start; 0 while the client has no session. */
    volatile int sessionId = 0;
    private volatile boolean draining = false;

    SessionCodec(Settings settings) {
        this.settings = settings;
    }

    public final int getSessionId() {
        return this.sessionId;
    }

    /** Whether the end of the session has been written. */
    public final boolean isDraining() {
        return this.draining;
    }

    public final boolean supports(int command) {
        switch (command) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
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
            this.draining |= command == 10;
            packet.writeLong(System.currentTimeMillis());
        }
        packet.writeInt(0);
    }
}
