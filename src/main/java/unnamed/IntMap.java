package unnamed;

import java.util.Hashtable;

/**
 * Map of int keys to int values, one or more a key: the configuration the
 * program reads and the statistics it keeps.
 */
public final class IntMap {
    private final Hashtable values = new Hashtable();

    /**
     * Stores the entries of the array, each written as key, count and that
     * many values; an entry replaces the one with the same key.
     */
    public final void load(int[] entries) {
        int i = 0;
        while (i < entries.length) {
            int key = entries[i];
            int count = entries[i + 1];
            int[] array = new int[count];
            System.arraycopy(entries, i + 2, array, 0, count);
            synchronized (values) {
                values.put(new Integer(key), array);
            }
            i += count + 2;
        }
    }

    /** Returns the first value of the key, or null. */
    public final Integer get(int key) {
        int[] array = getArray(key);
        return array == null || array.length == 0 ? null : new Integer(array[0]);
    }

    /** Returns the first value of the key as a long, or null. */
    public final Long getLong(int key) {
        Integer value = get(key);
        return value == null ? null : new Long(value.longValue());
    }

    /** Returns all values of the key, or null. */
    public final int[] getArray(int key) {
        synchronized (values) {
            return (int[]) values.get(new Integer(key));
        }
    }
}
