// Stand-in for the support library's fragment transaction, built on the framework's FragmentTransaction.
package androidx.fragment.app;

import android.app.FragmentTransaction;

public final class a_2 {
    public final l0_2 manager;
    public final FragmentTransaction transaction;

    /** Reordering allowed. */
    public boolean o;

    public a_2(l0_2 manager) {
        this.manager = manager;
        this.transaction = manager.manager.beginTransaction();
    }

    /** Adds (op 1) or replaces with (op 2) a fragment in a container. */
    public void e(int containerId, q_2 fragment, String tag, int op) {
        if (fragment.getArguments() != fragment.f) fragment.setArguments(fragment.f);
        fragment.r = manager;
        if (op == 2) transaction.replace(containerId, fragment, tag);
        else transaction.add(containerId, fragment, tag);
    }

    /** Commits, losing no state unless allowed to. */
    public int d(boolean allowStateLoss) {
        transaction.setReorderingAllowed(o);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
