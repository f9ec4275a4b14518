/*
 * ActionMenu is one screen in a GameCanvas stack, built from an Asset stream that holds header
 * flags, key bindings, typed action items, swipe slots, a timeout and three lifecycle actions. Key
 * presses, key repeats, drags and taps resolve to short action codes. runAction finds the item
 * with that code and passes its type and payload to handleCommand, which decodes the payload and
 * calls into the container, its application, display or view finder, or defers to ItemContainer.
 * readFrom fills the item and key tables, and readChildren can later replace them. getMaxY and
 * getMinY clip this screen against the screens stacked above it.
 */
package unnamed;

public final class ActionMenu extends ItemContainer {

  /**
   * Indexed by item type, this gives the payload length that readItem reads, with types 0 through
   * 53 accepted. A -1 entry means the length comes from an unsigned byte before the payload, and 0
   * means no payload, so itemData stays null. For example, type 2 gives 8 bytes, which matches the
   * two readInt calls in handleCommand, and type 7 gives 4 bytes, which matches data[0..3].
   */
  private static final byte[] operandSizes = new byte[]{0, 0, 8, 5, 0, -1, -1, 4, 0, 0, 0, 0, 0, 0, 0, -1, 4, 4, 4, 2, 0, 0, -1, 0, 0, 0, -1, 0, -1, -1, 0, 12, 0, 1, -1, 10, 2, 5, 1, -1, 8, -1, 2, 2, 9, -1, -1, -1, 0, 0, -1, 0, 2, -1};

  /**
   * Set from header flag bit 2, and checked together with focusable when a type 2 or 40 command
   * picks its refresh mode.
   */
  private boolean autoRefresh = false;
  private boolean focusable = false;
  /**
   * The init, enter and exit actions are codes taken from the last shorts of the header. The value
   * 0 means the matching fire method does nothing.
   */
  private short initAction = 0;
  private short enterAction = 0;
  private short exitAction = 0;

  /**
   * Parallel arrays filled in pairs by readHeader. A header with a count of 0 leaves the previous
   * arrays in place.
   */
  private short[] triggerActions;
  private short[] triggerKeys;
  private short[] menuActions;
  private short[] menuKeys;
  /**
   * Each slot's type is matched against the swipe direction in scrollContent: 1 for a drag with
   * positive dx, 2 for negative.
   */
  private byte[] slotTypes;
  private short[] slotActions;

  /**
   * Three parallel arrays that always have equal length because allocateItems replaces them
   * together. They stay null until a header with a non-zero child count is read, so itemCount
   * reports 0 until then.
   */
  private byte[] itemTypes = null;
  private short[] itemIds = null;
  private byte[][] itemData = null;

  /**
   * This default holds until readHeader overwrites it.
   */
  private short timeout = 660;
  private boolean pending = false;

  /**
   * Id of the child to focus after reading. The value 0 means none.
   */
  private short childIndex = 0;
  private boolean hasChildren = false;
  private boolean autoSubmit = false;

  /**
   * The owning canvas, which provides the logging, the screen stack, the display and the
   * application. Only invalidate checks it for null.
   */
  private GameCanvas container;

  static {
    String[] commandNames = new String[]{"NONE", "EXIT", "SUBMIT", "CHANGE_SCREEN", "CLOSE_DIALOG", "UNUSED", "OPEN_URL", "SELECT",
            "PAGE_DOWN", "PAGE_UP", "FOCUS_NEXT", "FOCUS_PREV", "CLICK", "CLEAR", "RECONNECT", "PERFORM_ACTION", "SUBMIT_PRESSED_KEY_CODE", "REMOTE_ACTION", "SUBMIT_PARENT", "PARENT_ACTION", "SCROLL_DOWN", "SCROLL_UP", "UPDATE_TEXT", "REPEAT_DOWN", "REPEAT_UP", "CANCEL_LOADING", "PERFORM_COMPONENT_COMMAND", "HAS_POINTER_EVENTS_CMD_CODE", "PERFORM_COMMAND_ON_PARENT", "PERFORM_CHILD_COMMAND", "GATEWAY_REDIRECTION", "SHOW_VIEW_FINDER", "TOP_VIEW_FINDER", "CLOSE_VIEW_FINDER", "CAPTURE_IMAGE", "UPLOAD_RESOURCE", "CANCEL_UPLOAD", "FLUSH_RESOURCE", "SET_GATEWAY_ADDRESSES", "GET_CONTACTS", "ENCRYPTED_SUBMIT", "NativeInput.OPEN", "NativeInput.OPEN", "NativeInput.COPY_FROM_INPUT_BOX", "NativeInput.COPY_TO_INPUT_BOX", "NativeInput.SUBMIT", "NativeInput.SET_TEXT"};
  }

