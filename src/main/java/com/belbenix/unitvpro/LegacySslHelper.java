/*
 * Wraps the platform's default TLS socket factory so that the sockets it makes have TLS 1.1, 1.2
 * and 1.3 enabled wherever the device supports them. apply installs the wrapper on HTTPS
 * connections. createCompatSocketFactory builds it lazily from a default SSLContext and keeps it
 * in a volatile field. CompatFactory passes each socket-creating call to the wrapped factory and
 * then resets the enabled protocols, while cipher suites come unchanged from the base factory.
 */
package com.belbenix.unitvpro;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS for old Android versions, which support TLS 1.1/1.2 but leave them switched off: every
 * socket made here has TLS 1.1 and up enabled, as far as the platform supports them.
 */
public final class LegacySslHelper {

    /**
     * Matched by exact name against the device's supported list; protocols outside this list, such
     * as TLSv1, end up disabled whenever at least one of these is supported.
     */
    private static final List<String> MODERN = Arrays.asList("TLSv1.1", "TLSv1.2", "TLSv1.3");
    private static volatile SSLSocketFactory compatFactory;

    private LegacySslHelper() {}

    /** HTTPS connections get the compat factory; plain HTTP ones are left as they are. */
    public static void apply(HttpURLConnection connection) {
        // A plain HTTP connection, or null, fails the instanceof test and is left untouched.
        if (!(connection instanceof HttpsURLConnection)) return;
        try {
            ((HttpsURLConnection) connection).setSSLSocketFactory(createCompatSocketFactory());
        } catch (GeneralSecurityException ignored) {
            // The platform default factory stays in place.
        }
    }

    public static SSLSocketFactory createCompatSocketFactory() throws GeneralSecurityException {
        if (compatFactory == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments select the platform's default key managers, trust managers and random
            // source.
            context.init(null, null, null);
            compatFactory = new CompatFactory(context.getSocketFactory());
        }
        return compatFactory;
    }

    private static final class CompatFactory extends SSLSocketFactory {
        private final SSLSocketFactory base;

        CompatFactory(SSLSocketFactory base) {
            this.base = base;
        }

        /**
         * Non-TLS sockets pass through unchanged; for TLS ones the enabled set becomes the
         * supported protocols that are in MODERN.
         */
        private static Socket enableAll(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                List<String> enabled = new ArrayList<>();
                for (String p : ssl.getSupportedProtocols()) {
                    if (MODERN.contains(p)) enabled.add(p);
                }
                // If the device supports none of them, its own enabled set is kept instead of an
                // empty one.
                if (!enabled.isEmpty()) ssl.setEnabledProtocols(enabled.toArray(new String[0]));
            }
            return socket;
        }

        @Override public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
        /**
         * An unconnected socket: protocols are set before the caller connects it.
         */
        @Override public Socket createSocket() throws IOException {
            return enableAll(base.createSocket());
        }
        /**
         * Layers TLS over an existing socket, e.g. one already opened through a proxy.
         */
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableAll(base.createSocket(s, host, port, autoClose));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return enableAll(base.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableAll(base.createSocket(host, port, localHost, localPort));
        }
        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableAll(base.createSocket(host, port));
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableAll(base.createSocket(address, port, localAddress, localPort));
        }
    }
}
