package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The request URL a direct-streaming session is keyed on. Its path separators are hidden literals
 * (""), so only the parts taken from java.net.URI (host, port) can be checked by value here.
 */
public class DirectStreamingURLTest
{
	@Test
	public void absoluteRequestUrlGivesHostAndDomain()
	{
		DirectStreamingURL url = new DirectStreamingURL("http://media.example.com:1935/live/default/myStream?token=1");
		assertEquals("media.example.com", url.getHost());
		assertTrue(url.getDomain().startsWith("media.example.com"));
		// The domain is the host with the port appended.
		assertTrue("the domain carries the port", url.getDomain().endsWith("1935"));
		assertEquals("http://media.example.com:1935/live/default/myStream?token=1", url.getUrl());

		url = new DirectStreamingURL("http://media.example.com/live/myStream", true);
		assertEquals("without a port the domain is the host", "media.example.com", url.getDomain());
	}

	@Test
	public void malformedOrRelativeUrlHasNoHost()
	{
		// A space is not allowed in a URI host, so parsing fails. Host and domain are then null,
		// while stream name and query are empty rather than null.
		DirectStreamingURL url = new DirectStreamingURL("http://bad host/live/myStream");
		assertNull(url.getHost());
		assertNull(url.getDomain());
		assertEquals("", url.getStreamName());
		assertEquals("", url.getQueryStr());

		// A relative path has no host, so there is no domain either.
		url = new DirectStreamingURL("/vod/sample.mp4/playlist.m3u8", true);
		assertNull(url.getHost());
		assertNull(url.getDomain());
	}
}
