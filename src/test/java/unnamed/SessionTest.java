package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tukaani.xz.FinishableOutputStream;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.LZMA2Options;

/**
 * The session through the program as the start joins it, over the socket
 * transport to a server socket of the test that speaks the commands of
 * {@link SessionCodec}.
 */
public class SessionTest {
    private static final int EDITABLE = 8, CURSOR = 4096;
    private final DisplayWindow window = new DisplayWindow(240, 320);
    private ServerSocket server;
    private Main program;
    private GameCanvas canvas;
    private DataInputStream fromClient;
    private DataOutputStream toClient;
    private int sequence = 0;

    /** Starts the client, answers its hello with session 77 and sends font 0. */
    @Before
    public void start() throws Exception {
        server = new ServerSocket(0);
        server.setSoTimeout(5000);
        File file = File.createTempFile("settings", ".properties");
        file.deleteOnExit();
        window.setSize(240, 320);
        Settings settings = new SettingsFile(file);
        // the timer menu steps every 100 ms
        settings.getConfig().load(new int[]{48, 1, 100});
        program = new Main(window, settings, new ResourceCache(settings.getConfig()), "localhost", server.getLocalPort(), false);
        canvas = program.canvas;
        program.start();
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        fromClient = new DataInputStream(socket.getInputStream());
        toClient = new DataOutputStream(socket.getOutputStream());
        assertEquals(0, fromClient.readInt());
        assertEquals(0, receive(1).readInt());
        ByteBuffer session = new ByteBuffer();
        session.writeInt(77);
        send(2, session, false);
        ByteBuffer font = new ByteBuffer();
        font.writeByte((byte) 0);
        Asset glyphs = Fixture.font();
        font.writeBytesRange(glyphs.getData(), 0, glyphs.remaining());
        send(5, font, false);
    }

    @After
    public void stop() throws Exception {
        program.pump.running = false;
        program.channel.abort();
        server.close();
    }

    /** Returns the payload of the next message with the command, skipping others. */
    private Asset receive(int command) throws Exception {
        while (true) {
            byte[] body = new byte[fromClient.readUnsignedShort()];
            fromClient.readFully(body);
            Asset message = new ByteBuffer(body);
            byte received = message.readByte();
            message.skip(received == 1 ? 0 : 12);
            if (received == command) {
                return message;
            }
        }
    }

