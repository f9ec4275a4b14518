package unnamed;

/**
 * Main canvas: keeps the screen stack, paints dirty regions with optional
 * transitions, routes touch input to the screens and reports layout changes
 * to the host.
 */
public final class GameCanvas extends GameEventSource {

	public final GameEventPump scheduler;
	final Display display;
	private final ExtensionAsset host;
	public final Resources resources;
	final int[][] tiles;
	final ExtensionAsset application;
	public final Log log;
	final Settings settings;
	private final StartListener listener;
	public ViewFinder overlay;
	final IntMap config;
	/** Memory reserved for the row buffer. */
	final Resources memory;
	/** Whether unscaled images are decoded by the display into the row buffer. */
	boolean useRowBuffer = true;
	int[] rowBuffer = null;
	int rowBufferSize = 40000;
	volatile int status = 0;
	// buffers
	public Surface buffer = null;
	public int[] pixels = null;
	public int pitch;
	public int height;
	private int width;
	private int lastWidth;
	private int lastHeight;
	/** Pending dirty rectangles; merged when every slot is in use. */
	private final int[][] dirtyRects;
	/** Number of used entries in {@link #dirtyRects}. */
	private int dirtyCount = 0;
	/** Union of all pending dirty rectangles. */
	private final int[] tmpRect = new int[6];
	/** When set, the next frame repaints every screen from the bottom of the stack. */
	private boolean needsRedraw = false;

	public final ObjectList screenStack = new ObjectList();
	private final int[] scratchRect = new int[6]; // addDirtyRect() working array
	/** Transition of the next frame (0 = none, 1 and 2 = slide, 3 = blend). */
	private int fadeType;

	/** Screen ids kept for the layout report. */
	private IntList savedIds = null;
	/** Screens kept for the layout report, parallel to {@link #savedIds}. */
	public ObjectList savedScreens = null;
	/** Set while a layout report waits for the timer menu to close. */
	private boolean restoring = false;

	/** Extra countdown steps shown by the timer menu (settings key 49). */
	volatile int displayMode = 3;

	/** Screen that received the current press. */
	private ActionMenu activeWidget;
	/** Time when the pointer was pressed. */
	private long pressTime;
	/** Number of drag events since last press. */
	private int dragCount = 0;
	/** Whether the current pointer sequence is a drag (exceeded touch slop). */
	private boolean dragging = false;
	/** Touch slop threshold in pixels (not positive = use height / 60). */
	public int touchSlop = -1;
	/** Y position at press. */
	private int downY;
	/** X position at press. */
	private int downX;
	/** Last drag Y position. */
	private int lastY;
	/** Palette handed to the screens when they draw. */
	final int[] palette;
	/** Screen ids, parallel to screenStack. */
	final IntList idStack = new IntList();
	/** Millisecond timestamp at construction (for elapsedMillis). */
	private final long startTime = System.currentTimeMillis();
	/** Cleared whenever {@link #mode} changes. */
	int[] cachedCells;
	/** Pending timer ID (-1 = none). */
	private volatile int timerId = -1;
	/** Timer timeout duration in ms (from settings key 48). */
	private volatile long timeoutMs = 5000L;
	/** Mode value received with command 38. */
	int mode = 0;
	/** Whether a large render cache was requested with command 38. */
	boolean largeBuffer = false;
	/** Render cache limit used while painting. */
	private int bufferSize = 40000;
	// animation
	private int fadeRemaining = 0;
	private boolean animating = false;
	/** Set once a screen other than id 0 has been pushed. */
	private boolean hasPendingSize = false;
	/** Set once the reference size for layout reports has been recorded. */
	private boolean sizeKnown = false;
	/** Milliseconds from the settings start time to the first shown screen (-1 = not yet). */
	private int startOffset = -1;

	private int homeId = 101;
	public int menuId = 65545;
	public int optionsId = 65544;
	public int helpId = 65547;

	public int lastKey = 0;
	public boolean active = false;
	public Long pendingTime = null;
	public Integer pendingKey = null;
	public int pendingFlags = 0;
	public Integer pendingCommand;

	/**
	 * Creates a new game canvas with all dependencies injected.
	 *
	 * @param log       message log sink
	 * @param resources screen and image source
	 * @param display   the device display
	 * @param application the application
	 * @param scheduler timer scheduler
	 * @param host      host bridge
	 * @param config    configuration values (palette, timeout, countdown steps)
	 * @param settings  settings store
	 * @param relay     event relay to subscribe to
	 * @param listener  optional listener (may be null)
	 */
	public GameCanvas(final Log log, final Resources resources, final Display display,
			final ExtensionAsset application, final GameEventPump scheduler, final ExtensionAsset host, final IntMap config,
			final Settings settings, final EventRelay relay, final StartListener listener) {
		this.log = log;
		this.display = display;
		this.resources = resources;
		this.application = application;
		this.scheduler = scheduler;
		this.host = host;
		this.settings = settings;
		this.listener = listener;
		this.config = config;
		this.memory = resources;

		this.dirtyRects = new int[3][];
		for (int i = dirtyRects.length; --i >= 0;) {
			this.dirtyRects[i] = new int[6];
		}

		// Palette entries 1 and 2 come from the config, black and white by default
		final Integer darkColor = config.get(27);
		final Integer lightColor = config.get(28);
		this.palette = new int[256];
		this.palette[0] = 2;
		this.palette[1] = darkColor == null ? 0xFF000000 : darkColor.intValue();
		this.palette[2] = lightColor == null ? 0xFFFFFFFF : lightColor.intValue();

		this.tiles = new int[256][];

		this.height = display.getHeight();
		this.width = display.getWidth();
		this.lastHeight = this.height;
		this.lastWidth = this.width;

		final Long timeout = config.getLong(48);
		if (timeout != null) {
			this.timeoutMs = timeout.longValue();
		}
		final Integer dm = config.get(49);
		if (dm != null) {
			this.displayMode = dm.intValue();
		}

		// The buffer is still null, so this always creates the first surface.
		this.resizeBuffer(false);

		// Subscribe to events
		this.attach(relay);
	}

