package unnamed;

/**
 * Stand-in for the camera view finder: there is no camera here, so it shows
 * no picture; it keeps what the screens set, and a capture ends as a cancel.
 */
final class CameraStandIn implements ViewFinder {
    private final GameEventPump pump;
    boolean autoMode;
    boolean showUrl;
    short textColor;
    short frameColor;
    short font;
    short backgroundImage;
    GameEvent onMessage;
    boolean visible;
    int theme;
    String storage;
    GameEvent onProcess;
    GameEvent onDone;
    GameEvent onCancel;

    CameraStandIn(GameEventPump pump) {
        this.pump = pump;
    }

    public final void setViewParams(boolean autoMode, boolean showUrl, short textColor, short frameColor, short font, short backgroundImage, GameEvent onMessage) {
        this.autoMode = autoMode;
        this.showUrl = showUrl;
        this.textColor = textColor;
        this.frameColor = frameColor;
        this.font = font;
        this.backgroundImage = backgroundImage;
        this.onMessage = onMessage;
    }

    public final void reset() {
        this.visible = false;
        this.onMessage = null;
        this.onProcess = null;
        this.onDone = null;
        this.onCancel = null;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setLabel(int theme, String storage, GameEvent onProcess, GameEvent onDone, GameEvent onCancel) {
        this.theme = theme;
        this.storage = storage;
        this.onProcess = onProcess;
        this.onDone = onDone;
        this.onCancel = onCancel;
        this.pump.enqueue(onCancel);
    }

    public final void activate() {
        this.visible = true;
    }
}