  /**
   * Replaces all three arrays with new ones, so earlier entries are lost. That is why the update
   * path in readHeader keeps the old references before calling this. New itemData entries start as
   * null.
   */
  private final void allocateItems(int length) {
    this.itemTypes = new byte[length];
    this.itemIds = new short[length];
    this.itemData = new byte[length][];
  }


  public ActionMenu(GameCanvas container) {
    super();
    this.container = container;
  }

  public ActionMenu(int absoluteX, int absoluteY, GameCanvas container) {

    super(absoluteX, absoluteY);
    this.container = container;
  }

  /**
   * Reads the menu from the asset and focuses the initial child, if any.
   */
  public final void readFrom(Asset asset) {
    // ItemContainer's fields come first in the stream and the header follows directly, so the two
    // reads must stay in this order.
    super.readFrom(asset);
    readHeader(asset);
    Element target;
    if (this.childIndex != 0) {
      if ((target = findChild(this.childIndex)) != null) {
        ItemContainer.focusAlongPath(target, false);
      }
    }
    // select(true) runs only when some child actually received focus.
    if (getFocusedChild() != null) {
      select(true);
    }
  }

  /**
   * Applies an update read from the asset. A type of 3 also carries a new
   * menu header.
   */
  public final void readChildren(Asset asset) {
    // Positions are made relative while the fields are read and turned back to absolute
    // afterwards. The type byte chooses which fields readFieldsByType reads, and only type 3 has a
    // header after them.
    makePositionsRelative();
    byte type = asset.readByte();
    readFieldsByType(asset, type);

    if (type == 3) {
      readHeader(asset);
    }
    makePositionsAbsolute();

    Element target = null;
    // Focus moves only when the autoSubmit flag (bit 32) is set and childIndex is non-zero. The
    // current child is deselected before focus moves, and select(true) then runs in every case.
    if (this.autoSubmit && this.childIndex != 0) {
      if ((target = findChild(this.childIndex)) != null) {
        select(false);
        ItemContainer.focusAlongPath(target, true);
      }
    }
    select(true);
  }

  public final int getAbsoluteY() {
    return this.y;
  }


  /**
   * Returns 0 before any items are read, so that runAction can reject codes without touching null
   * arrays.
   */
  private int itemCount() {
    if (this.itemIds == null) { return 0; }
    return this.itemIds.length;
  }

  public final short getTimeout() {
    return this.timeout;
  }

  public final GameCanvas getViewState() {
    return this.container;
  }

  /**
   * The order of steps is fixed. The trigger bound to key code 0 runs on every press before
   * anything else, then the children get the key, then the trigger for the actual key. If a call
   * throws, the exception is logged with code 52 and false is returned, because handled is only
   * assigned when a call returns.
   */
  public final boolean onKeyPress(int keyCode) {
    boolean handled = false;
    try {
      handled = runTriggerAction(0);
      if (!handled) {
        handled = super.onKeyPress(keyCode);
      }
      if (!handled) {
        handled = runTriggerAction(keyCode);
      }
    } catch (Exception e) {
      this.container.log.logException((short) 52, null, e);
    }
    return handled;
  }

  public final boolean onKeyRepeat(int keyCode) {
    boolean handled;
    // menuKeys is scanned from the end without stopping, so every matching binding runs. The
    // result is the one from the lowest matching index.
    if (!(handled = super.onKeyRepeat(keyCode)) && this.menuKeys != null) {
      int i = this.menuKeys.length;
      while (--i >= 0) {
        if (this.menuKeys[i] == keyCode) {
          handled = runAction(this.menuActions[i]);
        }
      }
    }
    return handled;
  }

