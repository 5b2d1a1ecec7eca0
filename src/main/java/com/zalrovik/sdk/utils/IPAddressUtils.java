package com.zalrovik.sdk.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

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
        localIPAddress = String.format("%d.%d.%d.%d",
                (ip & 0xff),
                (ip >> 8 & 0xff),
                (ip >> 16 & 0xff),
                (ip >> 24 & 0xff));

        // 遍历各网络接口的非回环地址，结果不影响返回值
        try {
            // Nothing from this loop is used; only the Wi-Fi address above is returned.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                    if (!inetAddress.isLoopbackAddress()) {
                        inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }

        return localIPAddress;
    }
}