	public final void finish(final boolean success) {
		if (this.pendingKey != null) {
			// pendingTime must be set whenever pendingKey is. Pending state is cleared whether or
			// not timing was sent.
			this.host.sendTiming((byte) 0, this.pendingKey.intValue(),
					(int) (System.currentTimeMillis() - this.pendingTime.longValue()), success);
		}
		this.clearPending();
	}

	public final boolean popIfCurrent(final int expectedId) {
		if (this.topId() == expectedId && this.topScreen().isPopup()) {
			this.popScreen(true);
			return true;
		}
		return false;
	}

	public final void popTo(final ActionMenu target) {
		// indexOf returns the stack size when the target is absent. In that case only the top
		// screen is popped.
		final int targetIndex = this.indexOf(target);
		// Screens above the target are popped without redraw, then the target itself is popped
		// with redraw.
		for (int i = this.screenStack.size - 1; i > targetIndex; --i) {
			this.popScreen(false);
		}
		this.popScreen(true);
	}

	public final void popCurrent(final boolean fold) {
		if (this.topScreen().isPopup()) {
			this.popScreen(fold);
		}
	}

	public final void scheduleScreen(final int delay) {
		// With a timer pending or a positive delay, the timer is cancelled and the given step is
		// shown. Otherwise step 0 is shown and the timeout timer starts.
		if (this.timerId >= 0 || delay > 0) {
			this.scheduler.cancel(this.timerId);
			this.showMenu(delay);
		} else {
			this.showMenu(0);
			this.startTimer();
		}
	}

	public final void switchTo(final int screenId) {
		final ActionMenu screen = this.resources.loadScreen(screenId, true);
		if (screen == null) {
			this.log.logErrorText((short) 5, (short) 21, Integer.toHexString(screenId));
		} else if (this.topId() != screenId) {
			if (!screen.isPopup()) {
				this.log.logErrorText((short) 3, (short) 130, String.valueOf(screenId));
			} else {
				this.pushScreen(screenId, screen, 0);
			}
		}
	}

	public final void goHome() {
		this.switchTo(this.homeId);
		if (this.overlay != null) {
			this.renderFrame();
			this.overlay.activate();
		}
	}

	public final void pushScreen(final int screenId, final ActionMenu screen, final int transition) {
		boolean clearWidthRef = true;
		// While a layout report is waiting, user screens are queued for it instead
		if (this.restoring) {
			if (screenId == this.homeId) {
				return;
			}
			if (!isSystemId(screenId)) {
				this.savedIds.add(screenId);
				this.savedScreens.add(screen);
				this.restoring = false;
				this.sendLayout(true);
				return;
			}
			clearWidthRef = false;
		}
		if (screenId != 0) {
			this.hasPendingSize = true;
		}
		if (screen.isPopup()) {
			this.replaceTop(screen, screenId);
			if (!screen.isPending()) {
				// A popup darkens the buffer under it unless it is pending.
				this.buffer.darken();
			}
			this.requestRedraw(0);
		} else {
			if (clearWidthRef) {
				this.savedIds = null;
				this.savedScreens = null;
			}
			ActionMenu savedTop = this.topScreen();
			final int savedId = this.topId();
			if (savedTop != null) {
				savedTop = null;
			}
			// A non-popup screen replaces the whole stack. Every screen gets its exit callback and
			// both parallel stacks are emptied together.
			for (int i = 0; i < this.screenStack.size; ++i) {
				this.getScreen(i).fireExit();
			}
			this.screenStack.clear();
			this.idStack.clear();
			this.pushScreenInternal(screen, screenId);
			if (savedTop == null) {
				this.requestRedraw(transition);
			} else {
				this.replaceTop(savedTop, savedId);
			}
		}
		if (this.host.getChannel() != null) {
			this.host.getChannel().setInterval(this.topScreen().getTimeout());
		}
	}

	public final void refreshIfNeeded() {
		if (!this.isHomeOrRoot()) {
			this.requestRedraw(0);
		}
	}

	public final int getType() {
		return 2;
	}

	/** Command codes accepted by {@link #loadState(int, Asset)}. */
	public final IntList saveState() {
		final IntList cmds = new IntList();
		cmds.add(16);
		cmds.add(50);
		cmds.add(38);
		cmds.add(52);
		return cmds;
	}

	public final Resources getResources() {
		return this.resources;
	}

	public final ActionMenu topScreen() {
		final int size = this.screenStack.size;
		return size == 0 ? null : (ActionMenu) this.screenStack.get(size - 1);
	}

	public final int topId() {
		return this.idStack.size() == 0 ? -1 : this.idStack.get(this.idStack.size() - 1);
	}

	public final void updateAll(final int tickValue) {
		if (!this.active) {
			return;
		}
		final int base = this.findBaseIndex();
		for (int i = 0; i < base; ++i) {
			final ActionMenu screen = this.getScreen(i);
			this.buffer.resetClip();
			screen.onAction(tickValue);
		}
		this.buffer.resetClip();
		for (int i = base; i < this.screenStack.size; ++i) {
			this.getScreen(i).onAction(tickValue);
		}
	}

	public final boolean isHomeOrRoot() {
		try {
			final int id = this.topId();
			// Id 100 is the timer menu pushed by showMenu.
			return id == this.homeId || id == 100;
		} catch (RuntimeException tr) {
			return false;
		}
	}

	public final boolean contains(final ActionMenu target) {
		final ObjectList stack = this.screenStack;
		for (int i = 0; i < stack.size; ++i) {
			if (stack.items[i].equals(target)) {
				return true;
			}
		}
		return false;
	}

