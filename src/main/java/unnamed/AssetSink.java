package unnamed;

/**
 * Uploads and downloads resources and hands the result to the given events.
 */
public interface AssetSink {
    void post(String url, int screenIndex, GameEvent onSuccess, GameEvent onCancel);

    void post(String url, GameEvent onSuccess, GameEvent onFail, GameEvent output);
}
