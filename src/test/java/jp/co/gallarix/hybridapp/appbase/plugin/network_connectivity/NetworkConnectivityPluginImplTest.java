/*
 * Drives the network_connectivity plugin's networkCallback by hand, as the connectivity service
 * would. It checks both the events the page receives and the address lists the plugin keeps. Page
 * is used to see the evaluated scripts, and the shadow ConnectivityManager confirms that the
 * callback was registered. At the end the activity is stopped, to check that events no longer
 * reach the page.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.network_connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.Arrays;

import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.obdania.app.obdania.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityPluginImplTest {

    @Test
    public void listenersHearAvailableAndLostUntilTheActivityStops() throws Exception {
        Page page = Page.open();
        NetworkConnectivityPluginImpl plugin = (NetworkConnectivityPluginImpl) PluginManager.getInstance().getPlugin("network_connectivity");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The plugin must already have registered its callback with the ConnectivityManager by the
        // time the page is open.
        assertTrue(shadowOf(manager).getNetworkCallbacks().contains(plugin.networkCallback));
        Network network = ShadowNetwork.newInstance(1);

        plugin.networkCallback.onAvailable(network);
        assertNotNull(page.await("'online', null", 2000));
        LinkProperties properties = new LinkProperties();
        // One IPv4 and one link-local IPv6 address, which the plugin is expected to sort into
        // ipv4Addresses and ipv6Addresses.
        properties.setLinkAddresses(Arrays.asList(new LinkAddress(InetAddress.getByName("192.168.1.5"), 24),
                new LinkAddress(InetAddress.getByName("fe80::1"), 64)));
        plugin.networkCallback.onLinkPropertiesChanged(network, properties);
        assertEquals(Arrays.asList("192.168.1.5"), plugin.ipv4Addresses);
        // Java's text form of fe80::1 is not the short literal, so the expected value is built
        // with getHostAddress, the same way.
        assertEquals(Arrays.asList(InetAddress.getByName("fe80::1").getHostAddress()), plugin.ipv6Addresses);
        plugin.networkCallback.onLost(network);
        assertNotNull(page.await("'offline', null", 2000));
        assertTrue(plugin.ipv4Addresses.isEmpty() && plugin.ipv6Addresses.isEmpty());

        page.controller.stop();
        plugin.networkCallback.onAvailable(network);
        // If no script containing 'online' appears within half a second, the event counts as not
        // having reached the page after stop.
        assertNull(page.await("'online'", 500));
    }
}
