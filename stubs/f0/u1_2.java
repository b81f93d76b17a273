// Stand-in for the core library's WindowInsetsControllerCompat for API 26-29, built on the decor
// view's system UI flags (adds the light navigation bar).
package f0;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public final class u1_2 extends t1_2 {
    public u1_2(Window window, d3.c_2 keyboard) {
        super(window, keyboard);
    }

    @Override
    public void v(boolean light) {
        if (light) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        flags(light ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0, light ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
