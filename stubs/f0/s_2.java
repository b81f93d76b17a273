// Stand-in for the core library's OnApplyWindowInsetsListener, over the framework's listener.
package f0;

import android.view.View;

public interface s_2 {
    r1_2 f(View view, r1_2 insets);
}