	public final void loadState(final int cmd, final Asset data) {
		switch (cmd) {
		case 16: { // palette entries
			final int count = data.readShort();
			for (int i = 0; i < count; ++i) {
				final int index = data.readShort();
				final int color = data.readInt();
				// Entries outside the table are still read so the rest of the list stays aligned.
				if (index >= 0 && index < this.palette.length) {
					this.palette[index] = color;
				} else {
					this.log.logError((short) 2, (short) 20);
				}
			}
			break;
		}
		case 38: { // cache size flag and mode
			final boolean useLarge = (data.readByte() & 0x01) != 0;
			final int mode = data.readInt();
			if (this.largeBuffer != useLarge) {
				this.largeBuffer = useLarge;
				if (this.largeBuffer) {
					// Four bytes per pixel plus 10000. A 240x320 display gives 317200.
					this.bufferSize = (this.height * this.width << 2) + 10000;
				} else {
					this.bufferSize = 40000;
				}
			}
			if (this.mode != mode) {
				this.mode = mode;
				// The cached cells depend on the mode and must be rebuilt.
				this.cachedCells = null;
			}
			break;
		}
		case 50: { // image tiles
			for (int numImages = data.readShort(); --numImages >= 0;) {
				final int imageIdx = data.readShort();
				final int colorCount = data.readShort();
				// A negative colour count yields an empty table, so every index below counts as
				// invalid.
				final int[] imageData = new int[Math.max(colorCount, 0)];
				for (int i = 0; i < colorCount; ++i) {
					imageData[i] = data.readInt();
				}
				final int meta1 = data.readShort();
				final int meta2 = data.readShort();
				final int meta3 = data.readShort();
				final int meta4 = data.readShort();
				// Example: meta values 3, 1, 4 and 0 give 8 by 2, so 16 pixels.
				final int pixelCount = (meta1 + meta3 + 1) * (meta2 + meta4 + 1);
				// The pixel count is checked against the remaining input before anything is
				// allocated.
				if (pixelCount >= 0 && pixelCount <= data.remaining()) {
					final int[] cached = new int[pixelCount + 4];
					int cachePos = 0;
					// A stored tile holds the four meta values, then one colour per pixel.
					cached[cachePos++] = meta1;
					cached[cachePos++] = meta2;
					cached[cachePos++] = meta3;
					cached[cachePos++] = meta4;
					boolean valid = true;
					// each pixel is an index into the color table read above
					for (int left = pixelCount; --left >= 0;) {
						final int colorIdx = data.readShort();
						if (colorIdx >= 0 && colorIdx < imageData.length) {
							cached[cachePos++] = imageData[colorIdx];
						} else {
							valid = false;
							// Reading goes on after a bad index so the stream stays aligned for
							// the next image.
							cachePos++;
						}
					}
					if (valid && imageIdx >= 0 && imageIdx < this.tiles.length) {
						this.tiles[imageIdx] = cached;
					} else {
						this.log.logError((short) 2, (short) 20);
					}
				} else {
					this.log.logError((short) 2, (short) 20);
				}
			}
			break;
		}

		case 52: { // theme screen IDs
			this.homeId = data.readInt();
			this.menuId = data.readInt();
			this.optionsId = data.readInt();
			this.helpId = data.readInt();
			break;
		}

		default:
			this.log.logError((short) 2, (short) 110);
			break;
		}
	}

	public final void sendMessage(final ActionMenu sender, final int targetId, final byte code, final byte[] params) {
		// Only screens above the sender are searched. A sender not on the stack gives a start past
		// the end, so nothing is delivered.
		final int startIndex = this.indexOf(sender) + 1;
		for (int i = startIndex; i < this.screenStack.size; ++i) {
			if (targetId == this.idStack.get(i)) {
				this.getScreen(i).handleCommand(code, params);
				return;
			}
		}
	}

	public final void keyPressed(final int key) {
		this.lastKey = key;
		final ActionMenu top = this.topScreen();
		if (top != null) {
			try {
				// Exceptions from the screen are logged and not passed on.
				top.onKeyPress(key);
			} catch (Exception e) {
				this.log.logErrorText((short) 1, (short) 14, e.getMessage());
			}
		}
	}

	public final void keyRepeated(final int key) {
		final ActionMenu top = this.topScreen();
		if (top != null) {
			try {
				top.onKeyRepeat(key);
			} catch (Exception e) {
				this.log.logErrorText((short) 1, (short) 111, e.getMessage());
			}
		}
	}

	/**
	 * Renders one frame: repaints the dirty rectangles and runs the pending
	 * transition.
	 *
	 * <p>After a pop of an expandable screen all screens are painted from the
	 * bottom, darkening under screens that are not pending; otherwise painting
	 * starts at {@link #findBaseIndex()}.
	 */
	public final void renderFrame() {
		if (!this.active || this.dirtyCount <= 0 || this.screenStack.isEmpty()) {
			return;
		}
		boolean lg = false;
		int base;
		if (this.needsRedraw) {
			base = 0;
			lg = true;
			this.needsRedraw = false;
		} else {
			base = this.findBaseIndex();
		}
		final boolean textBg = lg;
		final int fullBase = base;
		if (this.resizeBuffer(false)) {
			// After a resize the whole surface becomes the only dirty rectangle.
			RectUtil.set(this.dirtyRects[0], 0, 0, this.width, this.height);
			RectUtil.copy(this.dirtyRects[0], this.tmpRect);
			this.dirtyCount = 1;
		}
		// Strip width of the slide transitions. With a width of 240 the strip is 30 and
		// fadeRemaining starts at 210. That gives seven shifted frames, then a final frame once it
		// reaches 0.
		final int halfCellWidth = this.width / 8;
		if (this.fadeType != 0) {
			final Surface surf = this.buffer;
			// The slide and blend code read spareBuffer, so it must exist before the swap.
			if (surf.spareBuffer == null) {
				surf.spareBuffer = new int[surf.pixelCount];
			}
			if (this.fadeType == 3) {
				this.fadeRemaining = 3;
			} else {
				this.fadeRemaining = this.buffer.width - halfCellWidth;
			}
			this.animating = true;
			this.buffer.swapBuffers();
		}
		for (int i = this.dirtyCount; --i >= 0;) {
			this.buffer.resetClip();
			final int[] rect = this.dirtyRects[i];
			this.buffer.setClip(rect[0], rect[1], rect[2], rect[3]);
			this.resources.setCacheLimit(this.bufferSize);
			for (int j = fullBase; j < this.screenStack.size; ++j) {
				final ActionMenu renderScreen = this.getScreen(j);
				// Only on a full repaint, each screen that is not pending first darkens what lies
				// beneath it.
				if (textBg && !renderScreen.isPending()) {
					this.buffer.darken();
				}
				renderScreen.drawTo(this.buffer, this.palette);
			}
			// Every painted rectangle is removed, so dirtyCount is 0 when the loop ends.
			--this.dirtyCount;
		}
		this.resources.setCacheLimit(40000);
		this.applyTransition(this.fadeType, halfCellWidth);
		this.resources.flush();
	}