  /**
   * No drag distance is passed, so the swipe test (0 > 0) fails and only the repeated scroll runs.
   */
  public final void scrollBy(int amount, int repeat) {
    scrollContent(amount, 0, 0, repeat);
  }

  public final void scrollContent(int direction, int dragX, int dragY, int dragDirection) {
    int absDragX = Math.abs(dragX);
    // a mostly horizontal drag wider than a quarter of the width triggers a swipe action
    if (absDragX > Math.abs(dragY) && absDragX > (this.size >> 16) / 4) {

      short command = 0;
      int swipeDirection = (dragX > 0) ? 1 : 2;
      // The slots are searched from the end and the first match wins. With no slot, or a slot
      // action of 0, the code falls through to normal scrolling.
      if (this.slotTypes != null) {
        int j = this.slotTypes.length;
        while (--j >= 0) {
          if (this.slotTypes[j] == swipeDirection) {
            command = this.slotActions[j];
            break;
          }
        }
      }
      if (command != 0) {
        runAction(command);
        return;
      }
    }
    // A positive direction scrolls up by that amount and a negative one scrolls down by its
    // magnitude, repeated dragDirection times. A count of zero or less does nothing.
    if (direction != 0) {
      ItemContainer targetContainer = findFocusedContainer();
      int k = dragDirection;
      while (--k >= 0) {
        if (direction > 0) {
          targetContainer.scrollUp(direction, false);
        } else {
          targetContainer.scrollDown(-direction, false);
        }
      }
    }
  }

  public final void focusAt(int absoluteX, int absoluteY) {
    // hitTest gives back this menu when nothing else is hit, and in that case nothing is scrolled.
    // Otherwise the target's parent brings it into view.
    Element target = hitTest(absoluteX, absoluteY);
    if (target != this) {
      target.parent.ensureVisible(target);
    }
  }

  public final void activateAt(int absoluteX, int absoluteY, boolean cancel) {
    Element target = hitTest(absoluteX, absoluteY);
    // The focus update runs first. A link under the point is tried only when the event is not a
    // cancel and the focus update did not handle it, and a link code of 0 means there is no link.
    boolean handled = target.updateFocus(cancel);
    short command;
    if (!cancel && !handled) {
      if ((command = getLink(absoluteX, absoluteY)) != 0) {
        handled = runAction(command);
      }
      if (!handled) {
        // nothing handles a click outside the elements
      }
    }
  }

  public final boolean isPopup() {
    return this.focusable;
  }

  public final boolean isAtEdge() {
    return this.container.contains(this);
  }

  public final boolean isPending() {
    return this.pending;
  }

  public final boolean isExpandable() {
    return this.hasChildren;
  }

  /**
   * Only menuKeys are checked beyond ItemContainer's own keys. Trigger keys do not count here even
   * though onKeyPress runs them.
   */
  public final boolean hasKeyAction(int keyCode) {
    if (super.hasKeyAction(keyCode)) {
      return true;
    }
    if (this.menuKeys != null) {
      int i = this.menuKeys.length;
      while (--i >= 0) {
        if (keyCode == this.menuKeys[i]) {
          return true;
        }
      }
    }
    return false;
  }

  public final void fireInit() {
    if (this.initAction != 0) {
      runAction(this.initAction);
    }
  }

  public final void fireEnter() {
    if (this.enterAction != 0) {
      runAction(this.enterAction);
    }
  }

  public final void fireExit() {
    if (this.exitAction != 0) {
      runAction(this.exitAction);
    }
  }

  public final void refresh() {
    // The scroll state is updated before the focused element recomputes its bounds.
    updateScroll();
    findFocused().updateBounds();
  }


  /**
   * A linear search from the last item means that with duplicate codes the highest index wins.
   * Both failure cases log with codes 3 and 76 and return false.
   */
  public final boolean runAction(short actionCode) {
    int index = -1;
    if (itemCount() == 0) {
      this.container.log.logErrorText((short) 3, (short) 76, Integer.toString(actionCode));
      return false;
    }

    for (int i = itemCount(); --i >= 0; ) {
      if (actionCode == this.itemIds[i]) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      this.container.log.logErrorText((short) 3, (short) 76, "second case - " + actionCode);
      return false;
    }

    return handleCommand(this.itemTypes[index], this.itemData[index]);
  }

