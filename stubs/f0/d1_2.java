// Stand-in for the core library's WindowCompat (before API 30), built on the decor view's system UI flags.
package f0;

import android.view.View;
import android.view.Window;

public final class d1_2 {
    /** Whether the decor view fits the system windows (false: layout under the status and navigation bars). */
    @SuppressWarnings("deprecation")
    public static void a(Window window, boolean fits) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        View decor = window.getDecorView();
        int visibility = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(fits ? visibility & ~flags : visibility | flags);
    }
}
