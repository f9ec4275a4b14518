package unnamed;

/**
 * An element drawn as its frame, background and image; the timer menu's
 * buttons step through palette indices while they are shown.
 */
public final class Button extends Element {
    /** Palette indices of the background, stepped through while shown. */
    public int[] colors = null;
    private int colorIndex = 0;
    private int lastStepTime = 0;

    public Button() {
    }

    public Button(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    final void draw(Surface surface, int originX, int originY, int[] palette) {
        surface.setClip(x + originX, y + originY, size >> 16, (short) size);
        drawFrame(surface, originX, originY, palette);
        drawIcon(surface, originX, originY);
    }

    /**
     * Steps to the next color every 300 ms.
     *
     * @param time current time in milliseconds
     */
    final void onAction(int time) {
        if (colors != null && time - lastStepTime >= 300) {
            lastStepTime = time;
            colorIndex = (colorIndex + 1) % colors.length;
            setGradientStart(colors[colorIndex]);
            setGradientEnd(colors[colorIndex]);
            invalidate();
        }
    }
}
