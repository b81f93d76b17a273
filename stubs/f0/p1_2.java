// Stand-in for the core library's WindowInsetsCompat implementation, built on the framework's WindowInsets.
package f0;

import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

public final class p1_2 {
    public final WindowInsets insets;

    public p1_2(WindowInsets insets) {
        this.insets = insets;
    }

    /** The insets of the types in the mask (1 status bars, 2 navigation bars, 4 caption, 8 IME, …). */
    public x.c_2 f(int typeMask) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets value = insets.getInsets(types(typeMask));
            return new x.c_2(value.left, value.top, value.right, value.bottom);
        }
        // Before API 30 only the status-bar and navigation-bar bits are read, and IME, gestures,
        // cutout and the rest give zero, where the core library works out some of them, such as
        // the IME.
        int top = (typeMask & 1) != 0 ? insets.getSystemWindowInsetTop() : 0;
        boolean navigation = (typeMask & 2) != 0;
        return new x.c_2(navigation ? insets.getSystemWindowInsetLeft() : 0, top,
                navigation ? insets.getSystemWindowInsetRight() : 0, navigation ? insets.getSystemWindowInsetBottom() : 0);
    }

    /** The framework's WindowInsets.Type mask of a compat type mask (API 30+). */
    static int types(int typeMask) {
        int[] platform = {WindowInsets.Type.statusBars(), WindowInsets.Type.navigationBars(), WindowInsets.Type.captionBar(),
                WindowInsets.Type.ime(), WindowInsets.Type.systemGestures(), WindowInsets.Type.mandatorySystemGestures(),
                WindowInsets.Type.tappableElement(), WindowInsets.Type.displayCutout()};
        int result = 0;
        for (int bit = 0; bit < platform.length; bit++) {
            if ((typeMask & (1 << bit)) != 0) result |= platform[bit];
        }
        return result;
    }
}
