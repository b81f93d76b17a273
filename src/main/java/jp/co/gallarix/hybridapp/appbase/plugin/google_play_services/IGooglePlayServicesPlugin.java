/*
 * Plugin contract for requesting a security provider update whose result goes to the listener.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public interface IGooglePlayServicesPlugin extends IPluginBase {
    void updateSecurityProvider(Context context, SecurityProviderUpdateListener listener);
}
