// Stand-in for the lifecycle library's DefaultLifecycleObserver: the process lifecycle calls
// g when the app comes to the foreground and f when it goes to the background.
package androidx.lifecycle;

public interface d_2 {
    default void a(r_2 owner) {}

    default void b(r_2 owner) {}

    default void c(r_2 owner) {}

    default void e(r_2 owner) {}

    /** The app went to the background: its last activity stopped. */
    default void f(r_2 owner) {}

    /** The app came to the foreground: its first activity started. */
    default void g(r_2 owner) {}
}
