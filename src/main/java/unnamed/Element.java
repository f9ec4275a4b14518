package unnamed;

/// Base class in the action menu element hierarchy
public abstract class Element {
    /// Flag bit tested by [Element#isActive]
    protected static final int FLAG_ACTIVE = 0x0001;

    /// Flag bit tested by [Element#isRightToLeft]
    protected static final int FLAG_RIGHT_TO_LEFT = 0x0040;

    /// Whether the image should be scaled to fit into the element's bounds
    protected static final int FLAG_SCALED = 0x0800;

    /// Index of the image used when the element is not shown or has no alternative image
    public int image = 0;

    /// Index of the image used when the element is shown
    private int altImage = 0;

    /// Owning container
    ItemContainer parent = null;

    /// Position relative to the parent
    short x, y;

    /// Low 16 bits: link dispatched on action; high 16 bits: link opened when the
    /// element gets selected
    int link = 0;

    /// Low byte: frame id when not shown; byte 8: frame id when shown; high 16 bits:
    /// element id
    int group = 0;

    /// Bitmask based state variable
    private int flags = 0;

    /// Packed palette indices of the background gradient colors: bytes 16 and 24 are
    /// used when the element is shown, bytes 0 and 8 otherwise.
    private int gradientColors = 0;

    /// High 16 bits: width; low 16 bits: height
    int size;

    /// Constructor specifying position and size
    public Element(int x, int y, int width, int height) {
        // Values are truncated to 16 bits; width and height are read back as signed shorts.
        this.x = (short) x;
        this.y = (short) y;
        setWidth((short) width);
        setHeight((short) height);
    }

    protected Element() {
    }

    /**
     * Checks whether the `ACTIVE` flag is set
     */
    public final boolean isActive() {
        return (flags & FLAG_ACTIVE) == FLAG_ACTIVE;
    }

    /**
     * Gets the element's Y position converted by the parent
     */
    public int getAbsoluteY() {
        return parent.toParentY(y);
    }

    void layout(ObjectList list, IntList ints, boolean flag) {
    }

    /**
     * Sets the palette index of the start gradient color used when the element is not shown
     */
    public final void setGradientStart(int color) {
        gradientColors = setByte(gradientColors, color, 0);
    }

    /**
     * Sets the palette index of the end gradient color used when the element is not shown
     */
    public final void setGradientEnd(int color) {
        gradientColors = setByte(gradientColors, color, 8);
    }

    /**
     * Returns whether the selected flag (0x10000) is set
     */
    public final boolean isSelected() {
        return (flags & 0x10000) == 0x10000;
    }

    /**
     * Checks whether the flag 0x40 is set
     */
    public final boolean isRightToLeft() {
        return (flags & FLAG_RIGHT_TO_LEFT) == FLAG_RIGHT_TO_LEFT;
    }

    /**
     * Returns the index of the image to draw in the element's current state
     */
    private int getImageId() {
        if (isShown()) {
            if (altImage != 0) {
                return altImage;
            }
        }

        return image;
    }

    /**
     * Returns whether the `FOCUSABLE` flag is set
     */
    public final boolean isFocusable() {
        return (flags & 0x400) == 0x400;
    }

    abstract void draw(Surface r, int ox, int oy, int[] palette);

    public boolean onKeyPress(int keyCode) {
        return false;
    }

    boolean handleCommand(byte command, byte[] key) {
        // Acts only on command 0xC while the element overlaps its parent's visible vertical range.
        if (getAbsoluteY() + (short)size > getMinY() && getAbsoluteY() < getMaxY()
                && command == 0xC) {
            return dispatchAction();
        }

        return false;
    }

    void onAction(int action) {
    }

    public boolean onKeyRepeat(int keyCode) {
        return false;
    }

    boolean hasKeyAction(int keyCode) {
        return false;
    }

    /**
     * Dispatches the element's link to the root menu, if a link is set
     */
    boolean dispatchAction() {
        final short link;

        boolean result = false;

        // Only the low 16 bits hold the action link; 0 means no action.
        if ((link = (short) this.link) != 0) {
            result = getRoot().runAction(link);
        }

        return result;
    }