	/**
	 * Reports a pointer drag.
	 *
	 * <p>A drag starts once the movement exceeds {@link #touchSlop}; while it
	 * stays over the screen that received the press, it is forwarded to that
	 * screen and counted.
	 *
	 * @param x horizontal position in pixels of the current drag point
	 * @param y vertical position in pixels of the current drag point
	 */
	public final void onDrag(final int x, final int y) {
		boolean dragThreshold;
		if (this.dragging) {
			dragThreshold = true;
		} else {
			final int dc = Math.abs(y - this.downY);
			final int dr = Math.abs(x - this.downX);
			// The default slop is height / 60, which is 8 pixels on a 480-pixel-tall display. Once
			// dragging is set it stays set until the next press or release.
			final int slop = this.touchSlop > 0 ? this.touchSlop
					: this.height / 60;
			this.dragging = dc > slop || dr > slop;
			dragThreshold = this.dragging;
		}
		if (dragThreshold && this.activeWidget != null) {
			if (this.activeWidget == this.findScreenAt(y)) {
				// Passes the movement since the last event, then the total x and y movement since
				// the press.
				this.activeWidget.scrollContent(this.lastY - y, this.downX - x, this.downY - y, 1);
				this.lastY = y;
				++this.dragCount;
			}
		}
	}

	/**
	 * Reports a press on the canvas and forwards it to the screen at the
	 * touch point.
	 *
	 * @param x horizontal position in pixels of the touch point
	 * @param y vertical position in pixels of the touch point
	 */
	public final void onPress(final int x, final int y) {
		this.pressTime = System.currentTimeMillis();
		this.lastY = y;
		this.downY = y;
		this.downX = x;
		this.dragging = false;
		this.dragCount = 0;
		this.activeWidget = this.findScreenAt(y);
		if (this.activeWidget != null) {
			this.activeWidget.focusAt(x, y);
		}
	}

	/**
	 * Reports a pointer release.
	 *
	 * <p>If a drag lasted at least 300 ms, the remaining movement is scrolled;
	 * when the release also comes within 500 ms, extra scroll steps are added
	 * for momentum. The release is then forwarded to the pressed screen.
	 *
	 * @param x horizontal position in pixels of the release point
	 * @param y vertical position in pixels of the release point
	 */
	public final void onRelease(final int x, final int y) {
		if (this.activeWidget != null) {
			if (this.activeWidget == this.findScreenAt(y)) {
				// Taken before the flags are reset at the end of the release.
				final boolean dragged = this.dragging;
				// Example: press at y 400, release at y 100 after 5 drag events within 300 to 500
				// ms. dragCount becomes 6 and smoothDelta 50, giving scrollBy(50, 3) and then
				// scrollBy(25, 6).
				if (this.dragging && System.currentTimeMillis() - this.pressTime >= 300L) {
					this.activeWidget.scrollBy(this.lastY - y, 1);
					if (System.currentTimeMillis() - this.pressTime < 500L) {
						++this.dragCount;
						final int smoothDelta = (this.downY - y) / this.dragCount;
						this.activeWidget.scrollBy(smoothDelta, this.dragCount >> 1);
						this.activeWidget.scrollBy(smoothDelta >> 1, this.dragCount);
					}
					this.lastY = y;
				}
				this.activeWidget.activateAt(x, y, dragged);
			}
		}
		this.dragging = false;
		this.activeWidget = null;
	}

	// ── private helpers ───────────────────────────────────────────────────────

	/**
	 * Pops the top screen. If {@code redraw} is true, the exposed screen is
	 * entered and a redraw is queued; with settings key 12 set to 1 the new
	 * top id is stored as well.
	 *
	 * <p>Popping an expandable screen forces a full repaint on the next frame.
	 */
	private void popScreen(final boolean redraw) {
		final ActionMenu top = this.topScreen();
		final int size = this.screenStack.size;
		// The maximum y of the screen below is taken before the pop. If it changes once that
		// screen is exposed, the screen is refreshed.
		final int textBg = size >= 2 ? getScreen(size - 2).getMaxY() : -1;
		if (top != null) {
			if (size > 0) {
				this.idStack.removeAt(size - 1);
				final ActionMenu exiting = (ActionMenu) this.screenStack.removeAt(size - 1);
				exiting.fireExit();
				if (redraw && size >= 2) {
					final ActionMenu exposed = this.getScreen(size - 2);
					exposed.fireEnter();
				}
			}
			final Integer dirty = this.settings.getConfig().get(12);
			if ((dirty != null && dirty.intValue() == 1) && redraw && size >= 2) {
				final int newTopId = this.topId();
				this.settings.storeScreen(newTopId);
			}
			// Removing an expandable screen uncovers area that findBaseIndex would skip, so the
			// next frame repaints from the bottom.
			if (size >= 2 && top.isExpandable()) {
				if (redraw) {
					final int newBg = getScreen(size - 2).getMaxY();
					if (newBg != textBg) {
						getScreen(size - 2).refresh();
					}
				}
				this.needsRedraw = true;
			}
		}
		if (redraw) {
			this.requestRedraw(0);
		}

		// The channel interval follows the timeout of the screen that is now on top.
		if (size >= 2 && this.host.getChannel() != null) {
			this.host.getChannel().setInterval(getScreen(size - 2).getTimeout());
		}
	}

