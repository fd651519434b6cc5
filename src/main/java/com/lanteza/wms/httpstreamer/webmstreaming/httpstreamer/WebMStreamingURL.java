package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.directstreaming.httpstreamer.DirectStreamingURL;

/*
 * WebMStreamingURL
 * Maps a WebM streaming URL to application, application instance and stream name;
 * the URL layout is the one of DirectStreamingURL.
 */
public class WebMStreamingURL extends DirectStreamingURL
{
	public WebMStreamingURL(String urlStr)
	{
		super(urlStr);
	}

	/**
	 * hintAsFilePath is passed through unchanged to DirectStreamingURL.
	 */
	public WebMStreamingURL(String urlStr, boolean hintAsFilePath)
	{
		super(urlStr, hintAsFilePath);
	}
}
