package unnamed;

/**
 * Growable list of ints.
 */
public final class IntList {
    private int size;
    private int[] items;

    public IntList() {
        this(10);
    }

    public IntList(int capacity) {
        items = new int[capacity];
    }

    public final void add(int item) {
        if (size >= items.length) {
            int[] grown = new int[items.length + items.length * 75 / 100 + 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }

        items[size++] = item;
    }

    public final int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException();
        }

        return items[index];
    }

    public final int size() {
        return size;
    }

    public final void clear() {
        size = 0;
    }

    public final int indexOf(int item) {
        for (int index = 0; index < size; ++index) {
            if (items[index] == item) {
                return index;
            }
        }

        return -1;
    }

    public final int removeAt(int index) {
        int removed = get(index);
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        --size;
        return removed;
    }
}
