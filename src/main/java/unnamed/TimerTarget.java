package unnamed;

/**
 * Target of a timer scheduled with {@link GameEventPump#schedule(TimerTarget, long)}.
 */
public interface TimerTarget {
    /**
     * Called on the UI thread when the timer is due.
     *
     * @param timerId id returned when the timer was scheduled
     */
    void onTimeout(int timerId);
}