    /**
     * Gets element bottom bound (Y plus height capped at the parent's bottom bound)
     */
    protected int getMaxY() {
        return Math.min(getAbsoluteY() + (short)size, parent.getMaxY());
    }

    /**
     * Gets element top bound
     */
    protected int getMinY() {
        return Math.max(getAbsoluteY(), parent.getMinY());
    }

    /**
     * Reads basic element data from asset.
     */
    void readFrom(Asset input) {
        x = input.readShort();
        y = input.readShort();

        setWidth(input.readShort());
        setHeight(input.readShort());

        // attr is a short, so a negative value sign-extends and sets every flag bit above 15. Only
        // the selected bit is restored afterwards.
        short attr = input.readShort();

        final boolean selected = isSelected();

        flags = attr;

        // keep the selected state
        if (selected != isSelected()) {
            flags ^= 0x10000;
        }

        // Optional fields are read in asset order: shown frame, not-shown frame, not-shown
        // gradient, shown gradient, image, alternative image, element id, selection link, then the
        // action link, which is always present.
        if ((attr & 0x80) == 0x80) {
            // frame id when shown
            setGroupHigh(input.readUnsignedByte());
        } else {
            setGroupHigh((short)0);
        }

        if ((attr & 2) == 2) {
            // frame id when not shown
            setGroupLow(input.readUnsignedByte());
        } else {
            setGroupLow((short)0);
        }

        if ((attr & 4) == 4) {
            // gradient colors when not shown
            setGradientStart(input.readUnsignedByte());
            setGradientEnd(input.readUnsignedByte());
        }

        if ((attr & 8) == 8) {
            // gradient colors when shown
            this.gradientColors = setByte(gradientColors, input.readUnsignedByte(), 0x18);
            this.gradientColors = setByte(gradientColors, input.readUnsignedByte(), 0x10);
        }

        if ((attr & 0x10) == 0x10) {
            image = input.readInt();
        } else {
            image = 0;
        }

        if ((attr & 0x20) == 0x20) {
            altImage = input.readInt();
        } else {
            altImage = 0;
        }

        // Element id and selection link keep their previous values when their bit is missing,
        // while frames and images are reset to 0.
        if ((attr & 0x100) == 0x100) {
            // element id
            final short link1 = input.readShort();
            group = setShortBits(group, link1, 0x10);
        }

        if ((attr & 0x200) == 0x200) {
            // link opened on selection
            final short link1 = input.readShort();
            link = setShortBits(link, link1, 0x10);
        }

        setLink(input.readShort());
    }

    /**
     * Reads either only the link (type 5) or all fields
     * @throws IllegalArgumentException if type is 1
     */
    void readFieldsByType(Asset input, byte type) {
        // Type 1 is rejected; type 5 reads only the action link.
        if (type == 1) {
            throw new IllegalArgumentException("IAE:2");
        }

        if (type == 5) {
            readLink(input);
        } else {
            readFrom(input);
        }
    }

    /**
     * Returns the element's menu link
     */
    short getLink(int hit_x, int hit_y) {
        return (short) link;
    }

    /// Returns this element if its id matches
    Element findChild(short id) {
        // The arithmetic shift returns the id sign-extended, matching a negative short id.
        if (group >> 16 == id) {
            return this;
        }

        return null;
    }

    Element hitTest(int x, int y) {
        return this;
    }

    /**
     * Reads only the element's link
     */
    protected final void readLink(Asset input) {
        setLink(input.readShort());
    }

    Log getLog() {
        return parent.getLog();
    }

    ExtensionAsset getApplication() {
        return parent.getApplication();
    }

    Resources getResources() {
        return parent.getResources();
    }

    Display getDisplay() {
        return parent.getDisplay();
    }

    protected ActionMenu getRoot() {
        return parent.getRoot();
    }

    /**
     * Converts an X position inside this element to the root's coordinates
     */
    protected int toParentX(int x) {
        return parent.toParentX(x + this.x);
    }

    /**
     * Converts a Y position inside this element to the root's coordinates
     */
    protected int toParentY(int y) {
        return parent.toParentY(y + this.y);
    }

    /**
     * Marks an area inside this element as needing a repaint
     */
    void fillArea(int left, int top, int width, int height) {
        parent.fillArea(x + left, y + top, width, height);
    }

