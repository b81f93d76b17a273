// Stand-in for the activity library's ActivityResult: a framework result code and Intent.
package androidx.activity.result;

import android.content.Intent;

public final class b_2 {
    /** The result code (Activity.RESULT_OK, RESULT_CANCELED, …). */
    public final int a;

    /** The result data, or null. */
    public final Intent b;

    public b_2(int resultCode, Intent data) {
        a = resultCode;
        b = data;
    }
}
