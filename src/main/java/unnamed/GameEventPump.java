/*
 * Runs one consumer thread that drains events posted by many producer methods and dispatches each
 * by its type code. Immediate events go to a FIFO queue; timer events from schedule go to
 * pendingQueue, sorted by due time, and a due timer is taken before any queued event. Handling
 * forwards each event to one of the log, screen, display, handler, sound, menu or remote sinks, or
 * to the GameCanvas controller. The queue object also locks pendingQueue and the held-key fields,
 * stateLock guards the input, hide and show timestamps, and idLock guards the id counter. After
 * every pass run renders a frame and synthesizes key-repeat events, so setController must be
 * called before run starts.
 */
package unnamed;

public final class GameEventPump extends GameEventSource implements Log, ConnectionListener, StatsSink, ExternalSink, TimerTarget, Runnable {
    private final Object stateLock = new Object();
    private final ExternalSink soundSink;
    public ExternalSink remoteSink = null;
    private final Display displaySink;
    /**
     * Set by event 61; the next time run is about to wait, it turns into waitingForReset and is
     * cleared.
     */
    private boolean suspended;
    /**
     * FIFO of events ready to handle; also the monitor run waits on and the lock for pendingQueue,
     * heldKey, keyDownTime and keyPressTime.
     */
    private final ObjectList queue = new ObjectList();
    private final Object idLock = new Object();
    private int idCounter = 0;
    private final StatsSink menuSink;
    private long lastInputTime = 0L;
    private long lastHideTime = 0L;
    private long keyPressTime = 0L;
    private long lastShowTime = 0L;
    private final Log logSink;
    private final ConnectionListener screenSink;
    /**
     * Zero means no key is held for repeating.
     */
    private int heldKey = 0;
    private long keyDownTime = 0L;
    private final ExternalSink handlerSink;
    public boolean running = false;
    /**
     * While true, the first non-log event resumes canvasSink, and onFinish events are dropped.
     */
    private boolean waitingForReset;
    private final Display canvasSink;
    /**
     * Timer events kept sorted by ascending dueTime; see schedule and pollEvent.
     */
    private final ObjectList pendingQueue = new ObjectList();
    public GameCanvas controller;

    public GameEventPump(Log logSink, ConnectionListener screenSink, Display displaySink, Display canvasSink, ExternalSink handlerSink, ExternalSink soundSink, StatsSink menuSink) {
        this.logSink = logSink;
        this.screenSink = screenSink;
        this.displaySink = displaySink;
        this.canvasSink = canvasSink;
        this.handlerSink = handlerSink;
        this.soundSink = soundSink;
        this.menuSink = menuSink;
        long currentTimeMillis = System.currentTimeMillis();
        this.lastInputTime = currentTimeMillis;
        this.lastHideTime = currentTimeMillis;
        this.lastShowTime = currentTimeMillis;
    }

    /**
     * notifyAll wakes run if it is waiting on the queue so the new event is handled without
     * waiting out the timeout.
     */
    public final void enqueue(GameEvent event) {
        synchronized (this.queue) {
            this.queue.add(event);
            this.queue.notifyAll();
        }
    }

    public final void sendStrings(String[] strings) {
        enqueue(new GameEvent(strings));
    }

    public final void sendEvent54() {
        enqueue(new GameEvent(54));
    }

    public final void sendEvent56() {
        enqueue(new GameEvent(56));
    }

    public final void sendData(long value, byte[] data, int offset, byte flag) {
        enqueue(new GameEvent(value, data, offset, flag));
    }

    public final void sendLongInt(long value, int arg, byte flag) {
        enqueue(new GameEvent(57, value, arg, flag));
    }

    public final void sendEvent53(long value, int arg, byte flag) {
        enqueue(new GameEvent(53, value, arg, flag));
    }

    public final void sendEvent52(long value, int arg, byte flag) {
        enqueue(new GameEvent(52, value, arg, flag));
    }

    public final void sendEvent58(int arg, byte flag) {
        enqueue(new GameEvent(58, arg, flag));
    }

    public final void sendFull(int a, int b, int c, short d, short e, int f) {
        enqueue(new GameEvent(a, b, c, d, e, f));
    }