    GameCanvas getViewState() {
        return parent.getViewState();
    }

    /**
     * Losing focus while focused dispatches this element's action; then the focused element is
     * deselected if it is focusable.
     */
    protected final boolean updateFocus(boolean focused) {
        Element current = getRoot().findFocused();
        boolean result = false;

        if (!focused && current == this) {
            result = handleCommand((byte) 0xC, null);
        }

        if (current.isFocusable()) {
            current.select(false);
        }

        return result;
    }

    /**
     * An element taller than its parent can trigger both calls.
     */
    protected void updateBounds() {
        if (getAbsoluteY() + (short)size > getMaxY()) {
            parent.revealItem(this);
        }

        if (getAbsoluteY() < getMinY()) {
            this.parent.selectItem(this);
        }
    }

    void invalidate() {
        if (parent != null) {
            parent.fillArea(x, y, size >> 16, (short)size);
        }
    }

    void refreshIfImage(int index) {
        if (index == getImageId()) {
            invalidate();
        }
    }

    void select(boolean sel) {
        setSelectedFlag(sel);
    }

    /**
     * Toggle 0x10000 and invalidates the item
     */
    private void setSelectedFlag(boolean value) {
        // Nothing happens unless the state changes; only selection runs the high 16-bit link, and
        // deselection runs none.
        if (value != isSelected()) {
            this.flags ^= 0x10000;

            int link;

            // on selection, open the link stored in the high 16 bits
            if (value) {
                if ((link = this.link >> 0x10) != 0) {
                    final Element parent = this.parent;

                    if (parent != null) {
                        this.parent.runAction((short) link);
                    }
                }
            }

            invalidate();
        }
    }

    void setSelectedNotify(boolean flag, boolean keyPress) {
        setSelectedFlag(flag);
    }

    /**
     * Returns whether the element is drawn in its shown state
     */
    final boolean isShown() {
        // An inactive element is shown when its nearest active ancestor is selected and has no
        // focused child. An ancestor directly below the root never makes it shown.
        if (isSelected()) {
            return true;
        }

        if (!isActive()) {
            ItemContainer container = this.parent;

            while (container != null && !container.isActive()) {
                container = container.parent;
            }

            if (container != null) {
                if (container.parent != null) {
                    if (container.parent.parent == null) {
                        return false;
                    }
                }
            }

            return container != null && container.isSelected() && container.getFocusedChild() == null;
        }

        return false;
    }

    /// Returns the palette index of the end gradient color used when the element is not shown
    private short getGradientEnd() {
        return getByte(gradientColors, 8);
    }

