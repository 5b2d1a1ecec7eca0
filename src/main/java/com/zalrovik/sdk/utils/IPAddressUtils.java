/*
 * Returns the device's IPv4 address as a dotted string, preferring the Wi-Fi address from
 * WifiManager and otherwise scanning the NetworkInterface list; it keeps no state.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Utility class for obtaining device IP address information.
 */
public class IPAddressUtils {


    public static String getIPAddress(Context context) {
        String localIPAddress = "";

        // 获取 Wi-Fi 的 IPv4
        int ip = ((WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo()
                .getIpAddress();
        localIPAddress = String.format(Locale.US, "%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));

        // 遍历各网络接口的非回环地址
        try {
            // Without a Wi-Fi address, e.g. on mobile data, the first non-loopback IPv4 is returned.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    // With a nonzero Wi-Fi address this test never passes, so the loop returns
                    // nothing and the formatted Wi-Fi string is used.
                    if (!inetAddress.isLoopbackAddress() && ip == 0 && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }

        return localIPAddress;
    }
}
