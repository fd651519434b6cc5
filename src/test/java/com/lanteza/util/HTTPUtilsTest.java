/*
 * Runs a local JDK HTTP server whose handler writes the request method back as the body, then
 * checks that HTTPUtils.HTTPRequestToByteArray sends DELETE and returns that body as bytes.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A request goes out with the method the caller names. */
public class HTTPUtilsTest
{
	@Test
	public void requestUsesTheGivenMethod() throws Exception
	{
		// Port 0 takes any free port, and the URL below reads the chosen one back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestMethod().getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			byte[] reply = HTTPUtils.HTTPRequestToByteArray("http://127.0.0.1:" + server.getAddress().getPort() + "/", "DELETE", null, null);
			assertEquals("DELETE", new String(reply));
		}
		finally
		{
			server.stop(0);
		}
	}
}
