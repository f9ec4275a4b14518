package unnamed;

/// Used for rendering of strings; glyphs are stored as run-length encoded alpha data
/// keyed by character, each starting with the glyph width
public final class Font {
    public short lineSpacing;
    public int baseline;
    private GlyphMap glyphMap;
    private int minRun;
    private int maxRun;
    private byte defaultWidth = 0;

    public Font() {
    }

    private Font(Asset asset, GlyphMap glyphMap) {
        // Header: int baseline, short line spacing, and the two run thresholds as unsigned bytes.
        baseline = asset.readInt();
        lineSpacing = asset.readShort();
        minRun = asset.readUnsignedByte();
        maxRun = asset.readUnsignedByte();

        this.glyphMap = glyphMap;
    }

    /**
     * Loads a font from an asset. If the given font has the same header, its glyph map
     * receives the glyphs and it is returned instead of the new one.
     * @param fnt currently used font or null
     * @param asset contains the font
     * @param glyphMap pool glyphs will be put in
     * @return argument font if its header matches, else newly loaded font
     */
    public static Font load(Font fnt, Asset asset, GlyphMap glyphMap) {
        // The header is always read, so the asset is positioned at the glyphs. A matching font is
        // reused and receives the glyphs in its own map.
        Font font = new Font(asset, glyphMap);

        if (fnt != null) {
            if (font.baseline == fnt.baseline &&
                    font.lineSpacing == fnt.lineSpacing &&
                    font.minRun == fnt.minRun &&
                    font.maxRun == fnt.maxRun) {
                font = fnt;
            }
        }

        {
            String s;
            int length = (s = asset.readString()).length();
            int total = 0; // run bytes read so far

            for (int l = 0; l < length; l++) {
                byte glyph_width = asset.readByte();
                // A glyph covers width times line spacing pixels. A byte below minRun is a
                // transparent run of value+1, a byte above maxRun is an opaque run of 256-value,
                // and anything else is one pixel. With minRun 16 and maxRun 240, byte 3 gives 4
                // transparent pixels and byte 250 gives 6 opaque ones.
                int end = glyph_width * font.lineSpacing;
                int i = 0;
                int start = total;

                // adjust default width if applicable
                if ((glyph_width > font.defaultWidth)) {
                    font.defaultWidth = glyph_width;
                }

                // count the run bytes covering all pixels of the glyph
                while (i < end) {
                    int width;

                    if ((width = asset.readByte() & 0xFF) < font.minRun) {
                        i += (width + 1);
                    } else if (width > font.maxRun) {
                        i += (256 - width);
                    } else {
                        i++;
                    }

                    total++;
                }

                // reread width and run bytes as glyph data
                byte[] buf = new byte[total - start + 1];
                asset.setPosition(asset.getPosition() - (total - start + 1));
                asset.readFully(buf);

                font.glyphMap.put(s.charAt(l), buf);
            }
        }

        return font;
    }

    /**
     * Returns character width
     */
    public final int getWidth(char c) {
        final byte[] glyphData;

        if ((glyphData = glyphMap.get(c)) == null) {
            return defaultWidth;
        }

        return glyphData[0];
    }

    /**
     * Returns string width; a backslash followed by another character is not measured,
     * a doubled backslash counts as one
     */
    public final int measureText(String s) {
        if ((s != null) && (s.length() != 0)) {
            int dx = 0;

            for (int i = 0, length = s.length(); i < length; i++) {
                char value;

                if ((value = s.charAt(i)) == '\\') {
                    // A trailing single backslash adds nothing.
                    if ((i + 1) >= length) {
                        continue;
                    }

                    i++;

                    if ((value = s.charAt(i)) != '\\') {
                        continue;
                    }
                }

                dx += getWidth(value);
            }

            return dx;
        }

        return 0;
    }

