package unnamed;

/**
 * A value shared between threads: a string, a number or a flag.
 */
final class ValueHolder {
    private Object value;
    private long number;

    ValueHolder(String value) {
        this.value = value;
    }

    ValueHolder(int number) {
        this.number = number;
    }

    ValueHolder(long number) {
        this.number = number;
    }

    final synchronized String getString() {
        return (String) value;
    }

    final synchronized void setObject(Object value) {
        this.value = value;
    }

    final synchronized long getLong() {
        return number;
    }

    final synchronized void setLong(long number) {
        this.number = number;
    }

    final synchronized boolean getBoolean() {
        return number != 0L;
    }

    final synchronized void setBoolean(boolean flag) {
        number = flag ? 1L : 0L;
    }
}
