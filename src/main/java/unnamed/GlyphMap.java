package unnamed;

import java.util.Hashtable;

/**
 * Glyph data of a font by character.
 */
public final class GlyphMap {
    private final Hashtable glyphs = new Hashtable();

    public final void put(char c, byte[] glyph) {
        glyphs.put(new Character(c), glyph);
    }

    public final byte[] get(char c) {
        return (byte[]) glyphs.get(new Character(c));
    }
}
