package jp.co.gallarix.hybridapp.appbase;

import jp.co.gallarix.hybridapp.LocalContentsServer;

class BaseActivity$2 implements ContentsUpdateCallback
{
    public final BaseActivity activity;
    public final ContentsManager manager;

    @Override
    public final void onUpdateSuccess()
    {
        // Stop server.
        manager.handler.removeCallbacks(manager.serverTask);
        LocalContentsServer server = manager.server;
        if (server != null)
        {
            if (server.isRunning())
            {
                manager.server.stop();
            }
            manager.server = null;
            manager.serverPort = 0;
        }
        // 保留中のURLを読み込みます.
        activity.sendLoadUrl(activity.pendingUrl);
    }

    @Override
    public final void onUpdateFailed()
    {
    }

    public BaseActivity$2(final BaseActivity pActivity, final ContentsManager pManager)
    {
        activity = pActivity;
        manager = pManager;
    }
}
