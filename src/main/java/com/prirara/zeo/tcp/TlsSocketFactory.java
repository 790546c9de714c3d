package com.prirara.zeo.tcp;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the TLS sockets of the audio streams from the given SSL socket factory.
 */
public final class TlsSocketFactory {

	final SSLSocketFactory factory;

	public TlsSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	public final Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}
}