  public final boolean handleCommand(byte type, byte[] data) {
    boolean handled = false;
    switch (type) {
      // Both command types carry 8 bytes: two ints. Only type 40 adds the event to history. layout
      // fills the texts and input codes that go into the event.
      case 2:
      case 40: {
        Asset asset = new ByteBuffer(data);
        int parentTmpIndex = asset.readInt();
        int index = asset.readInt();
        boolean addToHistory = type == 40;

        ObjectList texts = new ObjectList();
        IntList inputCodes = new IntList();

        layout(texts, inputCodes, addToHistory);

        boolean refreshableFromServer;
        boolean forceUpdate;
        // When both focusable and autoRefresh are set, sendEvent pops the stack back to this menu
        // before dispatching and does not go home afterwards. Otherwise it goes home after
        // dispatching.
        if (this.focusable && this.autoRefresh) {
          forceUpdate = true;
          refreshableFromServer = false;
        } else {
          forceUpdate = false;
          refreshableFromServer = true;
        }

        this.sendEvent(parentTmpIndex, index, addToHistory, texts, inputCodes, refreshableFromServer, forceUpdate);

        handled = true;
        break;
      }
      case 4: {
        this.container.popTo(this);
        handled = true;
        break;
      }
      case 7: {
        // Builds a 32-bit key code from two big-endian pairs. For example, bytes 00 01 FF FE give
        // temp1 = 1 and temp2 & 0xFFFF = 0xFFFE, so the code is 0x1FFFE. The key then goes through
        // the full onKeyPress path, including triggers, and the result is ignored.
        int temp1 = (data[0] << 8) | (data[1] & 0xFF);
        int temp2 = (data[2] << 8) | (data[3] & 0xFF);
        temp1 <<= 16;
        temp1 |= temp2 & 0xFFFF;

        this.onKeyPress(temp1);
        handled = true;
        break;
      }
      case 28: {
        // forwards a command to the screen below this one
        Asset asset = new ByteBuffer(data);
        // The first payload byte is the command type for the screen directly below, and the
        // remaining bytes are that command's data.
        byte commandType = asset.readByte();

        GameCanvas gameCanvas = this.container;

        ActionMenu parentMenu = this;

        int finalParentTmpIndex = gameCanvas.indexOf(parentMenu);
        // A target exists only when this menu sits at index 1 or above. The command still counts
        // as handled when there is no target.
        ActionMenu dest = (finalParentTmpIndex > 0 && finalParentTmpIndex < gameCanvas.screenStack.size) ? gameCanvas.getScreen(finalParentTmpIndex - 1) : null;

        if (dest != null) {
          dest.handleCommand(commandType, asset.remainingBytes());
        }

        handled = true;
        break;
      }
      case 29: {
        Asset asset = new ByteBuffer(data);
        // Reads a dialog index as an int and a command code as a byte, then passes the remaining
        // bytes on unchanged.
        int dialogIndex = asset.readInt();

        byte commandCode = asset.readByte();
        this.container.sendMessage(this, dialogIndex, commandCode, asset.remainingBytes());

        handled = true;
        break;
      }
      case 31: {
        Asset asset = new ByteBuffer(data);

        // The fields are two booleans followed by five shorts. Only the last short is resolved
        // into a GameEvent.
        boolean autoMode = asset.readBoolean();
        boolean showUrl = asset.readBoolean();

        short textColor = asset.readShort();
        short frameColor = asset.readShort();
        short font = asset.readShort();
        short backgroundImage = asset.readShort();
        short msgOrUrl = asset.readShort();

        this.container.application.getViewFinder().setViewParams(autoMode, showUrl, textColor, frameColor, font, backgroundImage, GameEvent.resolve(this, msgOrUrl));

        handled = true;
        break;
      }
      case 32: {
        this.container.application.getViewFinder().reset();
        handled = true;
        break;
      }
      case 33: {
        Asset asset = new ByteBuffer(data);
        boolean inbrowser = asset.readBoolean();
        this.container.application.getViewFinder().setVisible(inbrowser);
        handled = true;
        break;
      }
      case 34: {
        Asset asset = new ByteBuffer(data);
        // The read order must match the payload exactly: int, string, palette int, then three
        // shorts that are each resolved to an event.
        int theme = asset.readInt();
        String storage = asset.readString();
        int temp1 = asset.readInt();
        short process = asset.readShort();
        short temp = asset.readShort();
        short temp2 = asset.readShort();

        GameCanvas stack = this.container;
        stack.resources.setPalette(temp1);
        stack.application.getViewFinder().setLabel(theme, storage, GameEvent.resolve(this, process), GameEvent.resolve(this, temp), GameEvent.resolve(this, temp2));

        handled = true;
        break;
      }
      case 41: {
        Asset asset = new ByteBuffer(data);

        String text = asset.readString();
        int modality = asset.readUnsignedShort();
        int messageId = asset.readInt();
        String storageUrl = asset.readString();
        String caption = asset.readString();
        short temp1 = asset.readShort();
        short pressedMessageId = asset.readShort();

        // If the dialog fails to show, the failure is logged with code 59 and the command stays
        // unhandled.
        try {
          this.container.display.showDialog(text, modality, messageId, storageUrl, GameEvent.resolve(this, temp1), caption, GameEvent.resolve(this, pressedMessageId));
          handled = true;
        } catch (Exception e) {
          container.log.logException((short) 59, null, e);
        }
        break;
      }
      case 42: {
        // copies the field's text to the surface, removing escape sequences
        EditField currentComponent = (EditField) findChild(ByteBuffer.readShortFrom(data));
        if (null == currentComponent) { break; }
        Display display = this.container.display;
        String tempString = currentComponent.value;
        StringBuffer stringBuilder = new StringBuffer(tempString.length());
        for (int i = 0; i < tempString.length(); i++) {
          char pre = tempString.charAt(i);

          // A backslash followed by '/' becomes a single backslash. The sequence backslash ':' is
          // dropped along with the next character, and any other character after a backslash is
          // dropped with it. For example, a\/b gives a\b, a\:xb gives ab, and a\nb gives ab. A
          // trailing lone backslash is copied as it is.
          if (pre == '\\' && i < tempString.length() - 1) {
            pre = tempString.charAt(++i);
            if (pre == '/') {
              stringBuilder.append('\\');
            } else if (pre == ':') {
              i++;
            }

          } else {
            stringBuilder.append(pre);
          }
        }
        display.setResult(stringBuilder.toString());
        handled = true;
        break;
      }
      case 43: {
        EditField currentComponent = (EditField) findChild(ByteBuffer.readShortFrom(data));
        if (null == currentComponent) { break; }
        Display display = this.container.display;
        // This is the reverse of type 42: the surface text is escaped, stored in the field, the
        // cursor goes to the end, and the frame is redrawn.
        String tempString = EditField.escapeBackslashes(display.getText());
        currentComponent.updateValue(tempString);
        currentComponent.setCursor(tempString.length());
        currentComponent.invalidate();
        this.container.renderFrame();
        handled = true;
        break;
      }
      case 44: {
        Asset asset = new ByteBuffer(data);

        int requiredScreenIndex = asset.readInt();
        byte flags = asset.readByte();
        int index = asset.readInt();

        ObjectList texts = new ObjectList();
        texts.add(this.container.display.getText());

        IntList inputCodes = new IntList();
        inputCodes.add(index);

        // The flag bits are 1 for history, 4 for going home after dispatch, and 2 for popping back
        // to this menu first. The parent index is 0, and the event carries one text and one input
        // code.
        this.sendEvent(0, requiredScreenIndex, (flags & 1) != 0, texts, inputCodes, (flags & 4) != 0, (flags & 2) != 0);
        handled = true;
        break;
      }
      case 45: {
        Asset asset = new ByteBuffer(data);
        String result = asset.readString();
        this.container.display.setResult(result);
        handled = true;
        break;
      }
      case 47: {
        Asset asset = new ByteBuffer(data);

        int requiredScreenIndex = asset.readInt();
        String url = asset.readString();
        // The discarded string still has to be read so that the two callback shorts are taken from
        // the right offset.
        asset.readString(); // unused

        short onSuccessCallback = asset.readShort();
        short onCancelCallback = asset.readShort();

        // The stack returns home before the upload is posted.
        this.container.goHome();
        AssetSink assetSink = this.container.application.getAssetSink();
        assetSink.post(url,
                requiredScreenIndex,
                GameEvent.resolve(this, onSuccessCallback),
                GameEvent.resolve(this, onCancelCallback));
        handled = true;
        break;
      }
      case 50: {
        Asset asset = new ByteBuffer(data);

        short callbackSuccess = asset.readShort();
        byte outputParameters = asset.readByte();
        short callbackFail = asset.readShort();
        String url = asset.readString();
        short onSuccessCallback = asset.readShort();
        short onCancelCallback = asset.readShort();

        this.container.goHome();
        AssetSink assetSink = this.container.application.getAssetSink();
        GameEvent resolvedCallbackSuccess = GameEvent.resolve(this, onSuccessCallback);
        GameEvent resolvedCallbackFail = GameEvent.resolve(this, onCancelCallback);
        // The three raw values travel inside event 69, which the application handles. Only the
        // last two callback codes are resolved as events.
        GameEvent outputEvent = new GameEvent(69);
        outputEvent.handler = this.container.application;
        outputEvent.shortArg = callbackSuccess;
        outputEvent.byteArg = outputParameters;
        outputEvent.shortArg2 = callbackFail;
        assetSink.post(url, resolvedCallbackSuccess, resolvedCallbackFail, outputEvent);

        handled = true;
        break;
      }
      case 53: {
        Asset asset = new ByteBuffer(data);
        String url = asset.readString();
        int value = asset.readInt();
        short onSuccessCallback = asset.readShort();
        short onCancelCallback = asset.readShort();
        short primaryCallback = asset.readShort();
        short secondaryCallback = asset.readShort();

        GameEvent resolvedCallbackSuccess = GameEvent.resolve(this, onSuccessCallback);
        GameEvent resolvedCallbackFail = GameEvent.resolve(this, onCancelCallback);
        GameEvent resolvedPrimary = GameEvent.resolve(this, primaryCallback);
        GameEvent resolvedSecondary = GameEvent.resolve(this, secondaryCallback);
        // Event 70 carries the int value, with the primary callback chained as next and the
        // secondary one as fallback. Here the callbacks are resolved before going home.
        GameEvent outputEvent = new GameEvent(70);
        outputEvent.handler = this.container.application;
        outputEvent.intArg = value;
        outputEvent.fallback = resolvedSecondary;
        outputEvent.next = resolvedPrimary;

        this.container.goHome();
        this.container.application.getAssetSink().post(url, resolvedCallbackSuccess, resolvedCallbackFail, outputEvent);

        handled = true;
        break;
      }
      default: {
        handled = super.handleCommand(type, data);
        break;
      }
    }
    return handled;
  }

