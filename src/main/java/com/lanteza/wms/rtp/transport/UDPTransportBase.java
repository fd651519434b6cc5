/*
 * Holds the settings that UDP transports share: the RTP context, the multicast time-to-live and
 * interface, and a logging prefix. The executor, the socket lock and socket-address acquire and
 * release calls are all passed on to the RTP context. A context must therefore be set before the
 * protected helpers are called, because they use it without a null check.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	/**
	 * Default multicast time-to-live in hops, kept until setTimeToLive changes it.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	/**
	 * Takes over another transport's context and settings, so a new transport runs under the same
	 * RTP context, lock and logging prefix.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	protected Executor getExecutor()
	{
		return rtpContext.getVHost().getTransportThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		return rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext.acquireSocketAddress(socketAddress);
	}

	protected boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext.releaseSocketAddress(socketAddress);
	}

	/**
	 * Both packet counts are zero here for any address; a subclass may override them to report
	 * real counts.
	 */
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
