/*
 * Per-connection state that lasts across requests. It holds the connection's identity and routing,
 * the header fields of the request being parsed and the chunked-transfer progress. It also keeps
 * HTTP streamer sessions, a single pending request, unparsed leftovers, RTP interleave handlers
 * and RTSP ids, plus a message queue and a handler counter. Some members lock on their own
 * collection, some on the object, and the plain fields have no locking.
 */
package com.lanteza.wms.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class RtmpSessionInfo
{
	private boolean isSSL = false;
	private int protocol = 0;
	private String protocolStr = null;
	/**
	 * -1 until a client is assigned; RtmpRequestMessage.getClientId falls back to this value when
	 * its own id is unset.
	 */
	private int clientId = -1;
	private String ipAddress = null;

	private IVHost vhost = null;
	private IServer server = null;
	private HostPort hostPort = null;

	private int headerLength = 0;
	private int contentLength = 0;
	private String path = null;
	private String userAgent = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;

	private RtmpChunkedInfo chunkedInfo = null;
	/**
	 * Tells resetHeader whether the chunked message has finished, which decides how much state it
	 * clears.
	 */
	private boolean chunkedMsgDone = false;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Raw set guarded by its own lock; getHTTPSession hands out a snapshot copy.
	 */
	private Set httpSessions = new HashSet();
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	/**
	 * -1 means no value has been recorded yet.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	/**
	 * A live, unsynchronized list whose entries stay in the order added until clearLeftover.
	 */
	private List leftovers = new ArrayList();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;

	/**
	 * FIFO queue guarded by its own lock; inHandler counts handlers in progress under the object
	 * lock.
	 */
	private LinkedList messageQueue = new LinkedList();
	private int inHandler = 0;
	private boolean open = true;
	private boolean closed = false;
	private boolean didNotifySessionOpen = false;

	/**
	 * For sessions known only by their SSL flag and protocol string; the vhost, server and host
	 * port stay null.
	 */
	public RtmpSessionInfo(boolean isSSL, String protocolStr)
	{
		this.isSSL = isSSL;
		this.protocolStr = protocolStr;
	}

	public RtmpSessionInfo(IVHost vhost, IServer server, HostPort hostPort, boolean isSSL)
	{
		this.vhost = vhost;
		this.server = server;
		this.hostPort = hostPort;
		this.isSSL = isSSL;
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public boolean gotHeader()
	{
		// A header counts as parsed once its length is positive; zero means one is still awaited.
		return headerLength > 0;
	}

	public void resetHeader()
	{
		// While a chunked message is in progress, only the lengths reset, so the path, method and
		// other header fields carry over to the following chunks. Once it is finished, or when
		// there is no chunked message, everything resets.
		if (chunkedInfo != null && !chunkedMsgDone)
		{
			headerLength = 0;
			contentLength = 0;
			return;
		}
		headerLength = 0;
		contentLength = 0;
		path = null;
		userAgent = null;
		contentType = null;
		accept = null;
		method = null;
		chunkedInfo = null;
		chunkedMsgDone = false;
	}

	public int getReqSize()
	{
		// Bytes the current request occupies: a 200-byte header with a 1000-byte body gives 1200.
		return headerLength + contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		// Setting new chunk info, even null, marks the chunked message as unfinished.
		this.chunkedInfo = chunkedInfo;
		this.chunkedMsgDone = false;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized(httpSessions)
		{
			httpSessions.add(httpSession);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized(httpSessions)
		{
			// Returns a copy, so callers can iterate while other threads add sessions.
			return new HashSet(httpSessions);
		}
	}

	/**
	 * At most one request is pending at a time. getAndClearPendingRequest reads and clears it in
	 * one step under the object lock, so two callers cannot both receive the same request.
	 */
	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		// Replaces any request that is already pending.
		this.pendingRequest = pendingRequest;
	}

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public List getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// One handler per channel; adding for a channel already present replaces its handler.
			rtpInterleaveHandlers.put(new Integer(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// Returns null for a channel that has no handler.
			return rtpInterleaveHandlers.get(new Integer(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public void addMessageQueue(Object message)
	{
		synchronized(messageQueue)
		{
			messageQueue.add(message);
		}
	}

	public Object getFirstMessageQueue()
	{
		synchronized(messageQueue)
		{
			// Returns null when the queue is empty; messages come out in the order they were
			// added.
			return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
		}
	}

	public boolean isMessageQueueEmpty()
	{
		synchronized(messageQueue)
		{
			return messageQueue.isEmpty();
		}
	}

	public synchronized int getInHandler()
	{
		return inHandler;
	}

	/**
	 * Each inc must be matched by a dec, or the count stays raised.
	 */
	public synchronized void incInHandler()
	{
		inHandler++;
	}

	public synchronized void decInHandler()
	{
		inHandler--;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}
}
