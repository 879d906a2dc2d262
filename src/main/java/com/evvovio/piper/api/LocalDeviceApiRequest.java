/*
 * Points a DeviceApiRequest at a fixed base URL by overriding scheme, host and port. It can also
 * pin TLS while the HTTP client is being configured.
 */
package com.evvovio.piper.api;

import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.util.PinnedSocketFactory;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request to a Piper's own API while it is in setup mode, sent to the setup address instead of
 * the relay tunnel. Over https only the Piper's certificate (see
 * {@link PiperApplication#getPinnedCertificate()}) is trusted once it has been loaded.
 */
public class LocalDeviceApiRequest extends DeviceApiRequest {
    private static final Logger logger = LoggerFactory.getLogger(LocalDeviceApiRequest.class);

    private final HttpUrl baseUrl;

    LocalDeviceApiRequest(HttpUrl baseUrl, String path, DeviceApiRequest.Callbacks callbacks) {
        super(0, path, callbacks);
        this.baseUrl = baseUrl;
    }

    @Override
    protected void configureClient(OkHttpClient.Builder clientBuilder) {
        super.configureClient(clientBuilder);
        // Pinning happens only when the stored certificate text is non-empty. If the factory
        // cannot be built, the error is logged and the builder keeps what super.configureClient
        // set.
        if (PiperApplication.getPinnedCertificate().length() > 0) {
            try {
                PinnedSocketFactory socketFactory = new PinnedSocketFactory();
                clientBuilder.sslSocketFactory(socketFactory, socketFactory.getTrustManager());
            } catch (Exception e) {
                logger.error("cannot pin the Piper certificate: {}", e.getMessage());
            }
        }
    }

    @Override
    public String getScheme() {
        return baseUrl.scheme();
    }

    @Override
    public String getHost() {
        return baseUrl.host();
    }

    @Override
    public int getPort() {
        // HttpUrl fills in the scheme's default port, 80 for http and 443 for https, when the URL
        // names none.
        return baseUrl.port();
    }
}
