package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class TextTest {
    /** A font with runs below 10 transparent, above 200 opaque, two pixels high. */
    private static ByteBuffer font(String chars, int[][] glyphs) {
        ByteBuffer data = new ByteBuffer();
        data.writeInt(1);
        data.writeShort((short) 2);
        data.writeByte((byte) 10);
        data.writeByte((byte) 200);
        data.writeString(chars);
        for (int i = 0; i < glyphs.length; i++) {
            for (int j = 0; j < glyphs[i].length; j++) {
                data.writeByte((byte) glyphs[i][j]);
            }
        }
        data.flip();
        return data;
    }

    @Test
    public void loadsGlyphRunsAndMeasuresTextWithEscapes() {
        GlyphMap map = new GlyphMap();
        // a: 3 transparent and 3 opaque pixels; b: one shaded pixel and 9 transparent; backslash: 8 transparent
        Font font = Font.load(null, font("ab\\", new int[][]{{3, 2, 253}, {5, 100, 8}, {4, 7}}), map);
        assertEquals(3, font.getWidth('a'));
        assertArrayEquals(new byte[]{5, 100, 8}, map.get('b'));
        assertEquals(5, font.getWidth('z'));
        assertEquals(3 + 5 + 4, font.measureText("a\\1b\\\\"));

        Font same = Font.load(font, font("c", new int[][]{{2, 3}}), new GlyphMap());
        assertSame(font, same);
        assertEquals(2, font.getWidth('c'));
    }

    @Test
    public void breaksLinesAfterBreakCharactersAtNewlinesAndInsideLongWords() {
        Fixture fixture = new Fixture();
        IntList lengths = new IntList();
        IntList starts = new IntList();
        IntList widths = new IntList();
        // ten characters of 6 pixels fit
        Label label = new Label(0, 0, 64, 20);
        label.setText("hello world again\nx");
        label.layoutText(fixture.resources.getFont(0), fixture.resources.getFont(0), lengths, starts, widths, false, false);
        assertEquals("0 6 12 18", join(starts));
        assertEquals("6 6 5 1", join(lengths));
        assertEquals("36 36 30 6", join(widths));

        label.setText("abcdefghijklmno");
        label.layoutText(fixture.resources.getFont(0), fixture.resources.getFont(0), lengths, starts, widths, false, false);
        assertEquals("0 10", join(starts));
        assertEquals("10 5", join(lengths));
    }

    @Test
    public void drawsTheSecondFontOfTheLabelsOwnFonts() {
        Fixture fixture = new Fixture();
        // font 1, the second font of a label with font 0: an opaque a
        fixture.resources.loadFont(1, font("a", new int[][]{{3, 2, 253}}));
        Label label = new Label(0, 0, 20, 10);
        label.setText("\\2a");
        new ActionMenu(240, 320, fixture.canvas()).addChild(label);
        Surface surface = new Surface(20, 10, null, fixture);
        label.draw(surface, 0, 0, new int[]{0xFFFF0000});
        assertTrue(Arrays.stream(surface.pixels).anyMatch(pixel -> pixel == 0xFFFF0000));
    }

    static String join(IntList list) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            text.append(i == 0 ? "" : " ").append(list.get(i));
        }
        return text.toString();
    }
}
