// Stand-in for the activity library's ActivityResultCallback.
package androidx.activity.result;

public interface c_2 {
    /** Receives the result of a launch (a b_2, a permission map, a Uri, …). */
    void a(Object result);
}
