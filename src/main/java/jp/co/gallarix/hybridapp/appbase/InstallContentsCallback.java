/*
 * After new contents are installed, shuts down ContentsManager's local server and loads the URL
 * the activity held back. It writes the manager's fields directly, cancelling the scheduled stop
 * task first so it cannot run later against the reset state; a failed install changes nothing.
 */
package jp.co.gallarix.hybridapp.appbase;

import jp.co.gallarix.hybridapp.LocalContentsServer;

class InstallContentsCallback implements ContentsUpdateCallback
{
    public final BaseActivity activity;
    public final ContentsManager manager;

    @Override
    public final void onUpdateSuccess()
    {
        // Stop server.
        manager.handler.removeCallbacks(manager.stopServerTask);
        LocalContentsServer server = manager.contentsServer;
        if (server != null)
        {
            if (server.isListening())
            {
                manager.contentsServer.stopListening();
            }
            manager.contentsServer = null;
            // With serverPort 0, ApiBridge.ready no longer matches any page's port until a new
            // port is set.
            manager.serverPort = 0;
        }
        // 保留中のURLを読み込みます.
        activity.sendLoadUrl(activity.pendingUrl);
    }

    @Override
    public final void onUpdateFailed()
    {
    }

    public InstallContentsCallback(final BaseActivity pActivity, final ContentsManager pManager)
    {
        activity = pActivity;
        manager = pManager;
    }
}
