// Stand-in for the activity library's ActivityResultLauncher: whoever registers a launch makes one.
package androidx.activity.result;

public interface d_2<I> {
    /** Launches with the input (an Intent, permissions, a pick-media request, …). */
    void o0(I input);
}
