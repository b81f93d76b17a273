// Stand-in for appcompat's saved-state provider of an activity's delegate, built on a framework Bundle.
package e;

import android.os.Bundle;

public final class j_2 implements l_2.SavedStateProvider {
    public final l_2 activity;

    public j_2(l_2 activity) {
        this.activity = activity;
    }

    /** The delegate keeps no state of its own: its saved bundle is empty. */
    @Override
    public Bundle a() {
        return new Bundle();
    }
}
