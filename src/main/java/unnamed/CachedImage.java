package unnamed;

/**
 * An image as the server sent it: the encoded image (PNG or JPEG) followed by
 * its run-length encoded alpha.
 */
public final class CachedImage {
    private final byte[] data;
    private final int alphaSize;
    private final int width;
    private final int height;
    private final int offsetX;
    private final int offsetY;

    /**
     * @param offsetX left of the image in the element, negative to center it
     * @param offsetY top of the image in the element, negative to center it
     */
    public CachedImage(byte[] data, int alphaSize, int width, int height, int offsetX, int offsetY) {
        this.data = data;
        this.alphaSize = alphaSize;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getDataLength() {
        return data.length;
    }

    public final int getAlphaSize() {
        return alphaSize;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }
}
