package unnamed;

/**
 * Receives the events of a connection: its state changes and the messages it
 * delivers.
 */
public interface ConnectionListener {
    void onOpen();

    void onClose();

    void onConnected();

    void onReset();

    void onFlags(boolean idle, boolean started);

    void onStart();

    void onMessage(int id, Asset message);

    void onFinish();

    void onData(int id, boolean flag, String text, int code, byte[] data);
}
