package unnamed;

/**
 * The settings store: configuration, the last screen and stored records.
 */
public interface Settings {
    IntMap getConfig();

    void storeScreen(int screenId);

    /** Time when the program started, in milliseconds. */
    long getStartTime();

    /** Stores bytes of the given array as the record with the given id. */
    void write(int id, byte[] data, int offset, int length);
}
