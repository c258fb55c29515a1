/*
 * Static helpers that take the app's Activity and report on Wi-Fi: whether connection details such
 * as the SSID are readable on this platform level, the current BSSID and SSID, whether any Wi-Fi
 * or Ethernet link is connected, and which local IP address to use. GetLocalWifiIPAddress first
 * calls GetConnectedToWifi and then scans network interfaces in ordered passes.
 * SetWifiNetInterface binds the process to Wi-Fi networks. Every diagnostic goes through DebugLog,
 * which prints only while the shared log flag set by SetLogEnabled is true.
 */
package com.draverex.kip2sigparty.localwifiipaddressplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class UnityInterface {
    public static final String TAG = "LocalWifiIpAddPlugin";
    public static String ipString = "";
    static String NEWLINE = "\n";
    /**
     * Platform level from which CanAccessConnectionInfo reports false, which is API 27 (O_MR1).
     */
    private static int CANT_ACCESS_SSID_MIN_SDK_VERSION = Build.VERSION_CODES.O_MR1;
    public static boolean log = false;

    /**
     * True only on devices below API 27; on API 27 or higher the answer is false.
     */
    public static boolean CanAccessConnectionInfo() {
        int device_version = Build.VERSION.SDK_INT;
        if (device_version < CANT_ACCESS_SSID_MIN_SDK_VERSION) {
            return true;
        }
        return false;
    }

    /**
     * Builds a three-line text of the form "Connection Info - ", then "BSSID: ...", then "SSID:
     * ...", each ending in NEWLINE. It returns a fixed message instead when the platform gives no
     * WifiInfo.
     */
    public static String ConnectionInfo(Activity inMainActivity) {
        String results;
        WifiManager wifimgr = (WifiManager) inMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connecteddata = wifimgr.getConnectionInfo();
        if (connecteddata == null) {
            results = "Connection Info is NULL";
        } else {
            results = "Connection Info - " + NEWLINE + "BSSID: " + connecteddata.getBSSID() + NEWLINE + "SSID: " + connecteddata.getSSID() + NEWLINE;
        }
        return results;
    }

    /**
     * Below Lollipop this reads the older per-type NetworkInfo list; from Lollipop on it looks up
     * the NetworkInfo of each Network. The loop does not stop at the first match, so every network
     * is checked and logged once. The result is true if any of them passes CheckNetInfo.
     */
    public static boolean GetConnectedToWifi(Activity inMainActivity) {
        boolean ret = false;
        ConnectivityManager connMgr = (ConnectivityManager) inMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
            for (int i = 0; i < netInfo.length; i++) {
                NetworkInfo info = netInfo[i];
                if (CheckNetInfo(info)) {
                    ret = true;
                }
            }
        } else {
            Network[] networks = connMgr.getAllNetworks();
            for (int i = 0; i < networks.length; i++) {
                Network network = networks[i];
                NetworkInfo info = connMgr.getNetworkInfo(network);
                if (CheckNetInfo(info)) {
                    ret = true;
                }
            }
        }
        DebugLog("Connected to wifi test : " + ret);
        return ret;
    }

    static boolean CheckNetInfo(NetworkInfo nwinfo) {
        // A connected wired network also counts as "wifi" here.
        return nwinfo != null && (nwinfo.getType() == ConnectivityManager.TYPE_WIFI || nwinfo.getType() == ConnectivityManager.TYPE_ETHERNET) && nwinfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Returns null when no Wi-Fi or Ethernet link is connected, when interfaces can't be listed,
     * or on any exception. It returns the chosen address text when one is found, and "" when all
     * six passes find nothing.
     */
    public static String GetLocalWifiIPAddress(Activity inMainActivity) {
        DebugLog("Android - Get Local wifi IP address");
        boolean bConnectedToWifi = GetConnectedToWifi(inMainActivity);
        if (!bConnectedToWifi) {
            DebugLog("Failed to get ip - not connected to wifi");
            return null;
        }
        String interfaceNamePatterns[] = {"wlan", "eth", "radio"};
        String gotPref = null;
        boolean siteLocal = false;
        try {
            // Passes 0-2 only look at interfaces matching a name pattern; passes 3-5 accept any interface.
            for (int pass = 0; pass < 6; pass++) {
                int pattern_index = 0;
                while (pattern_index < interfaceNamePatterns.length) {
                    // In passes 3 to 5 only pattern index 0 runs, so each of those passes scans
                    // the interfaces once instead of three times.
                    if (pass <= 2 || pattern_index <= 0) {
                        String interface_name_pattern = interfaceNamePatterns[pattern_index];
                        DebugLog("Pass %d: interface name pattern %s", pass, interface_name_pattern);
                        Enumeration<NetworkInterface> enumnet = NetworkInterface.getNetworkInterfaces();
                        if (enumnet == null) {
                            DebugLog("null enum net... exit");
                            return null;
                        }
                        while (enumnet != null && enumnet.hasMoreElements()) {
                            NetworkInterface netinterface = enumnet.nextElement();
                            if (netinterface == null) {
                                DebugLog("null inetaddress");
                            } else {
                                String intfName = netinterface.getName();
                                // In passes 0 to 2 an interface such as "wlan0" is kept only if
                                // its name starts with the current pattern; in the other passes
                                // every interface is kept.
                                if (pass != 0 && pass != 1 && pass != 2 || intfName.startsWith(interface_name_pattern)) {
                                    Enumeration<InetAddress> enumip = netinterface.getInetAddresses();
                                    while (enumip != null && enumip.hasMoreElements()) {
                                        InetAddress inetAddress = enumip.nextElement();
                                        if (inetAddress == null) {
                                            DebugLog("null inetaddress");
                                        } else if (inetAddress.isLoopbackAddress()) {
                                            DebugLog("Rejecting loopback address");
                                        } else {
                                            String ip = inetAddress.getHostAddress();
                                            // The check compares exact classes, so only plain
                                            // Inet4Address and Inet6Address objects go on to the
                                            // address rules.
                                            if (inetAddress.getClass() == Inet4Address.class) {
                                                DebugLog("appears to be IPv4 address: %s", ip);
                                            } else if (inetAddress.getClass() == Inet6Address.class) {
                                                DebugLog("appears to be IPv6 address: %s", ip);
                                            } else {
                                                DebugLog("reject: appears to be neither IPv4 address nor IPv6 address: %s", ip);
                                                continue;
                                            }
                                            boolean anylocal = inetAddress.isAnyLocalAddress();
                                            boolean linklocal = inetAddress.isLinkLocalAddress();
                                            boolean protected_ip = IsIpProtected(ip);
                                            boolean site_local = inetAddress.isSiteLocalAddress();
                                            DebugLog("%s getting inetaddress - %s %b %b %b %b", intfName, ip, anylocal, linklocal, protected_ip, site_local);
                                            // Address rule for each pass. Pass 0 takes addresses
                                            // that are not link-local, pass 1 site-local, pass 2
                                            // link-local, pass 3 site-local, pass 4 not link-local
                                            // and pass 5 link-local. Wildcard addresses and the
                                            // 192.0.0. prefix are rejected in every pass.
                                            if (!anylocal && !protected_ip && ((pass == 0 && !linklocal) || ((pass == 1 && site_local) || ((pass == 2 && linklocal) || ((pass == 3 && site_local) || ((pass == 4 && !linklocal) || (pass == 5 && linklocal))))))) {
                                                if (gotPref == null || (site_local && !siteLocal)) {
                                                    gotPref = ip;
                                                    siteLocal = site_local;
                                                    DebugLog("Taking address %s for interface %s on pass %d", ip, intfName, pass);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    DebugLog("reject interface %s on pass %d because of name", intfName, pass);
                                }
                            }
                        }
                        // The result is checked after each pattern's scan, so the earliest pass
                        // and pattern that yields an address wins. Later passes never run once an
                        // address is found.
                        if (gotPref != null) {
                            return gotPref;
                        }
                    }
                    pattern_index++;
                }
            }
        } catch (SocketException ex) {
            DebugLog("SocketException! %s", ex);
            DebugLog("and... %s", ex.getMessage());
            return null;
        } catch (Exception e) {
            DebugLog("Exception! %s", e);
            if (e instanceof SocketException) {
                SocketException sock_except = (SocketException) e;
                DebugLog("SocketException! %s", sock_except.getMessage());
            }
            return null;
        }
        if (gotPref == null) {
            return "";
        }
        return null;
    }

    private static boolean IsIpProtected(String zIp) {
        return zIp.startsWith("192.0.0.");
    }

    /**
     * From Lollipop on, every Wi-Fi network found is bound as the process default in turn. If
     * there are several, the last one bound is the one left in effect. Below Lollipop the method
     * does nothing.
     */
    public static void SetWifiNetInterface(Activity inMainActivity) {
        int build_ver = Build.VERSION.SDK_INT;
        DebugLog("Version detected: %d", build_ver);
        if (build_ver < Build.VERSION_CODES.LOLLIPOP) {
            DebugLog("Android version low enough that it doesn't matter");
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager) inMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connMgr.getAllNetworks();
        DebugLog("Num Networks : %d", networks.length);
        for (int i = 0; i < networks.length; i++) {
            Network network = networks[i];
            NetworkInfo info = connMgr.getNetworkInfo(network);
            if (info == null) {
                continue;
            }
            DebugLog("Network Info :  state - %s     extra info - %s", info.getState(), info.getExtraInfo());
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                DebugLog("Wifi Network Detected!");
                // Before Marshmallow only the static setProcessDefaultNetwork exists; from
                // Marshmallow on, the instance method bindProcessToNetwork is used.
                if (build_ver < Build.VERSION_CODES.M) {
                    boolean result = ConnectivityManager.setProcessDefaultNetwork(network);
                    DebugLog("Wifi set process default result succesfful? - %s", result);
                } else {
                    boolean result = connMgr.bindProcessToNetwork(network);
                    DebugLog("Wifi binding result succesfful? - %s", result);
                }
            }
        }
    }

    /**
     * Lists every interface, not only Wi-Fi ones. The output goes through DebugLog, so nothing
     * appears unless logging is enabled, while a failure's stack trace is printed either way.
     */
    public static void OutputAllWifiInterfaces() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface netint = interfaces.nextElement();
                DebugLog("Net interface: %s ,  %s", netint.getDisplayName(), netint.getName());
            }
        } catch (SocketException e) {
            e.printStackTrace();
            DebugLog("FAIL FAIL FAIL");
        }
    }

    public static void SetLogEnabled(boolean zLog) {
        log = zLog;
    }

    /**
     * Messages with no arguments resolve to this overload, so text containing '%' is never treated
     * as a format.
     */
    private static void DebugLog(String zString) {
        if (log) {
            Log.d(TAG, zString);
        }
    }

    /**
     * The text is formatted before the log flag is checked, so the formatting work runs even when
     * logging is off.
     */
    private static void DebugLog(String zString, Object... args) {
        String output = String.format(zString, args);
        DebugLog(output);
    }
}
