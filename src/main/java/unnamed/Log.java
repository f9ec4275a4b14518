package unnamed;

/**
 * Log of errors and exceptions; a level or code identifies each entry.
 */
public interface Log {
    void logError(short level, short code);

    void logErrorText(short level, short code, String text);

    void logErrorWithValue(short level, short code, String text, long value);

    void logException(short code, String text, Throwable e);

    int getErrorLevel();

    int getInfoLevel();
}
