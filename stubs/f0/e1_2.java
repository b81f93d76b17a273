// Stand-in for the core library's WindowCompat (API 30+), built on Window.setDecorFitsSystemWindows.
package f0;

import android.view.Window;

public final class e1_2 {
    /** Whether the decor view fits the system windows (false: the content draws under the bars). */
    public static void a(Window window, boolean fits) {
        window.setDecorFitsSystemWindows(fits);
    }
}
