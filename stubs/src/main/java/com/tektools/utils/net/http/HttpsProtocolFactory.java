package com.tektools.utils.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Stand-in for the kernel's HTTPS socket factory: sockets from the JVM's default SSL socket
 * factory, connected within the connection timeout.
 */
public class HttpsProtocolFactory implements SecureProtocolSocketFactory
{
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
		HttpConnectionParams params)
		throws IOException
	{
		Socket socket = HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
		throws IOException
	{
		return HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port)
		throws IOException
	{
		return HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
		throws IOException
	{
		return HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
