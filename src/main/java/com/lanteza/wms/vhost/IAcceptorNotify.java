/*
 * Listener for acceptor creation and destruction on a host port, given an adapter map.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map adapterMap);

	public void onAcceptorDestroy(HostPort hostPort, Map adapterMap);
}
