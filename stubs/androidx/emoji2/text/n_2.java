// Stand-in for a shrunk Runnable the first commit's launcher posts to the UI thread (kind 3:
// start an activity for a launchApp call and answer the call). App logic, not a library's.
package androidx.emoji2.text;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class n_2 implements Runnable {

    public final int kind;
    public final ApiExecutor executor;
    public final Intent intent;
    public final String callbackId;

    public n_2(ApiExecutor executor, Intent intent, String callbackId, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.intent = intent;
        this.callbackId = callbackId;
    }

    /**
     * Starts the activity from the executor's activity and answers with no value, or with 1000
     * when no activity handles the intent.
     */
    @Override
    public void run() {
        try {
            ((Activity) executor.context).startActivity(intent);
            executor.fireEvent(callbackId);
        } catch (ActivityNotFoundException e) {
            executor.reportErrorCode(1000, callbackId);
        }
    }

}
