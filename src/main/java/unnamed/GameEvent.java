package unnamed;

/**
 * An event for the UI thread, queued by {@link GameEventPump}; its type says
 * which of the fields it carries.
 */
public final class GameEvent {
    public int id;
    public final int type;
    public long dueTime;
    public ActionMenu receiver;
    public TimerTarget timerTarget;
    public Runnable task;
    public ExtensionAsset handler;
    public GameEvent next;
    public GameEvent fallback;
    public Asset asset;
    public Throwable error;
    public String text;
    public String[] strings;
    public byte[] bytes;
    public boolean flag;
    public boolean flag2;
    public byte byteArg;
    public short shortArg;
    public short shortArg2;
    public int intArg;
    public int intArg2;
    public int intArg3;
    public int intArg4;
    public long longArg;

    public GameEvent(int type) {
        this.type = type;
    }

    public GameEvent(int type, int arg) {
        this(type);
        this.intArg = arg;
    }

    public GameEvent(int type, int arg, int arg2) {
        this(type, arg);
        this.intArg2 = arg2;
    }

    public GameEvent(int type, int arg, byte flag) {
        this(type, arg);
        this.byteArg = flag;
    }

    public GameEvent(int type, long value, int arg, byte flag) {
        this(type, arg, flag);
        this.longArg = value;
    }

    public GameEvent(long value, byte[] data, int offset, byte flag) {
        this(51, value, offset, flag);
        this.bytes = data;
    }

    public GameEvent(int a, int b, int c, short d, short e, int f) {
        this(55, a, b);
        this.intArg3 = c;
        this.shortArg = d;
        this.shortArg2 = e;
        this.intArg4 = f;
    }

    public GameEvent(int type, String text) {
        this(type);
        this.text = text;
    }

    public GameEvent(int type, short level, short code, String text, long value) {
        this(type, text);
        this.shortArg2 = level;
        this.shortArg = code;
        this.longArg = value;
    }

    public GameEvent(short code, String text, Throwable error) {
        this(20, text);
        this.shortArg = code;
        this.error = error;
    }

    public GameEvent(int a, boolean b, String text, int c, byte[] data) {
        this(71, a, c);
        this.flag = b;
        this.text = text;
        this.bytes = data;
    }

    public GameEvent(int index, Asset asset) {
        this(4, 0, index);
        this.asset = asset;
    }

    public GameEvent(boolean flag, boolean flag2) {
        this(8);
        this.flag = flag;
        this.flag2 = flag2;
    }

    public GameEvent(boolean flag) {
        this(60);
        this.flag = flag;
    }

    public GameEvent(String[] strings) {
        this(67);
        this.strings = strings;
    }

    public GameEvent(Runnable task) {
        this(40);
        this.task = task;
    }

    public GameEvent(TimerTarget target, long dueTime, int id) {
        this(31);
        this.timerTarget = target;
        this.dueTime = dueTime;
        this.id = id;
    }

    /**
     * Returns an event that runs the given action of the menu.
     */
    public static GameEvent resolve(ActionMenu menu, short action) {
        GameEvent event = new GameEvent(62);
        event.receiver = menu;
        event.shortArg = action;
        return event;
    }

    public final boolean isDue() {
        return System.currentTimeMillis() >= dueTime;
    }
}
