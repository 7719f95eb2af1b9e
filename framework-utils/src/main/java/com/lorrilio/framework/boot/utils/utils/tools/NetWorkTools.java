/*
 * Collects the IPv4 addresses of active, non-loopback network interfaces as strings.
 */
package com.lorrilio.framework.boot.utils.utils.tools;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 网络工具
 *
 */
public class NetWorkTools {

    /**
     * 本机已启用网卡的 IPv4 地址（不含回环地址），内网地址排在前面；读取失败时返回空列表
     */
    public static List<String> getLocalIPv4() {
        List<String> local = new ArrayList<>();
        List<String> other = new ArrayList<>();
        try {
            // Within each group, interfaces and their addresses keep the order in which the
            // platform enumerates them.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // Site-local addresses (10/8, 172.16/12, 192.168/16) go to local. Everything
                    // else, including link-local 169.254.x.x and public addresses, goes to other.
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        (addr.isSiteLocalAddress() ? local : other).add(addr.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            // Any SocketException discards the addresses already collected and returns an empty
            // list.
            return new ArrayList<>();
        }
        local.addAll(other);
        return local;
    }
}
