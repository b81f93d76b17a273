// Stand-in for the support library's Fragment, built on the framework's android.app.Fragment.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.r_2;

public class q_2 extends android.app.Fragment implements r_2 {

    /** The fragment manager this fragment was added to, null before. */
    public l0_2 r;

    /** Arguments; a transaction hands them to the framework fragment when it adds it. */
    public Bundle f;

    /** The activity this fragment is attached to, or null. */
    public final Activity k() {
        return getActivity();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        f = args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof e.l_2) r = ((e.l_2) context).q.d();
    }
}
