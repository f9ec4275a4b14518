package unnamed;

/**
 * Receives, on the UI thread, the sound, handler and remote events that the
 * pump's methods of the same names enqueue.
 */
public interface ExternalSink {
    void sendStrings(String[] strings);

    void sendText64(int code, int value, String text);

    void sendText68(String text);

    void sendText63(String text);

    void sendTextAt(String text, long time);

    void sendData(long value, byte[] data, int offset, byte flag);

    void sendFull(int a, int b, int c, short d, short e, int f);

    void sendLongInt(long value, int arg, byte flag);

    void sendEvent53(long value, int arg, byte flag);

    void sendEvent52(long value, int arg, byte flag);

    void sendEvent58(int arg, byte flag);

    void sendEvent54();

    void sendEvent56();
}
