package com.minovex.instavoip.android;

import java.net.SocketAddress;

/**
 * Replaces Network's own local address lookup once registered with
 * Network.registerNetworkExtension().
 */
public interface NetworkInfo {
    String getSystemIpAddress();

    String getSystemIpAddress(Network.InterfaceHint.Use useHint);

    String getSystemIpAddress(Network.InterfaceHint.Use useHints, SocketAddress remote);
}
