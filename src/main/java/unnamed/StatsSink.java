package unnamed;

/**
 * Receives the statistics that event sources record.
 */
public interface StatsSink {
    /** Sends the recorded figures. */
    void sendStatistics();

    /** Counts one occurrence of the given key. */
    void count(int key);

    /** Stores a value under the given key. */
    void sendPair(int key, int value);
}