    /**
     * Only pendingQueue is searched, so only timers from schedule can be cancelled, and only
     * before run polls them; -1 is never an issued id. Returns true once the first match is
     * removed.
     */
    public final boolean cancel(int id) {
        if (id != -1) {
            synchronized (this.queue) {
                int size = this.pendingQueue.size;
                for (int i = 0; i < size; i++) {
                    if (((GameEvent) this.pendingQueue.get(i)).id == id) {
                        this.pendingQueue.removeAt(i);
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    public final void onOpen() {
        enqueue(new GameEvent(1));
    }

    public final void onClose() {
        enqueue(new GameEvent(2));
    }

    public final void onConnected() {
        enqueue(new GameEvent(3));
    }

    public final void onReset() {
        enqueue(new GameEvent(7));
    }

    public final void onFlags(boolean a, boolean b) {
        enqueue(new GameEvent(a, b));
    }

    public final void onStart() {
        enqueue(new GameEvent(41));
    }

    public final int getErrorLevel() {
        return this.logSink.getErrorLevel();
    }

    public final int getType() {
        // This value is what attach registers the pump under and looks for in config key 45.
        return 1;
    }

    public final long getLastInputTime() {
        long time;
        // Reading under stateLock pairs with the locked writers, so a 64-bit time is never seen
        // half written.
        synchronized (this.stateLock) {
            time = this.lastInputTime;
        }
        return time;
    }

    public final long getLastHideTime() {
        long time;
        synchronized (this.stateLock) {
            time = this.lastHideTime;
        }
        return time;
    }

    public final long getLastShowTime() {
        long time;
        synchronized (this.stateLock) {
            time = this.lastShowTime;
        }
        return time;
    }

    public final int getInfoLevel() {
        return this.logSink.getInfoLevel();
    }

    public final void hideNotify() {
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (this.stateLock) {
            this.lastHideTime = currentTimeMillis;
        }
        enqueue(new GameEvent(33));
    }

    public final void sendRunnable(Runnable runnable) {
        enqueue(new GameEvent(runnable));
    }

    public final void keyPressed(int key) {
        long currentTimeMillis = System.currentTimeMillis();
        setInputTime(currentTimeMillis);
        // Both times start at the press, so repeats begin only once run sees more than 500 ms
        // since this moment; enqueue re-enters the queue lock it already holds.
        synchronized (this.queue) {
            this.heldKey = key;
            this.keyDownTime = currentTimeMillis;
            this.keyPressTime = this.keyDownTime;
            enqueue(new GameEvent(10, key));
        }
    }

    public final void clearKey() {
        synchronized (this.queue) {
            this.heldKey = 0;
        }
    }

    /**
     * Queues nothing itself; it only updates the repeat state that run checks after each pass.
     * With no key held it backdates keyDownTime by 501 ms so the next pass repeats at once, the
     * same key refreshes keyPressTime, and a different key stops repeating.
     */
    public final void keyRepeated(int key) {
        synchronized (this.queue) {
            if (this.heldKey == 0) {
                this.heldKey = key;
                this.keyPressTime = System.currentTimeMillis();
                this.keyDownTime = this.keyPressTime - 500L - 1L;
            } else if (key == this.heldKey) {
                this.keyPressTime = System.currentTimeMillis();
            } else {
                this.heldKey = 0;
            }
        }
    }

    public final void onMessage(int a, Asset b) {
        enqueue(new GameEvent(a, b));
    }

    public final void pointerDragged(int x, int y) {
        GameEvent gameEvent = new GameEvent(14, x, y);
        synchronized (this.queue) {
            // A drag event at the head of the queue is replaced by the newer one
            if ((!this.queue.isEmpty()) && (((GameEvent) this.queue.get(0)).type == gameEvent.type)) {
                // Only the head is checked: a drag deeper in the queue stays, and a head drag
                // removed here is re-added at the tail, behind any other events.
                this.queue.removeAt(0);
            }
            this.queue.add(gameEvent);
            this.queue.notifyAll();
        }
    }

    public final void pointerPressed(int x, int y) {
        // Presses count as input for getLastInputTime; releases and drags do not.
        setInputTime(System.currentTimeMillis());
        enqueue(new GameEvent(12, x, y));
    }

    public final void pointerReleased(int x, int y) {
        enqueue(new GameEvent(13, x, y));
    }

    public final void sendText64(int code, int value, String text) {

        GameEvent event = new GameEvent(64);
        event.intArg = code;
        event.intArg2 = value;
        event.text = text;
        enqueue(event);
    }

    public final void sendTextAt(String text, long time) {
        setInputTime(System.currentTimeMillis());
        GameEvent event = new GameEvent(65);
        event.longArg = time;
        event.text = text;
        enqueue(event);
    }

    public final void sendText68(String text) {
        enqueue(new GameEvent(68, text));
    }

    public final void sendText63(String text) {
        enqueue(new GameEvent(63, text));
    }

    public final void count(int value) {
        enqueue(new GameEvent(73, value));
    }

    public final void sendPair(int a, int b) {
        enqueue(new GameEvent(74, a, b));
    }

    public final void onFinish() {
        // Read without a lock while run writes these fields on its own thread.
        if (!this.suspended && !this.waitingForReset) {
            enqueue(new GameEvent(32));
        }
    }

    public final void logException(short level, String text, Throwable e) {
        // The stack trace is printed at once on the calling thread; the queued event is logged
        // later by run.
        if (this.logSink.getErrorLevel() > 0) {
            e.printStackTrace();
        }
        // With a fixed threshold of 1 the exception is queued whenever either the error or the
        // info level is at least 1.
        int threshold = 1;
        if (threshold <= Math.max(this.logSink.getErrorLevel(), this.logSink.getInfoLevel())) {
            enqueue(new GameEvent(level, text, e));
        }
    }

    public final void onData(int a, boolean b, String text, int c, byte[] data) {
        enqueue(new GameEvent(a, b, text, c, data));
    }

    public final void logError(short level, short code) {
        int threshold = level;
        // Example: level 2 with error level 1 and info level 3 is queued because 2 <= 3; with both
        // levels at 0 nothing is queued.
        if (threshold <= Math.max(this.logSink.getErrorLevel(), this.logSink.getInfoLevel())) {
            enqueue(new GameEvent(21, level, code, null, 0L));
        }
    }

    public final void logErrorText(short level, short code, String text) {
        int threshold = level;
        if (threshold <= Math.max(this.logSink.getErrorLevel(), this.logSink.getInfoLevel())) {
            enqueue(new GameEvent(22, level, code, text, 0L));
        }
    }

    public final void logErrorWithValue(short level, short code, String text, long value) {
        int threshold = level;
        if (threshold <= Math.max(this.logSink.getErrorLevel(), this.logSink.getInfoLevel())) {
            enqueue(new GameEvent(23, level, code, text, value));
        }
    }

    public final void enqueueFlag(boolean flag) {
        enqueue(new GameEvent(flag));
    }

    /**
     * Each pass waits if nothing is ready, polls one event, handles it or ticks the screens,
     * renders a frame and updates key repeat. The loop ends only once running is set false, and it
     * is checked at the top of each pass.
     */
    public final void run() {
        long waitTime;
        this.running = true;
        this.suspended = false;
        this.waitingForReset = false;
        while (this.running) {
            GameEvent event;
            try {
                synchronized (this.queue) {
                    // The suspended flag is sampled under the lock so the choice of timeout
                    // matches the state at the start of this pass.
                    boolean idle = this.suspended;
                    GameEventPump self = this;
                    // Wait until the next scheduled event is due, or longer when suspended
                    if (self.queue.isEmpty()) {
                        // 2592000000 ms is 30 days. The 150 ms cap otherwise keeps the loop
                        // ticking screens and rendering even with no events.
                        long maxWait = idle ? 2592000000L : 150L;
                        if (self.pendingQueue.isEmpty()) {
                            waitTime = maxWait;
                        } else if (!(event = (GameEvent) self.pendingQueue.get(0)).isDue()) {
                            long currentTimeMillis = System.currentTimeMillis();
                            // Example: a timer due in 40 ms with maxWait 150 waits 40 ms; a due
                            // timer or a non-empty queue waits 0.
                            waitTime = Math.min(event.dueTime - currentTimeMillis, maxWait);
                        } else {
                            waitTime = 0L;
                        }
                    } else {
                        waitTime = 0L;
                    }
                    long timeout = waitTime;
                    if (waitTime > 0L) {
                        // Suspension turns into waiting only when the thread is about to block,
                        // and clearing suspended means the next pass caps the wait at 150 ms
                        // again, so the long wait lasts at most one pass.
                        if (this.suspended) {
                            this.waitingForReset = true;
                            this.suspended = false;
                        }
                        // Returns early on notifyAll from enqueue, pointerDragged or schedule; a
                        // return with nothing ready just makes pollEvent return null.
                        this.queue.wait(timeout);
                    }
                }
                // Takes the queue lock again itself; anything added between the wait and this call
                // is simply picked up here.
                event = pollEvent();
                if (this.waitingForReset) {
                    // Log events do not end the waiting state
                    boolean wakes;
                    // An empty pass (null event) also leaves the waiting state unchanged.
                    if (event == null) {
                        wakes = false;
                    } else {
                        switch (event.type) {
                            case 23:
                            case 22:
                            case 21:
                            case 20:
                                wakes = false;
                                break;
                            default:
                                wakes = true;
                                break;
                        }
                    }

                    if (wakes) {
                        this.waitingForReset = false;
                        this.canvasSink.resume();
                    }
                }
                if (event == null) {
                    GameCanvas canvas;

                    // With no event, each screen from findBaseIndex to the top of the stack gets
                    // onAction with the canvas's elapsed milliseconds, but only while the canvas
                    // is active.
                    if ((canvas = this.controller).active && (!canvas.screenStack.isEmpty())) {
                        for (int index = canvas.findBaseIndex(); index < canvas.screenStack.size; index++) {


                            canvas.getScreen(index).onAction(canvas.elapsedMillis());
                        }
                    }
                } else {
                    GameEvent current = event;
                    GameEventPump self = this;
                    // An exception from any handler is logged with code 91 and the type as text,
                    // and the loop continues with the next event.
                    try {
                        switch (current.type) {
                            case 62:
                                if (current.receiver == null) {
                                    self.logSink.logErrorText((short) 2, (short) 71, "N");
                                    break;
                                }
                                current.receiver.runAction(current.shortArg);
                                break;
                            case 7:
                                // Statistics are counted through owner only after attach enabled
                                // supportedEvents. Keys used: type 1 to 10, 2 to 11, 3 to 12, 7 to
                                // 13, 8 to 14 and 32 to 21.
                                if (self.hasEvents()) {
                                    self.owner.count(13);
                                }
                                self.screenSink.onReset();
                                break;
                            case 3:
                                if (self.hasEvents()) {
                                    self.owner.count(12);
                                }
                                self.screenSink.onConnected();
                                break;
                            case 8:
                                if (self.hasEvents()) {
                                    self.owner.count(14);
                                }
                                self.screenSink.onFlags(current.flag, current.flag2);
                                break;
                            case 41:
                                self.screenSink.onStart();
                                break;
                            case 4:
                                self.screenSink.onMessage(current.intArg2, current.asset);
                                break;
                            case 32:
                                if (self.hasEvents()) {
                                    self.owner.count(21);
                                }
                                self.screenSink.onFinish();
                                break;
                            case 1:
                                if (self.hasEvents()) {
                                    self.owner.count(10);
                                }
                                self.screenSink.onOpen();
                                break;
                            case 2:
                                if (self.hasEvents()) {
                                    self.owner.count(11);
                                }
                                self.screenSink.onClose();
                                break;
                            case 33:
                                self.displaySink.hideNotify();
                                break;
                            case 31: {
                                // The time taken by onTimeout goes to recordMapping as count key
                                // 19, average key 18 and peak key 20.
                                long currentTimeMillis = System.currentTimeMillis();
                                current.timerTarget.onTimeout(current.id);
                                if (self.hasEvents()) {
                                    int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
                                    self.owner.recordMapping(19, 18, 20, elapsed);
                                }
                                break;
                            }
                            case 40: {
                                // Same timing for queued runnables, under count key 16, average
                                // key 15 and peak key 17.
                                long currentTimeMillis = System.currentTimeMillis();
                                current.task.run();
                                if (self.hasEvents()) {
                                    int elapsed = (int) (System.currentTimeMillis() - currentTimeMillis);
                                    self.owner.recordMapping(16, 15, 17, elapsed);
                                }
                                break;
                            }
                            case 10:
                                // Input events are dropped while no controller is set.
                                if (self.controller != null) {
                                    self.controller.keyPressed(current.intArg);
                                }
                                break;
                            case 11:
                                if (self.controller != null) {
                                    self.controller.keyRepeated(current.intArg);
                                }
                                break;
                            case 12:
                                if (self.controller != null) {
                                    self.controller.onPress(current.intArg, current.intArg2);
                                }
                                break;
                            case 13:
                                if (self.controller != null) {
                                    self.controller.onRelease(current.intArg, current.intArg2);
                                }
                                break;
                            case 14:
                                if (self.controller != null) {
                                    self.controller.onDrag(current.intArg, current.intArg2);
                                }
                                break;
                            case 72:
                                // Types 72, 73 and 74 are queued by this class's own
                                // sendStatistics, count and sendPair, so those calls reach
                                // menuSink later, on this thread.
                                self.menuSink.sendStatistics();
                                break;
                            case 73:
                                self.menuSink.count(current.intArg);
                                break;
                            case 74:
                                self.menuSink.sendPair(current.intArg, current.intArg2);
                                break;
                            case 67:
                                self.soundSink.sendStrings(current.strings);
                                break;
                            case 71:
                                self.screenSink.onData(current.intArg, current.flag, current.text, current.intArg2, current.bytes);
                                break;
                            case 51:
                                // Types 51 to 58 come from the matching send methods of this class
                                // and reach remoteSink on this thread.
                                self.remoteSink.sendData(current.longArg, current.bytes, current.intArg, current.byteArg);
                                break;
                            case 55:
                                self.remoteSink.sendFull(current.intArg, current.intArg2, current.intArg3, current.shortArg, current.shortArg2, current.intArg4);
                                break;
                            case 57:
                                self.remoteSink.sendLongInt(current.longArg, current.intArg, current.byteArg);
                                break;
                            case 53:
                                self.remoteSink.sendEvent53(current.longArg, current.intArg, current.byteArg);
                                break;
                            case 52:
                                self.remoteSink.sendEvent52(current.longArg, current.intArg, current.byteArg);
                                break;
                            case 58:
                                self.remoteSink.sendEvent58(current.intArg, current.byteArg);
                                break;
                            case 54:
                                self.remoteSink.sendEvent54();
                                break;
                            case 56:
                                self.remoteSink.sendEvent56();
                                break;
                            case 60:
                                if (self.controller != null) {
                                    self.controller.active = current.flag;
                                }
                                break;
                            case 61:
                                // Takes effect when run next computes a wait, not immediately.
                                self.suspended = true;
                                break;
                            case 64:
                                self.handlerSink.sendText64(current.intArg, current.intArg2, current.text);
                                break;
                            case 68:
                                self.handlerSink.sendText68(current.text);
                                break;
                            case 63:
                                self.handlerSink.sendText63(current.text);
                                break;
                            case 65:
                                self.handlerSink.sendTextAt(current.text, current.longArg);
                                break;
                            case 69:
                                current.handler.getChannel().send(current.shortArg, new ByteBuffer(current.bytes), current.byteArg, current.shortArg2);
                                break;
                            case 66:
                                try {
                                    // measure gives the offset and length written; the destination
                                    // comes from next.intArg. On success next.next is queued, on
                                    // failure next.fallback is queued after logging code 151.
                                    int[] bounds = current.handler.measure(current.bytes);
                                    current.handler.getSink().write(current.next.intArg, current.bytes, bounds[0], bounds[1]);
                                    self.enqueue(current.next.next);
                                } catch (Exception e) {
                                    self.logSink.logException((short) 151, "", e);
                                    self.enqueue(current.next.fallback);
                                }
                                break;
                            case 70:
                                try {
                                    // Like type 66 but uses this event's own intArg, next and
                                    // fallback, and logs code 152 on failure.
                                    byte[] data = current.bytes;
                                    int[] bounds = current.handler.measure(data);
                                    current.handler.getSink().write(current.intArg, data, bounds[0], bounds[1]);
                                    self.enqueue(current.next);
                                } catch (Exception e) {
                                    self.logSink.logException((short) 152, "", e);
                                    self.enqueue(current.fallback);
                                }
                                break;
                            case 20:
                                self.logSink.logException(current.shortArg, current.text, current.error);
                                break;
                            case 21:
                                self.logSink.logError(current.shortArg2, current.shortArg);
                                break;
                            case 22:
                                self.logSink.logErrorText(current.shortArg2, current.shortArg, current.text);
                                break;
                            case 23:
                                self.logSink.logErrorWithValue(current.shortArg2, current.shortArg, current.text, current.longArg);
                                break;
                            default:
                                // Unknown types are logged with code 70 and the type as the value.
                                self.logSink.logErrorWithValue((short) 2, (short) 70, null, current.type);
                                break;
                        }
                    } catch (Exception ex) {
                        self.logSink.logException((short) 91, Integer.toString(current.type), ex);
                    }
                }

                // Renders after every pass, whether or not an event was handled.
                this.controller.renderFrame();
                synchronized (this.queue) {
                    // Generate repeat events while a key stays held on a screen that accepts it
                    boolean repeats;
                    if (this.heldKey != 0) {
                        long now = System.currentTimeMillis();
                        GameCanvas canvas = this.controller;

                        int key = this.heldKey;



                        ActionMenu menu;
                        repeats = (menu = canvas.topScreen()) != null ? menu.hasKeyAction(key) : false;
                        // Repeating stops when the top screen has no action for the key or
                        // keyRepeated has not refreshed it within 1500 ms. Otherwise, after 500 ms
                        // since keyDownTime, one type 11 event is queued per pass. Example: press
                        // at 0, keyRepeated at 1000, pass at 1200 gives 200 <= 1500 and 1200 >
                        // 500, so it repeats; at 2600 with no refresh, 1600 > 1500 clears the key.
                        if ((!repeats) || (now - this.keyPressTime > 1500L)) {
                            this.heldKey = 0;
                        } else if (now - this.keyDownTime > 500L) {
                            enqueue(new GameEvent(11, this.heldKey));
                        }
                    }
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the loop alive after any failure, and a failure while
                // logging is dropped.
                try {
                    this.logSink.logException((short) 71, t.toString(), t);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Inserts after every event with an equal or earlier due time, so equal times keep scheduling
     * order. Example: due times 100, 200, 200, 300 with a new 200 insert at index 3, shifting 300
     * right. notifyAll makes run recompute its wait. Returns the id for cancel.
     */
    public final int schedule(TimerTarget target, long delay) {
        long dueTime = System.currentTimeMillis() + delay;
        GameEvent event = new GameEvent(target, dueTime, nextId());
        synchronized (this.queue) {
            if (this.pendingQueue.isEmpty()) {
                this.pendingQueue.add(event);
            } else {
                // Keep the pending events sorted by due time
                int size = this.pendingQueue.size;
                int index;
                for (index = 0; index < size && event.dueTime > ((GameEvent) this.pendingQueue.get(index)).dueTime; index++) {
                }
                ObjectList list = this.pendingQueue;
                if ((index < 0) || (index > list.size)) {
                    throw new IndexOutOfBoundsException();
                }
                if (list.size >= list.items.length) {
                    list.grow();
                }

                for (int slot = list.size; slot > index; slot--) {
                    list.items[slot] = list.items[(slot - 1)];
                }
                list.items[index] = event;
                list.size += 1;
            }
            this.queue.notifyAll();
        }
        return event.id;
    }

    public final void sendStatistics() {
        enqueue(new GameEvent(72));
    }

    private void setInputTime(long time) {
        synchronized (this.stateLock) {
            this.lastInputTime = time;
        }
    }

    public final void setController(GameCanvas controller) {
        this.controller = controller;
    }

    public final void showNotify() {
        // The redraw is queued as a runnable so it runs on the pump thread and is timed like other
        // type 40 events.
        long currentTimeMillis = System.currentTimeMillis();
        synchronized (this.stateLock) {
            this.lastShowTime = currentTimeMillis;
        }
        sendRunnable(new ShowNotifyTask(this));
    }

    public final void submitEvent(GameEvent event) {
        // Unlike enqueue, this also counts as user input for getLastInputTime.
        setInputTime(System.currentTimeMillis());
        enqueue(event);
    }

    public final void onTimeout(int x) {
    }

    protected final int[] getEventTypes() {
        // The types enabled on this pump when attach finds its type under config key 45.
        return new int[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};
    }

    private GameEvent pollEvent() {
        synchronized (this.queue) {
            // A due timer wins over the FIFO head; null means nothing is ready.
            if ((this.pendingQueue.isEmpty()) || (!((GameEvent) this.pendingQueue.get(0)).isDue())) {
                if (!this.queue.isEmpty()) {
                    return (GameEvent) this.queue.removeAt(0);
                }
                return null;
            }
            return (GameEvent) this.pendingQueue.removeAt(0);
        }
    }

    private int nextId() {
        int id;
        synchronized (this.idLock) {
            // Ids start at 1 and wrap to 0 after Integer.MAX_VALUE, so -1, which cancel treats as
            // no id, is never issued.
            if (++this.idCounter < 0) {
                this.idCounter = 0;
            }
            id = this.idCounter;
        }
        return id;
    }
}
