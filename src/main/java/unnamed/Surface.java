package unnamed;

/**
 * Software pixel renderer with clipping, blending, and RLE decoding.
 */
public final class Surface {
    final int[][] tiles;
    int clipBottom, clipLeft, clipRight, clipTop;
    /** Saved clips. */
    private final IntList saved = new IntList();
    private final Log reporter;
    /** The pixel buffer. */
    public int[] pixels;
    /** Total number of pixels in pixel storage. */
    final int pixelCount;
    /** The render surface height. */
    final int height;
    /** The render surface width. */
    public final int width;
    /** To temporarily cache RGB data. */
    final int[] scratch = new int[3];
    /** Optional second pixel buffer exchanged by swapBuffers(). */
    int[] spareBuffer = null;

    // scratch lists used for text line layout
    final IntList bufA = new IntList(0);
    final IntList bufB = new IntList(0);
    final IntList bufC = new IntList(0);

    public Surface(int width, int height, int[][] tiles, Log reporter) {
        this(width, height, tiles, reporter, null);
    }

    public Surface(int width, int height, int[][] tiles, Log reporter, Surface cached) {
        this.width = width;
        this.height = height;

        this.tiles = tiles;

        pixelCount = height * width;
        // pixel arrays of a previous surface are reused when large enough
        pixels = (cached == null || cached.pixels.length < pixelCount) ? new int[pixelCount] : cached.pixels;

        this.reporter = reporter;
        // A spare buffer too small for this surface is dropped, which leaves swapBuffers without
        // effect.
        spareBuffer = (cached == null || cached.spareBuffer == null || cached.spareBuffer.length < pixelCount) ? null : cached.spareBuffer;

        // default settings - render the entire screen, no margins
        resetClip();
    }

    /**
     * Intersects the clip region with the given rectangle.
     *
     * @param startX Left offset for clip region.
     * @param startY Top offset for clip region.
     * @param w Width of clip region.
     * @param h Height of clip region.
     */
    public final void setClip(int startX, int startY, int w, int h) {
        // setClip can only shrink the region; resetClip or restoreClip enlarges it. A rectangle
        // outside the clip leaves an empty region.
        clipLeft = Math.max(clipLeft, startX);
        clipRight = Math.min(clipRight, startX + w);
        clipTop = Math.max(clipTop, startY);
        clipBottom = Math.min(clipBottom, startY + h);
    }

    /**
     * Blends the given color channels over an existing pixel color.
     *
     * @param alpha The transparency channel of the pixel.
     * @param rb Red and blue channels in mask 0x00ff00ff.
     * @param g Green channel in mask 0x0000ff00.
     * @param ret Existing pixel color on the surface.
     *
     * @return New pixel, blended with the background pixel color with a constant alpha of 0xff.
     */
    static int blendPixel(int alpha, int rb, int g, int ret) {
        // Adding 1 lets alpha 0xFF give the source full weight 256 and the background 0; alpha 127
        // becomes 128, an even half.
        alpha += 1; // compensate for integer loss in shift
        int opac = 256 - alpha;
        int rbj = (((alpha * rb) + (opac * (ret & 0xff00ff))) >> 8) & 0xff00ff;
        int gj = (((alpha * g) + (opac * (ret & 0x00ff00))) >> 8) & 0xff00;
        return rbj | gj | 0xff000000; // argb into unsigned
    }

    /**
     * Scales a base pixel color and adds a precomputed tint.
     *
     * @param alpha Weight of the base color, 0 -> 256.
     * @param rb Red/blue component of new color.
     * @param g Green component of new color.
     * @param ret Base color pixel.
     *
     * @return New pixel with an alpha of 0xff and the new tint.
     */
    static int blendShaded(int alpha, int rb, int g, int ret) {
        // last byte is always 0xff
        return ((((alpha * (ret & 0x00ff00)) >> 8) + g) & 0x00ff00) + ((((alpha * (ret & 0xff00ff)) >> 8) + rb) & 0xff00ff) - 0x1000000;
    }

    /**
     * Decomposites 0xaarrggbb into [a, rb, g] (000000aa, 00rr00bb and 0000gg00) for
     * screen-specific processing.
     *
     * @param ret Array receiving the component channels.
     * @param over Color data to break into its component channels.
     */
    static void unpackColor(int[] ret, int over) {
        ret[0] = over >>> 24; // source alpha
        ret[1] = over & 0xff00ff; // RB source
        ret[2] = over & 0x00ff00; // G source
    }

