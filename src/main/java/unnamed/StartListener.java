package unnamed;

/**
 * Told when the first screen is shown.
 */
public interface StartListener {
    void onStarted();
}