	/**
	 * Handles a loaded screen. It is switched to when {@code isNewScreen} is
	 * set or its id matches the pending key; otherwise, with {@code updateBg},
	 * a stacked screen with the same id is replaced in place.
	 *
	 * @param screenId    the id of the incoming screen
	 * @param newScreen   the incoming screen
	 * @param isNewScreen whether to switch to the screen unconditionally
	 * @param updateBg    whether to replace a stacked screen with the same id
	 */
	public final void onEvent(final int screenId, final ActionMenu newScreen, final boolean isNewScreen,
			final boolean updateBg) {
		boolean replaced = false;
		boolean needRedraw = false;

		if ((isNewScreen) || (this.pendingKey != null) && this.pendingKey.intValue() == screenId) {
			final int flags = this.pendingFlags;
			// A switch from the home or timer screen ends pending timing as unsuccessful and
			// removes home first.
			if (this.isHomeOrRoot()) {
				this.finish(false);
				if (this.topId() == this.homeId) {
					this.popScreen(false);
				}
			}
			this.switchScreen(screenId, newScreen, flags);
			replaced = true;
			needRedraw = true;
			// The start offset is recorded only once. Event 7 and the listener fire only if there
			// are subscribers.
			if (this.startOffset == -1) {
				this.startOffset = (int) (System.currentTimeMillis() - this.settings.getStartTime());
				if (this.hasEvents()) {
					this.owner.sendPair(7, this.startOffset);
					if (this.listener != null) {
						this.listener.onStarted();
					}
				}
			}
		}
		if (updateBg && !replaced) {
			final int targetIdx = this.idStack.indexOf(screenId);
			if (targetIdx >= 0) {
				needRedraw = true;
				if (targetIdx < this.screenStack.size && targetIdx >= 0) {
					this.screenStack.items[targetIdx] = newScreen;
				} else {
					throw new IndexOutOfBoundsException();
				}
				this.requestRedraw(0);
			}
		}
		if (needRedraw) {
			this.resources.loadScreen(screenId, false);
		}
	}

	/** Requests a redraw if the top screen has the given id. */
	public final void refreshIfTop(final int expectedId) {
		if (this.topId() == expectedId) {
			this.requestRedraw(0);
		}
	}

	/**
	 * Handles a command: if it matches the pending command, posts event 46
	 * and logs the pending key.
	 */
	public final void onCommand(final int eventType) {
		if (this.pendingCommand != null && eventType == this.pendingCommand.intValue()) {
			if (this.hasEvents()) {
				this.owner.count(46);
			}
			// Expects pendingKey to be set whenever pendingCommand matches.
			this.log.logErrorText((short) 3, (short) 107, this.pendingKey.toString());
		}
	}

	/** Advances the timer menu, only while it is the top screen. */
	public final void handleTimer(final int delayMs) {
		if (this.topId() == 100) {
			this.scheduleScreen(delayMs);
		}
	}

	/** Event types posted by this canvas. */
	protected final int[] getEventTypes() {
		return new int[] { 7, 46 };
	}

	private void addDirtyRect(final int x, final int y, final int w, final int h, final int flags) {
		// All three slots are in use. The new rectangle is unioned with tmpRect, which covers
		// every pending rectangle, and the result replaces the whole list as a single entry. Slot
		// 1 is only scratch space here.
		if (this.dirtyCount == dirtyRects.length) {
			RectUtil.set(this.dirtyRects[1], x, y, w, h);
			RectUtil.union(this.tmpRect, this.dirtyRects[1], this.dirtyRects[0]);
			RectUtil.copy(this.dirtyRects[0], this.tmpRect);
			this.dirtyCount = 1;
		} else {
			RectUtil.set(this.dirtyRects[this.dirtyCount], x, y, w, h);
			boolean merged = false;
			if (this.dirtyCount == 0) {
				RectUtil.copy(this.dirtyRects[0], this.tmpRect);
			} else {
				// tmpRect grows to cover the new rectangle as well. It is copied to scratchRect
				// first so the union does not read and write the same array. scratchRect is then
				// free for the merge test below.
				RectUtil.copy(this.tmpRect, this.scratchRect);
				RectUtil.union(this.scratchRect, this.dirtyRects[this.dirtyCount], this.tmpRect);
				// merge with an existing rectangle when the union is at most 20% larger than both
				for (int ri = 0; ri < this.dirtyCount && !merged; ++ri) {
					RectUtil.union(this.dirtyRects[ri], this.dirtyRects[this.dirtyCount], this.scratchRect);
					// Merge rule: the union's area must be under 6/5 of the two areas added
					// together. Two 100x100 rectangles side by side give a 200x100 union of 20000,
					// which is under 24000, so they merge. Two far-apart ones give a much larger
					// union and take a new slot.
					if (this.scratchRect[3] * this.scratchRect[2] < (this.dirtyRects[ri][3] * this.dirtyRects[ri][2]
							+ this.dirtyRects[this.dirtyCount][3] * this.dirtyRects[this.dirtyCount][2]) * 6 / 5) {
						RectUtil.copy(this.scratchRect, this.dirtyRects[ri]);
						merged = true;
					}
				}
			}
			if (!merged) {
				++this.dirtyCount;
			}
		}
		// Only the last caller's transition is kept, so a plain markDirty after a transition
		// request cancels that transition.
		this.fadeType = flags;
	}

	/** Returns milliseconds since construction. */
	public final int elapsedMillis() {
		return (int) (System.currentTimeMillis() - this.startTime);
	}

	/** Marks a rectangle as dirty. */
	final void markDirty(final int x, final int y, final int w, final int h) {
		this.addDirtyRect(x, y, w, h, 0);
	}

