package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the device's upload and download service: reads the bytes of
 * a local file or a {@code file:} URL and hands them to the events it was
 * given, or enqueues the failure event. An upload (the pump's event 69) fails
 * when its message would be longer than the 65000 bytes the transports send
 * at once: 24 of them are the header.
 */
final class FileAssetSink implements AssetSink {
    static final int UPLOAD_LIMIT = 65000 - 24;
    private final GameEventPump pump;
    /** The application, which stores downloads; set by the start. */
    ExtensionAsset application;

    FileAssetSink(GameEventPump pump) {
        this.pump = pump;
    }

    /** A download stored as the record with the screen index: the pump's event 66 stores it, then runs onSuccess. */
    public final void post(String url, int screenIndex, GameEvent onSuccess, GameEvent onCancel) {
        GameEvent store = new GameEvent(66);
        store.handler = this.application;
        store.next = new GameEvent(66, screenIndex);
        store.next.next = onSuccess;
        store.next.fallback = onCancel;
        post(url, store, onCancel, null);
    }

    public final void post(String url, GameEvent onSuccess, GameEvent onFail, GameEvent output) {
        byte[] data;
        try {
            InputStream in = url.startsWith("file:") ? new URL(url).openStream() : new FileInputStream(url);
            try {
                data = in.readAllBytes();
            } finally {
                in.close();
            }
            if (output != null && output.type == 69 && data.length > UPLOAD_LIMIT) {
                throw new IOException(data.length + " bytes are more than an upload carries");
            }
        } catch (IOException e) {
            this.pump.logException((short) 150, url, e);
            this.pump.enqueue(onFail);
            return;
        }
        if (output != null) {
            output.bytes = data;
            this.pump.enqueue(output);
        }
        onSuccess.bytes = data;
        this.pump.enqueue(onSuccess);
    }
}
