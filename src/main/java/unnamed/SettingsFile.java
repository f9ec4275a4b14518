package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Properties;

/**
 * The settings store: the configuration, with its defaults, and the last
 * screen and the stored records, which a properties file keeps.
 */
public final class SettingsFile implements Settings {
    /** Configuration defaults, each written as key, count and values. */
    static final int[] DEFAULTS = {
        2, 1, DisplayWindow.LEFT,      // key that moves the cursor left
        3, 1, DisplayWindow.RIGHT,     // key that moves the cursor right
        4, 1, DisplayWindow.DELETE,    // key that deletes before the cursor
        12, 1, 1,                      // 1: the screen shown after a pop is stored
        27, 1, 0xFF000000,             // palette entry 1, dark
        28, 1, 0xFFFFFFFF,             // palette entry 2, light
        40, 1, 1,                      // error level: exceptions print their stack
        41, 1, 5,                      // info level: entries up to this level are logged
        45, 3, 1, 2, 6,                // event sources whose statistics are kept: pump, canvas, connection
        46, 1, 10000,                  // milliseconds before the socket transport tries again
        47, 1, 1 << 20,                // LZMA2 dictionary size in bytes
        48, 1, 5000,                   // milliseconds a step of the timer menu lasts
        49, 1, 3,                      // extra steps of the timer menu
    };
    private final IntMap config = new IntMap();
    private final Properties properties = new Properties();
    private final File file;
    private final long startTime = System.currentTimeMillis();

    public SettingsFile(File file) {
        this.file = file;
        this.config.load(DEFAULTS);
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    this.properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public final IntMap getConfig() {
        return this.config;
    }

    public final void storeScreen(int screenId) {
        this.properties.setProperty("screen", Integer.toString(screenId));
        save();
    }

    public final long getStartTime() {
        return this.startTime;
    }

    public final void write(int id, byte[] data, int offset, int length) {
        byte[] record = new byte[length];
        System.arraycopy(data, offset, record, 0, length);
        this.properties.setProperty("record." + id, Base64.getEncoder().encodeToString(record));
        save();
    }

    private void save() {
        try {
            OutputStream out = new FileOutputStream(this.file);
            try {
                this.properties.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
