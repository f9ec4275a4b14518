package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SurfaceTest {
    @Test
    public void anImageBesideTheClipDrawsNothing() {
        Surface surface = new Surface(4, 2, null, new Fixture());
        surface.setClip(3, 0, 1, 2);
        surface.drawImage(0, 0, new int[]{1, 2, 3, 4}, 0, 2, 2, false);
        assertArrayEquals(new int[8], surface.pixels);
    }
}