  protected final int getMaxY() {
    ActionMenu nextScreen = null;
    int maxY = this.y + (short) size;
    // find the first screen above that reaches past the limit and stop at its top
    GameCanvas screenStack = this.container;
    // The limit starts at the canvas height.
    int limit = screenStack.height;
    int availableScreenY = 0;

    int screenIndex = screenStack.indexOf(this) + 1;


    // Only screens above this one in the stack are scanned, and the loop stops once the limit
    // reaches 0. If indexOf yields -1, the start index is 0 and the loop is skipped.
    for (; screenIndex > 0 && screenIndex < screenStack.screenStack.size && limit > 0; ) {
      nextScreen = screenStack.getScreen(screenIndex++);

      availableScreenY = nextScreen.y + (short) nextScreen.size;

      // A screen that reaches the current limit but starts above it lowers the limit to its top,
      // clamped at 0. For example, with a canvas height of 320, this menu at y 0 with height 300,
      // and a screen above at y 200 with height 120, the limit becomes 200 and the result is
      // min(300, 200) = 200.
      if (availableScreenY >= limit && nextScreen.y < limit) {
        limit = Math.max(nextScreen.y, 0);
      }

    }

    return Math.min(maxY, limit);
  }


  protected final int getMinY() {
    ActionMenu nextScreen = null;
    short minY = this.y;
    int maxY = 0;
    // find the screens above that cover the top area and stop below them
    GameCanvas screenStack = this.container;
    int nextScreenBottom = 0;

    int screenIndex = screenStack.indexOf(this) + 1;


    for (; screenIndex > 0 && screenIndex < screenStack.screenStack.size && maxY < screenStack.height; ) {
      nextScreen = screenStack.getScreen(screenIndex++);

      nextScreenBottom = nextScreen.y + (short) nextScreen.size;
      // A screen that starts at or above the current bound and ends below it pushes the bound down
      // to its bottom, capped at the canvas height. For example, screens at 0+40 and then 30+50
      // give 40 and then 80. The scan runs once, so a screen that is checked before the screen it
      // touches is not revisited.
      if (nextScreen.y <= maxY && nextScreenBottom > maxY) {
        maxY = Math.min(screenStack.height, nextScreenBottom);
      }
    }
    return Math.max(minY, maxY);
  }


