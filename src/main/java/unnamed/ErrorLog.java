package unnamed;

/**
 * The log behind the pump: writes each entry to standard error. Its levels
 * come from the configuration (keys 40 and 41).
 */
final class ErrorLog implements Log {
    private final IntMap config;

    ErrorLog(IntMap config) {
        this.config = config;
    }

    public final void logError(short level, short code) {
        System.err.println(new StringBuffer().append(level).append('/').append(code).toString());
    }

    public final void logErrorText(short level, short code, String text) {
        System.err.println(new StringBuffer().append(level).append('/').append(code).append(' ').append(text).toString());
    }

    public final void logErrorWithValue(short level, short code, String text, long value) {
        System.err.println(new StringBuffer().append(level).append('/').append(code).append(' ').append(text).append(' ').append(value).toString());
    }

    public final void logException(short code, String text, Throwable e) {
        System.err.println(new StringBuffer().append(code).append(' ').append(text).append(' ').append(e).toString());
    }

    public final int getErrorLevel() {
        return this.config.get(40).intValue();
    }

    public final int getInfoLevel() {
        return this.config.get(41).intValue();
    }
}
