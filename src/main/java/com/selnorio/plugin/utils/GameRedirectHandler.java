/*
 * Follows redirects as the Apache default handler does, but keeps the location chosen most
 * recently so a caller can read the final address after a request. getURI gives null until a
 * redirect has been handled, and a handler reused across requests keeps the last one seen.
 */
package com.selnorio.plugin.utils;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * 记录最后一次重定向地址
 */
public class GameRedirectHandler extends DefaultRedirectHandler {
	private URI uri;

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		uri = super.getLocationURI(response, context);
		return uri;
	}

	public URI getURI() {
		return uri;
	}
}
