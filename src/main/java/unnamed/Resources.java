package unnamed;

/**
 * Keeps what the server sent (screens, fonts, images) and the memory that
 * painting and decoding use.
 */
public interface Resources {
    /**
     * Returns the screen with the given id.
     *
     * @param create whether a new menu is read from the kept data; otherwise
     *               the data is only marked as used
     */
    ActionMenu loadScreen(int id, boolean create);

    CachedImage getImage(int id);

    Font getFont(int index);

    byte[] getGlyph(int font, char ch);

    void setCacheLimit(int bytes);

    /** Drops what exceeds the cache limit. */
    void flush();

    void setPalette(int palette);

    /** Makes room for the given number of bytes. */
    void reserve(int bytes);

    byte[] allocate(int length);

    byte[] allocateBuffer(int length);

    /** Returns the LZMA2 dictionary size, or null when not configured. */
    Integer getBufferSize();

    long getFreeMemory();
}
