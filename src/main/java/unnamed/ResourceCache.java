package unnamed;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Hashtable;
import javax.imageio.ImageIO;

/**
 * The resource cache: keeps the screens as the bytes the server sent and
 * reads a new menu from them when one is shown, the fonts with one glyph map
 * each and the images; it also serves the memory that painting and decoding
 * use. The logos of the timer menu (images 101 and 102) come with the client
 * until the server sends its own.
 */
final class ResourceCache implements Resources {
    private final Hashtable screens = new Hashtable();
    private final Hashtable images = new Hashtable();
    private final Hashtable fonts = new Hashtable();
    private final Hashtable glyphs = new Hashtable();
    private final IntMap config;
    /** The canvas that the menus read belong to; set by the start. */
    GameCanvas canvas;
    /** Memory kept free while painting. */
    private int cacheLimit = 40000;
    /** Palette that the view finder's captures are kept with. */
    int palette = 0;

    ResourceCache(IntMap config) {
        this.config = config;
        putImage(101, logo(101));
        putImage(102, logo(102));
    }

    private static CachedImage logo(int id) {
        try {
            InputStream in = ResourceCache.class.getResourceAsStream("logo" + id + ".png");
            byte[] data = in.readAllBytes();
            in.close();
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            return new CachedImage(data, 0, image.getWidth(), image.getHeight(), -1, -1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    final void putScreen(int id, byte[] data) {
        this.screens.put(new Integer(id), data);
    }

    final void putImage(int id, CachedImage image) {
        this.images.put(new Integer(id), image);
    }

    /** Reads a font; one with the header of the kept font adds its glyphs to it. */
    final void loadFont(int index, Asset data) {
        Integer key = new Integer(index);
        GlyphMap map = (GlyphMap) this.glyphs.get(key);
        if (map == null) {
            map = new GlyphMap();
            this.glyphs.put(key, map);
        }
        this.fonts.put(key, Font.load((Font) this.fonts.get(key), data, map));
    }

    /** Reads a new menu from the kept bytes; without {@code create} nothing is read. */
    public final ActionMenu loadScreen(int id, boolean create) {
        byte[] data = (byte[]) this.screens.get(new Integer(id));
        if (data == null || !create) {
            return null;
        }
        ActionMenu menu = new ActionMenu(this.canvas);
        menu.readFrom(new ByteBuffer(data));
        return menu;
    }

    public final CachedImage getImage(int id) {
        return (CachedImage) this.images.get(new Integer(id));
    }

    public final Font getFont(int index) {
        return (Font) this.fonts.get(new Integer(index));
    }

    public final byte[] getGlyph(int font, char ch) {
        GlyphMap map = (GlyphMap) this.glyphs.get(new Integer(font));
        return map == null ? null : map.get(ch);
    }

    public final void setCacheLimit(int bytes) {
        this.cacheLimit = bytes;
    }

    /** Collects garbage when less memory than the cache limit is free. */
    public final void flush() {
        reserve(this.cacheLimit);
    }

    public final void setPalette(int palette) {
        this.palette = palette;
    }

    public final void reserve(int bytes) {
        if (getFreeMemory() < bytes) {
            System.gc();
        }
    }

    public final byte[] allocate(int length) {
        return new byte[length];
    }

    public final byte[] allocateBuffer(int length) {
        reserve(length);
        return new byte[length];
    }

    /** The LZMA2 dictionary size, configuration key 47. */
    public final Integer getBufferSize() {
        return this.config.get(47);
    }

    public final long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
    }
}
