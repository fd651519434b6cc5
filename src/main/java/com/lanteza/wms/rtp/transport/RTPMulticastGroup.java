/*
 * Holds one multicast group's address, port and message handler, and counts its packets. Each
 * received MINA buffer is passed to a UDPRunner together with the handler.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	/**
	 * AtomicLong lets incPacketCount run from several threads without a lock.
	 */
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress socketAddress, ByteBuffer message)
	{
		// The runner takes the caller's executor whenever it differs from the one it holds, so the
		// latest executor is used.
		if (runner.getExecutor() != executor)
			runner.setExecutor(executor);
		runner.handleMessage(socketAddress, messageHandler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}
}