	/**
	 * Pushes a screen, first popping the current top unless the new screen
	 * is expandable.
	 */
	public final void switchScreen(final int screenId, final ActionMenu screen, final int transition) {
		if (!screen.isExpandable()) {
			this.popCurrent(false);
		}
		this.pushScreen(screenId, screen, transition);
	}

	/**
	 * Recreates the back buffer if the surface dimensions changed.
	 *
	 * @return true if the buffer was recreated
	 */
	private boolean resizeBuffer(final boolean touchEvent) {
		final int newHeight = this.display.getHeight();
		final int newWidth = this.display.getWidth();
		// The reference size is taken once, on the first check after a non-root screen has been
		// pushed.
		if (this.hasPendingSize && !this.sizeKnown) {
			this.sizeKnown = true;
			this.lastWidth = newWidth;
			this.lastHeight = newHeight;
		}
		if (this.buffer != null && this.height == newHeight && this.width == newWidth) {
			return false;
		}
		final int totalPixels = newHeight * newWidth;
		this.height = newHeight;
		this.width = newWidth;
		// A buffer too small for the new size is dropped and the cache limit is raised to four
		// bytes per pixel. Otherwise it is passed to the new Surface.
		if (this.buffer != null && this.buffer.pixels.length < totalPixels) {
			this.buffer = null;
			this.resources.setCacheLimit(totalPixels << 2);
		}
		this.pixels = null;
		this.pitch = 0;
		this.buffer = new Surface(this.width, this.height, this.tiles, this.log, this.buffer);
		if (!touchEvent) {
			this.sendLayout(false);
		}
		if (this.largeBuffer) {
			this.bufferSize = (totalPixels << 2) + 10000;
		}
		return true;
	}

	/**
	 * Builds the timer menu: a logo image above a row of square buttons.
	 *
	 * @param selectedButton index of the current step, or -1 for buttons that
	 *                       each cycle through the steps
	 * @param buttonCount    number of buttons
	 * @param logoCellId     id of the logo image
	 * @return a new menu screen
	 */
	private ActionMenu createOverlay(final int selectedButton, final int buttonCount, final int logoCellId) {
		final CachedImage logo = this.resources.getImage(logoCellId);
		final int fixedMenuHeight = logo.getHeight();
		final int textWidth = logo.getWidth();
		final ActionMenu timerScreen = new ActionMenu(this.width, this.height, this);
		timerScreen.setGradientStart(1);
		timerScreen.setGradientEnd(1);
		// entries 253..255 are averages of the two base colors
		this.palette[254] = ((this.palette[2] & 0xfefefefe) >> 1) + ((this.palette[1] & 0xfefefefe) >> 1);
		this.palette[253] = ((this.palette[2] & 0xfefefefe) >> 1) + ((this.palette[254] & 0xfefefefe) >> 1);
		this.palette[255] = ((this.palette[1] & 0xfefefefe) >> 1) + ((this.palette[254] & 0xfefefefe) >> 1);
		final int gapCount = buttonCount - 1;
		// Buttons are one seventh of the logo width, spaced by two button widths and placed four
		// widths below the logo. A 140-wide logo gives 20-pixel buttons. Four of them span 200
		// pixels and are centred.
		final int buttonSize = textWidth / 7;
		final int gap1 = (buttonSize << 2);
		final int gap2 = (buttonSize << 1);
		final int textX = Math.max((this.width - textWidth) / 2, 0);
		// The logo's bottom edge sits at the vertical middle of the screen.
		final int textY = Math.max(this.height / 2 - fixedMenuHeight, 0);
		final Label logoLabel = new Label(textX, textY, textWidth, fixedMenuHeight);
		logoLabel.image = logoCellId;
		timerScreen.addChild(logoLabel);
		final int startX = Math.max((this.width - buttonCount * buttonSize - gapCount * gap2) / 2, 0);
		final int startY = textY + fixedMenuHeight + gap1;
		int curX = startX;
		for (int i = 0; i < buttonCount; ++i) {
			final Button btn = new Button(curX, startY, buttonSize, buttonSize);
			int armed = 255;
			// In cycling mode, button i shows colour 2 at step i and colour 255 at every other
			// step.
			if (selectedButton == -1) {
				if (i == 0) {
					armed = 2;
				}
				btn.colors = new int[buttonCount];
				for (int l = 0; l < buttonCount; ++l) {
					btn.colors[l] = i == l ? 2 : 255;
				}
			} else if (selectedButton == i) {
				// The current step fades through 255, 254 and 253 to colour 2. Earlier steps show
				// 2 and later ones 255.
				btn.colors = new int[] { 255, 254, 253, 2 };
			} else if (i < selectedButton) {
				armed = 2;
			}
			btn.setGradientStart(armed);
			btn.setGradientEnd(armed);
			timerScreen.addChild(btn);
			curX += buttonSize + gap2;
		}
		return timerScreen;
	}

	private void showMenu(final int selectedButton) {
		this.status = selectedButton;
		// The button count is displayMode + 4, so the default of 3 gives seven buttons. status
		// keeps the current step.
		this.pushScreen(100, this.createOverlay(selectedButton, this.displayMode + 4, 101), 0);
	}

	private void replaceTop(final ActionMenu screen, final int screenId) {
		if (this.topId() == screenId) {
			return;
		}
		final ActionMenu oldTop = this.topScreen();
		final int oldMaxY = oldTop.getMaxY();
		this.pushScreenInternal(screen, screenId);
		// When an expandable screen goes on top and the covered screen's maximum y changes, the
		// covered screen is refreshed.
		if (screen.isExpandable() && oldTop.getMaxY() != oldMaxY) {
			oldTop.refresh();
		}
	}

	/** Presents the buffer without a transition. */
	final void redrawFull() {
		// fadeRemaining is 0 outside a transition, so this presents a single frame.
		this.applyTransition(0, this.width);
	}

