/*
 * Builds a TLS socket factory whose only trust anchor is the certificate text returned by
 * PiperApplication.getPinnedCertificate, so server chains that do not lead to that certificate
 * fail the handshake. The constructor parses the certificate and puts it in an empty in-memory key
 * store. From that store it initialises a trust manager factory and a TLS SSLContext. Every
 * createSocket and cipher-suite method hands off to the context's own socket factory.
 * getTrustManager exposes the same trust manager for callers that need it alongside the factory.
 */
package com.evvovio.piper.util;

import com.evvovio.piper.PiperApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinnedSocketFactory extends SSLSocketFactory {

    private final SSLContext sslContext;
    private final TrustManagerFactory trustManagerFactory;

    /**
     * Construct a SocketFactory that pins via the certificate supplied by the application.
     */
    public PinnedSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        // load the pinned cert as a known "trusted" cert
        String certAsString = PiperApplication.getPinnedCertificate();
        InputStream inputStream = new ByteArrayInputStream(certAsString.getBytes());
        // The string must hold one X.509 certificate in a form CertificateFactory reads, such as
        // PEM; anything else throws CertificateException from the constructor.
        Certificate ca = certificateFactory.generateCertificate(inputStream);
        inputStream.close();

        // Create a KeyStore containing our trusted CA
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream creates an empty key store; a store must be loaded before
        // setCertificateEntry, which otherwise throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create the trust manager factory, backed by the keystore holding our trusted CA
        String trustManagerFactoryAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
        // From here the trust managers accept only chains anchored in the "ca" entry.
        trustManagerFactory.init(keyStore);

        sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom lets
        // the platform choose one.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Each override fetches the context's factory again, and all of them share the one pinned
        // trust configuration.
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }

    public X509TrustManager getTrustManager() {
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        // Throws IllegalStateException unless the factory's first trust manager is an
        // X509TrustManager.
        if (trustManagers.length < 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:"
                    + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

}