    /**
     * Fills over with the background weight and the source channels already scaled by alpha. Alpha
     * 0xFF gives background weight 0, alpha 0 gives 255.
     */
    static void precomputeBlend(int[] over, int color) {
        int alpha = (color >>> 24) + 1; // +1, 0-0xff > 1-0x100
        over[0] = 256 - alpha; // weight of the background
        // source RB scaled by alpha
        over[1] = (alpha * (color & 0xff00ff)) >> 8;
        // source G scaled by alpha
        over[2] = (alpha * (color & 0xff00)) >> 8;
    }

    /**
     * Advances an RLE decoder state past the given number of pixels.
     *
     * @param runEndIdx Number of pixels to skip.
     * @param pixelBuffer Encoded pixel data.
     * @param alphaMask Offset of the encoded data in the array.
     * @param state Three element array with the read position, the remaining run length and the current value.
     */
    static void skipAlpha(int runEndIdx, byte[] pixelBuffer, int alphaMask, int[] state) {
        int runLeft = state[1];
        int runStartIdx = state[0] + alphaMask;
        int st = state[2] >> 2;

        while (runEndIdx > 0) {
            if (runLeft == 0) {
                st = pixelBuffer[runStartIdx++] & 0xff;
                // A byte below 64 is one pixel with that value; a byte of 64 or more is followed
                // by a run length byte and keeps its low 6 bits as the value. For bytes 0x45, 3
                // the run is 3 pixels of value 5; skipping 2 leaves 1.
                if (st < 64) {
                    --runEndIdx;
                } else {
                    runLeft = pixelBuffer[runStartIdx++] & 0xff;
                    st &= 63;
                }
            } else if (runLeft >= runEndIdx) {
                runLeft -= runEndIdx;
                runEndIdx = 0;
            } else {
                runEndIdx -= runLeft;
                runLeft = 0;
            }
        }

        state[1] = runLeft;
        state[0] = runStartIdx - alphaMask;
        // The value is kept multiplied by 4 in state[2], and the read position in state[0] is
        // relative to alphaMask.
        state[2] = st << 2;
    }

    /**
     * Fills a horizontal run of pixels with a color, blending it when it is translucent.
     * The run is not clipped.
     *
     * @param x Column of the first pixel.
     * @param y Row of the run.
     * @param runLength The number of pixels to write to.
     * @param color Color to write; fully transparent colors draw nothing.
     */
    final void drawHLine(int x, int y, int runLength, int color) {
        int i0 = x + width * y;
        int[] datums = pixels;
        // Opaque colors are stored directly, translucent ones blended, and alpha 0 draws nothing.
        // Callers must keep the run inside the pixel array.
        if ((color & 0xff000000) == 0xff000000) {
            while (--runLength >= 0) {
                datums[i0++] = color;
            }
        } else if ((color & 0xff000000) != 0) {
            precomputeBlend(scratch, color);
            int other = scratch[0];
            int k = scratch[1];
            int rgb = scratch[2];
            while (--runLength >= 0) {
                int around = datums[i0];
                datums[i0++] = ((rgb + ((other * (around & 0x00ff00)) >> 8)) & 0x00ff00) +
                        ((k + ((other * (around & 0xff00ff)) >> 8)) & 0xff00ff) -
                        0x1000000;
            }
        }
    }

    final void drawImage(int x, int y, int[] src, int sx, int sw, int sh, boolean opaque) {
        int endX = Math.min(x + sw, clipRight);
        int endY = Math.min(y + sh, clipBottom);
        // The source offset skips clipped columns and rows before x and y are clamped, since it
        // needs the unclamped origin.
        sx += (x < clipLeft) ? (clipLeft - x) : 0;
        sx += (y < clipTop) ? ((clipTop - y) * sw) : 0;
        x = Math.max(x, clipLeft);
        y = Math.max(y, clipTop);
        int i0 = x + width * y;
        int w = endX - x;
        int h = endY - y;
        if (w <= 0) {
            return;
        }
        int j = width - w, k = sw - w;
        int[] ret = pixels, over = scratch;

        // When opaque is true each pixel goes through the alpha test; when false, whole rows are
        // copied without blending.
        if (opaque) {
            // blend each pixel by its alpha
            for (int row = h; --row >= 0; i0 += j, sx += k) {
                for (int col = w; --col >= 0; ) {
                    int px;
                    // Alpha 0xFC and above is copied as opaque, alpha 0 is skipped, the rest is
                    // blended.
                    if (((px = src[sx++]) & 0xfc000000) == 0xfc000000)
                        ret[i0] = px;
                    else if ((px & 0xff000000) != 0) {
                        unpackColor(over, px);
                        ret[i0] = blendPixel(over[0], over[1], over[2], ret[i0]);
                    }
                    ++i0;
                }
            }
        } else {
            // arraycopy does not advance the indexes, so the skips become full row strides.
            j += w;
            k += w;
            while (--h >= 0) {
                System.arraycopy(src, sx, ret, i0, w);
                i0 += j;
                sx += k;
            }
        }
    }

