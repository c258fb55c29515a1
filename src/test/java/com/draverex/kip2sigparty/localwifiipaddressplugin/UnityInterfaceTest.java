/*
 * Tests the static calls of the Wi-Fi plug-in's UnityInterface under Robolectric, with the
 * activity as the Context. Each test starts from an empty shadow network list with plug-in logging
 * off. It adds networks through addNetwork with a chosen legacy type and state, then checks what
 * the plug-in reports or which network it binds the process to. The address and logging tests
 * compare against the real interfaces of the machine running the tests, so their expected values
 * are computed at run time rather than fixed.
 */
package com.draverex.kip2sigparty.localwifiipaddressplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ralverio.kipdecades.UnityPlayerActivityWithPS4Discovery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UnityInterfaceTest {
    private UnityPlayerActivityWithPS4Discovery mainActivity;
    private ConnectivityManager connectivity;

    @Before
    public void startMainActivity() {
        // setup() drives the activity through create, start and resume, so its own start-up work
        // is done before any test step runs.
        mainActivity = Robolectric.buildActivity(UnityPlayerActivityWithPS4Discovery.class).setup().get();
        connectivity = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Emptied so that the plug-in sees only the networks a test adds, not whatever the shadow
        // ConnectivityManager reports by default.
        shadowOf(connectivity).clearAllNetworks();
        // The log flag is static and outlives a test, so it is reset here; the logging test relies
        // on starting with it off.
        UnityInterface.SetLogEnabled(false);
    }

    /**
     * Registers a network with the given id, legacy type and state. The detailed state follows the
     * state: CONNECTED for CONNECTED, DISCONNECTED for anything else. Returns the Network so a
     * test can compare it with the one the process is bound to.
     */
    private Network addNetwork(int netId, int type, NetworkInfo.State state) {
        Network network = ShadowNetwork.newInstance(netId);
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // The shadow NetworkInfo has subtype 0 and is marked available even when disconnected, so
        // availability never tells the cases apart; the type and state do.
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
        return network;
    }

    @Test
    public void cannotAccessConnectionInfoOnCurrentSdk() {
        // The answer depends on the SDK level the runner simulates; on that level access is
        // expected to be refused.
        assertFalse(UnityInterface.CanAccessConnectionInfo());
    }

    @Test
    public void connectionInfoGivesBssidAndSsid() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("01:23:45:67:89:ab");
        WifiManager wifi = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);

        // The SSID was set as HomeNet but comes back in double quotes, the form WifiInfo.getSSID
        // gives. Each field ends with a newline, the last one included.
        assertEquals("Connection Info - \nBSSID: 01:23:45:67:89:ab\nSSID: \"HomeNet\"\n", UnityInterface.ConnectionInfo(mainActivity));
    }

    @Test
    public void connectedToWifiOnlyWithAConnectedWifiOrEthernetNetwork() {
        // Walks the cases in order. With no networks the answer is false. A disconnected Wi-Fi
        // network plus a connected mobile one still gives false. Adding a connected Ethernet
        // network makes it true, so Ethernet counts here.
        assertFalse(UnityInterface.GetConnectedToWifi(mainActivity));
        addNetwork(1, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        addNetwork(2, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        assertFalse(UnityInterface.GetConnectedToWifi(mainActivity));
        addNetwork(3, ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED);
        assertTrue(UnityInterface.GetConnectedToWifi(mainActivity));

        // After clearing, a connected Wi-Fi network alone is enough.
        shadowOf(connectivity).clearAllNetworks();
        addNetwork(4, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertTrue(UnityInterface.GetConnectedToWifi(mainActivity));
    }

    @Test
    public void localWifiIpAddressIsANonLoopbackAddressOfThisMachine() throws Exception {
        // With no connected network the address is null rather than an empty string.
        assertNull(UnityInterface.GetLocalWifiIPAddress(mainActivity));

        addNetwork(1, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // Collects this machine's own addresses, leaving out loopback ones and those starting with
        // 192.0.0. The plug-in's answer must come from this set.
        Set<String> addresses = new HashSet<>();
        for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(netInterface.getInetAddresses())) {
                if (!address.isLoopbackAddress() && !address.getHostAddress().startsWith("192.0.0.")) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        String ip = UnityInterface.GetLocalWifiIPAddress(mainActivity);
        // When the machine has no such address, the plug-in must give an empty string. The ip
        // doubles as the failure message, so a wrong answer is printed.
        assertTrue(ip, addresses.isEmpty() ? ip.isEmpty() : addresses.contains(ip));
    }

    @Test
    public void setWifiNetInterfaceBindsProcessToWifi() {
        // The mobile network is added first, so binding the first connected network found would
        // fail this check.
        addNetwork(1, ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        Network wifi = addNetwork(2, ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);

        UnityInterface.SetWifiNetInterface(mainActivity);

        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void outputAllWifiInterfacesLogsEachInterfaceWhenLogIsEnabled() throws Exception {
        // Counted from the real interfaces of the machine, since the plug-in lists those and not
        // shadow ones.
        int interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).size();
        UnityInterface.OutputAllWifiInterfaces();
        // With logging off, as the @Before method leaves it, the call writes nothing under TAG.
        assertTrue(ShadowLog.getLogsForTag(UnityInterface.TAG).isEmpty());

        UnityInterface.SetLogEnabled(true);
        UnityInterface.OutputAllWifiInterfaces();
        // Exactly one log line per interface once logging is on.
        assertEquals(interfaces, ShadowLog.getLogsForTag(UnityInterface.TAG).size());
        assertTrue(ShadowLog.getLogsForTag(UnityInterface.TAG).get(0).msg.startsWith("Net interface: "));
    }
}