    /** Sends a message; all but the session start are numbered. */
    private void send(int command, ByteBuffer payload, boolean encoded) throws Exception {
        ByteBuffer body = new ByteBuffer();
        body.writeByte((byte) command);
        body.writeInt(command == 2 ? 0 : ++sequence);
        body.writeBytesRange(payload.data, 0, payload.position);
        byte[] bytes = Arrays.copyOf(body.data, body.position);
        if (encoded) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FinishableOutputStream encoder = new LZMA2Options().getOutputStream(new FinishableWrapperOutputStream(out));
            encoder.write(bytes);
            encoder.flush();
            bytes = out.toByteArray();
        }
        toClient.writeShort(bytes.length | (encoded ? 0x8000 : 0));
        toClient.write(bytes);
        toClient.flush();
    }

    /**
     * Writes a screen message: a label with the text and a text field (id 9)
     * with the focus; Enter runs action 1, a submit of operand 3 that asks for
     * screen 6.
     */
    private static ByteBuffer screen(int id, int flags, String text, String field) {
        ByteBuffer out = new ByteBuffer();
        out.writeInt(id);
        out.writeByte((byte) flags);
        Fixture.element(out, 0, 0, 240, 320, 0, 0, 0);
        out.writeShort((short) 0);
        out.writeByte((byte) 0);
        out.writeByte((byte) 0);
        out.writeShort((short) 2);
        out.writeByte((byte) 3);
        Fixture.field(out, 9, EDITABLE | CURSOR, field, 8, 0, 0);
        out.writeByte((byte) 1);
        Fixture.label(out, 0, 40, 200, 20, 10, text);
        out.writeByte((byte) 0);
        out.writeShort((short) 9);
        out.writeByte((byte) 1);
        out.writeShort((short) -5);
        out.writeShort((short) 1);
        out.writeByte((byte) 0);
        out.writeShort((short) 1);
        out.writeShort((short) 1);
        out.writeByte((byte) 2);
        out.writeInt(3);
        out.writeInt(6);
        out.writeByte((byte) 0);
        out.writeByte((byte) 0);
        out.writeShort((short) 600);
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        out.writeShort((short) 0);
        return out;
    }

    private String text(int elementId) {
        return ((Label) canvas.topScreen().findChild((short) elementId)).getText();
    }

    /** Presses and releases a key as the window hands it on. */
    private void key(int code) {
        program.pump.keyPressed(code);
        program.pump.clearKey();
    }

    @Test
    public void theTimerMenuShowsWhileConnectingAndStopsWhenTheFirstScreenReplacesIt() throws Exception {
        Fixture.await(() -> canvas.topId() == 100);
        send(3, screen(5, 1, "first", ""), false);
        Fixture.await(() -> canvas.topId() == 5);
        Thread.sleep(400);
        assertEquals(5, canvas.topId());
        assertEquals("first", text(10));
        assertEquals(1, canvas.screenStack.size);
    }

    @Test
    public void aSubmitLeavesWithTheFieldTextsAndItsAnswerReplacesTheTimerMenu() throws Exception {
        send(3, screen(5, 1, "form", ""), false);
        Fixture.await(() -> canvas.topId() == 5);
        key('4');
        key('2');
        key(DisplayWindow.SELECT);
        Asset submit = receive(20);
        assertEquals(5, submit.readInt());
        assertEquals(6, submit.readInt());
        assertEquals(3, submit.readInt());
        submit.readInt();
        assertEquals(false, submit.readBoolean());
        assertEquals(1, submit.readShort());
        assertEquals("42", submit.readString());
        Fixture.await(() -> canvas.topId() == 100);
        send(3, screen(6, 0, "answer", ""), false);
        Fixture.await(() -> canvas.topId() == 6);
        Asset timing = receive(21);
        assertEquals(0, timing.readByte());
        assertEquals(6, timing.readInt());
    }

    @Test
    public void anEncodedScreenIsApplied() throws Exception {
        send(3, screen(5, 1, "encoded", ""), true);
        Fixture.await(() -> canvas.topId() == 5);
        assertEquals("encoded", text(10));
    }

    @Test
    public void paletteFramesAndThemeIdsAreApplied() throws Exception {
        ByteBuffer palette = new ByteBuffer();
        palette.writeShort((short) 1);
        palette.writeShort((short) 5);
        palette.writeInt(0xFF112233);
        send(16, palette, false);
        ByteBuffer frames = new ByteBuffer();
        frames.writeShort((short) 1);
        frames.writeShort((short) 3);
        frames.writeShort((short) 1);
        frames.writeInt(0xFF445566);
        for (int i = 0; i < 5; i++) {
            frames.writeShort((short) 0);
        }
        send(50, frames, false);
        ByteBuffer theme = new ByteBuffer();
        for (int id = 200; id < 204; id++) {
            theme.writeInt(id);
        }
        send(52, theme, false);
        Fixture.await(() -> canvas.helpId == 203);
        assertEquals(0xFF112233, canvas.palette[5]);
        assertEquals(0xFF445566, canvas.tiles[3][4]);
        assertEquals(201, canvas.menuId);
        assertEquals(202, canvas.optionsId);
    }

    @Test
    public void aStatisticsRequestIsAnsweredWithTheFigures() throws Exception {
        ByteBuffer request = new ByteBuffer();
        request.writeInt(2);
        send(81, request, false);
        Asset answer = receive(81);
        assertEquals(2, answer.readInt());
        int opened = 0;
        for (int n = answer.readShort(); --n >= 0;) {
            int key = answer.readInt();
            int value = answer.readInt();
            opened += key == 10 ? value : 0;
        }
        assertEquals(1, opened);
    }

    @Test
    public void aNewSizeIsReportedWithTheFieldTexts() throws Exception {
        send(3, screen(5, 1, "form", "7"), false);
        Fixture.await(() -> canvas.topId() == 5 && canvas.pixels != null);
        Thread.sleep(200);
        window.setSize(300, 400);
        Asset layout = receive(51);
        assertEquals(300, layout.readShort());
        assertEquals(400, layout.readShort());
        assertEquals(1, layout.readShort());
        assertEquals(5, layout.readInt());
        assertEquals(1, layout.readShort());
        assertEquals("7", layout.readString());
        Fixture.await(() -> canvas.topId() == 100);
    }
}
