/*
 * Declares that notifications need the POST_NOTIFICATIONS runtime permission and returns a fresh
 * array on each call; the lifecycle hooks do nothing.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class NotificationPluginImpl implements INotificationPlugin {
    @Override
    public final String[] getRequiredPermissions() {
        return new String[]{ "android.permission.POST_NOTIFICATIONS" };
    }

    @Override
    public final void onCreate(BaseApplication app) { }

    @Override
    public final void onDestroy(BaseApplication app) { }

    @Override
    public final void onReset() { }
}
