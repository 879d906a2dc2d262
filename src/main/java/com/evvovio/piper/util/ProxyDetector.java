/*
 * Asks the default ProxySelector, once at construction, which proxy it would use for a fixed https
 * address. It keeps the socket address of the first answer, and the getters then read that stored
 * address. No request is sent to the probe address.
 */
package com.evvovio.piper.util;

import android.content.Context;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple class for detecting proxy settings
 *
 */
public class ProxyDetector {


    private static final Logger log = LoggerFactory.getLogger(ProxyDetector.class);

    private InetSocketAddress proxyAddress; // this is an inet socket to handle IPv6 as well as IPv4

    /**
     * Look up proxy settings. To get the information use hasProxy(), getProxyHost() and getProxyPort()
     */
    public ProxyDetector(Context context) {

        try {
            URI probeUri = new URI("https://www.proxycheck.example");
            ProxySelector defaultProxySelector = ProxySelector.getDefault();
            // A direct connection comes back as a Proxy with a null address, which leaves
            // proxyAddress null and hasProxy false.
            List<Proxy> proxyList = defaultProxySelector.select(probeUri);
            if( (proxyList.size() > 0) && (proxyList.get(0) != null)) {
                Proxy proxy = proxyList.get(0);

                if((proxy.address() != null) && (proxy.address() instanceof InetSocketAddress)) {
                log.info("found proxy settings");

                    this.proxyAddress = (InetSocketAddress) proxy.address();
                log.info("using proxy " + getProxyHost() + ":" + getProxyPort());
                }

            }
        } catch (URISyntaxException e) {
            // Only reached if the probe URI literal fails to parse; the detector then reports no
            // proxy.
            log.error("URISyntaxException trying to set probeUri!");
        }

    }

    public boolean hasProxy() {
        return (proxyAddress != null);
    }

    /**
     * getHostName may do a reverse lookup when the address was given as a raw IP.
     */
    public String getProxyHost() {
        if( proxyAddress != null)
            return proxyAddress.getHostName();
        else {
            log.debug("proxyAddress is null");
            return null;
        }
    }

    /**
     * Returns 0 when no proxy was found.
     */
    public int getProxyPort() {
        int port = 0;
        if( proxyAddress != null)
            return proxyAddress.getPort();

        return port;
    }

}
