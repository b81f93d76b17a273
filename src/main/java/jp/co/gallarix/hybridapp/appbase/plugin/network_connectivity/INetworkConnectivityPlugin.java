/*
 * Plugin contract for registering and unregistering listeners that hear about network loss and
 * availability.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public interface INetworkConnectivityPlugin extends IPluginBase {
    void removeListener(NetworkConnectivityListener listener);
    void addListener(NetworkConnectivityListener listener);

    @SuppressWarnings("unused")
    enum ConnectionType { CELLULAR, WIFI, NONE, UNKNOWN }
}
