/*
 * Declares an HTTP handler of a virtual host, told of binding and unbinding on a host and port and
 * given properties and each request with its response.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);

	public void onBind(IVHost vhost, HostPort hostPort);

	public void onUnbind(IVHost vhost, HostPort hostPort);

	public void setProperties(WMSProperties properties);
}
