// Stand-in for the core library's Insets, built from the framework's android.graphics.Insets.
package x;

/**
 * Defines no equals or hashCode, so equal insets compare unequal here, unlike the core library's
 * Insets.
 */
public final class c_2 {
    public final int a; // left
    public final int b; // top
    public final int c; // right
    public final int d; // bottom

    public c_2(int left, int top, int right, int bottom) {
        a = left;
        b = top;
        c = right;
        d = bottom;
    }
}
