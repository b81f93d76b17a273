/*
 * Lets a plugin name the runtime permissions that the Notification API checks for and requests.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public interface INotificationPlugin extends IPluginBase {
    /**
     * The runtime permissions needed before notifications can be posted.
     */
    String[] getRequiredPermissions();
}
