/*
 * Wraps a caller's ContentsUpdateCallback for an update that should end on a chosen URL. On
 * success it cancels ContentsManager's delayed stop task, stops and clears the local server,
 * resets serverPort to 0 and loads the URL before telling the wrapped callback; on failure it only
 * forwards. The wrapped callback may be null.
 */
package jp.co.gallarix.hybridapp.appbase;

import jp.co.gallarix.hybridapp.LocalContentsServer;

class UpdateContentsCallback implements ContentsUpdateCallback
{
    public final BaseActivity activity;
    public final ContentsManager manager;
    public final String url;
    public final ContentsUpdateCallback callback;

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
            manager.serverPort = 0;
        }
        // 指定されたURLを読み込みます.
        activity.sendLoadUrl(url);
        // コールバック.
        if (callback != null)
        {
            // Runs after sendLoadUrl, so the caller hears of success once loading of the new URL
            // has been requested.
            callback.onUpdateSuccess();
        }
    }

    @Override
    public final void onUpdateFailed()
    {
        // コールバック.
        ContentsUpdateCallback callback = this.callback;
        if (callback != null)
        {
            callback.onUpdateFailed();
        }
    }

    public UpdateContentsCallback(final BaseActivity pActivity, final ContentsManager pManager, final String pUrl, final ContentsUpdateCallback pCallback)
    {
        activity = pActivity;
        manager = pManager;
        url = pUrl;
        callback = pCallback;
    }
}