    /**
     * Blends a vertical line of the given color, clipped to the clip region.
     *
     * @param column Column of the line.
     * @param firstRow Row of the first pixel.
     * @param length Number of pixels.
     * @param ret Color of the line.
     */
    final void blendVLine(int column, int firstRow, int length, int ret) {
        if (column < clipLeft || column >= clipRight) {
            return;
        }
        // Rows outside the clip are cut; a run of 0 or less draws nothing.
        int endY = Math.min(length + firstRow, clipBottom);
        int y0 = Math.max(clipTop, firstRow);
        int i0 = column + width * y0;
        int run = endY - y0;
        precomputeBlend(scratch, ret);
        int[] buffer = pixels;
        while (--run >= 0) {
            // Weight 0 means an opaque color, written as is; weight 0xFF means alpha 0, which
            // leaves the pixel unchanged.
            if (scratch[0] == 0) {
                buffer[i0] = ret;
            } else if (scratch[0] != 0xFF) {
                buffer[i0] = blendShaded(scratch[0], scratch[1], scratch[2], buffer[i0]);
            }
            i0 += width;
        }
    }

    /**
     * Halves each color channel, with a final alpha value of 0xff.
     */
    final void darken() {
        int[] pix = pixels;
        int i = pixelCount;
        while (--i >= 0) {
            // The mask drops the bit shifted in from the next channel; 0xFF80FF40 becomes
            // 0xFF407F20.
            pix[i] = ((pix[i] >> 1) & 0x7f7f7f) + 0xff000000;
        }
    }

    final void swapBuffers() {
        // Without a spare buffer the swap does nothing.
        if (spareBuffer != null) {
            int[] pixies = pixels;
            pixels = spareBuffer;
            spareBuffer = pixies;
        }
    }

    final void moveRegionDown(int x, int y, int w, int h, int offset) {
        // Rows are copied from the bottom up so overlapping source rows are read before they are
        // overwritten; offset is the number of rows moved.
        int dest = x + ((y += h) + offset - 1) * width;
        int src = x + (y - 1) * width;
        while (--h >= 0) {
            // copy pixels within the same surface
            System.arraycopy(pixels, src, pixels, dest, w);
            dest -= width;
            src -= width;
        }
    }

    final void moveRegionUp(int x, int y, int w, int h, int offset) {
        // Rows are copied from the top down so overlapping source rows are read before they are
        // overwritten.
        int dest = x + (y - offset) * width;
        int src = x + y * width;
        while (--h >= 0) {
            System.arraycopy(pixels, src, pixels, dest, w);
            dest += width;
            src += width;
        }
    }

    /**
     * Resets the clip to the whole surface and clears the saved clips.
     */
    final void resetClip() {
        clipBottom = this.height;
        clipLeft = 0;
        clipRight = this.width;
        clipTop = 0;
        saved.clear();
    }

    final void restoreClip() {
        if (saved.size() >= 4) {
            // Pops in the reverse of saveClip's push order; with fewer than four saved values an
            // error is logged and the clip is kept.
            clipBottom = saved.removeAt(saved.size() - 1);
            clipTop = saved.removeAt(saved.size() - 1);
            clipRight = saved.removeAt(saved.size() - 1);
            clipLeft = saved.removeAt(saved.size() - 1);
        } else {
            reporter.logError((short) 2, (short) 57);
        }
    }

    final void saveClip() {
        saved.add(clipLeft);
        saved.add(clipRight);
        saved.add(clipTop);
        saved.add(clipBottom);
    }

}
