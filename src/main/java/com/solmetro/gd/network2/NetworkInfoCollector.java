/*
 * Gathers addressing and link details for one network into a string-keyed map for diagnostics.
 * collectNetworkInfo reads the network's capabilities and link properties from
 * ConnectivityManager. It records IP addresses, the default gateway, DNS servers and, on Android R
 * and later, the DHCP server. It then adds transport-specific details: SSID, BSSID, state and
 * scan-result capability flags for an unmetered Wi-Fi-only network, or the SIM operator name for a
 * cellular-only network. Reading scan results depends on location and Wi-Fi state permissions and
 * on location services, checked through LocationServicesKt; when any of these is lacking, a reason
 * label is stored in place of the flags.
 */
package com.solmetro.gd.network2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.solmetro.gd.diagnostics.DebugLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the system services passed in at construction; collectNetworkInfo is its only method and
 * keeps no state between calls.
 */
public final class NetworkInfoCollector {
    private Context context = null;
    private ConnectivityManager connectivityManager = null;
    private TelephonyManager telephonyManager = null;
    private WifiManager wifiManager = null;
    private LocationServicesKt locationServices = null;

    public NetworkInfoCollector(Context context, ConnectivityManager connectivityManager, TelephonyManager telephonyManager, WifiManager wifiManager) {
        this.context = context;
        this.connectivityManager = connectivityManager;
        this.telephonyManager = telephonyManager;
        this.wifiManager = wifiManager;
        this.locationServices = new LocationServicesKt();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public final HashMap<String, Object> collectNetworkInfo(Network network) {
        // A null network gives an empty map rather than null.
        if (network == null) {
            return new HashMap<String, Object>();
        }

        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        // Either of these is null for a network the system no longer knows, and an empty map is
        // returned then as well.
        if (networkCapabilities == null || linkProperties == null) {
            return new HashMap<String, Object>();
        }

        HashMap<String, Object> map = new HashMap<String, Object>();

        DhcpInfo dhcpInfo;
        // On R and later the DHCP server is read from LinkProperties for any transport; below R it
        // is filled only in the Wi-Fi branch, from DhcpInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            com.solmetro.gd.logging.TraceLog.log("DCNDB","");
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && (linkProperties.getDhcpServerAddress() != null)) {
                String dhcpServerAddress = linkProperties.getDhcpServerAddress().toString();
                if (dhcpServerAddress != null && dhcpServerAddress.length() > 1) {
                    // Strip slash off.
                    map.put("dhcpServer", linkProperties.getDhcpServerAddress().toString().substring(1));
                }
            }
        }

        List<LinkAddress> addrList = linkProperties.getLinkAddresses();
        ArrayList<String> ipaddresses = new ArrayList<String>();
        // Every link address is kept whatever its family; the length check skips strings with
        // nothing after the first character.
        for (LinkAddress addr: addrList) {
            if (addr.getAddress() != null) {
                String address = addr.getAddress().toString();
                if (address != null && address.length() > 1) {
                    // Strip slash off.
                    ipaddresses.add(address.substring(1));
                }
            }
        }
        // Stored as Object[], since toArray() without an argument returns that type; an empty list
        // still stores an empty array.
        map.put("ipAddresses", ipaddresses.toArray());

        List<RouteInfo> routes = linkProperties.getRoutes();
        for(RouteInfo route: routes) {
            // Only a default route with a gateway counts; if several qualify, for example IPv4 and
            // IPv6 defaults, each put overwrites the previous one, so the last in the route list
            // is kept.
            if (route.isDefaultRoute() && route.hasGateway()) {
                String gateWay = route.getGateway().toString();
                if (gateWay != null && gateWay.length() > 1) {
                    // Strip slash off.
                    map.put("gateway", gateWay.substring(1));
                }
            }
        }

        List<InetAddress> dnsList = linkProperties.getDnsServers();
        ArrayList<String> dnsServers = new ArrayList<String>();
        for (InetAddress addr: dnsList) {
            String address = addr.toString();
            if (address != null && address.length() > 1) {
                // Strip slash off.
                dnsServers.add(address.substring(1));
            }
        }
        map.put("dnsServers", dnsServers.toArray());

