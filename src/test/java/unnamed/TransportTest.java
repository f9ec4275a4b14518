package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.tukaani.xz.FinishableWrapperOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.FinishableOutputStream;

public class TransportTest {
    private final Fixture fixture = new Fixture();
    private ServerSocket server;
    private HeartbeatConnection connection;
    private DataInputStream fromClient;
    private DataOutputStream toClient;

    private final GameEventPump pump = new GameEventPump(fixture, fixture, fixture, fixture, null, null, null);

    @Before
    public void listen() throws Exception {
        server = new ServerSocket(0);
        server.setSoTimeout(5000);
        connection = new HeartbeatConnection(fixture, new NetConnections(), fixture, pump, fixture.resources, fixture, "localhost", server.getLocalPort(), new ConnectionOptions(""), null, fixture.config);
    }

    /** Connects the socket transport to the server socket of the test. */
    private void connect() throws Exception {
        connection.startTimer();
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        fromClient = new DataInputStream(socket.getInputStream());
        toClient = new DataOutputStream(socket.getOutputStream());
        assertEquals(7, fromClient.readInt());
    }

    @After
    public void close() throws Exception {
        connection.abort();
        server.close();
    }

    private void sendToClient(int command, int sequence, int payload) throws Exception {
        toClient.writeShort(9);
        toClient.writeByte(command);
        toClient.writeInt(sequence);
        toClient.writeInt(payload);
        toClient.flush();
    }

    @Test
    public void deliversOutOfOrderMessagesInOrder() throws Exception {
        connect();
        sendToClient(60, 2, 222);
        sendToClient(60, 1, 111);
        synchronized (fixture) {
            long end = System.currentTimeMillis() + 5000;
            while (fixture.messages.size() < 2 && System.currentTimeMillis() < end) {
                fixture.wait(100);
            }
        }
        assertEquals(111, fixture.messages.get(0).readInt());
        assertEquals(222, fixture.messages.get(1).readInt());
    }

    @Test
    public void numbersGoOnFromOneAfter61999() throws Exception {
        connect();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int n = 1; n <= 62001; n++) {
            out.writeShort(9);
            out.writeByte(60);
            out.writeInt(n > 61999 ? n - 61999 : n);
            out.writeInt(n);
        }
        toClient.write(bytes.toByteArray());
        toClient.flush();
        Fixture.await(() -> fixture.messages.size() == 62001);
        assertEquals(62001, fixture.messages.get(62000).readInt());
    }

    @Test
    public void asksForAResendPastItsWindow() throws Exception {
        connect();
        connection.signalReady();
        sendToClient(60, 30, 0);
        int length = fromClient.readUnsignedShort();
        assertTrue(length >= 13);
        assertEquals(39, fromClient.readByte());
    }

    @Test
    public void triesAgainOnItsTimerWhileNothingListens() throws Exception {
        server.close();
        fixture.config.load(new int[]{46, 1, 50});
        pump.setController(fixture.canvas());
        Thread thread = new Thread(pump);
        thread.start();
        connection.startTimer();
        Thread.sleep(1000);
        pump.running = false;
        int tries = 0;
        for (String error : new ArrayList<String>(fixture.errors)) {
            tries += error.startsWith("5/97") ? 1 : 0;
        }
        assertTrue(tries >= 3);
    }

    @Test
    public void decodesMessagesThatShareTheDictionary() throws Exception {
        byte[] text = "a message of some length, a message of some length; the second one refers back to the first".getBytes("UTF-8");
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        FinishableOutputStream encoder = new LZMA2Options().getOutputStream(new FinishableWrapperOutputStream(encoded));
        encoder.write(text);
        encoder.flush();
        byte[] first = encoded.toByteArray();
        encoded.reset();
        encoder.write(text);
        encoder.flush();
        byte[] second = encoded.toByteArray();
        assertTrue(second.length < text.length / 4);

        DecoderInput input = new DecoderInput();
        Lzma2Decoder decoder = new Lzma2Decoder(input, 1 << 16, fixture.resources);
        for (byte[] message : new byte[][]{first, second}) {
            input.source = new ByteBuffer(message);
            byte[] decoded = new byte[decoder.available()];
            decoder.read(decoded);
            assertArrayEquals(text, decoded);
        }
    }
}
