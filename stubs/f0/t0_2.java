// Stand-in for the core library's ViewCompat default insets handling, built on View.onApplyWindowInsets.
package f0;

import android.view.View;

public final class t0_2 {
    /** Lets the view apply the insets itself and gives back what it leaves. */
    public static r1_2 f(View view, r1_2 insets) {
        return new r1_2(view.onApplyWindowInsets(insets.a.insets));
    }
}
