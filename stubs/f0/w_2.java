// Stand-in for the core library's software keyboard controller (before API 30): holds the view it serves.
package f0;

import android.view.View;

public class w_2 {
    /** The view the keyboard is shown for. */
    public View d;

    public w_2(View view) {
        d = view;
    }
}
