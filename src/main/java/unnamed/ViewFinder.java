package unnamed;

/**
 * The camera view finder shown over the screens.
 */
public interface ViewFinder {
    void setViewParams(boolean autoMode, boolean showUrl, short textColor, short frameColor, short font, short backgroundImage, GameEvent onMessage);

    void reset();

    void setVisible(boolean visible);

    void setLabel(int theme, String storage, GameEvent onProcess, GameEvent onDone, GameEvent onCancel);

    /** Shows the view finder again over the screens. */
    void activate();
}
