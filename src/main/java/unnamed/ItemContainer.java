/*
 * Holds a vertical list of child elements inside a scrollable viewport, keeping one selected child
 * plus the first and last active ones, so that keys, commands, drawing and hit tests are routed
 * down the tree. Children are built from an Asset stream through createItem and addChild, and
 * readFieldsByType later patches the list in place from delta records. Focus moves either in list
 * order (focusNext, focusPrevious) or by row and horizontal nearness (focusNextItem,
 * focusPreviousItem), and a container that runs out of children hands the move to its parent.
 * Scrolling keeps scrollOffset between 0 and computeExtent() and repaints by moving pixels already
 * in the screen buffer and drawing only the uncovered strip, optionally in several steps.
 * Coordinates climb the parent chain through toParentX and toParentY, and each level adds its
 * position and subtracts its scroll offset.
 */
package unnamed;

public class ItemContainer extends Element {

    /**
     * Read by commands 20 and 21 through readBoolean as false, which turns off stepped scrolling;
     * commands 23 and 24 pass it.
     */
    private static final byte[] zeroBytes = new byte[1];
    /**
     * Read by readBoolean as true, which turns on stepped scrolling; commands 8 to 11 pass it when
     * they fall back to another command.
     */
    private static final byte[] oneBytes = {1};

    /**
     * Upper limit on how far one shiftUp or shiftDown call moves the content; readHeader loads it
     * as an unsigned short.
     */
    private int span = 1;
    /**
     * Number of steps used by computeSplits; a value below 2 turns stepped scrolling off.
     */
    private short step = 1;

    /**
     * How far the content is scrolled, in pixels from the content's top; shiftUp keeps it at most
     * computeExtent() and shiftDown keeps it at 0 or more.
     */
    private int scrollOffset = 0;
    /**
     * Only bits 8 and 16 are ever set, by readHeader: bit 8 makes setSelectedNotify always enter
     * at the first active child, and bit 16 makes computeExtent add the overflow past getMaxY().
     */
    private int styleFlags = 0;
    private final ObjectList children = new ObjectList();
    /**
     * The child that receives keys and commands first; findFocused follows this link down through
     * nested containers.
     */
    private Element selected = null;
    /**
     * First and last active children in list order, used as the wrap points for focus moves.
     */
    private Element firstSelectable = null;
    private Element lastSelectable = null;
    /**
     * Largest scroll offset the content needs, which is the lowest child bottom minus this
     * container's height.
     */
    private int contentExtent = 0;


    public ItemContainer() {
    }

    public ItemContainer(int width, int height) {
        super(0, 0, width, height);
    }

    /**
     * Records the child and updates the scroll extent and selection bounds without calling
     * setSelectedNotify, so the first active child becomes selected silently.
     */
    public final void addChild(Element element) {
        // The child's bottom edge (y plus its height, the low 16 bits of size) minus this
        // container's height. For example, a child at y 180 with height 40 in a container of
        // height 150 raises contentExtent to 70.
        short item = (short) (((short) element.y + (short) element.size) - (short) size);
        if (item > contentExtent) {
            contentExtent = item;
        }
        // Every active child moves lastSelectable forward, but only the first one sets
        // firstSelectable and selected.
        if (element.isActive()) {
            if (firstSelectable == null) {
                firstSelectable = element;
                selected = element;
            }
            lastSelectable = element;
        }
        // The parent link must be set, because toParentY, runAction and fillArea all walk upward
        // through it.
        element.parent = this;
        children.add(element);
    }

    /**
     * Passes the layout call to every child in list order with the same arguments.
     */
    public final void layout(ObjectList items,IntList widths, boolean force) {
        int count = children.size;

        for (int ptr = 0; ptr < count; ++ptr) {
            ((Element) children.get(ptr)).layout(items,widths, force);
        }

    }

    /**
     * Turns each child's y from a gap below the previous child's bottom into a position from the
     * content's top, and recurses into nested containers. For example, relative y values 5 and 2
     * with heights 10 and 20 become 5 and 17.
     */
    public final void makePositionsAbsolute() {
        int sum = 0;

        for (int i = 0; i < children.size; ++i) {
            Element child = (Element) children.get(i);
            int newY = child.y + sum;
            child.y = (short) newY;
            // The running sum is the bottom of the child just placed, which is where the next
            // child's gap is measured from.
            sum = newY + (short) child.size;
            if (child instanceof ItemContainer) {
                ((ItemContainer) child).makePositionsAbsolute();
            }
        }

    }

    /**
     * Undoes makePositionsAbsolute. Each y becomes its distance below the previous child's bottom,
     * so absolute y values 5 and 17 with heights 10 and 20 go back to 5 and 2.
     */
    public final void makePositionsRelative() {
        int sum = 0;

        for (int i = 0; i < children.size; ++i) {
            Element item = (Element) children.get(i);
            int y = item.y;
            item.y = (short) (y - sum);
            // The sum uses the absolute y saved before the field is overwritten, so the next child
            // is measured from the true bottom.
            sum = y + (short) item.size;
            if (item instanceof ItemContainer) {
                ((ItemContainer) item).makePositionsRelative();
            }
        }

    }

    /**
     * Reads this container's own fields and span, step and style bits, then its children, which
     * are added with addChild.
     */
    @Override
    public void readFrom(Asset mem) {
        readHeader(mem);
        readChildren(mem);
    }

    /**
     * Reads a child index as an unsigned byte, and if that child is a container, appends more
     * children to it from the same stream; the existing children are kept.
     */
    public final void updateChildAt(Asset data) {
        short childIndex = data.readUnsignedByte();
        if (children.size > childIndex) {
            Object child = children.get(childIndex);
            if (child instanceof ItemContainer) {
                ((ItemContainer) child).readChildren(data);
            } else {
                // The indexed child exists but is not a container, so the stream is not read any
                // further.
                getLog().logError((short) 3, (short) 49);
            }
        } else {
            // The index is out of range, and the log gets the index and the current child count.
            getLog().logErrorWithValue((short) 3, (short) 50, Integer.toString(childIndex), children.size);
        }

        // Runs in every case, even after an error, so the selection state is pushed down again
        // after the update.
        select(true);
    }

