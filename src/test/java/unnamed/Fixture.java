package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test stand-in for the collaborators of the canvas and the connections: a
 * 240x320 display, the program's resource cache with one font, a codec with
 * session id 7 and a listener that keeps the delivered messages.
 */
final class Fixture implements Log, Display, Settings, Codec, ConnectionListener {
    final IntMap config = new IntMap();
    final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    final List<Asset> messages = new ArrayList<Asset>();
    /** The program's resource cache, with {@link #font()} as font 0. */
    final ResourceCache resources = new ResourceCache(config);

    Fixture() {
        resources.loadFont(0, font());
    }

    /** A font: every glyph 6 pixels wide and 10 high, all transparent. */
    static Asset font() {
        ByteBuffer data = new ByteBuffer();
        data.writeInt(8);
        data.writeShort((short) 10);
        data.writeByte((byte) 64);
        data.writeByte((byte) 191);
        String chars = " 0123456789abcdefghijklmnopqrstuvwxyz*,.-\u2751\u2752";
        data.writeString(chars);
        for (int i = 0; i < chars.length(); i++) {
            data.writeByte((byte) 6);
            data.writeByte((byte) 59);
        }
        data.flip();
        return data;
    }

    /** A canvas joined to a pump, a relay and an application as the start joins them. */
    GameCanvas canvas() {
        GameEventPump pump = new GameEventPump(this, this, this, this, null, null, null);
        EventRelay relay = new EventRelay(null, pump, pump, config, new IntMap(), 0L);
        ExtensionAsset application = new ExtensionAsset(pump, this, null, this, null, null, this);
        GameCanvas canvas = new GameCanvas(pump, resources, this, application, pump, application, config, this, relay, null);
        application.canvas = canvas;
        resources.canvas = canvas;
        pump.setController(canvas);
        canvas.active = true;
        return canvas;
    }

    /** Writes the fields every element starts with. */
    static void element(Asset out, int x, int y, int w, int h, int attr, int id, int link) {
        out.writeShort((short) x);
        out.writeShort((short) y);
        out.writeShort((short) w);
        out.writeShort((short) h);
        out.writeShort((short) attr);
        if ((attr & 0x100) != 0) {
            out.writeShort((short) id);
        }
        out.writeShort((short) link);
    }

    /** Writes an active label with the given text. */
    static void label(Asset out, int x, int y, int w, int h, int id, String text) {
        element(out, x, y, w, h, 0x101, id, 0);
        out.writeByte((byte) 1);
        out.writeByte((byte) 0);
        out.writeByte((byte) 0);
        out.writeByte((byte) 0);
        out.writeShort((short) 0);
        out.writeByte((byte) 0);
        out.writeString(text);
    }

    /** Reads a text field; the delete key is -8. */
    static EditField field(int flags, String text, int maxLength, int max, int min) {
        ByteBuffer out = new ByteBuffer();
        field(out, 9, flags, text, maxLength, max, min);
        out.flip();
        EditField field = new EditField();
        field.readFrom(out);
        return field;
    }

    /** Writes a text field with the given id. */
    static void field(Asset out, int id, int flags, String text, int maxLength, int max, int min) {
        label(out, 0, 0, 200, 20, id, text);
        out.writeInt(0);
        out.writeInt(flags);
        if ((flags & 2) == 0) {
            out.writeShort((short) 0);
            out.writeShort((short) -8);
            out.writeString("");
            out.writeShort((short) maxLength);
        }
        if ((flags & 64) != 0) {
            out.writeShort((short) max);
            out.writeShort((short) min);
        }
    }

    public void logError(short level, short code) {
        errors.add(level + "/" + code);
    }

    public void logErrorText(short level, short code, String text) {
        errors.add(level + "/" + code + " " + text);
    }

    public void logErrorWithValue(short level, short code, String text, long value) {
        errors.add(level + "/" + code + " " + text + " " + value);
    }

    public void logException(short code, String text, Throwable e) {
        errors.add(code + " " + e);
    }

    public int getErrorLevel() {
        return 0;
    }

    public int getInfoLevel() {
        return 5;
    }

    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 320;
    }

    public void repaint() {
    }

    public boolean decodeRows(byte[] data, int length, int width, int left, int top, int rows, int[] argb) {
        return false;
    }

    public void showDialog(String text, int modality, int messageId, String storageUrl, GameEvent onClose, String caption, GameEvent onPress) {
    }

    public void setResult(String text) {
    }

    public String getText() {
        return "";
    }

    public void openUrl(String url) {
    }

    public void hideNotify() {
    }

    public void resume() {
    }

    public IntMap getConfig() {
        return config;
    }

    public void storeScreen(int screenId) {
    }

    public long getStartTime() {
        return 0L;
    }

    public void write(int id, byte[] data, int offset, int length) {
    }

    public int getSessionId() {
        return 7;
    }

    public boolean isDraining() {
        return false;
    }

    public boolean supports(int command) {
        return true;
    }

    public void writeCommand(byte command, Asset packet) {
        packet.writeShort((short) 0);
        packet.writeByte(command);
        packet.writeInt(0);
        packet.writeInt(0);
        packet.writeInt(0);
    }

    public void onOpen() {
    }

    public void onClose() {
    }

    public void onConnected() {
    }

    public void onReset() {
    }

    public void onFlags(boolean idle, boolean started) {
    }

    public void onStart() {
    }

    public synchronized void onMessage(int id, Asset message) {
        messages.add(message);
        notifyAll();
    }

    public void onFinish() {
    }

    public void onData(int id, boolean flag, String text, int code, byte[] data) {
    }

    /** Waits up to 10 s for the condition, then asserts it. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
