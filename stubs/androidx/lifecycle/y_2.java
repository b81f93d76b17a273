// Stand-in for the lifecycle library's Observer of a live value.
package androidx.lifecycle;

public interface y_2 {
    /** Called on the main thread with the new value. */
    void c(Object value);
}