    /**
     * Search the child list and the child's child list for an object with the given id.
     *
     * @param objectId id to look for; 0 never matches
     * @return object or null
     */
    public final Element findChild(short objectId) {
        if (objectId == 0) return null;
        // The object id is kept in the upper 16 bits of group. The search is depth-first in child
        // order and the first match wins.
        if (group >> 16 == objectId) {
            return this;
        } else {
            Element result = null;


            for (int i = 0; i < children.size && result == null; ++i) {
                Element child = (Element) children.get(i);
                result = child.findChild(objectId);
            }

            return result;
        }
    }

    /**
     * Follows the selected link downward while it points to a container. It returns the deepest
     * selected leaf, or the last container on the path when that container has nothing selected.
     */
    public final Element findFocused() {
        ItemContainer current;
        for (current = this; current.selected instanceof ItemContainer; current = (ItemContainer) current.selected) {

        }

        if (current.selected == null) {
            return current;
        }
        return current.selected;
    }

    /**
     * Returns the container that holds the focus: the focused element itself when it is a
     * container, otherwise its parent.
     */
    public final ItemContainer findFocusedContainer() {
        Element found = this.findFocused();
        if (found instanceof ItemContainer) {
            return (ItemContainer) found;
        } else {
            return found.parent;
        }
    }