  /**
   * As the root, this menu turns local coordinates into outer ones by adding only its own
   * position.
   */
  protected final int toParentX(int localX) {
    return this.x + localX;
  }

  protected final int toParentY(int localY) {
    return this.y + localY;
  }

  protected final ActionMenu getRoot() {
    return this;
  }

  protected final void updateBounds() {
  }

  final Log getLog() {
    return this.container.log;
  }

  final ExtensionAsset getApplication() {
    return this.container.application;
  }

  final Resources getResources() {
    return this.container.resources;
  }

  final Display getDisplay() {
    return this.container.display;
  }

  final void invalidate() {
    if (this.container != null) {
      // Marks the whole rectangle dirty, taking the width from the upper 16 bits of size and the
      // height from the lower 16 bits.
      this.container.markDirty(this.x, this.y, this.size >> 16, (short) this.size);
    }
  }

  final void fillArea(int dx, int dy, int width, int height) {
    // The rectangle is offset by this menu's position into canvas coordinates.
    this.container.markDirty(this.x + dx, this.y + dy, width, height);
  }

  final void drawTo(Surface surface, int[] transform) {
    super.draw(surface, 0, 0, transform);
  }

  /**
   * Encapsulates the loading of a single action item from the
   * specified byte data input at the specified index.
   *
   * @param in    the byte data input
   * @param index the index where to store the data
   */
  private void readItem(Asset in, int index) {
    // A bad index or type throws IllegalArgumentException before the arrays are written. For
    // example, type 5 has size -1, so a length byte such as 3 is read and then 3 bytes follow. A
    // length byte of 0 leaves itemData null.
    if (index < 0 || index >= this.itemIds.length) {
      throw new IllegalArgumentException("item index " + index);
    }
    this.itemIds[index] = in.readShort();
    byte opType = in.readByte();
    if (opType < 0 || opType >= operandSizes.length) {
      throw new IllegalArgumentException("item type " + opType);
    }
    this.itemTypes[index] = opType;
    short payloadSize = 0;
    if ((payloadSize = operandSizes[opType]) == -1) {
      payloadSize = in.readUnsignedByte();
    }
    if (payloadSize > 0) {
      byte[] data = new byte[payloadSize];
      in.readFully(data);
      this.itemData[index] = data;
      return;
    }
    this.itemData[index] = null;

  }


