package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import server.StandInServer;

/**
 * The program against the stand-in server of stubs/ and its screen file:
 * started as main joins it, in its real window (under Xvfb on a machine with
 * no screen), it fills in the form, submits it and shows the answer, over
 * each transport, and runs the commands of the commands and device screens.
 */
public class EndToEndTest {
    private final StandInServer server = new StandInServer(new File("stubs/screens.txt"));
    private int port;
    private final DisplayWindow window = new DisplayWindow(320, 480);
    private File settingsFile;
    private Main program;
    private GameCanvas canvas;

    public EndToEndTest() throws Exception {
    }

    @Before
    public void start() throws Exception {
        // the stand-in listens on the port and the next one: both must be free
        while (port == 0) {
            try (ServerSocket free = new ServerSocket(0); ServerSocket next = new ServerSocket(free.getLocalPort() + 1)) {
                port = free.getLocalPort();
            } catch (BindException taken) {
            }
        }
        server.start(port);
    }

    @After
    public void stop() throws Exception {
        if (program != null) {
            program.pump.running = false;
            program.channel.abort();
            ((Window) window.getParent()).dispose();
        }
        server.stop();
    }

    /** Starts the client in its window and waits for the form. */
    private void startClient(boolean http) throws Exception {
        window.open("unnamed");
        settingsFile = File.createTempFile("settings", ".properties");
        settingsFile.deleteOnExit();
        Settings settings = new SettingsFile(settingsFile);
        program = new Main(window, settings, new ResourceCache(settings.getConfig()), "localhost", http ? port + 1 : port, http);
        canvas = program.canvas;
        program.start();
        Fixture.await(() -> canvas.topId() == 1);
    }

    /** Runs an action of the top screen on the UI thread, as a tap on its button does, and returns whether it was handled. */
    private boolean run(int action) throws Exception {
        FutureTask<Boolean> task = new FutureTask<Boolean>(() -> canvas.topScreen().runAction((short) action));
        program.pump.sendRunnable(task);
        return task.get(10, TimeUnit.SECONDS).booleanValue();
    }

    /** Starts the client and goes from the form to a screen that its actions reach. */
    private void open(int... actions) throws Exception {
        startClient(false);
        for (int action : actions) {
            run(action);
        }
    }

    private Element element(int id) {
        return canvas.topScreen().findChild((short) id);
    }

    private String text(int id) {
        return ((Label) element(id)).getText();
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
        startClient(http);
        // digits into the amount field, which has the focus
        for (int key : new int[]{'4', '2'}) {
            program.pump.keyPressed(key);
            program.pump.clearKey();
        }
        // a click on the check box, through the window
        Point corner = window.getLocationOnScreen();
        Robot robot = new Robot();
        robot.mouseMove(corner.x + 28, corner.y + 236);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        Fixture.await(() -> "\u2751".equals(text(13)));
        program.pump.keyPressed(DisplayWindow.SELECT);
        program.pump.clearKey();
        Fixture.await(() -> canvas.topId() == 3);
        assertEquals("Amount: 42", text(21));
        assertEquals("Receipt: y", text(22));
    }

