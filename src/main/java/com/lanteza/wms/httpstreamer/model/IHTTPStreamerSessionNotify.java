/*
 * Listener told, with only the session, when an HTTP streamer session is created and destroyed.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpStreamerSession);
	public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpStreamerSession);
}
