/*
 * Receives network loss and availability events from the connectivity plugin.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

public interface NetworkConnectivityListener {
    void onLost();
    void onAvailable();
}