  private void readHeader(Asset asset) {
    // The flag bits are 1 focusable, 2 autoRefresh, 4 hasChildren, 8 pending, 16 update and 32
    // autoSubmit.
    byte code = asset.readByte();
    this.childIndex = asset.readShort(); // first child

    this.focusable = (code & 1) == 1;
    this.hasChildren = (code & 4) == 4;
    this.autoRefresh = (code & 2) == 2;
    this.pending = (code & 8) == 8;
    this.autoSubmit = (code & 32) == 32;

    int i = 0;

    short keyEventCount = asset.readUnsignedByte();
    if (keyEventCount > 0) {
      this.triggerKeys = new short[keyEventCount];
      this.triggerActions = new short[keyEventCount];
      for (i = 0; i < keyEventCount; i++) {

        // key, command
        this.triggerKeys[i] = asset.readShort();
        this.triggerActions[i] = asset.readShort();
      }
    }

    keyEventCount = asset.readUnsignedByte();
    if (keyEventCount > 0) {
      this.menuKeys = new short[keyEventCount];
      this.menuActions = new short[keyEventCount];
      for (i = 0; i < keyEventCount; i++) {

        this.menuKeys[i] = asset.readShort();
        this.menuActions[i] = asset.readShort();
      }
    }

    boolean update = (code & 16) == 16;

    // With a child count of 0 the items stay as they were, whatever the update flag says.
    int childCount = asset.readUnsignedShort();
    if (childCount > 0) {
      if (update) {
        // keep the existing items and overwrite only the listed ones
        short updateCount = asset.readShort();
        // The first min(new, old) entries are copied over, and then only the listed indices are
        // read again. For example, with 5 old items, a count of 7 and 2 updates, entries 5 and 6
        // keep id 0, type 0 and null data unless one of the updates names them. An update count of
        // 0 or less leaves the arrays untouched.
        if (updateCount > 0) {
          short[] tmpIds = this.itemIds;
          byte[] tmpTypes = this.itemTypes;
          byte[][] tmpData = this.itemData;

          allocateItems(childCount);
          int copyCount = Math.min(childCount, tmpIds.length);
          System.arraycopy(tmpIds, 0, this.itemIds, 0, copyCount);
          System.arraycopy(tmpTypes, 0, this.itemTypes, 0, copyCount);
          System.arraycopy(tmpData, 0, this.itemData, 0, copyCount);

          for (i = 0; i < updateCount; i++) {
            int tmpIndex = asset.readShort();
            readItem(asset, tmpIndex);
          }

        }
      } else {
        allocateItems(childCount);
        for (i = 0; i < childCount; i++) {
          readItem(asset, i);
        }
      }
    }

    // unused value
    asset.readUnsignedByte();

    i = 0;
    keyEventCount = asset.readUnsignedByte();
    if (keyEventCount > 0) {
      this.slotTypes = new byte[keyEventCount];
      this.slotActions = new short[keyEventCount];
      while (i < keyEventCount) {
        this.slotTypes[i] = asset.readByte();
        this.slotActions[i] = asset.readShort(); // type, destination
        i++;
      }
    }


    // The header ends with four shorts in this order: timeout, enter, init, exit.
    this.timeout = asset.readShort();
    this.enterAction = asset.readShort();
    this.initAction = asset.readShort();
    this.exitAction = asset.readShort();

  }

