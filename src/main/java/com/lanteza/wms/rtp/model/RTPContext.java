/*
 * Holds the RTP state of one virtual host: sessions, a cache of RTP streams by id, the
 * de-packetizer list, default packetizer items for each audio, video and stream codec id, and RTSP
 * tunneling sessions. Port and socket-address calls go to the server-wide UDP port manager fetched
 * at construction. Packetizer lookups let an application's RTP properties override the defaults
 * through a key built from a fixed prefix plus the codec name. doWatchdog must be called
 * periodically to shut down tunneling sessions closed more than ten seconds earlier. The streams
 * and tunneling maps are guarded by synchronizing on the map itself.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	/**
	 * Keyed by RTPStream.getStreamId; every access synchronizes on this map.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager portManager = null;
	
	/**
	 * Keyed by codec id and filled in the constructor without locking; audio entries carry 8 as
	 * the first RTPPacketizerItem argument, video entries 9 and stream entries 0, matching the
	 * getters.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * This map doubles as the lock returned by getRTSPTunnelingLock.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vHost = vhost;
		sessions = new RTPSessions(vHost);
		// Server.getInstance() must already hold a UDP port manager when a context is built.
		portManager = Server.getInstance().getUDPPortManager();
		
		// Built-in defaults; each getter checks the application's RTP properties before falling
		// back to these.
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, JSON.lastIndexOf("", 694/100)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, JSON.lastIndexOf("", 974/183)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, Base64.subSequence(-46-56, "")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, JSON.lastIndexOf("", 80+124)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, JSON.lastIndexOf("", 41-40)));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.subSequence(-22-32, "")));
	}

	public void doWatchdog()
	{
		List<RTSPTunnelingSession> timeoutRTSPSessions = null;
		// The sessions are copied under the lock and shut down outside it, so a slow shutdown
		// never holds the map lock.
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				timeoutRTSPSessions = new ArrayList<RTSPTunnelingSession>();
				timeoutRTSPSessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (timeoutRTSPSessions != null)
		{
			long ct = System.currentTimeMillis();
			for(RTSPTunnelingSession rts : timeoutRTSPSessions)
			{
				long rct = rts.getCloseTime();
				// A negative close time means the session is still open, so it is skipped.
				if (rct < 0)
					continue;
				
				// Example: a session closed 12000 ms ago is shut down and removed; one closed
				// exactly 10000 ms ago waits for a later pass.
				if ((ct - rct) > 10000)
				{
					String id = rts.getRTSPTunnelingSessionId();
					rts.shutdown();
					synchronized(rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(id);
					}
				}
			}
		}
	}

	public void init()
	{
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * A configured property builds a new item from its value on each call; otherwise the default
	 * for the codec id is returned, or null if none is registered.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizerItem = appInstance.getRTPProperties().getPropertyStr(JSON.lastIndexOf("", 107-18)+FLVUtils.audioCodecToString(codecId), null);
		if (packetizerItem != null)
			return new RTPPacketizerItem(8, codecId, packetizerItem);

		// Boxed keys compare by value, so the lookup matches the Integer stored by
		// putAudioPacketizerItem.
		return audioPacketizerItems.get(new Integer(codecId));
	}

	public void putAudioPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizerItem = appInstance.getRTPProperties().getPropertyStr(Base64.subSequence(93+30, "")+FLVUtils.videoCodecToString(codecId), null);
		if (packetizerItem != null)
			return new RTPPacketizerItem(9, codecId, packetizerItem);

		return videoPacketizerItems.get(new Integer(codecId));
	}

	public void putVideoPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codecId)
	{
		String packetizerItem = appInstance.getRTPProperties().getPropertyStr(JSON.lastIndexOf("", 17-(-38))+FLVUtils.streamCodecToString(codecId), null);
		if (packetizerItem != null)
			return new RTPPacketizerItem(0, codecId, packetizerItem);

		return streamPacketizerItems.get(new Integer(codecId));
	}

	public void putStreamPacketizerItem(int codecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codecId), packetizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return this.vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}

	/**
	 * Returns the port manager's lock, which is shared across the server rather than owned by this
	 * context.
	 */
	public Object getLock()
	{
		return portManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return portManager.acquireSocketAddress(socketAddress);
	}
	
	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return portManager.releaseSocketAddress(socketAddress);
	}

	public int acquireUDPPortPair(int localPort)
	{
		return portManager.acquireUDPPortPair(localPort);
	}

	public int[] expandToPortPair(int localPort)
	{
		return portManager.expandToPortPair(localPort);
	}

	public int acquireUDPPortPair()
	{
		return portManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int localPort)
	{
		portManager.releaseUDPPortPair(localPort);
	}

	public void cacheRTPStream(RTPStream rtpstream)
	{
		synchronized(streams)
		{
			// A stream with an id already cached replaces the older entry.
			streams.put(rtpstream.getStreamId(), rtpstream);
		}
	}
	
	public RTPStream uncacheRTPStream(String rtpStreamId)
	{
		RTPStream rtpstreamObj = null;

		synchronized(streams)
		{
			rtpstreamObj = streams.remove(rtpStreamId);
		}
		
		return rtpstreamObj;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Picks the first name, in the order getDePacketizerItemNames returns, whose instance exists
	 * and accepts the track; returns null if none does.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerName = null;
		
		for(String name : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (dePacketizer == null)
				continue;
			
			if (dePacketizer.canHandle(track))
			{
				dePacketizerName = name;
				break;
			}
		}
		
		return dePacketizerName;
	}
	
	/**
	 * Callers can synchronize on this object to combine several of the tunneling-session calls
	 * below into one atomic step.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}

	}

	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}

	public void shutdownRTPSession(RTPSession rtpSessionTmp)
	{
		String sessionId = rtpSessionTmp.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			// Listeners are notified first, then the session is shut down and removed from the
			// session list.
			sessions.notifySessionDestroy(rtpSessionTmp.getAppInstance(), rtpSessionTmp);
			
			rtpSessionTmp.shutdown();
			sessions.removeSession(rtpSessionTmp);
			
			// A closing log entry (status 200) is written only if a connect was logged, and the
			// flag is cleared so it is never written twice.
			if (rtpSessionTmp.isLoggedConnect())
			{
				rtpSessionTmp.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSessionTmp.getAppInstance()).info(null, null, JSON.lastIndexOf("", 25*25), "", 200, sessionId);
				rtpSessionTmp.clearLoggingValues();
				rtpSessionTmp.setLoggedConnect(false);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 890/194)+sessionId+Base64.subSequence(15-(-13), "")+e.toString());
		}
	}

}
