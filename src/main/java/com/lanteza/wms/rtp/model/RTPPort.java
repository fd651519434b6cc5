/*
 * Binds one RTP track's UDP endpoint through the stream's UDP transport, writes outgoing packets
 * on the session that transport opens, and passes each incoming datagram to a pluggable handler.
 * bind picks the unicast or multicast transport, configures it from the vhost and an optional
 * application property, and keeps the returned bind address; unbind and shutdown release it. The
 * transport calls sessionOpened and sessionClosed to set or clear the session that sendResponse
 * writes to, so a send before the session opens is logged and dropped. Handler and session are
 * guarded by the object lock, and handleMessage reads the handler once into a local.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	/**
	 * Owning track; getUDPTransport, bind and the first sendResponse dereference it and its
	 * stream, so setTrack must come before them.
	 */
	private RTPTrack track = null;

	private String inIpAddress = Base64.subSequence(113 + 45, "");
	private String outIpAddress = Base64.subSequence(18 + 46, "");
	private int inPort = -1;
	private int outPort = -1;

	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Applied to the transport in bind, so a change only takes effect on the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;

	/**
	 * Non-null only while bound; bind unbinds first when it is set, and unbind clears it even if
	 * the transport call fails.
	 */
	private InetSocketAddress bindAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Latch for sendResponse: 0 until the first send decides, 1 when the stream forces RTSP
	 * interleaving so UDP writes stop, and -1 once UDP sending is chosen.
	 */
	private int interleaveState = 0;
	/**
	 * Refreshed from the stream on every bind, overwriting any value from setBlockUDPOut; when
	 * true, writes are suppressed once interleaveState is -1.
	 */
	private boolean blockUDPOut = false;
	
	/**
	 * The per-direction multicast flags are derived from the addresses, apart from the multicast
	 * argument, which only chooses the transport in getUDPTransport.
	 */
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		super();
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}
	
	/**
	 * firewallAccessType 1 selects the vhost's incoming datagram config, any other value the
	 * outgoing one; any failure is logged and printed and leaves bindAddress null.
	 */
	public void bind(int firewallAccessType)
	{
		try
		{
			if (bindAddress != null)
				unbind();
			
			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			
			InetAddress addr = null;
			// A failure reading or resolving the interface property only logs a warning and leaves
			// addr null, so binding still goes ahead.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String multicastInterface = appInstance.getRTPProperties().getPropertyStr(Base64.subSequence(57 * 17, ""), null);
					if (multicastInterface != null)
						addr = InetAddress.getByName(multicastInterface);
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.subSequence(1019 / 245, "")+e.toString());
			}

			udpTransport.setMulticastInterfaceAddress(addr);
			
			RTPUDPDatagramConfig config = null;
			if (firewallAccessType == 1)
				config = vhost.getRTPDatagramConfigIncoming();
			else
				config = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();
			
			// Passing this as the handler routes incoming datagrams to handleMessage.
			bindAddress = udpTransport.bind(config, this, inIpAddress, inPort, outIpAddress, outPort, firewallAccessType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.lastIndexOf("", -30 - 31) + e.toString());
			e.printStackTrace();
		}
	}  
	
	public void unbind()
	{
		try
		{
			if (bindAddress != null)
				getUDPTransport().unbind(bindAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.subSequence(-30 - 30, "") + e.toString());
		}
		finally
		{
			// Cleared in finally so a failed unbind still lets the next bind start fresh.
			bindAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return this.handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Does nothing while no outgoing connection is set, and swallows any exception, so callers get
	 * no failure signal.
	 */
	public void sendMessage(byte[] data, int offset, int length)
	{
		try {
			if (outgoingConnection!=null)
				outgoingConnection.sendMessage(data, offset, length);
		} catch(Exception e) {
		}
	}

	public void sendResponse(byte[] data)
	{
		sendResponse(data, 0, data.length, null);
	}

	public void sendResponse(byte[] buf, int offset, int len)
	{
		sendResponse(buf, offset, len, null);
	}

	/**
	 * The two shorter overloads pass a null socketAddress through to session.write.
	 */
	public void sendResponse(byte[] buf, int offset, int len, SocketAddress socketAddress)
	{
		synchronized (this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.lastIndexOf("", -62 - -47));
				return;
			}

			// Trace: in a play-mode stream forcing interleave, the first call sets state 1 and
			// returns, and every later call returns at the != 0 check; otherwise the first call
			// sets -1 and falls through to write, and later calls skip this block.
			if (interleaveState >= 0)
			{
				if (interleaveState != 0)
					return;

				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					// check to see of we need to force RTSP interleaving
					interleaveState = 1;
					return;
				}

				interleaveState = -1;
				if (blockUDPOut)
					WMSLoggerFactory.getLogger(RTPPort.class).info(JSON.lastIndexOf("", 14 + 10));
			}

			try
			{
				// interleaveState is always -1 at this point, so the write happens exactly when
				// blockUDPOut is false.
				if (!blockUDPOut || interleaveState >= 0)
					session.write(buf, offset, len, socketAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.subSequence(21 * 47, "") + e.toString());
			}
		}
	}

	/**
	 * Stores the session for sendResponse; when the stream has positive managed-delivery delay and
	 * count, the session wraps a MINA session and an application instance exists, both values are
	 * also set as Integer attributes on the MINA session.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;

		if (this.track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
	
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0)
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(
								JSON.lastIndexOf("", -29 - 34) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + 
								Base64.subSequence(42 - -10, "") + udpManagedDeliveryCount + Base64.subSequence(47 * 33, "") + udpManagedDeliveryDelay);

							RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
							minaSession.session.setAttribute(Base64.subSequence(61 + 13, ""), new Integer(udpManagedDeliveryDelay));
							minaSession.session.setAttribute(Base64.subSequence(-13 - 11, ""), new Integer(udpManagedDeliveryCount));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Later sendResponse calls log and drop until a new session opens.
	 */
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}
	
	/**
	 * The message must be a MINA ByteBuffer; its backing array from index 0 to limit is passed,
	 * regardless of position, and a cast or handler exception is logged and printed.
	 */
	public void handleMessage(SocketAddress socketAddress, Object message)
	{
		try
		{
			ByteBuffer buf = (ByteBuffer)message;
			
			// Read once so a concurrent setHandler(null) cannot null the field between the check
			// and the call.
			IRTPMessageHandler tmpHandler = this.handler;
			if (tmpHandler != null)
			{
				byte[] data = buf.array();
				tmpHandler.handleMessage(socketAddress, data, 0, buf.limit());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.subSequence(301 / 60, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}
	
	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}
	
	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
