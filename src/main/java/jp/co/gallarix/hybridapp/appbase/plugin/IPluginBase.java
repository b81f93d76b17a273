/*
 * Lifecycle contract for plugins. PluginManager calls onCreate with the application right after it
 * stores a newly created instance.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public interface IPluginBase {
    void onCreate (final BaseApplication application);
    void onDestroy (final BaseApplication application);
    void onReset ();
}
