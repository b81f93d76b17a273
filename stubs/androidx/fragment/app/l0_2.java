// Stand-in for the support library's FragmentManager, built on the framework's FragmentManager.
package androidx.fragment.app;

import android.app.Fragment;
import android.app.FragmentManager;

public final class l0_2 {
    public final FragmentManager manager;

    /** State saved: the activity has saved its instance state. */
    public boolean A;

    /** Stopped: the activity is stopped. */
    public boolean B;

    public l0_2(FragmentManager manager) {
        this.manager = manager;
    }

    /** Finds a fragment by its tag. */
    public q_2 x(String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        return fragment instanceof q_2 ? (q_2) fragment : null;
    }
}
