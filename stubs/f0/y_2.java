// Stand-in for the core library's software keyboard controller (API 30+): holds the view it serves.
package f0;

import android.view.View;

public final class y_2 extends w_2 {
    public y_2(View view) {
        super(view);
    }
}
