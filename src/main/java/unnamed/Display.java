package unnamed;

/**
 * The device display: shows {@link GameCanvas#pixels}, decodes images and
 * serves the native input box.
 */
public interface Display {
    int getWidth();

    int getHeight();

    /** Shows the canvas pixels. */
    void repaint();

    /**
     * Decodes rows of an encoded image into ARGB pixels.
     *
     * @param data     encoded image, followed by its alpha data
     * @param length   length of the encoded image
     * @param width    number of pixels a row
     * @param left     first column
     * @param top      first row
     * @param rows     number of rows
     * @param argb     receives the rows, {@code width} pixels each
     * @return whether the rows were decoded
     */
    boolean decodeRows(byte[] data, int length, int width, int left, int top, int rows, int[] argb);

    /** Opens the native input box. */
    void showDialog(String text, int modality, int messageId, String storageUrl, GameEvent onClose, String caption, GameEvent onPress);

    /** Sets the text of the native input box. */
    void setResult(String text);

    /** Returns the text of the native input box. */
    String getText();

    /** Opens a URL outside the program. */
    void openUrl(String url);

    /** Called on the UI thread after the display was hidden. */
    void hideNotify();

    /** Called on the UI thread when the pump wakes after a suspension. */
    void resume();
}