	private void applyTransition(final int transitionType, final int screenWidth) {
		this.buffer.swapBuffers();
		// Runs once when no transition is active. Otherwise it repaints in a loop until
		// fadeRemaining reaches 0 and animating is cleared.
		do {
			if (this.fadeRemaining == 0) {
				this.buffer.swapBuffers();
			} else {
				switch (transitionType) {
				case 1: { // shift left by one strip, fill the right edge from the spare buffer
					final Surface surf = this.buffer;
					final int fadeLeft = this.fadeRemaining;
					if (surf.spareBuffer != null) {
						// Copies columns width - fadeRemaining - strip onward from the spare
						// buffer into the right edge. With width 240 and strip 30 the first frame
						// takes columns 0..29, the next 30..59, and so on.
						int spareIdx = surf.width - fadeLeft - screenWidth;
						int dstIdx = surf.width - screenWidth;
						int srcIdx = screenWidth;
						int count = 0;
						final int row = surf.width - screenWidth;
						for (int y = 0; y < surf.height; ++y) {
							System.arraycopy(surf.pixels, srcIdx, surf.pixels, count, row);
							srcIdx += surf.width;
							count += surf.width;
							System.arraycopy(surf.spareBuffer, spareIdx, surf.pixels, dstIdx, screenWidth);
							spareIdx += surf.width;
							dstIdx += surf.width;
						}
					}
					break;
				}
				case 2: { // shift right by one strip, fill the left edge from the spare buffer
					final Surface surf = this.buffer;
					final int fadeLeft = this.fadeRemaining;
					if (surf.spareBuffer != null) {
						// The left edge is filled from spare columns starting at fadeRemaining,
						// which moves one strip lower each frame.
						int spareIdx = fadeLeft;
						int dstIdx = 0;
						int srcIdx = 0;
						int count = screenWidth;
						final int row = surf.width - screenWidth;
						for (int y = 0; y < surf.height; ++y) {
							System.arraycopy(surf.pixels, srcIdx, surf.pixels, count, row);
							srcIdx += surf.width;
							count += surf.width;
							System.arraycopy(surf.spareBuffer, spareIdx, surf.pixels, dstIdx, screenWidth);
							spareIdx += surf.width;
							dstIdx += surf.width;
						}
					}
					break;
				}
				case 3: { // blend
					// Step 1: darken the current pixels.
					int alpha = 256 / (this.fadeRemaining + 1);
					final Surface surf = this.buffer;
					final int alphaInv = 255 - alpha;
					final int[] old = surf.pixels;
					int row = surf.pixelCount;
					while (--row >= 0) {
						// Green is scaled apart from red and blue, so one multiply handles two
						// channels without carrying into each other. The alpha byte is kept
						// unchanged.
						final int color = old[row];
						old[row] = (color & 0xff00) * alphaInv >> 8 & 0xff00
								| (color & 0xff00ff) * alphaInv >> 8 & 0xff00ff | color & ~0xffffff;
					}
					// Step 2: blend the spare buffer over them.
					if (this.fadeRemaining != 3) {
						alpha = 256 - 85 * (this.fadeRemaining - 1) - alpha;
					}
					final int i = alpha + 1;
					final int j = 256 - i;
					final int[] px = surf.pixels;
					final int[] spare = surf.spareBuffer;
					if (spare != null) {
						int count = surf.pixelCount;
						while (--count >= 0) {
							final int clean = spare[count];
							final int pixel = px[count];
							// The mixed pixel is always written fully opaque.
							px[count] = (clean & 0xff00) * i + (pixel & 0xff00) * j >> 8 & 0xff00
									| (clean & 0xff00ff) * i + (pixel & 0xff00ff) * j >> 8 & 0xff00ff | 0xff000000;
						}
					}
					break;
				}
				default:
					break;
				}
			}
			this.pixels = this.buffer.pixels;
			this.pitch = this.buffer.pixelCount;
			this.display.repaint();
			if (this.animating) {
				if (this.fadeRemaining <= 0) {
					this.animating = false;
				} else if (transitionType == 3) {
					this.fadeRemaining--;
				} else {
					// Clamped at 0 so the next pass takes the swap-back branch and ends the loop.
					this.fadeRemaining -= screenWidth;
					if (this.fadeRemaining <= 0) {
						this.fadeRemaining = 0;
					}
				}
			}
		} while (this.animating);
	}

	/** Index of the lowest screen to paint: walks down past expandable screens. */
	public final int findBaseIndex() {
		ActionMenu top = this.topScreen();
		int i;
		// Stops at the first non-expandable screen from the top, or at index 0. Needs a non-empty
		// stack because the top screen is dereferenced.
		for (i = this.screenStack.size - 1; top.isExpandable() && i > 0; top = (ActionMenu) this.screenStack.get(--i)) {
		}
		return i;
	}

	public final ActionMenu getScreen(final int index) {
		return (ActionMenu) this.screenStack.get(index);
	}

	private ActionMenu findScreenAt(final int y) {
		// The hit search goes downward only through expandable screens and the first
		// non-expandable one below them. A screen is hit when minY <= y < maxY.
		for (int i = this.screenStack.size - 1; i >= 0; --i) {
			final ActionMenu screen = this.getScreen(i);
			if (y < screen.getMaxY() && y >= screen.getMinY()) {
				return screen;
			}
			if (!screen.isExpandable()) {
				break;
			}
		}
		return null;
	}

	final int indexOf(final ActionMenu screen) {
		for (int i = 0; i < this.screenStack.size; ++i) {
			if (this.getScreen(i) == screen) {
				return i;
			}
		}
		// A missing screen yields the size, not -1.
		return this.screenStack.size;
	}

	public final void requestRedraw(final int fadeType) {
		if (this.buffer != null) {
			this.addDirtyRect(0, 0, this.buffer.width, this.buffer.height, fadeType);
		}
	}