    /**
     * Blend a pixel
     * @param c color used for fully opaque glyph pixels
     * @param s shading values, preinitialized
     * @param palette0 color used when palette[0] is 0
     * @param palette background blend values, preinitialized
     * @param n old pixel value
     * @param p glyph alpha
     * @return blended pixel
     */
    private static int composePixel(int c,
            int[] s, int palette0, int[] palette,
            int n, int p) {
        int r;

        // An opaque glyph pixel takes the color. Otherwise the background is palette0 when
        // palette[0] is 0, the old pixel when it is 0xFF, and a shaded blend otherwise; the glyph
        // alpha is then blended over it.
        if (p != 0xFF) {
            if (palette[0] == 0) {
                r = palette0;
            } else if (palette[0] == 0xFF) {
                r = n;
            } else {
                r = Surface.blendShaded(palette[0], palette[1], palette[2], n);
            }

            if (p != 0) {
                r = Surface.blendPixel(p, s[1], s[2], r);
            }
        } else {
            r = c;
        }

        return r;
    }

    /**
     * Render a glyph
     * @param g target surface
     * @param x left X (right X when flipped)
     * @param y top Y
     * @param bitmap glyph data
     * @param color glyph color, alpha is forced to opaque
     * @param s shading values passed to the pixel blend
     * @param palette0 color used when palette[0] is 0
     * @param palette background blend values
     * @param flip whether the glyph is placed left of x
     * @return the glyph width, negative when flipped
     */
    final int drawGlyph(Surface g, int x, int y,
            byte[] bitmap, int color,
            int[] s, int palette0, int[] palette, boolean flip) {
        byte width = bitmap[0];
        int ig = g.width - width;
        int argb = color | 0xFF000000;

        if (flip) {
            x -= width;
        }

        int pos = x + y * g.width;
        int px = x;
        int py = y;
        int endX = x + width;
        int[] pixels = g.pixels;
        // remaining counts pixels left minus one, so the loop ends once all width times height
        // pixels are consumed.
        int remaining = width * this.lineSpacing - 1;
        int index = 1;
        short height = this.lineSpacing;

        // whether the whole glyph lies inside the clip
        boolean inside = py >= g.clipTop && x >= g.clipLeft && py + height <= g.clipBottom && x + width <= g.clipRight;

        int clipBottom = g.clipBottom;
        int clipLeft = g.clipLeft;
        int clipRight = g.clipRight;
        int clipTop = g.clipTop;
        int minRun = this.minRun;
        int maxRun = this.maxRun;

        while (remaining >= 0) {
            int alpha;
            int run;

            // values below minRun are transparent runs, above maxRun opaque runs
            if ((alpha = bitmap[index] & 0xFF) < minRun) {
                run = alpha + 1;
                alpha = 0;
            } else if (alpha > maxRun) {
                run = 256 - alpha;
                alpha = 255;
            } else {
                run = 1;
            }

            remaining -= run;

            // Transparent pixels over a kept background would not change, so the write is skipped.
            boolean skip = alpha == 0 && palette[0] == 255;

            if (inside) {
                for (; run > 0; run--) {
                    if (!skip) {
                        pixels[pos] = composePixel(argb, s, palette0, palette, pixels[pos], alpha);
                    }

                    pos++;

                    if (++px == endX) {
                        px = x;
                        py++;
                        pos += ig;
                    }
                }
            } else {
                // Rows below the clip are not drawn, but the run bytes are still consumed.
                for (; run > 0 && py < clipBottom; run--) {
                    if (!skip && px < clipRight && py >= clipTop && px >= clipLeft) {
                        pixels[pos] = composePixel(argb, s, palette0, palette, pixels[pos], alpha);
                    }

                    pos++;

                    if (++px == endX) {
                        px = x;
                        py++;
                        pos += ig;
                    }
                }
            }

            index++;
        }

        // The negative width lets the caller add the result to x in both directions.
        if (flip) {
            return -width;
        }

        return width;
    }
}
