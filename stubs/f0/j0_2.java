// Stand-in for the core library's ViewCompat insets listener setter, built on View.setOnApplyWindowInsetsListener.
package f0;

import android.view.View;

public final class j0_2 {
    /** Sets (or with null clears) the view's insets listener. */
    public static void u(View view, s_2 listener) {
        view.setOnApplyWindowInsetsListener(listener == null ? null
                : (v, insets) -> listener.f(v, new r1_2(insets)).a.insets);
    }
}
