/*
 * Carries one request parsed from a session connection: its HTTP-style header fields, its body and
 * the routing result. decodeHeader reads the path and method to sort a request into one of four
 * kinds: a tunnel command with a client id and sequence, an RTSP request, an HTTP streamer request
 * or a plain request. The result is recorded as a type and a protocol code. When the vhost, vhost
 * name or client id is unset here, it is taken from the session info.
 */
package com.lanteza.wms.server;

import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public class RtmpRequestMessage
{
	/**
	 * Request kinds. The tunnel path commands open, send, idle, close and fcs map to OPEN, DATA,
	 * IDLE, CLOSE and FCS, and every request that is not tunnelled becomes DATA.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_OPEN = 1;
	public static final int TYPE_DATA = 2;
	public static final int TYPE_IDLE = 3;
	public static final int TYPE_CLOSE = 4;
	public static final int TYPE_FCS = 5;

	private RtmpSessionInfo sessionInfo = null;
	private String vhostName = null;
	private IVHost vhost = null;
	/**
	 * Numeric protocol code; depending on the route it takes, decodeHeader sets it to 3, 34, 37 or
	 * 32.
	 */
	private int protocol = 0;
	private boolean isSSL = false;
	private int type = TYPE_DATA;
	/**
	 * clientIdSet separates an id that was set explicitly, including -1 for open and fcs, from the
	 * default. getClientId falls back to the session only when nothing was set.
	 */
	private int clientId = -1;
	private boolean clientIdSet = false;
	/**
	 * Sequence number parsed from the third path segment of tunnel requests.
	 */
	private long sequence = 0;

	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = null;
	private String protocolStr = null;
	private String contentType = null;
	private String accept = null;
	private String method = null;
	private String path = null;
	private ByteBuffer body = null;
	private boolean chunkedMsg = false;

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String httpPendingRequestSessionId = null;
	/**
	 * Milliseconds since the epoch at construction; clone carries it over, so a clone keeps the
	 * original's age.
	 */
	private long createTime = System.currentTimeMillis();
	private long lastReadTime = 0;

	public RtmpRequestMessage()
	{
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean isSSL)
	{
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.isSSL = isSSL;
	}

	/**
	 * Works out from the request path what kind of request this is: RTMPT tunnel commands
	 * (open/send/idle/close/fcs), an HTTP streamer request or a plain HTTP request.
	 */
	public void decodeHeader(IVHost vhost, RtmpRequestMessage message, String userAgent, String[] userAgents, HostPort hostPort, String path)
	{
		// Fields are set on the message argument, which need not be this instance.
		message.setVHost(vhost);
		if (vhost != null)
			message.vhostName = vhost.getName();

		// Example: the path "/send/12/5?x=1" becomes cmdPath "send/12/5" and parts [send, 12, 5].
		// Leading slashes and the query string are stripped before splitting.
		String cmdPath = path == null ? "" : path;
		while (cmdPath.startsWith("/"))
			cmdPath = cmdPath.substring(1);
		int qloc = cmdPath.indexOf('?');
		if (qloc >= 0)
			cmdPath = cmdPath.substring(0, qloc);

		String[] parts = cmdPath.split("/");
		// Splitting a string that has no '/' yields one element, so parts[0] exists even when
		// cmdPath is empty; the command is matched case-insensitively.
		String cmd = parts.length > 0 ? parts[0].toLowerCase() : "";
		int rtmptType = TYPE_UNKNOWN;
		if (cmd.equals("open"))
			rtmptType = TYPE_OPEN;
		else if (cmd.equals("send"))
			rtmptType = TYPE_DATA;
		else if (cmd.equals("idle"))
			rtmptType = TYPE_IDLE;
		else if (cmd.equals("close"))
			rtmptType = TYPE_CLOSE;
		else if (cmd.equals("fcs"))
			rtmptType = TYPE_FCS;

		// A tunnel command counts only on a POST, so a GET to /open is handled as an ordinary
		// request. The method must already be set on the message.
		boolean isRTMPT = rtmptType != TYPE_UNKNOWN && "POST".equalsIgnoreCase(message.getMethod());
		// The user-agent filter is skipped for fcs, or when either the agent list or the agent is
		// null. An empty list accepts any agent, and each entry matches as a case-insensitive
		// substring.
		if (isRTMPT && userAgents != null && userAgent != null && rtmptType != TYPE_FCS)
		{
			boolean found = userAgents.length == 0;
			for(int i=0;i<userAgents.length;i++)
			{
				if (userAgents[i] != null && userAgent.toLowerCase().indexOf(userAgents[i].toLowerCase()) >= 0)
				{
					found = true;
					break;
				}
			}
			// An agent that matches no entry still passes when the path has a second segment:
			// "send/12" stays a tunnel request, while a bare "idle" is demoted.
			if (!found && !(parts.length >= 2))
				isRTMPT = false;
		}

		if (isRTMPT)
		{
			message.setProtocol(3);
			message.setType(rtmptType);
			// open and fcs carry no client yet, so the id is set to -1, which also marks it as
			// explicitly set.
			if (rtmptType == TYPE_OPEN || rtmptType == TYPE_FCS)
				message.setClientId(-1);
			else
			{
				try
				{
					// Example: "idle/42/7" gives client 42 and sequence 7. A non-numeric id such
					// as "idle/abc" sets client 0, and so does an unparsable sequence, even after
					// a good id was set.
					if (parts.length > 1)
						message.setClientId(Integer.parseInt(parts[1]));
					if (parts.length > 2)
						message.setSequence(Long.parseLong(parts[2]));
				}
				catch(Exception e)
				{
					message.setClientId(0);
				}
			}
			return;
		}

		// Every non-tunnel request is DATA. The protocol string is checked first, then the host
		// port's HTTP streamer adapters, to decide the protocol.
		message.setType(TYPE_DATA);
		String protocolStr = message.getProtocolStr();
		// A protocol string starting with RTSP in any case gives code 34 before any adapter is
		// tried. The protocol string must already be set on the message.
		if (protocolStr != null && protocolStr.toUpperCase().startsWith("RTSP"))
		{
			message.setProtocol(34);
			return;
		}
		if (vhost != null && hostPort != null)
		{
			List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			if (adapterIDs != null)
			{
				// Adapters are tried in the host port's list order, and the first whose canHandle
				// accepts the raw path argument, query string included, wins.
				Iterator<String> iter = adapterIDs.iterator();
				while(iter.hasNext())
				{
					IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(iter.next());
					if (adapter != null && adapter.canHandle(path))
					{
						message.setHTTPStreamerAdapter(adapter);
						message.setProtocol(37);
						return;
					}
				}
			}
		}
		// A code of 33 or 37 already on the message is kept; any other code becomes 32.
		if (message.getProtocol() != 33 && message.getProtocol() != 37)
			message.setProtocol(32);
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public String getVHostName()
	{
		// Falls back to the name of the resolved vhost, which may come from the session.
		if (vhostName == null && getVHost() != null)
			return getVHost().getName();
		return vhostName;
	}

	public IVHost getVHost()
	{
		// A vhost set here takes precedence over the session's vhost.
		if (vhost == null && sessionInfo != null)
			return sessionInfo.getVHost();
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public HostPort getHostPort()
	{
		return sessionInfo == null ? null : sessionInfo.getHostPort();
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The client the request is for: set from the RTMPT path, else the client of the session.
	 */
	public int getClientId()
	{
		if (!clientIdSet && sessionInfo != null)
			return sessionInfo.getClientId();
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
		this.clientIdSet = true;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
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

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	/**
	 * Copy of this request whose body is a copy of len bytes of data at offset.
	 */
	public RtmpRequestMessage clone(byte[] data, int offset, int len)
	{
		// Every field is copied, but the body is not shared. Without data the clone has no body.
		// With data it gets its own array, and offset plus len must lie within data or arraycopy
		// throws.
		RtmpRequestMessage ret = new RtmpRequestMessage(sessionInfo, vhostName, protocol, isSSL);
		ret.vhost = vhost;
		ret.type = type;
		ret.clientId = clientId;
		ret.clientIdSet = clientIdSet;
		ret.sequence = sequence;
		ret.headerLength = headerLength;
		ret.contentLength = contentLength;
		ret.userAgent = userAgent;
		ret.protocolStr = protocolStr;
		ret.contentType = contentType;
		ret.accept = accept;
		ret.method = method;
		ret.path = path;
		ret.chunkedMsg = chunkedMsg;
		ret.httpStreamerAdapter = httpStreamerAdapter;
		ret.httpPendingRequestSessionId = httpPendingRequestSessionId;
		ret.createTime = createTime;
		ret.lastReadTime = lastReadTime;
		// A null data argument leaves the clone's body null even when this request has a body.
		if (data != null)
		{
			byte[] bodyBytes = new byte[len];
			System.arraycopy(data, offset, bodyBytes, 0, len);
			ret.body = ByteBuffer.wrap(bodyBytes);
		}
		return ret;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
}
