/*
 * Tracks network availability through a single ConnectivityManager callback and passes the events
 * on to registered listeners. onCreate registers the callback and onDestroy unregisters it, so the
 * two calls must be paired on the same instance. While the callback is registered, link-property
 * changes rebuild the IPv4 and IPv6 address lists. A lost network empties both lists and then
 * notifies listeners.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public class NetworkConnectivityPluginImpl implements INetworkConnectivityPlugin {
    /**
     * Holds text forms of the current network's IPv4 addresses; it is rebuilt from scratch on each
     * link-property change and emptied when the network is lost.
     */
    public final ArrayList ipv4Addresses = new ArrayList<String>();
    public final ArrayList ipv6Addresses = new ArrayList<String>();
    /**
     * add, remove and the callbacks' loops lock this list; remove drops only the first matching
     * entry.
     */
    public final List<NetworkConnectivityListener> listeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * The same callback instance is registered and then unregistered, and the framework matches
     * the two calls by that instance.
     */
    public final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            // The loop holds the list's lock, so a listener must not add or remove listeners from
            // inside this callback, or the iteration fails with a ConcurrentModificationException.
            synchronized (listeners) { for (NetworkConnectivityListener l : listeners) { l.onAvailable(); } }
        }
        @Override
        public void onUnavailable() { }
        @Override
        public void onLosing(Network network, int maxMsToLive) { }
        @Override
        public void onLost(Network network) {

            // The lists are emptied before listeners run, so a listener that reads them in onLost
            // sees no addresses.
            ipv4Addresses.clear();
            ipv6Addresses.clear();
            synchronized (listeners) { for (NetworkConnectivityListener l : listeners) { l.onLost(); } }
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            // Clearing first makes the lists reflect only the latest link properties: one IPv4 and
            // two IPv6 link addresses leave one entry and two entries.
            ipv6Addresses.clear();
            ipv4Addresses.clear();

            List<LinkAddress> addresses = linkProperties.getLinkAddresses();
            for (LinkAddress link : addresses) {
                InetAddress hostAddress = link.getAddress();

                // Addresses of any other InetAddress type are skipped.
                if (hostAddress instanceof Inet4Address) {
                    ipv4Addresses.add(hostAddress.getHostAddress());
                } else if (hostAddress instanceof Inet6Address) {
                    ipv6Addresses.add(hostAddress.getHostAddress());
                }
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
            // The transport is checked but the result is not kept
            if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        }
    };

    @Override
    public final void onCreate(BaseApplication application) {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager nothing is registered, and listeners never receive events.
        if (connectivityManager == null) return;

        // A network matches if it has internet capability over any one of the three listed
        // transports.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    @Override
    public final void onDestroy(BaseApplication application) {
        ConnectivityManager connectivityManager
            = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        // onCreate must have registered the callback first, because the framework throws when
        // asked to unregister a callback it never registered.
        connectivityManager.unregisterNetworkCallback(networkCallback);
    }

    @Override
    public final void onReset() { }

    @Override
    public final void removeListener(NetworkConnectivityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public final void addListener(NetworkConnectivityListener listener) {
        synchronized (listeners) {
            // Duplicates are kept, so a listener added twice is told of each event twice and needs
            // two removals.
            listeners.add(listener);
        }
    }
}
