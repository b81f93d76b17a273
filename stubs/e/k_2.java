// Stand-in for appcompat's set-up hook of an activity, built on the framework's Window: puts a
// ContentFrameLayout with id android.R.id.content, inside a LinearLayout, in the window's content frame.
package e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.widget.ContentFrameLayout;

public final class k_2 {
    public final l_2 activity;

    public k_2(l_2 activity) {
        this.activity = activity;
    }

    /** Called once the activity is created: installs the content frame the activity's views go into. */
    public void a(Context context) {
        Window window = activity.getWindow();
        View frame = window.getDecorView().findViewById(android.R.id.content);
        if (frame instanceof ContentFrameLayout) return;
        if (frame != null) frame.setId(View.NO_ID);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        ContentFrameLayout content = new ContentFrameLayout(context);
        content.setId(android.R.id.content);
        column.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        window.setContentView(column);
    }
}
