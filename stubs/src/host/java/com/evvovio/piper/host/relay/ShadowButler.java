// Stand-in for the native Butler library (libwebsockets + libbutler, no .so here): a Robolectric
// shadow of Butler's native methods, registered in src/test/resources/robolectric.properties.
package com.evvovio.piper.host.relay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Named by class name, so the host's sources compile while Butler is left out of the build.
 * startNative hands Butler its handle, asks the relay stand-in to admit the connection and open
 * the three local ports, reports the result through onConnect (0 connected, 401 bad credentials,
 * 404 Piper not found, -1 relay or port unreachable) and, once connected, blocks until stopNative
 * closes the tunnel or the Piper drops it; it returns 0 then, else the error.
 */
@Implements(className = "com.evvovio.piper.transport.butler.Butler")
public class ShadowButler {

    @RealObject
    private Object butler;

    @Implementation
    protected int startNative(int avPort, int twoWayPort, int controlPort, String userApiId, String userApiToken,
            String deviceIdHash, String relayHost, String caCertPath, String proxyHost, int proxyPort) {
        Tunnel tunnel = Relay.open();
        ReflectionHelpers.callInstanceMethod(butler, "setButlerHandle", ClassParameter.from(long.class, tunnel.handle));
        int result = Relay.connect(tunnel, relayHost, userApiId, userApiToken, deviceIdHash,
                controlPort, avPort, twoWayPort);
        ReflectionHelpers.callInstanceMethod(butler, "onConnect", ClassParameter.from(int.class, result));
        if (result == 0) {
            tunnel.await();
        }
        Relay.close(tunnel.handle);
        return result;
    }

    @Implementation
    protected int stopNative(long handle) {
        return Relay.close(handle) ? 0 : -1;
    }
}
