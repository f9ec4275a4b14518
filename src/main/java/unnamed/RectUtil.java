package unnamed;

/**
 * Operations on rectangles kept as {x, y, width, height} arrays.
 */
final class RectUtil {
    private RectUtil() {
    }

    static void set(int[] r, int x, int y, int w, int h) {
        r[0] = x;
        r[1] = y;
        r[2] = w;
        r[3] = h;
    }

    static void copy(int[] src, int[] dst) {
        System.arraycopy(src, 0, dst, 0, 4);
    }

    /** Stores the smallest rectangle that holds both a and b in out. */
    static void union(int[] a, int[] b, int[] out) {
        int left = Math.min(a[0], b[0]);
        int top = Math.min(a[1], b[1]);
        int right = Math.max(a[0] + a[2], b[0] + b[2]);
        int bottom = Math.max(a[1] + a[3], b[1] + b[3]);
        set(out, left, top, right - left, bottom - top);
    }
}
