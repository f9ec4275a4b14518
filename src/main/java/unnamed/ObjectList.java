/*
 * A growable array of Objects whose public size and items fields let callers read the storage
 * directly. Only the first size slots hold entries; slots freed by clear and removeAt are nulled.
 * The array grows by 75% when add finds it full.
 */
package unnamed;

public final class ObjectList {
    public int size;
    public Object[] items;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity) {
        items = new Object[capacity];
    }

    /**
     * Grows only when every slot is taken, so items[size] is then always free.
     */
    public final void add(Object item) {
        if (size >= items.length) {
            grow();
        }

        items[size] = item;
        ++size;
    }

    public final void clear() {
        // Nulls the used slots so the array holds no leftover references.
        for (int index = 0; index < size; ++index) {
            items[index] = null;
        }

        size = 0;
    }

    public final Object get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        return items[index];
    }

    /**
     * Returns the first index whose entry equals the item by the entry's equals, or -1 when none
     * does.
     */
    public final int indexOf(Object item) {
        for (int index = 0; index < size; ++index) {
            if (items[index].equals(item)) {
                return index;
            }
        }

        return -1;
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * Shifts later entries left by one and nulls the freed last slot; e.g. removing index 1 of 4
     * moves entries 2 and 3 to 1 and 2.
     */
    public final Object removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        Object removed = items[index];

        for (int i = index + 1; i < size; ++i) {
            items[i - 1] = items[i];
        }

        --size;
        items[size] = null;
        return removed;
    }

    /**
     * Adds 75% rounded down, at least one slot: 10 becomes 17, 1 becomes 2, 0 becomes 1.
     */
    public final void grow() {
        int capacity = items.length;
        if ((capacity += capacity * 75 / 100) == items.length) {
            ++capacity;
        }

        Object[] grown = new Object[capacity];
        System.arraycopy(items, 0, grown, 0, size);
        items = grown;
    }
}
