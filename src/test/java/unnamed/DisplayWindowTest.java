package unnamed;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import org.junit.After;
import org.junit.Test;

/** The window's input and size, through the program as the start joins it. */
public class DisplayWindowTest {
    private static final int CHECK_BOX = 2, CHECKED = 4, EDITABLE = 8, CURSOR = 4096;
    private final DisplayWindow window = new DisplayWindow(240, 320);
    private final Main program;
    private final Thread ui;

    public DisplayWindowTest() throws Exception {
        File file = File.createTempFile("settings", ".properties");
        file.deleteOnExit();
        window.setSize(240, 320);
        Settings settings = new SettingsFile(file);
        ResourceCache resources = new ResourceCache(settings.getConfig());
        resources.loadFont(0, Fixture.font());
        program = new Main(window, settings, resources, "localhost", 1, false);
        program.pump.enqueueFlag(true);
        ui = new Thread(program.pump);
    }

    @After
    public void stop() throws InterruptedException {
        program.pump.running = false;
        ui.join(2000);
    }

    private void show(int id, Element element) {
        ActionMenu menu = new ActionMenu(240, 320, program.canvas);
        menu.addChild(element);
        menu.select(true);
        program.canvas.pushScreen(id, menu, 0);
    }

    @Test
    public void aPressAndReleaseOnTheWindowClickTheElementUnderThem() throws Exception {
        EditField box = Fixture.field(CHECK_BOX | CHECKED, "", 0, 0, 0);
        show(5, box);
        ui.start();
        window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
        window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 10, 1, false, MouseEvent.BUTTON1));
        for (int i = 0; i < 40 && box.value.equals("y"); i++) {
            Thread.sleep(50);
        }
        assertEquals("n", box.value);
        assertEquals("\u2752", box.getText());
    }

    @Test
    public void aNewSizeOfTheWindowMakesTheCanvasBufferAnew() throws Exception {
        show(0, new Label(0, 0, 10, 10));
        ui.start();
        for (int i = 0; i < 40 && program.canvas.pixels == null; i++) {
            Thread.sleep(50);
        }
        window.setSize(300, 400);
        for (int i = 0; i < 40 && program.canvas.buffer.width != 300; i++) {
            Thread.sleep(50);
        }
        assertEquals(300, program.canvas.buffer.width);
        assertEquals(400, program.canvas.buffer.height);
    }

    @Test
    public void theDefaultKeyMapMovesTheCursorAndDeletesInATextField() throws Exception {
        EditField field = Fixture.field(EDITABLE | CURSOR, "", 4, 0, 0);
        show(5, field);
        GameCanvas canvas = program.canvas;
        canvas.keyPressed('1');
        canvas.keyPressed('2');
        canvas.keyRepeated(key(KeyEvent.VK_LEFT));
        canvas.keyPressed('3');
        assertEquals("132", field.value);
        canvas.keyRepeated(key(KeyEvent.VK_BACK_SPACE));
        canvas.keyRepeated(key(KeyEvent.VK_RIGHT));
        canvas.keyRepeated(key(KeyEvent.VK_DELETE));
        assertEquals("1", field.value);
        assertEquals(0xFF000000, canvas.palette[1]);
        assertEquals(0xFFFFFFFF, canvas.palette[2]);
    }

    private int key(int code) {
        return DisplayWindow.keyCode(new KeyEvent(window, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }
}