        // The transport flags are only logged here; they do not change the map.
        DebugLog.logDebug("DCNDB", "check capabilities:", new Throwable());
        DebugLog.logDebug("DCNDB", "TRANSPORT_WIFI: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI), new Throwable());
        DebugLog.logDebug("DCNDB", "TRANSPORT_VPN: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN), new Throwable());
        DebugLog.logDebug("DCNDB", "TRANSPORT_CELLULAR: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR), new Throwable());
        DebugLog.logDebug("DCNDB", "TRANSPORT_BLUETOOTH: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH), new Throwable());
        DebugLog.logDebug("DCNDB", "TRANSPORT_ETHERNET: " + networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET), new Throwable());

        // Only a Wi-Fi-only network qualifies. The metered check reads the network passed in.
        if ((networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
            // A metered Wi-Fi-only network fails this test and both later ones, so its map holds
            // only the link data collected above.
            com.solmetro.gd.logging.TraceLog.log("DCNDB","");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            dhcpInfo = wifiManager.getDhcpInfo();

            map.put("wifiSSID", wifiInfo.getSSID());
            // Boolean facts are stored as the integers 1 or 0 rather than as Boolean objects.
            map.put("wifiIsHidden", (wifiInfo.getHiddenSSID() ? 1 : 0));

            String bssid = wifiInfo.getBSSID();
            // The BSSID key is written only when a BSSID is available; otherwise it is absent from
            // the map.
            if (bssid != null) {
                map.put("wifiBSSID", bssid);
            }

            map.put("wifiState", wifiInfo.getSupplicantState().toString());
            map.put("wifiFailover", (networkInfo.isFailover()? 1 : 0));
            map.put("wifiIsRoaming",(networkInfo.isRoaming() ? 1: 0));

            map.put("MAC", wifiInfo.getMacAddress());

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                int ipAddress = dhcpInfo.serverAddress;
                String ipServer = "" + (ipAddress & 0xff) + "." +
                        ((ipAddress >> 8) & 0xff) + '.' +
                        ((ipAddress >> 16) & 0xff) + '.' +
                        (ipAddress >> 24 & 0xff);
                map.put("dhcpServer", ipServer);
            }

            // Ends up holding either the capability flags from the matching scan result or a
            // single reason label, and is stored under wifiCapabilities.
            ArrayList<String> wifiCapabilities = new ArrayList<String>();

            // Reading the scan results needs the location and wifi state permissions,
            // and location services must be enabled.
            DebugLog.logDebug("DCRC", "CP", new Throwable());
            // Becomes true only when fine location, background location where the manifest
            // requests it, and Wi-Fi state are all granted; a failed package lookup leaves it
            // false.
            boolean permissionsGranted = false;
            Context appContext = context.getApplicationContext();
            if (appContext.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logError("DCRC", "FineLocation Permission is not granted", new Throwable());
            } else {
                try {
                    String[] requestedPermissions = appContext.getPackageManager()
                            .getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                    List<String> manifestPermissions = requestedPermissions != null
                            ? Arrays.asList(requestedPermissions) : new ArrayList<String>();
                    // Background location only has to be granted when the manifest asks for it.
                    if (manifestPermissions.contains("android.permission.ACCESS_BACKGROUND_LOCATION") &&
                            appContext.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        DebugLog.logError("DCRC", "BackgroundLocation Permission is not granted", new Throwable());
                    } else if (appContext.checkSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = true;
                    } else {
                        DebugLog.logError("DCRC", "AccessWifi Permission is not granted", new Throwable());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    DebugLog.logError("DCRC", "Unable to get manifest permissions for name " + appContext.getPackageName(), e);
                }
            }
            // Checked whatever the permission outcome, so the reason label below can name both
            // causes at once.
            boolean locationEnabled = LocationServicesKt.isLocationServicesEnabled(context);

            if (permissionsGranted && locationEnabled) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                String resultCaps = null;
                // The first scan result whose BSSID equals the connected one supplies the
                // capability string; with no match resultCaps stays null and an empty array is
                // stored.
                for (ScanResult scanResult : scanResults) {
                    // Only pay attention to the current BSSID.
                    if (scanResult.BSSID.equals(wifiInfo.getBSSID())) {
                        resultCaps = scanResult.capabilities;
                        break;
                    }
                }
                if (resultCaps != null) {
                    DebugLog.logDebug("DCNDB", "Result Capabilities: " + resultCaps, new Throwable());
                    if (resultCaps.length() > 2) {
                        // Capabilities come as "[A][B]...", each entry is taken without its brackets.
                        int start = 0;
                        do {
                            // For "[A][B]" the first search finds "[" at 3 and takes index 1 up to
                            // 2, giving "A"; the next search from 4 finds none, so the tail from 4
                            // up to the final "]" gives "B" and the loop stops.
                            int idx = resultCaps.indexOf("[", start+1);
                            if (idx > 0) {
                                wifiCapabilities.add(resultCaps.substring(start+1, idx-1));
                                start = idx;
                            } else {
                                wifiCapabilities.add(resultCaps.substring(start+1, resultCaps.length()-1));
                                break;
                            }
                        } while (start >= 0);
                    } else {
                        wifiCapabilities.add("missing_permissions");
                    }
                }
            } else {
                // Exactly one reason label is added, naming whichever of the two conditions
                // failed.
                if (!permissionsGranted && !locationEnabled) {
                    wifiCapabilities.add("missing_permissions_and_location");
                } else if (!permissionsGranted) {
                    wifiCapabilities.add("missing_permissions");
                } else if (!locationEnabled) {
                    wifiCapabilities.add("location_disabled");
                }
            }
            map.put("wifiCapabilities", wifiCapabilities.toArray());
        } else if ((networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) && (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
            com.solmetro.gd.logging.TraceLog.log("DCNDB","");
            // A cellular-only network adds just the SIM operator name to the common keys.
            map.put("providerName", telephonyManager.getSimOperatorName());
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            // Ethernet, Bluetooth or VPN networks get only a trace entry and no further keys.
            com.solmetro.gd.logging.TraceLog.log("DCNDB","");
        }

        return map;
    }
}