	/** Checks whether a screen ID is a "system" ID (not a user-viewable screen). */
	private static boolean isSystemId(final int screenId) {
		return screenId == 0 || screenId == 98 || screenId == 99 || screenId == 100
				|| screenId == 102;
	}

	/** Clears pending/key/command/time flags. */
	public final void clearPending() {
		// Also cancels the timer menu's countdown. timerId -1 marks it as stopped.
		this.pendingCommand = (this.pendingKey = null);
		this.pendingFlags = 0;
		this.pendingTime = null;
		// the timer menu stops counting
		this.scheduler.cancel(this.timerId);
		this.timerId = -1;
	}

	/** Starts the main timeout timer. */
	final void startTimer() {
		this.timerId = this.scheduler.schedule(new FrameAdvancer(this), this.timeoutMs);
	}

	/** Pushes a screen onto the stack without redraw management. */
	private void pushScreenInternal(final ActionMenu screen, final int screenId) {
		// A screen already on the stack is never added a second time.
		if (!this.contains(screen)) {
			if (this.screenStack.size > 0) {
				// The current top gets its init callback before it is covered.
				this.getScreen(this.screenStack.size - 1).fireInit();
			}
			this.screenStack.add(screen);
			this.idStack.add(screenId);
			screen.fireEnter();
		}
	}

	/** Waits until the surface size stays the same over one 150 ms poll, trying up to seven times. */
	private boolean waitForResize() {
		int prevWidth = this.width;
		int prevHeight = this.height;
		// At most seven polls of 150 ms each, about 1.05 s. An interrupted sleep uses up a try
		// without checking the size.
		for (int i = 0; i < 7; ++i) {
			try {
				Thread.sleep(150L);
			} catch (InterruptedException ex) {
				continue;
			}
			final int newHeight = this.display.getHeight();
			final int newWidth = this.display.getWidth();
			if (prevHeight == newHeight && prevWidth == newWidth) {
				return true;
			}
			prevHeight = newHeight;
			prevWidth = newWidth;
		}
		return false;
	}

	/**
	 * Reports the new layout to the host after the surface size changed.
	 *
	 * <p>Shows the timer menu and sends the size together with the user
	 * screens and their commands. While the home or timer screen is on top,
	 * the report waits until the next user screen is pushed.
	 */
	private void sendLayout(final boolean force) {
		// No report is sent until a non-root screen has been pushed and the reference size has
		// been recorded. This is also why the constructor's first resizeBuffer does not report.
		if (!this.hasPendingSize || !this.sizeKnown) {
			return;
		}
		if (!force && !this.waitForResize()) {
			return;
		}
		// Passing true stops resizeBuffer from calling back into this method.
		this.resizeBuffer(true);
		// Nothing to report if the size matches the last reported size and no screens are still
		// waiting from an earlier report.
		if (this.lastWidth == this.width && this.lastHeight == this.height
				&& this.savedScreens == null) {
			return;
		}
		final boolean needBackup = this.isHomeOrRoot() && this.savedIds == null;
		ObjectList savedScreens;
		IntList savedIds;
		if (this.savedScreens == null) {
			final int size = this.idStack.size();
			savedScreens = new ObjectList(size);
			savedIds = new IntList(size);
			for (int i = 0; i < size; ++i) {
				final int id = this.idStack.get(i);
				// Home and system screens are left out; only user screens go into the report.
				if (id != this.homeId && !isSystemId(id)) {
					savedScreens.add(this.screenStack.get(i));
					savedIds.add(id);
				}
			}
		} else {
			savedScreens = this.savedScreens;
			savedIds = this.savedIds;
		}
		int prevTop = -1;
		final int topId = this.topId();
		// One of the menu, options or help screens was on top. It is pushed again over the timer
		// menu so it stays visible.
		if (topId == this.optionsId || topId == this.menuId || topId == this.helpId) {
			prevTop = topId;
		}
		// Four buttons that each cycle through the steps, with image 102 as the logo.
		this.pushScreen(100, this.createOverlay(-1, 4, 102), 0);
		this.requestRedraw(0);
		if (prevTop != -1) {
			this.switchTo(prevTop);
		}
		this.savedIds = savedIds;
		this.savedScreens = savedScreens;
		// With the home or timer screen on top, the report is deferred. pushScreen queues the next
		// user screen and then calls this method with force set.
		if (needBackup || this.restoring) {
			this.restoring = true;
			return;
		}
		final int screenCount = this.savedIds.size();
		final Asset data = new ByteBuffer(40);
		// Message 51: width, height and screen count as shorts. Then, for each screen, its id as
		// an int, a short count of commands and the command strings.
		this.host.beginMessage((byte) 51, data);
		data.writeShort((short) this.width);
		data.writeShort((short) this.height);
		data.writeShort((short) screenCount);
		for (int i = 0; i < screenCount; ++i) {
			data.writeInt(this.savedIds.get(i));
			ActionMenu savedScreen;
			if ((savedScreen = (ActionMenu) this.savedScreens.get(i)) == null) {
				data.writeShort((short) 0);
			} else {
				final ObjectList commands = new ObjectList();
				savedScreen.layout(commands, null, false);
				final int handleCount = commands.size;
				data.writeShort((short) handleCount);
				for (int n = 0; n < handleCount; ++n) {
					final Object cmd = commands.get(n);
					data.writeString((String) cmd);
				}
			}
		}
		if (this.host.getChannel() != null) {
			this.host.getChannel().send(data);
		}
		this.lastWidth = this.width;
		this.lastHeight = this.height;
	}

	public final void onHide() {
		this.clearPending();
	}

	/** Forwards event data to a specific screen. */
	public final void forwardTo(final int targetId, final Asset data) {
		for (int i = this.screenStack.size; --i >= 0;) {
			if (this.idStack.get(i) == targetId) {
				this.getScreen(i).readChildren(data);
				return;
			}
		}
	}

	static void showTimerMenu(final GameCanvas canvas, final int selectedButton) {
		canvas.showMenu(selectedButton);
	}
}
