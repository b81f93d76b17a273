// Stand-in for the core library's WindowInsetsControllerCompat for API 30+, built on the
// window's WindowInsetsController.
package f0;

import android.view.Window;
import android.view.WindowInsetsController;

public final class v1_2 extends t2.d_2 {
    public final WindowInsetsController controller;

    /** The framework controller handles every type itself, so the keyboard holder isn't needed. */
    public v1_2(Window window, d3.c_2 keyboard) {
        this.controller = window.getInsetsController();
    }

    @Override
    public void A(int types) {
        controller.show(p1_2.types(types));
    }

    @Override
    public void q(int types) {
        controller.hide(p1_2.types(types));
    }

    @Override
    public void w(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        controller.setSystemBarsAppearance(light ? flag : 0, flag);
    }

    @Override
    public void v(boolean light) {
        int flag = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(light ? flag : 0, flag);
    }

    @Override
    public void y(int behavior) {
        controller.setSystemBarsBehavior(behavior);
    }
}
