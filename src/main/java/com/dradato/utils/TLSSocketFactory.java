/*
 * Wraps a default TLS socket factory and passes every socket it makes through enableTLS before
 * returning it. The constructor builds the delegate once, and each createSocket overload forwards
 * its arguments unchanged. Cipher suite queries go straight to the delegate, so only the enabled
 * protocols differ from the default factory.
 */
package com.dradato.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory whose sockets have TLS 1.2 switched on, for HttpsURLConnection on systems
 * that support it but leave it off by default. Certificates are checked with the platform's
 * default key and trust managers, as the default factory does.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private static final String TLS_V1_2 = "TLSv1.2";

    private SSLSocketFactory delegate;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException when no TLS provider exists, and init can
        // throw KeyManagementException; both reach the constructor's caller.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the already connected socket s; with autoClose true, closing the
        // returned socket also closes s.
        return enableTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLS(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds TLS 1.2 to the protocols the socket already has on, when the socket supports it.
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // setEnabledProtocols rejects a protocol the socket does not support, so TLS 1.2 is
            // added only when it is listed as supported.
            if (Arrays.asList(sslSocket.getSupportedProtocols()).contains(TLS_V1_2)) {
                // The LinkedHashSet keeps the current order and ignores a duplicate: {TLSv1,
                // TLSv1.1} becomes {TLSv1, TLSv1.1, TLSv1.2}, and a socket that already has
                // TLSv1.2 enabled is left unchanged.
                Set<String> protocols = new LinkedHashSet<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
                protocols.add(TLS_V1_2);
                sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            }
        }
        // Sockets that are not SSLSockets come back unchanged.
        return socket;
    }
}