    /**
     * Draws the nine-patch frame and the background gradient
     */
    final void drawFrame(Surface r, int ox, int oy, int[] palette) {
        int[] frame = null;

        boolean shown = isShown();

        // select frame id
        short id = (shown ? getByte(group, 0x8) : 0);

        if (id == 0) {
            id = getByte(group, 0);
        }

        if (id != 0) {
            // render nine-patch frame, if available
            if ((frame = (id >= 0 && id < r.tiles.length ? r.tiles[id] : null)) == null) {
                getLog().logErrorWithValue((short) 2, (short) 48, null, id);
            } else {
                int x = this.x + ox;
                int y = this.y + oy;
                int width = size >> 16;
                short height = (short)size;

                // Frame data starts with four sizes: left width, top height, right width, bottom
                // height. Pixel data follows in this order: top-left corner, one color per top
                // row, top-right corner, one color per left column, one per right column, the fill
                // color, bottom-left corner, one color per bottom row, bottom-right corner. For
                // sizes 2,3,2,1 these start at indices 4, 10, 13, 19, 21, 23, 24, 26 and 27.
                int i = 0; // index into frame

                final int top_left = frame[i++];
                final int top_middle = frame[i++];
                final int top_right = frame[i++];
                final int middle_padding = frame[i++];

                final int rightX = x + width - top_right;
                final int middleHeight = height - top_middle - middle_padding;

                // When the middle span is clipped away completely, none of the frame is drawn, not
                // even the corners.
                final int left = Math.max(r.clipLeft, x + top_left);
                final int midWidth = Math.min(rightX, r.clipRight) - left;

                if (midWidth > 0) {
                    if (y < r.clipBottom) {
                        if (top_left > 0 || top_middle > 0) {
                            r.drawImage(x, y, frame, 4, top_left, top_middle, true);
                        }

                        int palette_index = 4 + (top_left * top_middle); // is +4 because of the four size entries

                        for (int j = 0; j < top_middle; j++) {
                            if ((y + j < r.clipBottom) && (y + j >= r.clipTop)) {
                                r.drawHLine(left, y + j, midWidth, frame[palette_index]);
                            }

                          palette_index++;
                        }

                        if (top_right > 0 || top_middle > 0) {
                            r.drawImage(rightX, y, frame, palette_index, top_right, top_middle, true);
                        }

                        i = palette_index + (top_right * top_middle);
                    }

                    int bottomY = y + top_middle;

                    for (int j = 0; j < top_left; j++) {
                        if ((x + j >= r.clipLeft)) {
                            r.blendVLine(x + j, bottomY, middleHeight, frame[i]);
                        }

                        i++;
                    }

                    for (int j = 0; j < top_right; j++) {
                        if ((rightX + j < r.clipRight)) {
                            r.blendVLine(rightX + j, bottomY, middleHeight, frame[i]);
                        }

                        i++;
                    }

                    final int fillColor;

                    // first row below the filled middle
                    final int filled;

                    // fill color
                    if ((fillColor = frame[i++]) == 0) {
                        // skip over middle
                        filled = (bottomY + middleHeight);
                    } else {
                        final int taken;

                        // Rows of the fill that lie above the clip are skipped.
                        if (bottomY < r.clipTop) {
                            taken = Math.min(middleHeight, r.clipTop - bottomY);
                        } else {
                            taken = 0;
                        }

                        bottomY += taken;

                        final int to_fill;

                        if ((to_fill = Math.min(middleHeight - taken, r.clipBottom - bottomY)) > 0) {
                            // opaque color
                            if ((fillColor & 0xFF000000) == 0xFF000000) {
                                r.drawHLine(left, bottomY, midWidth, fillColor);
                                // copy the first row into the remaining rows
                                int[] pixels = r.pixels;
                                int dst = left + (r.width * bottomY);
                                int src = dst; int count = to_fill - 1;

                                while (--count >= 0) {
                                    dst += r.width;

                                    System.arraycopy(pixels, src, pixels, dst, midWidth);
                                }

                                bottomY += to_fill;
                            } else {
                                for (int j = to_fill; --j >= 0;) {
                                    r.drawHLine(left, bottomY++, midWidth, fillColor);
                                }
                            }
                        }

                        filled = bottomY;
                    }

                    // render left, right bottom edges
                    if ((filled < r.clipBottom)) {
                        if (top_left > 0 || middle_padding > 0) {
                            r.drawImage(x, filled, frame, i, top_left, middle_padding, true);
                        }

                        i += top_left * middle_padding;

                        for (int j = 0; j < middle_padding; j++) {
                            if ((filled + j < r.clipBottom) && (filled + j >= r.clipTop)) {
                                r.drawHLine(left, filled + j, midWidth, frame[i]);
                            }

                            i++;
                        }

                        if (top_right > 0 || middle_padding > 0) {
                            r.drawImage(rightX, filled, frame, i, top_right, middle_padding, true);
                        }
                    }
                }
            }
        }

        boolean drawBg = false;

        int topColor = 0;
        int bottomColor = 0;

        // The gradient is drawn only when the end color index is nonzero; a start index of 0 is
        // allowed.
        if (shown && getShownGradientEnd() != 0) {
            topColor = palette[getByte(gradientColors, 0x10)];
            bottomColor = palette[getShownGradientEnd()];
            drawBg = true;
        } else if ((!shown) && (getGradientEnd() != 0)) {
            topColor = palette[getByte(gradientColors, 0)];
            bottomColor = palette[getGradientEnd()];
            drawBg = true;
        }

        // A height above 1 is required because fillGradient divides by the element height minus
        // one.
        if (drawBg && ((short)size > 1)) {
            if (frame == null) {
                fillGradient(r, x + ox, y + oy, size >> 16, (short)size, topColor, bottomColor);
            } else {
                // With a frame, the gradient is inset by the four frame sizes.
                fillGradient(r, x + ox + frame[0], y + oy + frame[1], (size >> 16) - frame[0] - frame[2], (short)size - frame[1] - frame[3], topColor, bottomColor);
            }
        }
    }

