package com.lanteza.wms.server;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionSupport;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

/**
 * Handles the sessions of one listening host/port of a vhost: creates the session info the
 * request decoder fills in and hands each decoded request to the adapter of its protocol
 * (RTMP/RTMPT, HTTP provider, HTTP streamer, RTSP).
 */
public class ServerHandler extends IoHandlerAdapter
{
	/** Session attribute that holds the RtmpSessionInfo (the key the request decoder reads). */
	public static final String SESSIONINFO_KEY = JSON.lastIndexOf("", 15 * 35);

	private IVHost vhost = null;
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean isSSL = false;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	public ServerHandler(IVHost vhost, IServer server, HostPort hostPort, boolean isSSL)
	{
		this.vhost = vhost;
		this.server = server;
		this.hostPort = hostPort;
		this.isSSL = isSSL;
	}

	/**
	 * Reads one base-36 digit (the first character of s) and brings it into the range 0..m-1.
	 */
	public static int dDecode(String s, int m)
	{
		// For example "z" is 35, and with m = 8 the result is 3. A non-digit counts as 0, m of
		// zero or less returns the raw value, and an empty string throws.
		int value = Character.digit(s.charAt(0), 36);
		if (value < 0)
			value = 0;
		return m > 0 ? value % m : value;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(SESSIONINFO_KEY);
	}

	public void sessionCreated(IoSession session)
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(vhost, server, hostPort, isSSL);
		SocketAddress address = session.getRemoteAddress();
		// Any other address type leaves the IP address unset.
		if (address instanceof InetSocketAddress)
			sessionInfo.setIpAddress(((InetSocketAddress)address).getAddress().getHostAddress());
		session.setAttribute(SESSIONINFO_KEY, sessionInfo);
		((VHost)vhost).addSession(session);
	}

	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo != null)
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
		}
		((VHost)vhost).removeSession(session);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		// An idle event becomes an idle pass: messageReceived with null.
		messageReceived(session, null);
	}

	/**
	 * Creates the client of a plain RTMP session on its first message.
	 */
	private void createClient(IoSession session, RtmpSessionInfo sessionInfo, int protocol)
	{
		RtmpRequestMessage openRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(), protocol, sessionInfo.isSSL());
		openRequest.setType(RtmpRequestMessage.TYPE_OPEN);
		openRequest.setClientId(-1);
		RtmpResponseMessage openResponse = new RtmpResponseMessage(vhost.getName());
		RTMPRequestAdapter.service(openRequest, openResponse);
		int clientId = openResponse.getClientId();
		// A client id of zero or less means the open was refused, and the session keeps no client.
		if (clientId > 0)
		{
			sessionInfo.setClientId(clientId);
			IClient client = vhost.getClient(clientId);
			if (client != null)
			{
				((Client)client).setIoSession(session);
				SessionSupport.addWriteListener(session, ((Client)client).getWriteListener());
			}
		}
	}

	/**
	 * Idle request of a session whose protocol has an idle pass: the RTMP client sends what is
	 * pending; the HTTP streamer and RTSP adapters re-serve a pending request or close an idle
	 * keep-alive session. Null for the other protocols.
	 */
	private RtmpRequestMessage idleRequest(IoSession session, RtmpSessionInfo sessionInfo)
	{
		if (sessionInfo == null)
			return null;
		int protocol = sessionInfo.getProtocol();
		// An idle pass exists only for protocols 1 and 4 once they have a client, and for 34 and
		// 37 to 40.
		if ((protocol == 1 || protocol == 4) ? sessionInfo.getClientId() <= 0 : protocol != 34 && (protocol < 37 || protocol > 40))
			return null;

		RtmpRequestMessage idleRequest = new RtmpRequestMessage(sessionInfo, vhost.getName(), protocol, sessionInfo.isSSL());
		idleRequest.setType(RtmpRequestMessage.TYPE_IDLE);
		// Milliseconds since the session last read data.
		idleRequest.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		idleRequest.setHTTPStreamerAdapter(sessionInfo.getHTTPStreamerAdapter());
		return idleRequest;
	}

	/**
	 * Hands a request (null for an idle pass) to the adapter of its protocol and writes the reply.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		boolean idle = message == null;
		if (idle)
			message = idleRequest(session, sessionInfo);
		// A null idle request, or any other object, ends here without a reply.
		if (!(message instanceof RtmpRequestMessage))
			return;

		RtmpRequestMessage request = (RtmpRequestMessage)message;
		if (request.getBody() != null)
			ioPerformanceCounter.incrementMessagesIn(request.getContentLength());

		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		int protocol = request.getProtocol();
		// an idle pass answers only a pending request it served
		boolean writeResponse = !idle || sessionInfo.isPendingRequest();

		try
		{
			switch (protocol)
			{
				case 1:
				case 3:
				case 4:
					// The client is created on the first message, before that message is serviced.
					if ((protocol == 1 || protocol == 4) && sessionInfo != null && sessionInfo.getClientId() <= 0)
						createClient(session, sessionInfo, protocol);
					RTMPRequestAdapter.service(request, response);
					if (protocol == 1 || protocol == 4)
					{
						writeResponse = false;
						if (response.getContentLength() > 0)
						{
							// the body alone, through the encoder, which tells the response listeners; the
							// client's write listener tracks the responses that carry its id
							response.setSendHeader(false);
							response.setClientId(request.getClientId());
							ioPerformanceCounter.incrementMessagesOut(response.getBodyLength());
							session.write(response);
						}
					}
					break;
				case 37:
				{
					IHTTPStreamerAdapter adapter = request.getHTTPStreamerAdapter();
					if (adapter != null)
						adapter.service(session, request, response);
					else
						response.setResponseCode(404);
					break;
				}
				case 34:
				case 38:
				case 39:
				case 40:
					// The RTSP adapter writes its own replies.
					writeResponse = false;
					RTSPRequestAdapter.service(session, request, response);
					break;
				default:
					HTTPRequestAdapter.service(request, response);
					break;
			}

			if (writeResponse && protocol == 3)
			{
				if (response.getHeader("Content-Type") == null)
					response.setHeader("Content-Type", "application/x-fcs");
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Connection", "Keep-Alive");
			}

			// While the request stays pending, no response is written here.
			if (writeResponse && !(sessionInfo != null && sessionInfo.isPendingRequest()))
			{
				session.write(response);
				ioPerformanceCounter.incrementMessagesOut(response.getBodyLength());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error("ServerHandler.messageReceived: " + e.toString());
		}

		// the session is known once its first request is served, as the protocol and client are
		if (!idle && sessionInfo != null && !sessionInfo.isDidNotifySessionOpen())
		{
			sessionInfo.setDidNotifySessionOpen(true);
			((VHost)vhost).notifySessionOpen(session, protocol, vhost.getClient(sessionInfo.getClientId()));
		}

		if (response.isDidClose())
		{
			if (sessionInfo != null)
			{
				sessionInfo.setOpen(false);
				sessionInfo.setClosed(true);
			}
			session.close();
		}
		else if (response.isImmediateIdle())
			messageReceived(session, null);
	}

	public void exceptionCaught(IoSession session, Throwable e)
	{
		WMSLoggerFactory.getLogger(ServerHandler.class).debug("ServerHandler.exceptionCaught: " + e.toString());
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		if (sessionInfo != null)
		{
			// Any exception marks the session closed and closes it.
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
		}
		session.close();
	}
}
