/*
 * Supplies TLS sockets to commons-httpclient 3.1 from the JVM's default SSLContext, which is
 * fetched once in the constructor and reused for every socket. Each createSocket overload hands
 * off to that context's socket factory. The overload that takes connection params adds a connect
 * timeout by binding and connecting an unconnected socket itself. When no timeout is set, it falls
 * back to the four-argument form.
 */
package com.lorrilio.faas.websocket.api.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * https 连接工厂（commons-httpclient 3.1），基于JVM默认的SSLContext
 */
public class WsSSLProtocolSocket implements SecureProtocolSocketFactory {

    private final SSLContext sslContext;

    public WsSSLProtocolSocket() {
        try {
            // If no default context can be had there is no TLS at all, so construction fails with
            // an unchecked exception.
            sslContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // Null params and a timeout of 0 both mean no limit, and both take the plain blocking
        // path.
        int timeout = null == params ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // An unconnected socket is needed so the timeout can be passed to connect; binding first
        // makes it use the requested local address and port.
        Socket socket = sslContext.getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already open socket; autoClose decides whether closing the TLS socket
        // also closes the one beneath it.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

}
