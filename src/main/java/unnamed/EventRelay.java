/*
 * Relays statistics and config messages: it builds packets tagged 81 and decodes incoming type-81
 * messages. Command 1 of such a message loads a list of ints into config, and command 2 asks
 * target to send statistics. count and sendPair pass through to target, and recordElapsed and
 * recordMapping build their values before sending them through sendPair. The public state
 * registry, config and figures are shared with event sources, which register in state and read
 * config when attached.
 */
package unnamed;

public final class EventRelay {
    private final StatsSink target;
    private final long startTime;
    public final HandlerRegistry state = new HandlerRegistry();
    private final Log errorSink;
    final IntMap config;
    public final IntMap figures;
    public final StatsSink sink;

    public EventRelay(StatsSink sink, StatsSink target, Log errorSink, IntMap config, IntMap figures, long startTime) {
        this.sink = sink;
        this.target = target;
        this.errorSink = errorSink;
        this.config = config;
        this.figures = figures;
        this.startTime = startTime;
    }

    /**
     * Returns a new list holding only the tag 81, the same type that receive acts on.
     */
    public final IntList createPacket() {
        IntList list;
        (list = new IntList()).add(81);
        return list;
    }

    /**
     * Messages of any other type are ignored without logging; an unknown command or a negative
     * count is logged with codes 2 and 156.
     */
    public final void receive(int type, Asset in) {
        if (type == 81) {
            int command;
            switch (command = in.readInt()) {
                case 1: {
                    int count = in.readInt();
                    if (count < 0) {
                        this.errorSink.logErrorText((short) 2, (short) 156, Integer.toString(count));
                        return;
                    }
                    // The array grows with the values actually read rather than the announced count
                    int[] values = new int[Math.min(count, 64)];
                    for (int i = 0; i < count; i++) {
                        if (i == values.length) {
                            // Each growth at most doubles the array and never passes the count.
                            // Example: count 200 starts at 64, grows to 128 at i=64 and to 200 at
                            // i=128; a count of 0 loads an empty array.
                            int[] larger = new int[values.length + Math.min(count - values.length, values.length)];
                            System.arraycopy(values, 0, larger, 0, values.length);
                            values = larger;
                        }
                        values[i] = in.readInt();
                    }
                    this.config.load(values);
                    return;
                }
                case 2:
                    this.target.sendStatistics();
                    return;
                default:
                    this.errorSink.logErrorText((short) 2, (short) 156, Integer.toString(command));
                    break;
            }
        }
    }

    public final void count(int value) {
        this.target.count(value);
    }

    public final void sendPair(int a, int b) {
        this.target.sendPair(a, b);
    }

    public final void recordElapsed(int key) {
        // Elapsed milliseconds since the start time given to the constructor, cast to int.
        sendPair(key, (int) (System.currentTimeMillis() - this.startTime));
    }

    // Updates a call count, a running average and a maximum stored under three keys
    public final void recordMapping(int a, int b, int c, int d) {
        Integer count = this.figures.get(a);
        Integer average = this.figures.get(b);
        Integer peak = this.figures.get(c);
        // Example: count 3, average 10, peak 12, d=18 sends peak 18, average 10+8/4=12 and count
        // 4; integer division truncates, and if count or average is absent the average restarts at
        // d. Results only go out through sendPair; figures is not written here.
        int prevCount = count == null ? 0 : count.intValue();
        int newPeak = peak == null ? d : Math.max(d, peak.intValue());
        int newAverage = (average != null) && (count != null) ? average.intValue() + (d - average.intValue()) / (prevCount + 1) : d;
        sendPair(c, newPeak);
        sendPair(b, newAverage);
        sendPair(a, prevCount + 1);
    }
}
