package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FocusTest {
    @Test
    public void movesFocusByRowAndInListOrderAndWrapsAtTheEdges() {
        ActionMenu menu = new ActionMenu(240, 320, new Fixture().canvas());
        Label[] grid = new Label[4];
        for (int i = 0; i < 4; i++) {
            ByteBuffer data = new ByteBuffer();
            Fixture.label(data, (i % 2) * 100, (i / 2) * 50, 80, 40, i + 1, "l" + i);
            data.flip();
            grid[i] = new Label();
            grid[i].readFrom(data);
            menu.addChild(grid[i]);
        }
        menu.select(true);
        menu.handleCommand((byte) 10, null);
        assertSame(grid[2], menu.getFocusedChild());
        menu.handleCommand((byte) 8, null);
        assertSame(grid[3], menu.getFocusedChild());
        menu.handleCommand((byte) 8, null);
        assertSame(grid[0], menu.getFocusedChild());
        menu.handleCommand((byte) 11, null);
        assertSame(grid[2], menu.getFocusedChild());
    }
}
