package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the device's upload and download service: reads the bytes of
 * a local file or a {@code file:} URL and hands them to the events it was
 * given, or enqueues the failure event.
 */
final class FileAssetSink implements AssetSink {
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
