package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * A network session of a virtual host: the session, when it was opened (-1 once its protocol is
 * known), its protocol, its RTMP client if any and the idle handler that watches it.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	/**
	 * Wall-clock millis set by addSession; notifySessionOpen sets it to -1 once the protocol is
	 * known.
	 */
	public long startTime = -1;
	public int protocol = 0;
	public Client client = null;
	public IIdleNotify idleNotify = null;

	public VHostSessionHolder()
	{
	}
}
