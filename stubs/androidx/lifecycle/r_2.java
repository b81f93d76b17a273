// Stand-in for the lifecycle library's LifecycleOwner: marks what an observer is bound to
// (the process, an activity or a fragment of the framework).
package androidx.lifecycle;

/**
 * Declares no getLifecycle, unlike the library's LifecycleOwner.
 */
public interface r_2 {
}
