package unnamed;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** The session over HTTP polling, through the program as the start joins it. */
public class HttpSessionTest {
    /** The session id in the path and the command of the first message of each request. */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

    @Test
    public void pollsInItsSessionAndAsksForANewOneWhenTheServerDoesNotKnowIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        final int[] polls = {0};
        server.createContext("/v1/", exchange -> {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            in.readShort();
            int command = in.readByte();
            String session = exchange.getRequestURI().getPath().split("/")[2];
            requests.add(session + ":" + command);
            byte[] answer = new byte[0];
            if (command == 1) {
                // the session start: command 2, sequence 0, session 5
                answer = new byte[]{0, 9, 2, 0, 0, 0, 0, 0, 0, 0, 5};
            } else if (session.equals("5") && polls[0]++ == 0) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        File file = File.createTempFile("settings", ".properties");
        file.deleteOnExit();
        DisplayWindow window = new DisplayWindow(240, 320);
        window.setSize(240, 320);
        Settings settings = new SettingsFile(file);
        Main program = new Main(window, settings, new ResourceCache(settings.getConfig()), "localhost", server.getAddress().getPort(), true);
        try {
            program.start();
            assertEquals("0:1", next());
            assertEquals("5:32", next());
            assertEquals("0:1", next());
            assertEquals("5:32", next());
        } finally {
            program.pump.running = false;
            program.channel.abort();
            server.stop(0);
        }
    }

    private String next() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }
}