    /**
     * Draws the element's image; both images are requested once before the first draw
     */
    final void drawIcon(Surface r, int ox, int oy) {
        // The marked bit is clear on the first draw, so both images are requested once. readFrom
        // replaces the flags, which clears the bit again.
        if (!isMarked()) {
            if (image != 0) {
                getResources().getImage(image);
            }

            if (altImage != 0) {
                getResources().getImage(altImage);
            }

            if (!isMarked()) {
                flags ^= 0x20000;
            }
        }

        try {
            int imageId;

            if ((imageId = getImageId()) != 0) {
                int width = size >> 16;
                short height = (short) size;
                r.setClip(x + ox, this.y + oy, width, height);

                CachedImage img;

                if ((img = getResources().getImage(imageId)) != null) {
                    int alphaSize = img.getAlphaSize();
                    int imgWidth = img.getWidth();
                    int imgHeight = img.getHeight();
                    int scale;

                    if ((flags & FLAG_SCALED) != 0) {
                        // fit into the element keeping the aspect ratio, scale in 1/1000
                        if ((scale = Math.min(width * 1000 / imgWidth, height * 1000 / imgHeight)) != 1000) {
                            imgWidth = (imgWidth * scale + 500) / 1000;
                            imgHeight = (imgHeight * scale + 500) / 1000;
                        }
                    } else {
                        scale = 1000;
                    }

                    int offsetX;

                    // A negative offset from the image means centring it on that axis.
                    if ((offsetX = img.getOffsetX()) < 0) {
                        offsetX = (width - imgWidth) / 2;
                    }

                    int offsetY;

                    if ((offsetY = img.getOffsetY()) < 0) {
                        offsetY = (height - imgHeight) / 2;
                    }

                    int top = this.y + oy + offsetY;
                    int cutTop = top >= r.clipTop ? 0 : r.clipTop - top;
                    int cutBottom = top + imgHeight <= r.clipBottom ? 0 : top + imgHeight - r.clipBottom;
                    int visibleRows = imgHeight - cutTop - cutBottom;
                    int left = x + ox + offsetX;
                    int cutLeft = left >= r.clipLeft ? 0 : r.clipLeft - left;
                    int cutRight = r.clipRight < left + imgWidth ? left + imgWidth - r.clipRight : 0;

                    if (visibleRows > 0 && imgWidth - cutLeft - cutRight > 0) {
                        byte[] data = img.getData();
                        int alphaOffset = img.getDataLength() - alphaSize;
                        int drawY = cutTop + top;
                        int drawX = left + cutLeft;
                        boolean hasAlpha = alphaSize > 0;

                        // Only unscaled images use the row buffer path; scaled ones go to
                        // renderImage.
                        if (getViewState().useRowBuffer && scale == 1000) {
                            GameCanvas view;

                            if ((view = getViewState()).rowBuffer == null) {
                                // Reserves 4 bytes per int before the buffer is allocated.
                                view.memory.reserve(view.rowBufferSize << 2);
                                view.rowBuffer = new int[view.rowBufferSize];
                            }

                            int[] buffer = view.rowBuffer;
                            int[] alphaState;

                            if (hasAlpha) {
                                alphaState = new int[3];
                                // Advances the mask past the rows cut off above the clip before
                                // the first chunk.
                                Surface.skipAlpha(cutTop * imgWidth, data, alphaOffset, alphaState);
                            } else {
                                alphaState = null;
                            }

                            int rows;

                            // decode the image in chunks of rows that fit into the buffer
                            for (int row = 0; row < visibleRows; row += rows) {
                                // Rows per chunk are limited by the row buffer, one row less than
                                // fits. Example: a buffer of 1024 ints and an image 100 wide give
                                // 9 rows.
                                rows = Math.min(visibleRows - row, buffer.length / imgWidth - 1);

                                if (getDisplay().decodeRows(data, alphaOffset, imgWidth - cutLeft, cutLeft, cutTop + row, rows, buffer)) {
                                    if (hasAlpha) {
                                        // blend the decoded rows through the run-length encoded alpha mask
                                        int rowWidth = imgWidth - cutLeft;
                                        int destX = drawX;
                                        int destY = drawY + row;
                                        int right = Math.min(destX + rowWidth, r.clipRight);
                                        int bottom = Math.min(destY + rows, r.clipBottom);
                                        int src = 0;

                                        if (destX < r.clipLeft) {
                                            src = 0 + (r.clipLeft - destX);
                                            destX = r.clipLeft;
                                        }

                                        if (destY < r.clipTop) {
                                            src += (r.clipTop - destY) * rowWidth;
                                            destY = r.clipTop;
                                        }

                                        int dst = destX + r.width * destY;
                                        int visibleWidth = right - destX;
                                        int rowCount = bottom - destY;
                                        int dstSkip = r.width - visibleWidth;
                                        int srcSkip = rowWidth - visibleWidth;
                                        // The alpha mask spans the full image width while decoded
                                        // rows start at cutLeft, so the mask skip per row includes
                                        // cutLeft.
                                        int alphaSkip = srcSkip + cutLeft;
                                        int[] pixels = r.pixels;
                                        int[] scratch = r.scratch;

                                        if (src + cutLeft > 0) {
                                            Surface.skipAlpha(src + cutLeft, data, alphaOffset, alphaState);
                                        }

                                        int pos = alphaState[0] + alphaOffset;
                                        int run = alphaState[1];
                                        int alpha = alphaState[2];

                                        while (--rowCount >= 0) {
                                            int col = visibleWidth;

                                            while (--col >= 0) {
                                                if (run == 0) {
                                                    // Alpha mask coding: a byte times 4 below 0x100 is
                                                    // one pixel's alpha (0..252). Otherwise the next
                                                    // byte is a run length and the low six bits times 4
                                                    // are its alpha. The run is stored minus one because
                                                    // the current pixel already uses it. Example: 0x7F
                                                    // followed by 5 gives alpha 0xFC for five pixels.
                                                    if (((alpha = (data[pos++] & 0xff) << 2) & ~0xff) != 0) {
                                                        run = (data[pos++] & 0xff) - 1;
                                                        alpha &= 0xfc;
                                                    }
                                                } else {
                                                    run--;
                                                }

                                                int color = buffer[src++];

                                                // Alpha 0xFC is the highest coded value and is
                                                // written as opaque; alpha 0 leaves the pixel
                                                // unchanged.
                                                if ((alpha & 0xfc) == 0xfc) {
                                                    pixels[dst] = color;
                                                } else if ((alpha & 0xff) != 0) {
                                                    scratch[0] = color & 0xff00ff;
                                                    scratch[1] = color & 0xff00;
                                                    pixels[dst] = Surface.blendPixel(alpha, scratch[0], scratch[1], pixels[dst]);
                                                }

                                                dst++;
                                            }

                                            dst += dstSkip;

                                            if (srcSkip != 0) {
                                                src += srcSkip;
                                            }

                                            // Moves the mask state over the pixels hidden at the
                                            // right and left, so the next row reads the mask from
                                            // its own first visible pixel.
                                            if (alphaSkip != 0) {
                                                alphaState[0] = pos - alphaOffset;
                                                alphaState[1] = run;
                                                alphaState[2] = alpha;
                                                Surface.skipAlpha(alphaSkip, data, alphaOffset, alphaState);
                                                pos = alphaState[0] + alphaOffset;
                                                run = alphaState[1];
                                                alpha = alphaState[2];
                                            }
                                        }

                                        // The mask position is kept in alphaState so the next
                                        // chunk of rows continues where this one stopped.
                                        alphaState[0] = pos - alphaOffset;
                                        alphaState[1] = run;
                                        alphaState[2] = alpha;
                                    } else {
                                        r.drawImage(drawX, drawY + row, buffer, 0, imgWidth - cutLeft, rows, false);
                                    }
                                }
                            }

                            return;
                        }

                        getApplication().renderImage(data, drawX, drawY, cutTop, cutBottom, cutLeft, cutRight, hasAlpha, alphaOffset, r, scale);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while drawing is logged and not rethrown, so one broken image does not
            // stop the rest of the menu from drawing.
            getLog().logException((short) 79, null, e);
        }
    }

    /**
     * Checks whether the `MARKED` flag is set
     */
    private boolean isMarked() {
        return (flags & 0x20000) == 0x20000;
    }

    /**
     * Returns the palette index of the end gradient color used when the element is shown
     */
    private short getShownGradientEnd() {
        return getByte(gradientColors, 0x18);
    }

    private void setGroupHigh(short value) {
        group = setByte(group, value, 0x8);
    }

    private void setGroupLow(short value) {
        group = setByte(group, value, 0x0);
    }

    private void setHeight(short height) {
        size = setShortBits(size, height, 0x0);
    }

    private void setWidth(short width) {
        size = setShortBits(size, width, 0x10);
    }

    private void setLink(short second) {
        link = setShortBits(link, second, 0);
    }

    /**
     * Overwrite bitmask `mask` at offset `start` with a value
     * @param n value to copy
     * @param start offset within mask at which to transfer the copied value to
     * @return a bitmask
     */
    static int setByte(int mask, int n, int start) {
        // Example: setByte(0x1234, 0xAB, 8) returns 0xAB34.
        return (mask & ~(0xFF << start)) | ((n & 0xFF) << start);
    }

    /**
     * Gets the byte at bit offset `start` within an int
     * @param start bit offset of the byte
     * @return the byte as a short
     */
    static short getByte(int n, int start) {
        return (short) ((n >> start) & 0xFF);
    }

    /**
     * Overwrite 16 bits of `value` starting at `start` with n
     * @param value value to copy
     * @return a bitmask
     */
    static int setShortBits(int value, short n, int start) {
        // n is masked so a negative short does not spill into the other 16 bits.
        return (value & (~(0xFFFF << start))) | ((n & 0xFFFF) << start);
    }

    /**
     * Fill area with a vertical gradient
     * @param r screen to fill to surface
     * @param x left
     * @param y top
     * @param width width of area
     * @param height height of area
     * @param top top color
     * @param bottom bottom color
     */
    private void fillGradient(Surface r, int x, int y, int width, int height, int top, int bottom) {
        final int startY = Math.max(r.clipTop, y);
        final int startX = Math.max(r.clipLeft, x);
        final int visibleWidth = Math.min(r.clipRight, x + width) - startX;
        final int visibleHeight = Math.min(r.clipBottom, y + height) - startY;
        int row = startY;

        int i = 0;
        final int argb1 = top;
        final int argb2 = bottom;
        final int[] argb = { argb1 >>> 24, (argb1 >>> 16 & 0xFF), (argb1 >>> 8 & 0xFF), argb1 & 0xFF,
                             argb2 >>> 24, (argb2 >>> 16 & 0xFF), (argb2 >>> 8 & 0xFF), argb2 & 0xFF };
        final int[] deltas = { (argb[4] - argb[0]) << 8, (argb[5] - argb[1]) << 8,
                               (argb[6] - argb[2]) << 8, (argb[7] - argb[3]) << 8 };
        // The step per row divides by the element height minus one, not by the height argument.
        // The colors are 8.8 fixed point.
        deltas[0] /= (short)size - 1;
        deltas[1] /= (short)size - 1;
        deltas[2] /= (short)size - 1;
        deltas[3] /= (short)size - 1;
        final int[] gradient = { argb[0] << 8, argb[1] << 8, argb[2] << 8, argb[3] << 8 };

        int delta;

        // advance the gradient past rows hidden above the clip
        if ((delta = r.clipTop - y) > 0) {
            gradient[0] += deltas[0] * delta;
            gradient[1] += deltas[1] * delta;
            gradient[2] += deltas[2] * delta;
            gradient[3] += deltas[3] * delta;
        }

        for (i = visibleHeight; --i >= 0;) {
            // Each channel sits shifted left by 8, so these shifts put alpha, red, green and blue
            // back into bytes 3 to 0.
            r.drawHLine(startX, row++, visibleWidth, (gradient[0] << 16 & 0xFF00_0000) | (gradient[1] << 8 & 0xFF_0000) | (gradient[2] & 0xFF00) | (gradient[3] >>> 8));

            gradient[0] += deltas[0];
            gradient[1] += deltas[1];
            gradient[2] += deltas[2];
            gradient[3] += deltas[3];
        }
    }
}
