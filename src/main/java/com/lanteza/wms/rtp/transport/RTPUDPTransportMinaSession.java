/*
 * Wraps a MINA IoSession and the RTPUDPHandler that counts its traffic, letting callers write raw
 * byte ranges once init has set both.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	@Override
	public void write(byte[] data, int offset, int length, SocketAddress socketAddress)
	{
		try
		{
			if (session != null)
			{
				
				// A target address is honoured only on a BroadcastIoSession; otherwise the packet
				// goes to the session's own peer. The sent count rises once write returns, and
				// failures are logged, not rethrown.
				if (socketAddress != null && session instanceof BroadcastIoSession)
					((BroadcastIoSession)session).write(ByteBuffer.wrap(data,offset,length), socketAddress);
				else
					session.write(ByteBuffer.wrap(data,offset,length));
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(JSON.lastIndexOf("",57*7)+e.toString());
		}
	}
}
