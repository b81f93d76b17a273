// Stand-in for the core library's WindowInsetsCompat, built on the framework's WindowInsets.
package f0;

import android.view.WindowInsets;

public final class r1_2 {
    public final p1_2 a;

    public r1_2(WindowInsets insets) {
        a = new p1_2(insets);
    }
}