    /**
     * The selected child gets the key first. Only if it does not use the key are this container's
     * direct Label children checked for a matching shortcut; nested containers are not searched
     * here.
     */
    @Override
    public boolean onKeyPress(int keyCode) {
        boolean result = false;
        if (selected != null) {
            result = selected.onKeyPress(keyCode);
        }

        if (!result) {
            int code = keyCode;
            ItemContainer container = this;

            for (int i = 0, length = container.children.size; i < length; ++i) {
                Element child = (Element) container.children.get(i);
                if (child instanceof Label) {
                    Label label = (Label) child;

                    Element ele = label;
                    short keyId = label.shortcutKey;
                    short link = (short) ele.link;
                    // A shortcut needs both a nonzero key and a nonzero link. Only the first
                    // matching Label runs, and its runAction result becomes the return value.
                    if (keyId != 0 && keyId == code && link != 0) {
                        result = container.runAction(link);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Repeats are only forwarded to the selected child, and with no selection they are not used.
     */
    @Override
    public boolean onKeyRepeat(int keyCode) {
        if (selected != null) {
            return selected.onKeyRepeat(keyCode);
        }
        return false;
    }

    /**
     * Answers for the selected child only; with nothing selected, no key has an action.
     */
    @Override
    public boolean hasKeyAction(int keyCode) {
        if (selected != null) {
            return selected.hasKeyAction(keyCode);
        }
        return false;
    }

    /**
     * The selected child gets the command first, then the Element base class, and only after both
     * decline does the switch below handle it. A command that is not handled here is sent on to
     * the application.
     */
    @Override
    public boolean handleCommand(byte command, byte[] data) {
        boolean consumed = false;
        if (this.selected != null) {
            consumed = this.selected.handleCommand(command, data);
        }

        if (!consumed) {
            consumed = super.handleCommand(command, data);
        }

        if (!consumed) {
            Asset mem;
            switch (command) {
                // Moves to the next focusable child in list order. At the root, if that fails, the
                // command falls back to 10, a move to the row below. That goes back through this
                // whole method, so the selected child and the base class see command 10 first.
                case 8:
                    consumed = this.focusNext();
                    if (!consumed && parent == null) {
                        consumed = this.handleCommand((byte) 10, oneBytes);
                    }
                    break;
                // Mirror of command 8: a list-order step backward, which at the root falls back to
                // command 11, a move to the row above.
                case 9:
                    consumed = this.focusPrevious();
                    if (!consumed && parent == null) {
                        consumed = this.handleCommand((byte) 11, oneBytes);
                    }
                    break;
                // Moves to the row below with wrapping and stepped scrolling. At the root, if no
                // item can be reached, it falls back to command 20 with a true flag, which scrolls
                // up by at most span.
                case 10:
                    consumed = this.focusNextItem(true, true);
                    if (!consumed && parent == null) {
                        consumed = this.handleCommand((byte) 20, oneBytes);
                    }
                    break;
                // Mirror of command 10. At the root it falls back to command 21, which scrolls the
                // content back toward its top.
                case 11:
                    consumed = this.focusPreviousItem(true, true);
                    if (!consumed && parent == null) {
                        consumed = this.handleCommand((byte) 21, oneBytes);
                    }
                    break;
                // The data is a list of 16-bit links, and each is passed to runAction in order. A
                // trailing odd byte is ignored, and the command counts as used whatever the
                // actions return.
                case 15:
                    mem = new ByteBuffer(data);
                    while (mem.remaining() >= 2) {
                        this.runAction(mem.readShort());
                    }
                    consumed = true;
                    break;
                // One boolean decides whether the scroll is done in steps; with no data it reads
                // oneBytes, which means stepped.
                case 20:
                    mem = new ByteBuffer(data == null ? oneBytes : data);
                    consumed = this.shiftUp(span, mem.readBoolean());
                    break;
                case 21:
                    mem = new ByteBuffer(data == null ? oneBytes : data);
                    consumed = this.shiftDown(span, mem.readBoolean());
                    break;
                // Layout: a flags byte, an element id, then a string if bit 1 is set and an int
                // image id if bit 2 is set, in that order. The string is always read when bit 1 is
                // set, even if the target is not a Label, so that the image id after it is read at
                // the right position.
                case 22:
                    mem = new ByteBuffer(data);
                    consumed = false;
                    byte flags = mem.readByte();
                    short id = mem.readShort();
                    Element found;
                    if ((flags & 1) == 1) {
                        String text = mem.readString();
                        found = this.findChild(id);
                        if (found instanceof Label) {
                            ((Label) found).setText(text);
                            found.invalidate();
                            consumed = true;
                        }
                    }

                    // The image is set on any element with that id, not only on Labels.
                    if ((flags & 2) == 2) {
                        int imageId = mem.readInt();
                        found = this.findChild(id);
                        if (found != null) {
                            found.image = imageId;
                            found.invalidate();
                            consumed = true;
                        }
                    }
                    break;
                // Moves a row down without wrapping or stepped scrolling. At the root it falls
                // back to an unstepped scroll by passing zeroBytes.
                case 23:
                    consumed = this.focusNextItem(false, false);
                    if (!consumed && parent == null) {
                        consumed = this.handleCommand((byte) 20, zeroBytes);
                    }
                    break;
                case 24:
                    consumed = this.focusPreviousItem(false, false);
                    if (!consumed && parent == null) {
                        consumed = this.handleCommand((byte) 21, zeroBytes);
                    }
                    break;
                // Sends a command to a descendant. The layout is a 16-bit target id, a command
                // byte, and then the rest of the bytes as that command's data.
                case 26:
                    ByteBuffer cmd_data = new ByteBuffer(data);
                    id = cmd_data.readShort();
                    Element el = this.findChild(id);
                    if (el == null) {
                        this.getLog().logErrorText((short) 3, (short) 121, String.valueOf(id));
                    } else {
                        consumed = el.handleCommand(cmd_data.readByte(), cmd_data.remainingBytes());
                    }
                    break;
                // The application gets an empty buffer when there is no data, so it always
                // receives a buffer.
                default:
                    ExtensionAsset application = getApplication();
                    if (data == null) {
                        consumed = application.handleCommand(command, new ByteBuffer(0));
                    } else {
                        consumed = application.handleCommand(command, new ByteBuffer(data));
                    }
                    break;
            }
        }

        return consumed;
    }

    /**
     * Nested containers are handled first. Then, if scrollOffset is above the current extent (for
     * example after the content shrank), the content scrolls back down by the difference;
     * otherwise the amount is not positive and nothing moves.
     */
    public final void updateScroll() {
        for (int i = 0; i < children.size; ++i) {
            Object mid = children.get(i);
            if (mid instanceof ItemContainer) {
                ((ItemContainer) mid).updateScroll();
            }
        }
        scrollDown(scrollOffset - computeExtent(), true);
    }


    /**
     * Scrolls up so that el and the next item that reaches lower than el are both in view.
     */
    public final void revealItem(Element el) {
        scrollToItem(el, findNextItem(el), true);
    }

    /**
     * Scrolls down so that el and the nearest item above it are both in view.
     */
    public final void selectItem(Element el) {
        scrollBelow(el, findPreviousItem(el), true);
    }


    /**
     * The selection state is passed down to the selected child only when that child cannot take
     * focus on its own.
     */
    @Override
    public final void select(boolean select) {
        super.select(select);
        if (selected != null && !selected.isFocusable()) {
            selected.select(select);
        }
    }

    /**
     * Adds this container's x and then asks the parent to convert further, so the result is in the
     * coordinates of the top of the chain.
     */
    @Override
    protected int toParentX(int x) {
        return parent.toParentX(x + this.x);
    }

    /**
     * Scroll only affects y: content at y equal to scrollOffset is mapped to this container's top
     * edge.
     */
    @Override
    protected int toParentY(int y) {
        return parent.toParentY(y + this.y - scrollOffset);
    }

    /**
     * Tries to shift this container up. If it is already at its limit, the same amount is tried on
     * each ancestor in turn. It returns false only when the root cannot move either, and a
     * non-positive amount counts as success without moving anything.
     */
    protected final boolean scrollUp(int shiftY, boolean updatefb) {
        ItemContainer container;
        container = this;
        while (shiftY > 0 && !container.shiftUp(shiftY, updatefb)) {
            if (container.parent == null) {
                return false;
            }
            container = container.parent;
        }
        return true;
    }

    /**
     * Mirror of scrollUp using shiftDown, climbing to ancestors while each one is already at its
     * top.
     */
    protected final boolean scrollDown(int shiftY, boolean updatefb) {
        ItemContainer container;
        container = this;
        while (shiftY > 0 && !container.shiftDown(shiftY, updatefb)) {
            if (container.parent == null) {
                return false;
            }
            container = container.parent;
        }
        return true;
    }

    /**
     * Reads a 16-bit count, then for each child a type byte and that child's own record. The
     * records must come in the order createItem and each readFrom expect. An unknown type stops
     * the read with an exception.
     */
    private void readChildren(Asset asset) {
        short numItems = asset.readShort();

        for (int i = 0; i < numItems; ++i) {
            Element created = createItem(asset.readByte());
            created.readFrom(asset);
            addChild(created);
        }

    }

    /**
     * Broadcasts the value to every child, from last to first.
     */
    public final void onAction(int value) {
        int index = children.size;
        while (--index >= 0) {
            ((Element) children.get(index)).onAction(value);
        }
    }

    /**
     * Makes every ancestor select the branch that leads to the given element,
     * optionally scrolling each ancestor so that the selected branch is visible.
     */
    static void focusAlongPath(Element element, boolean adjustScroll) {
        Element child = element;
        for (ItemContainer container = element.parent; container != null; container = container.parent) {
            if (child.isActive()) {
                container.selected = child;
                if (adjustScroll) {
                    if (container.selected != null) {
                        // The offset is first raised so that the child's bottom fits within the
                        // height, and then lowered so that its top is not above the visible area.
                        // For example, with height 100, a child at y 150 with height 30, and
                        // offset 20, the offset becomes max(20, 80) = 80, and min(80, 150) keeps
                        // it at 80.
                        container.scrollOffset = Math.max(container.scrollOffset,
                                container.selected.y + (short) container.selected.size - (short) container.size);
                        container.scrollOffset = Math.min(container.scrollOffset, container.selected.y);
                    }
                }
            }
            child = container;
        }
    }

    /**
     * Cuts the requested rows down to the part currently on screen and passes that rectangle to
     * the parent in its coordinates. For example, with top 50, scrollOffset 30, request height 100
     * and container height 80, the rows forwarded run from 20 to 80, so the height is 60. The
     * horizontal range is not cut.
     */
    @Override
    void fillArea(int left, int top, int width, int height) {
        int visibleTop;
        int visibleBottom;
        visibleTop = Math.max(top - scrollOffset, 0);
        visibleBottom = Math.min(top - scrollOffset + height, (short) super.size);
        parent.fillArea(x + left, y + visibleTop, width, visibleBottom - visibleTop);
    }

    /**
     * When this container gains selection, the flag says which end to enter at. changeFocus passes
     * true for forward moves, so the first active child is chosen. False, as used by focusPrevious
     * and ensureVisible, chooses the last active child, unless style bit 8 forces the first.
     */
    @Override
    final void setSelectedNotify(boolean selected, boolean force) {
        super.setSelectedNotify(selected, force);
        if (this.selected != null) {
            if (selected) {
                // Entering from the end: after focusing lastSelectable, the offset is raised just
                // enough to show its bottom. For example, with height 100, offset 0, and the last
                // child ending at 240, the offset becomes 140.
                if (!force && (styleFlags & 8) == 0) {
                    changeFocus(lastSelectable, force);
                    short se = (short) size;
                    int visibleBottom = ((int) scrollOffset + se);
                    int position = ((short) this.lastSelectable.y + (short) this.lastSelectable.size);
                    if (position > visibleBottom) {
                        this.scrollOffset = (short) (position - se);
                    }
                    return;
                }

                // Entering from the start: the offset is lowered only if the first active child's
                // top is above the visible area.
                changeFocus(this.firstSelectable, force);
                if (this.firstSelectable.y < this.scrollOffset) {
                    this.scrollOffset = this.firstSelectable.y;
                    return;
                }
            } else {
                // Losing selection is passed down to the selected child, so the whole chosen path
                // is cleared.
                this.selected.setSelectedNotify(false, force);
            }

        }
    }

    /**
     * Maps the type byte in the stream to an element class: 1 Label, 2 container, 3 EditField, 4
     * Button. Any other value throws.
     */
    private static Element createItem(byte type) {
        if (type == 4) {
            return new Button();
        } else if (type == 1) {
            return new Label();
        } else if (type == 3) {
            return new EditField();
        } else if (type == 2) {
            return new ItemContainer();
        } else {
            throw new IllegalArgumentException(new StringBuffer().append("IAE:1, ct=").append(type).toString());
        }
    }

    /**
     * Needs a non-null selected. It changes focus only when the target is a different element and
     * reports whether that happened. The flag is passed through to setSelectedNotify.
     */
    private boolean selectIfChanged(Element selectable, boolean focusFwd) {
        boolean result = false;

        if (!selected.equals(selectable)) {
            this.changeFocus(selectable, focusFwd);
            result = true;
        }

        return result;
    }

    /**
     * Applies a delta record. Type 1 is refused. Types 2 and 3 re-read this container's header,
     * type 5 reads only its link, and any other type skips straight to the child operations. The
     * child list is then rebuilt from a copy of the old list.
     */
    @Override
    final void readFieldsByType(Asset mem, byte containerType) {
        byte createChild = 1;
        if (containerType == createChild) {
            throw new IllegalArgumentException("IAE:0");
        } else {
            if (containerType != 3 && containerType != 2) {
                if (containerType == 5) {
                    this.readLink(mem);
                }
            } else {
                this.readHeader(mem);
            }

            // A copy is needed because the loop below rebuilds children while still reading the
            // original order by index.
            ObjectList originalChildren = new ObjectList(children.size);
            for (int i = 0; i < children.size; ++i) {
                originalChildren.add(children.get(i));
            }

            children.clear();

            // Each operation is an unsigned-short position in the old list, followed by an
            // operation byte. The positions must not go down, because old children before each
            // position are copied unchanged first.
            int ops = mem.readUnsignedShort();

            int previousSelected = -1;

            int newChildIndex = 0;

            int segmentLength;
            for (int i = 0; i < ops; ++i) {
                segmentLength = mem.readUnsignedShort();
                int op = mem.readByte();

                // Copies old children until the operation's position is reached; newChildIndex
                // always points into the old list.
                while (newChildIndex < segmentLength) {
                    children.add(originalChildren.get(newChildIndex));
                    ++newChildIndex;
                }

                // Delete: the old child at the position is skipped. If it was the selected one,
                // the index it would have had in the new list is remembered so that selection can
                // move to a nearby child.
                if (op == 1) {
                    if (selected == originalChildren.get(newChildIndex)) {
                        previousSelected = children.size;
                        selected = null;
                    }
                    ++newChildIndex;
                } else if (op == 3 || op == 4 || op == 5) {
                    Element elem = (Element) originalChildren.get(newChildIndex);
                    elem.readFieldsByType(mem, (byte) op);
                    children.add(elem);
                    ++newChildIndex;
                } else if (op == 2) {
                    Element created = createItem(mem.readByte());
                    created.readFieldsByType(mem, (byte) op);
                    created.parent = this;
                    children.add(created);
                }
            }

            // Old children after the last operation are kept in their order.
            while (newChildIndex < originalChildren.size) {
                children.add(originalChildren.get(newChildIndex));
                ++newChildIndex;
            }

            // If the selected child survived, its new index replaces any position remembered from
            // a deletion.
            for (segmentLength = 0; segmentLength < children.size; ++segmentLength) {
                if (children.get(segmentLength) == selected) {
                    previousSelected = segmentLength;
                }
            }

            // The extent, the first active child and the selection are worked out again.
            // lastSelectable is only updated when an active child is found.
            contentExtent = 0;
            segmentLength = 0;
            firstSelectable = null;

            boolean selectionFound = false;
            int newSelectedY = -1;

            for (int j = 0; j < children.size; ++j) {
                Element current = (Element) children.get(j);
                // Here y is read as a gap below the previous child's bottom, the form
                // makePositionsRelative produces. segmentLength now holds the running bottom, so
                // this is the child's absolute bottom minus the container height.
                short height = (short) (segmentLength + (short) current.y + (short) current.size - (short) size);
                if (height > contentExtent) {
                    contentExtent = height;
                }

                segmentLength += (short) current.y + (short) current.size;
                if (current.isActive()) {
                    if (firstSelectable == null) {
                        firstSelectable = current;
                    }
                    // The selection stays on the old child if it is still active. Otherwise it
                    // goes to the first active child at or after the remembered index, or, if
                    // there is none, to the last active child before it. With no old selection and
                    // no deletion the index is -1, so the first active child is chosen.
                    if (selected == null || j < previousSelected || !selectionFound) {
                        if (j >= previousSelected) {
                            selectionFound = true;
                        }
                        selected = current;
                    }
                    if (selected == current) {
                        // Records the absolute top of the chosen child so the scroll can be
                        // adjusted to it.
                        newSelectedY = segmentLength - (short) current.size;
                    }
                    lastSelectable = current;
                }
            }

            // Scrolls so the selected child is fully in view: first up to its top if it is above,
            // then down far enough to show its bottom.
            if (selected != null) {
                scrollOffset = Math.min(scrollOffset, newSelectedY);
                scrollOffset = Math.max(scrollOffset, newSelectedY + (short) selected.size - (short) size);
            }

            // The offset is then capped at the new extent, which is never below 0 because the loop
            // starts from 0.
            if (scrollOffset > contentExtent) {
                scrollOffset = contentExtent;
            }

        }
    }

    /**
     * Returns the link of the first child under the point whose own getLink is nonzero, checking
     * children in list order. If none has one, this element's own link is returned.
     */
    final short getLink(int absX, int absY) {
        int newX = absX - this.x;
        // Converts to content coordinates: the container's offset is removed and the scroll is
        // added back, so a point at the top edge with scrollOffset 40 matches children at y 40.
        int newY = absY - this.y + (int) scrollOffset;

        for (int i = 0; i < children.size; ++i) {
            Element child = (Element) children.get(i);
            // Width is the upper 16 bits of size and height the lower 16; the right and bottom
            // edges are outside the box.
            if (newX >= child.x && newY >= child.y && newX < child.x + (child.size >> 16) && newY < child.y + (short) child.size) {
                short result = child.getLink(newX, newY);
                if (result != 0) {
                    return result;
                }
            }
        }

        return super.getLink(absX, absY);
    }

    /**
     * Same conversion and box test as getLink, but only active children are hit. The first one in
     * list order decides the result, and this container is returned when no child is hit.
     */
    final Element hitTest(int x, int y) {
        int newX = x - this.x;
        int newY = y - this.y + scrollOffset;

        for (int i = 0; i < children.size; ++i) {
            Element child = (Element) children.get(i);
            if (child.isActive() && newX >= child.x && newY >= child.y && newX < child.x + (child.size >> 16) && newY < child.y + (short) child.size) {
                return child.hitTest(newX, newY);
            }
        }

        return this;
    }

    /**
     * Moves down: first to the nearest lower row, then to the element in that row closest in x.
     * focusFwd is passed to the scroll as the stepped-drawing flag. focusIfChanged allows wrapping
     * to the top when nothing scrolls on the whole chain.
     */
    private boolean focusNextItem(boolean focusFwd, boolean focusIfChanged) {
        boolean itemChanged = false;
        boolean selectionChanged = false;
        // When this container has only one active child, or is already on its last, the parent
        // gets the move first. A sibling row outside this container is preferred over wrapping
        // inside it.
        if (lastSelectable == firstSelectable || selected.equals(lastSelectable)) {
            if (parent != null && parent.focusNextItem(focusFwd, focusIfChanged)) {
                return true;
            }
        }

        Element found = null;
        Element sel = selected;
        Element candidate = this.findNextSelectable(sel);

        // first selectable item on a lower row
        Element firstBelow;
        // Candidates are active children after the selection in list order, so a lower row is the
        // first one with a larger y.
        for (firstBelow = null; candidate != null; candidate = this.findNextSelectable(candidate)) {
            if (candidate.y > sel.y) {
                firstBelow = candidate;
                break;
            }
        }

        // among the items of that row, the one horizontally closest to the current selection
        Element next = firstBelow;
        // The row ends at the first active child whose y is below the best one so far. Ties in
        // horizontal distance keep the earlier child.
        while (next != null) {
            found = pickCloser(sel, next, found);
            next = this.findNextSelectable(next);
            if (next == null || next.y > found.y) {
                break;
            }
        }

        if (found == null) {
            Element wrapped = null;
            // Wrapping happens only when every container up the chain has an extent of 0. It picks
            // the first active child from the top that overlaps the selection horizontally.
            if (focusIfChanged && this.isAtEdge()) {
                for (Element item = this.firstSelectable; item != sel; item = findNextSelectable(item)) {
                    if (overlaps(item, sel)) {
                        wrapped = item;
                        break;
                    }
                }
            }

            found = wrapped;
        }

        if (found != null) {
            // If the target's top is below the visible bottom, the move is refused, which lets a
            // caller scroll instead.
            if (found.y - scrollOffset > (short) size) {
                return false;
            }

            // Scrolling happens only for a real downward move, not for a wrap.
            if (found.y > sel.y) {
                selectionChanged = scrollToItem(found, findNextItem(found), focusFwd);
            }
            itemChanged = selectIfChanged(found, true);
        }

        if (!selectionChanged && !itemChanged) {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next active child in list order, wrapping from last to first only when nothing
     * up the chain can scroll. An ancestor gets the move first when this container is at its last
     * or only active child.
     */
    final boolean focusNext() {
        boolean selectionChanged = false;
        boolean itemChanged = false;
        if (lastSelectable == firstSelectable || selected.equals(lastSelectable)) {
            if (parent != null && parent.focusNext()) {
                return true;
            }
        }

        Element selectable = null;
        // A single active child gives nowhere to go. On the last child without an edge, selectable
        // stays null and the move fails, so the caller can scroll.
        if (lastSelectable != firstSelectable && (!selected.equals(lastSelectable) || isAtEdge())) {
            if (selected.equals(lastSelectable)) {
                selectable = this.firstSelectable;
            } else {
                selectable = findNextSelectable(selected);
                // The move is refused when the next child's top is below the visible bottom.
                if (selectable.y - scrollOffset > (short) size) {
                    return false;
                }
            }

        }

        if (selectable != null) {
            // Scrolls to show the target and the active child after it, then focuses it in the
            // forward direction, so a nested container is entered at its first child.
            selectionChanged = this.scrollToItem(selectable, this.findNextSelectable(selectable), true);
            itemChanged = this.selectIfChanged(selectable, true);
        }

        if (selectionChanged || itemChanged) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of focusNext: it wraps from first to last and focuses with the backward flag, so a
     * nested container is entered at its last active child.
     */
    private boolean focusPrevious() {
        boolean selectionChanged = false;
        boolean itemChanged = false;
        if (this.lastSelectable == this.firstSelectable || this.selected.equals(this.firstSelectable)) {
            if (this.parent != null && this.parent.focusPrevious()) {
                return true;
            }
        }

        Element selectable = null;
        if (this.lastSelectable != this.firstSelectable && (!this.selected.equals(this.firstSelectable) || this.isAtEdge())) {
            if (this.selected.equals(this.firstSelectable)) {
                selectable = this.lastSelectable;
            } else {
                selectable = this.findPreviousSelectable(this.selected);
                // The move is refused when the previous child's bottom is above the visible top.
                if (selectable.y + (short) selectable.size - scrollOffset < 0) {
                    return false;
                }

            }

        }

        if (selectable != null) {
            selectionChanged = this.scrollBelow(selectable, this.findPreviousSelectable(selectable), true);
            itemChanged = this.selectIfChanged(selectable, false);
        }

        if (selectionChanged || itemChanged) {
            return true;
        }
        return false;
    }

    /**
     * Mirror of focusNextItem. It looks for the nearest higher row, picks the element closest in
     * x, and may wrap to the bottom row.
     */
    private boolean focusPreviousItem(boolean focusFwd, boolean focusIfChanged) {
        boolean itemChanged = false;
        boolean selectionChanged = false;
        if (this.lastSelectable == this.firstSelectable || this.selected.equals(this.firstSelectable)) {
            if (this.parent != null && this.parent.focusPreviousItem(focusFwd, focusIfChanged)) {
                return true;
            }
        }

        Element found = null;
        Element sel = selected;
        Element candidate = this.findPreviousSelectable(sel);

        // first selectable item on a higher row
        Element firstAbove;
        for (firstAbove = null; candidate != null; candidate = this.findPreviousSelectable(candidate)) {
            if (candidate.y < sel.y) {
                firstAbove = candidate;
                break;
            }
        }

        // among the items of that row, the one horizontally closest to the current selection
        Element previous = firstAbove;
        while (previous != null) {
            found = pickCloser(sel, previous, found);
            previous = this.findPreviousSelectable(previous);
            if (previous == null || previous.y < found.y) {
                break;
            }
        }

        if (found == null) {
            Element wrapped = null;
            if (focusIfChanged && this.isAtEdge()) {
                // Wrapping scans upward from the last active child and picks the first one that
                // overlaps the selection horizontally.
                for (Element item = this.lastSelectable; item != sel; item = findPreviousSelectable(item)) {
                    if (overlaps(item, sel)) {
                        wrapped = item;
                        break;
                    }
                }
            }

            found = wrapped;
        }

        if (found != null) {
            // The move is refused if the target lies wholly above the visible area.
            if (found.y + (short) found.size - scrollOffset < 0) {
                return false;
            }

            if (found.y < sel.y) {
                selectionChanged = this.scrollBelow(found, this.findPreviousItem(found), focusFwd);
            }

            itemChanged = this.selectIfChanged(found, false);
        }

        if (selectionChanged || itemChanged) {
            return true;
        }
        return false;
    }

    final Element getFocusedChild() {
        return this.selected;
    }

    /**
     * Without bit 16 the limit is contentExtent. With it, the amount by which this container's
     * bottom extends past getMaxY() is added when positive. For example, with absolute y 200,
     * height 100, getMaxY() 260 and contentExtent 50, the extent is 90.
     */
    private int computeExtent() {
        boolean useAutoFill = (styleFlags & 16) != 0;
        if (useAutoFill) {
            int buffer = getAbsoluteY() + (short) size - getMaxY();
            return Math.max(contentExtent, contentExtent + buffer);
        } else {
            return contentExtent;
        }
    }

    /**
     * If this container is not selected, its parent is first asked to make it visible, which
     * recurses to the top. An active element is then focused with the backward flag.
     */
    final void ensureVisible(Element element) {
        if (!isSelected()) {
            parent.ensureVisible(this);
        }
        if (element.isActive()) {
            changeFocus(element, false);
        }

    }

    /**
     * Clips to this container's box, draws its frame and icon, then draws each child shifted up by
     * scrollOffset. Children wholly outside the current clip are skipped.
     */
    final void draw(Surface renderer, int x, int y,int[] palette) {
        try {
            int absoluteX = x + this.x;
            int absoluteY = y + this.y;
            renderer.setClip(absoluteX, absoluteY, size >> 16, (short) size);
            drawFrame(renderer, x, y, palette);
            drawIcon(renderer, x, y);
            for (int i = 0; i < children.size; ++i) {
                Element child = (Element) children.get(i);
                int childX = x + this.x + child.x;
                int childY = y + this.y - scrollOffset + child.y;
                int childWidth = child.size >> 16;
                short childHeight = (short) child.size;

                // The test uses the renderer's clip bounds after setClip, so a child is skipped if
                // it lies outside the area being redrawn.
                boolean visible = childY < renderer.clipBottom && childX < renderer.clipRight && childY + childHeight > renderer.clipTop
                         && childX + childWidth > renderer.clipLeft;

                if (visible) {
                    // The clip is saved and restored around each child so that a child's own
                    // clipping does not affect its siblings. If one child fails, the clip is still
                    // restored, the error is logged, and the rest are drawn.
                    try {
                        renderer.saveClip();
                        child.draw(renderer, x + this.x, y + this.y - scrollOffset, palette);
                        renderer.restoreClip();
                    } catch (Exception childError) {
                        renderer.restoreClip();
                        getLog().logException((short) 53, (String) null, childError);
                    }
                }
            }
        } catch (Exception error) {
            getLog().logException((short) 54, (String) null, error);
        }

    }

    /**
     * Links are run by an ancestor; this container only passes them upward.
     */
    boolean runAction(short link) {
        return parent.runAction(link);
    }

    /**
     * Refreshes this element, then, from last to first, each child that overlaps the visible rows.
     * For example, with height 100 and offset 50, a child at y 140 with height 20 qualifies,
     * because 90 < 100 and 160 > 50.
     */
    final void refreshIfImage(int imageId) {
        super.refreshIfImage(imageId);
        int index = children.size;

        while (true) {
            --index;

            if (index < 0) {
                return;
            }

            Element child = (Element) children.get(index);
            boolean visible = child.y - scrollOffset < (short) size && child.y + (short) child.size > scrollOffset;

            if (visible) {
                child.refreshIfImage(imageId);
            }
        }
    }

    /**
     * Scrolls the content by moving the already drawn pixels and redrawing only the
     * uncovered strip; with splits the move is done in several steps.
     */
    private boolean shiftUp(int yadj, boolean isVisible) {
        // The step is limited by both span and the extent. For example, with offset 10, a request
        // of 50, span 30 and extent 25, the new offset is 25 and the content moves 15 pixels.
        short newOffset = (short) Math.min(scrollOffset + Math.min(yadj, span), computeExtent());
        int adjustment = newOffset - scrollOffset;
        if (adjustment > 0) {
            int left = toParentX(0);
            int[] divs = isVisible ? this.computeSplits(adjustment) : null;
            // The offset has to change before toParentY, so that toParentY(scrollOffset) gives
            // this container's top edge on screen, kept no higher than getMinY().
            scrollOffset = newOffset;
            int top = Math.max(toParentY(scrollOffset), this.getMinY());
            GameCanvas renderInfo = getViewState();
            int width = super.size >> 16;
            int height = fitHeight(top);
            ActionMenu root = getRoot();
            // Single step: the visible pixels move up by the whole amount, only the uncovered
            // bottom strip is clipped and redrawn from the root, and the buffer is then shown.
            if (divs == null) {
                renderInfo.buffer.moveRegionUp(left, top + adjustment, width, height - adjustment, adjustment);
                renderInfo.buffer.resetClip();
                renderInfo.buffer.setClip(left, top + height - adjustment, width, adjustment);
                root.draw(renderInfo.buffer, 0, 0, renderInfo.palette);
                renderInfo.redrawFull();
            } else {
                // Stepped: the uncovered strip is first drawn into its own surface of width by
                // adjustment pixels, and room for it is reserved first.
                renderInfo.resources.reserve((width * adjustment << 2) + 15000);
                Surface strip = new Surface(width, adjustment, renderInfo.tiles, renderInfo.log);
                // The negative offsets make the root draw so that the strip's first row is the row
                // just below the old visible bottom.
                root.draw(strip, -left, -top - height + adjustment, renderInfo.palette);
                int pixelOffset = 0;
                // Each step moves the content up by its part and pastes the next rows of the strip
                // at the bottom. pixelOffset advances one row of width pixels per line, and the
                // buffer is shown after every step.
                for (int i = 0; i < divs.length; ++i) {
                    int part = divs[i];
                    renderInfo.buffer.moveRegionUp(left, top + part, width, height - part, part);
                    renderInfo.buffer.resetClip();
                    renderInfo.buffer.drawImage(left, top + height - part, strip.pixels, pixelOffset, width, part, false);
                    pixelOffset += width * part;
                    renderInfo.redrawFull();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the content down (lowers scrollOffset), never below 0. The buffer is updated with the
     * same move-and-strip method as shiftUp, but the strip is at the top.
     */
    private boolean shiftDown(int shiftY, boolean updatefb) {

        // Normally one move is limited to span. When the offset is above contentExtent, the limit
        // grows to the excess so one call can bring it back. For example, with offset 120, extent
        // 40, span 30 and a request of 80, the offset drops to 40.
        int extra = Math.max(span, scrollOffset - contentExtent);
        int delta = Math.min(shiftY, extra);
        short eY = (short) Math.max(scrollOffset - delta, 0);
        // delta is worked out again after the clamp at 0, so it is the distance actually moved.
        delta = scrollOffset - eY;
        if (delta > 0) {
            int[] divs = updatefb ? this.computeSplits(delta) : null;
            int left = toParentX(0);
            scrollOffset = eY;
            int eY2 = toParentY(scrollOffset);
            eY2 = Math.max(eY2, this.getMinY());
            GameCanvas renderInfo = getViewState();
            int width = super.size >> 16;
            int height = fitHeight(eY2);
            ActionMenu root = getRoot();
            if (divs == null) {
                renderInfo.buffer.moveRegionDown(left, eY2, width, height - delta, delta);
                renderInfo.buffer.resetClip();
                renderInfo.buffer.setClip(left, eY2, width, delta);
                root.draw(renderInfo.buffer, 0, 0, renderInfo.palette);
                renderInfo.redrawFull();
            } else {
                renderInfo.resources.reserve((width * delta << 2) + 15000);
                Surface strip = new Surface(width, delta, renderInfo.tiles, renderInfo.log);
                // The strip is drawn starting at the visible top, where the newly exposed rows
                // appear.
                root.draw(strip, -left, -eY2, renderInfo.palette);
                int pixelOffset = width * delta;

                // Parts are used from last to first and the strip is read from its bottom rows
                // upward. Each step pushes the content down and fills the gap at the top with the
                // rows that belong just above what is already shown.
                int index = divs.length;
                while (--index >= 0) {
                    int part = divs[index];
                    renderInfo.buffer.moveRegionDown(left, eY2, width, height - part, part);
                    pixelOffset -= width * part;
                    renderInfo.buffer.resetClip();
                    renderInfo.buffer.drawImage(left, eY2, strip.pixels, pixelOffset, width, part, false);
                    renderInfo.redrawFull();
                }
            }

            return true;
        } else {
            return false;
        }

    }

    /**
     * Keeps the fallback when it is at least as close in x as a, so ties keep the element found
     * earlier. For example, with point x 40, a at 10 and fallback at 60, the distances are 30 and
     * 20, so the fallback wins.
     */
    private static Element pickCloser(Element point, Element a, Element fallback) {
        if (fallback != null && Math.abs(a.x - point.x) >= Math.abs(fallback.x - point.x)) {
            return fallback;
        } else {
            return a;
        }
    }

    /**
     * Goes back from obj in list order to the nearest child, active or not, whose top is higher
     * than obj's; returns null if there is none.
     */
    private Element findPreviousItem(Element obj) {
        int index = children.indexOf(obj);

        while (true) {
            --index;
            if (index < 0) {
                return null;
            }

            Element item;
            if ((item = (Element) children.get(index)).y < obj.y) {
                return item;
            }
        }
    }

    /**
     * Goes forward from obj to the first child, active or not, whose bottom is lower than obj's
     * bottom; returns null if there is none.
     */
    private Element findNextItem(Element obj) {
        int size = children.size;
        int index = children.indexOf(obj) + 1;

        Element item;
        do {
            if (index >= size) {
                return null;
            }

            if ((item = (Element) children.get(index)).y + (short) item.size > obj.y + (short) obj.size) {
                return item;
            }

            ++index;
        } while (true);
    }

    /**
     * Next active child after obj in list order, or null when obj is null or no active child
     * follows.
     */
    private Element findNextSelectable(Element obj) {
        if (obj != null) {
            int count = children.size;

            int index = children.indexOf(obj) + 1;

            Element item;
            do {
                if (index >= count) {
                    return null;
                }

                if ((item = (Element) children.get(index)).isActive()) {
                    return item;
                }

                ++index;
            } while (true);
        } else {
            return null;
        }
    }

    /**
     * Previous active child before obj in list order, or null when obj is null or none comes
     * before it.
     */
    private Element findPreviousSelectable(Element obj) {
        if (obj != null) {
            for (int index = children.indexOf(obj) - 1; index >= 0; --index) {
                Element item;
                if ((item = (Element) children.get(index)).isActive()) {
                    return item;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Height that can be shown from screen row top before reaching getMaxY(). For example, with
     * top 300, height 100 and getMaxY() 350, it is 50.
     */
    private int fitHeight(int height) {
        return Math.min(height + (short) size, getMaxY()) - height;
    }

    /**
     * With no next item, the distance is how far the item's bottom is below getMaxY(). Otherwise
     * it is the amount needed to bring the next item's bottom into view, but no more than the
     * item's distance below getMinY(), so the item's top stays visible.
     */
    private boolean scrollToItem(Element item, Element nextItem, boolean updatefb) {
        int distance;
        if (nextItem == null) {
            distance = toParentY(item.y + (short) item.size) - getMaxY();
        } else {
            // For example, with getMinY() 0 and getMaxY() 200, an item at absolute y 150 and a
            // next item ending at 260 give min(60, 150) = 60.
            distance = Math.min(nextItem.getAbsoluteY() + (short) nextItem.size - getMaxY(), item.getAbsoluteY() - getMinY());
        }

        return scrollUp(distance, updatefb);
    }

    /**
     * Mirror of scrollToItem. It scrolls down enough to show the previous item's top, but no more
     * than the room left below the item's bottom, so the item stays visible.
     */
    private boolean scrollBelow(Element item, Element previousItem, boolean updatefb) {
        int distance;
        if (previousItem == null) {
            distance = getMinY() - toParentY(item.y);
        } else {
            int itemBottom = item.getAbsoluteY() + (short) item.size;
            distance = Math.min(getMinY() - previousItem.getAbsoluteY(), getMaxY() - itemBottom);
        }

        return scrollDown(distance, updatefb);
    }

    /**
     * True when the horizontal ranges intersect, checked as either left edge lying inside the
     * other's width. For example, a spanning 10 to 30 and b starting at 25 overlap.
     */
    private static boolean overlaps(Element a, Element b) {
        return a.x >= b.x && a.x < b.x + (b.size >> 16) || b.x >= a.x && b.x < a.x + (a.size >> 16);
    }

    /**
     * Splits a scroll distance into parts that add up to len, with any smaller part at the low
     * indices. With step 4 and len 50 the parts are 11, 13, 13, 13. When step times 4 exceeds len,
     * parts of 4 are used instead, so len 10 gives 2, 4, 4.
     */
    private int[] computeSplits(int len) {
        int count;
        if (this.step < 2) {
            return null;
        } else {
            int chunk;
            if (this.step << 2 > len) {
                chunk = 4;
                count = (len + 3) / 4;
            } else {
                chunk = (len + this.step - 1) / this.step;
                count = this.step;
            }

            int[] splits = new int[count];

            // Fills from the last index down, taking whole chunks until the remainder is smaller
            // than a chunk.
            while (--count >= 0) {
                if (len < chunk) {
                    splits[count] = len;
                } else {
                    splits[count] = chunk;
                }

                len -= chunk;
            }

            return splits;
        }
    }

    /**
     * Needs a non-null selected. The old child is deselected before the new one is selected. A
     * repeat call on the same child still runs when that child is not marked selected, which lets
     * a container be selected again.
     */
    private void changeFocus(Element selectable, boolean focusFwd) {
        if (selectable != selected || !selected.isSelected()) {
            this.selected.setSelectedNotify(false, focusFwd);
            this.selected = selectable;
            this.selected.setSelectedNotify(true, focusFwd);
        }

    }

    /**
     * Reads the Element fields, then span, step and a flags byte. Only bits 8 and 16 are copied
     * into styleFlags, and they are ORed in, so a later header cannot clear them.
     */
    private void readHeader(Asset asset) {
        super.readFrom(asset);
        span = asset.readUnsignedShort();
        step = (short) asset.readUnsignedByte();
        byte flags;
        // Bits other than 8 and 16 in this byte are read but ignored here.
        if (((flags = asset.readByte()) & 8) != 0) {
            styleFlags |= 8;
        }

        if ((flags & 16) != 0) {
            styleFlags |= 16;
        }

    }

    /**
     * True only when this container and every ancestor up to the root have an extent of 0, meaning
     * nothing on the chain can scroll; focus moves wrap only in that case.
     */
    private boolean isAtEdge() {
        if (parent == null) {
            if (this.computeExtent() == 0) {
                return true;
            }
        } else if (this.computeExtent() == 0 && parent.isAtEdge()) {
            return true;
        }
        return false;
    }
}
