/*
 * Wraps an SSL socket factory; only the variant taking connection parameters binds the local
 * address and applies the connection timeout, while the others pass straight through.
 */
package com.tektools.utils.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Stand-in for the kernel's HTTPS socket factory: sockets from the given SSL socket factory,
 * connected within the connection timeout.
 */
public class HttpsProtocolFactory implements SecureProtocolSocketFactory
{
	private final SSLSocketFactory factory;

	public HttpsProtocolFactory(SSLSocketFactory factory)
	{
		this.factory = factory;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
		HttpConnectionParams params)
		throws IOException
	{
		Socket socket = factory.createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
		throws IOException
	{
		return factory.createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port)
		throws IOException
	{
		return factory.createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
		throws IOException
	{
		return factory.createSocket(socket, host, port, autoClose);
	}
}