    @Test
    public void theCommandsActOnTheFocusedFieldTheBoxAndTheLabels() throws Exception {
        open(5);
        ActionMenu screen = canvas.topScreen();
        // SELECT with the key 7 into the focused field, then PERFORM_ACTION: SELECT and FOCUS_NEXT
        run(9);
        run(6);
        assertEquals("", ((EditField) element(41)).value);
        run(12);
        assertEquals("7", ((EditField) element(41)).value);
        assertSame(element(43), screen.findFocused());
        // CLICK ticks the focused box, a component command by its id unticks it
        run(3);
        assertEquals("\u2751", text(43));
        run(14);
        assertEquals("\u2752", text(43));
        assertFalse(run(15));
        run(10);
        assertSame(element(46), screen.findFocused());
        run(11);
        assertSame(element(43), screen.findFocused());
        // SCROLL_DOWN and SCROLL_UP move the box's content
        run(7);
        assertSame(element(46), screen.hitTest(20, 68));
        run(8);
        assertSame(element(41), screen.hitTest(20, 68));
        run(13);
        assertEquals("Text set", text(44));
        // UPDATE_TEXT of an image for an id that no element has
        FutureTask<Boolean> image = new FutureTask<Boolean>(() -> screen.handleCommand((byte) 22, new byte[]{2, 0, 99, 0, 0, 0, 7}));
        program.pump.sendRunnable(image);
        assertFalse(image.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aChildAndItsParentRunCommandsOnEachOtherAndTheScreensOwnActionsRun() throws Exception {
        open(5);
        ActionMenu parent = canvas.topScreen();
        assertEquals("Enter: on top", text(40));
        run(16);
        assertEquals(6, canvas.topId());
        assertEquals("Init: covered", ((Label) parent.findChild((short) 44)).getText());
        run(1);
        assertEquals("Set by the child", ((Label) parent.findChild((short) 44)).getText());
        run(2);
        assertEquals("Set by the parent: yes", text(61));
        ((Label) parent.findChild((short) 40)).setText("");
        run(3);
        assertEquals(4, canvas.topId());
        assertEquals("Enter: on top", text(40));
        // a drag to the left across the screen
        program.pump.pointerPressed(250, 120);
        program.pump.pointerDragged(150, 122);
        program.pump.pointerDragged(60, 124);
        program.pump.pointerReleased(60, 124);
        Fixture.await(() -> "Swiped left".equals(text(44)));
        // leaving it runs its exit action alone
        run(21);
        assertEquals("Swiped left", ((Label) parent.findChild((short) 44)).getText());
    }

    @Test
    public void theServersRepliesShowLoadingStepsUpdateAScreenAndCloseADialog() throws Exception {
        open(5);
        assertTrue(canvas.largeBuffer);
        run(18);
        Fixture.await(() -> canvas.topId() == 100 && canvas.status == 1);
        Fixture.await(() -> canvas.status == 3);
        Fixture.await(() -> canvas.topId() == 7);
        // the dialog's cancel: CANCEL_LOADING, then back to the commands
        run(1);
        assertEquals(4, canvas.topId());
        run(9);
        run(19);
        Fixture.await(() -> canvas.topId() == 9 && element(92) != null);
        assertEquals("First field: 7", text(91));
        assertEquals("Updated: second field ", text(92));
        run(1);
        run(20);
        Fixture.await(() -> canvas.topId() == 6);
        Fixture.await(() -> canvas.topId() == 4);
        // a submit into history
        run(17);
        Fixture.await(() -> canvas.topId() == 9);
    }

    @Test
    public void theInputBoxTakesTextsFromAndIntoTheScreen() throws Exception {
        open(5, 21);
        run(4);
        run(3);
        assertEquals("Set by the screen", ((EditField) element(52)).value);
        ((EditField) element(52)).updateValue("a\\/b");
        run(2);
        assertEquals("a\\b", window.getText());
        run(1);
        Fixture.await(() -> inputBox() != null);
        Dialog box = inputBox();
        ((TextField) box.getComponent(0)).setText("typed");
        Button ok = (Button) box.getComponent(1);
        ok.getActionListeners()[0].actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
        Fixture.await(() -> "Input box: OK".equals(text(51)));
        assertEquals("typed", ((EditField) element(52)).value);
        run(5);
        Fixture.await(() -> canvas.topId() == 9);
        assertEquals("First field: typed", text(91));
    }

    private Dialog inputBox() {
        for (Window open : Window.getWindows()) {
            if (open instanceof Dialog && open.isVisible()) {
                return (Dialog) open;
            }
        }
        return null;
    }

    @Test
    public void theViewFinderKeepsItsParametersAndACaptureEndsAsACancel() throws Exception {
        open(5, 21);
        CameraStandIn camera = (CameraStandIn) canvas.application.getViewFinder();
        run(6);
        assertTrue(camera.autoMode);
        assertEquals(3, camera.frameColor);
        assertEquals(7, camera.backgroundImage);
        run(7);
        assertTrue(camera.visible);
        run(8);
        assertFalse(camera.visible);
        run(9);
        Fixture.await(() -> "Capture cancelled: no camera".equals(text(51)));
    }

    @Test
    public void downloadsAreStoredAndUploadsThatAMessageCannotCarryFail() throws Exception {
        open(5, 21);
        run(11);
        Fixture.await(() -> "Downloaded and stored".equals(text(51)));
        run(12);
        Fixture.await(() -> "Downloaded".equals(text(51)));
        String stored = new String(Files.readAllBytes(settingsFile.toPath()));
        assertTrue(stored.contains("record.5=IyBUaGUg"));
        assertTrue(stored.contains("record.6=PD94bWwg"));
        run(13);
        Fixture.await(() -> "Failed".equals(text(51)));
        run(10);
        Fixture.await(() -> "Uploaded".equals(text(51)));
        File big = File.createTempFile("upload", ".bin");
        big.deleteOnExit();
        FileOutputStream out = new FileOutputStream(big);
        out.write(new byte[FileAssetSink.UPLOAD_LIMIT + 1]);
        out.close();
        ByteBuffer upload = new ByteBuffer(200);
        upload.writeShort((short) 1);
        upload.writeByte((byte) 0);
        upload.writeShort((short) 2);
        upload.writeString(big.getPath());
        upload.writeShort((short) 23);
        upload.writeShort((short) 24);
        upload.flip();
        byte[] operand = upload.remainingBytes();
        program.pump.sendRunnable(() -> canvas.topScreen().handleCommand((byte) 50, operand));
        Fixture.await(() -> "Failed".equals(text(51)));
        // the session goes on
        run(5);
        Fixture.await(() -> canvas.topId() == 9);
    }
}
