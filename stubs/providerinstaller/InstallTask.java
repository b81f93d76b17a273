// Stand-in for Google Play services' asynchronous provider install: runs the install off the main
// thread and reports to the listener on it.
package providerinstaller;

import android.content.Context;
import android.os.AsyncTask;

public final class InstallTask extends AsyncTask<Void, Void, Integer> {
    private final InstallListener listener;

    /** The stand-in needs no context: nothing is loaded into it. */
    public InstallTask(Context context, InstallListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return Installer.resultCode;
    }

    @Override
    protected void onPostExecute(Integer resultCode) {
        // No recovery intent is ever passed, where Play services gives one for a recoverable
        // error.
        if (resultCode == 0) listener.onInstalled();
        else listener.onInstallFailed(resultCode, null);
    }
}
