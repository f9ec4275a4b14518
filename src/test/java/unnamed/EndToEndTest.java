package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import server.StandInServer;

/**
 * The program against the stand-in server of stubs/, over each transport:
 * started as main joins it, in its real window (under Xvfb on a machine with
 * no screen), it fills in the form, submits it and shows the answer.
 */
public class EndToEndTest {
    private final StandInServer server = new StandInServer(new File("stubs/screens.txt"));
    private int port;

    public EndToEndTest() throws Exception {
    }

    @Before
    public void start() throws Exception {
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        server.start(port);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void overTheSocket() throws Exception {
        submitTheForm(false);
    }

    @Test
    public void overHttpPolling() throws Exception {
        submitTheForm(true);
    }

    private void submitTheForm(boolean http) throws Exception {
        DisplayWindow window = new DisplayWindow(320, 480);
        window.open("unnamed");
        File file = File.createTempFile("settings", ".properties");
        file.deleteOnExit();
        Settings settings = new SettingsFile(file);
        Main program = new Main(window, settings, new ResourceCache(settings.getConfig()), "localhost", http ? port + 1 : port, http);
        GameCanvas canvas = program.canvas;
        try {
            program.start();
            Fixture.await(() -> canvas.topId() == 1);
            // digits into the amount field, which has the focus
            for (int key : new int[]{'4', '2'}) {
                program.pump.KeyPressed(key);
                program.pump.clearKey();
            }
            // a click on the check box, through the window
            Point corner = window.getLocationOnScreen();
            Robot robot = new Robot();
            robot.mouseMove(corner.x + 28, corner.y + 236);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            Fixture.await(() -> "\u2751".equals(((Label) canvas.topScreen().findChild((short) 13)).getText()));
            program.pump.KeyPressed(DisplayWindow.SELECT);
            program.pump.clearKey();
            Fixture.await(() -> canvas.topId() == 3);
            assertEquals("Amount: 42", ((Label) canvas.topScreen().findChild((short) 21)).getText());
            assertEquals("Receipt: y", ((Label) canvas.topScreen().findChild((short) 22)).getText());
        } finally {
            program.pump.running = false;
            program.channel.abort();
            ((Window) window.getParent()).dispose();
        }
    }
}
