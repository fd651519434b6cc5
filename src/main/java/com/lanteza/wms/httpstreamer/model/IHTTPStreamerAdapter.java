/*
 * Contract for an HTTP streaming adapter. Setters take properties, a streamer item and a virtual
 * host, alongside init and an id pair. canHandle tests a request path, and service answers a
 * request on a MINA session with RTMP-typed request and response messages. An adapter also reports
 * an idle frequency and shuts down a session for an application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public void setVHost(IVHost vhost);
	public void init();
	public String getAdapterName();
	public String getID();
	public void setID(String ID);
	public boolean canHandle(String path);
	public int getIdleFrequency();
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