  private boolean runTriggerAction(int keyCode) {
    // The last matching binding wins and its result is returned. With no match the result is
    // false.
    if (this.triggerKeys != null) {
      int i = this.triggerKeys.length;

      while (--i >= 0) {
        if (this.triggerKeys[i] == keyCode) {
          return runAction(this.triggerActions[i]);
        }
      }
    }
    return false;
  }


  private void sendEvent(int parentTmpIndex, int index, boolean addToHistory, ObjectList texts, IntList inputCodes, boolean refreshable, boolean isReconnectEvent) {
    Element container = this.findFocused();
    // parentIndex is the upper 16 bits of the focused element's group, or 0 when nothing is
    // focused.
    int parentIndex = (container == null) ? 0 : (container.group >> 16);
    GameCanvas gameCanvas = this.container;
    // id of this menu's entry in the screen stack, searched from the top
    int finalParentTmpIndex = -1;
    // Searches the stack from the top and takes the id stored at the same index in idStack. The
    // value stays -1 when this menu is not on the stack.
    for (int i = gameCanvas.screenStack.size - 1; i >= 0; i--) {
      if (gameCanvas.getScreen(i) == this) {
        finalParentTmpIndex = gameCanvas.idStack.get(i);
        break;
      }
    }


    // The pop happens before dispatch and going home happens after it. Note that dispatchEvent
    // takes this menu's stack id first and the caller's parentTmpIndex third.
    if (isReconnectEvent) {
      this.container.popTo(this);
    }


    this.container.application.dispatchEvent(finalParentTmpIndex, index, parentTmpIndex, parentIndex, texts, inputCodes, addToHistory);


    if (refreshable) {

      this.container.goHome(); // go back to the forwarded screen
    }
  }


}
