// Stand-in for the core library's WindowInsetsControllerCompat before API 26, built on the
// decor view's system UI flags and the window's flags.
package f0;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public class t1_2 extends t2.d_2 {
    public final Window window;

    /** The keyboard holder serves IME types only, which these bars never take. */
    public t1_2(Window window, d3.c_2 keyboard) {
        this.window = window;
    }

    final void flags(int set, int clear) {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~clear) | set);
    }

    @Override
    public void A(int types) {
        // Only the status (1) and navigation (2) bits are acted on; an IME bit (8) is ignored,
        // where the core library shows or hides the keyboard.
        if ((types & 1) != 0) {
            flags(0, View.SYSTEM_UI_FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if ((types & 2) != 0) flags(0, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void q(int types) {
        if ((types & 1) != 0) flags(View.SYSTEM_UI_FLAG_FULLSCREEN, 0);
        if ((types & 2) != 0) flags(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, 0);
    }

    @Override
    public void w(boolean light) {
        if (light) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        flags(light ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0, light ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** No light navigation bar before API 26. */
    @Override
    public void v(boolean light) {
    }

    @Override
    public void y(int behavior) {
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE, sticky = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (behavior == 1) flags(immersive, sticky);
        else if (behavior == 2) flags(sticky, immersive);
        else flags(0, immersive | sticky);
    }
}
