// Stand-in for the compat library's image view, shrunk to the name j.e0_2: a framework ImageView.
package j;

import android.content.Context;
import android.widget.ImageView;

public class e0_2 extends ImageView {
    public e0_2(Context context) {
        super(context);
    }
}
