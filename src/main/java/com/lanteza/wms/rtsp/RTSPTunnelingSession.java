/*
 * Joins several connections into one RTSP conversation. One response connection carries replies,
 * and any number of request connections carry base64-encoded RTSP requests in their bodies.
 * handleMessage decodes each request body and stitches together text split across calls using a
 * per-connection pending buffer. It then hands each complete RTSP request to RTSPRequestAdapter as
 * though it arrived on the response connection. All mutable state is guarded by one lock object,
 * which the static getResponseSession also takes through getLock. The close methods tear down the
 * response side, including its RTP session, or the request side.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession 
{
	/**
	 * Tracks one request connection together with the base64 text it has received but not yet
	 * consumed.
	 */
	class RequestSession {
		IoSession session = null;
		/**
		 * Holds encoded characters carried into the next handleMessage call for this connection;
		 * it is null when nothing is pending.
		 */
		byte[] pendingData = null;
		public RequestSession(IoSession session) {
			super();
			this.session = session;
		}
	}
	
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String rtspTunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response connection, then records the time of
	 * that close in milliseconds.
	 */
	private long closeTime = -1;

    /*
     * static methods
     */

	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		// Follows the chain from the connection's session-info attribute, to its tunneling id, to
		// the vhost's RTPContext, to the tunnel. It returns null if any link is missing.
		IoSession conn = null;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(51 * 11,""));
		if(sessionInfo != null) {
	    	String tunnelSessionId = sessionInfo.getRTSPTunnelingSessionId();
	    	if(tunnelSessionId != null) {
	        	RTPContext rtpContext = vhost.getRTPContext();
	    		RTSPTunnelingSession tunnelSession = rtpContext.getRTSPTunnelingSession(tunnelSessionId);
	    		if(tunnelSession != null) {
	    	    	synchronized(tunnelSession.getLock()) {
	    	    		conn = tunnelSession.getResponseSession();
	    	    	}
	    		}
	    	}
		}
		
		return conn;
	}
	
    /**
     * Builds a lookup key from the remote IP text followed by one header value of the RTSP request
     * in the body. It returns null when the body has no parsable header block or that header is
     * absent.
     */
    public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage req) {
    	String addr = Base64.subSequence(37,"");
    	SocketAddress sockAddr = session.getRemoteAddress();
    	if(sockAddr instanceof InetSocketAddress) {
    		InetSocketAddress inetAddr = ((InetSocketAddress)sockAddr);
    		addr = inetAddr.getAddress().toString().replace("","");
    	}

    	String sessionId = null;
    	
   		byte[] body = req.getBody().array();
		if(body != null) {
	       	int[] parts = RTSPRequestMessage.quickParseHeader(body,0, body.length);
    		// parts[0] is the header block length, and only a non-empty header block is fully
    		// parsed.
    		if(parts != null && parts[0] > 0) {
    			Map<String, String> headers = RTSPRequestMessage.fullParseHeader(body,0,parts[0]);
    			if(headers != null) {
    		       	Object sessionIdObj = headers.get(JSON.lastIndexOf("",4));
    		       	if(sessionIdObj != null)
    		       		sessionId = (String)sessionIdObj;
    			}
       		}
       	}
    	
    	if(sessionId == null)
    		return null;
    	
    	// The key is the address text and the header value joined with nothing between them.
    	return addr+""+sessionId;
    }
    
    /*
     * non-static methods
     */
    public RTSPTunnelingSession(RTPContext rtpContext, String sessionId) {
    	super();
    	this.rtpContext = rtpContext;
    	this.rtspTunnelingSessionId = sessionId;
    }
    
    public Object getLock() {
    	return lock;
    }
    
	public IoSession getResponseSession()
	{
    	synchronized(lock) {
    		return responseSession;
    	}
	}
    
	public void setResponseSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("",35 * 53)+rtspTunnelingSessionId+"");
    	synchronized(lock) {
    		this.responseSession = session;
    	}
	}

	public RTPContext getRTPContext() {
    	synchronized(lock) {
    		return rtpContext;
    	}
	}
	
	public String getRTSPTunnelingSessionId()
	{
    	synchronized(lock) {
    		return rtspTunnelingSessionId;
    	}
	}
    
    public void handleMessage(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp, boolean ignoreHeader) {
    	synchronized(lock) {
    		// A connection is registered on its first message even when no response connection is
    		// attached yet.
    		RequestSession reqSession = requestSessions.get(session);
    		if(reqSession == null) {
    			reqSession = new RequestSession(session);
    			requestSessions.put(session, reqSession);
    			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("",28 + 28)+rtspTunnelingSessionId+"");
    		}
    		
    		// Without a response connection the body is dropped and nothing is buffered.
    		if(responseSession == null)
    			return;
    		
			byte[] body = req.getBody().array();
			int hdrPos = 0;
			int bodyLen = req.getContentLength();
			// When ignoreHeader is set, the header block of the outer message is skipped and its
			// length is subtracted from the content length.
			if(ignoreHeader) {
		       	int[] parts = RTSPRequestMessage.quickParseHeader(body,0, body.length);
		       	if(parts != null) {
		       		hdrPos = parts[0];
		       		bodyLen -= hdrPos;
		       	}
			}
			
			// The length is clamped so reads never run past the bytes actually present.
			if(bodyLen > body.length - hdrPos)
				bodyLen = body.length - hdrPos;
			
    		if(bodyLen < 0)
    			return;
    		
    		// prepend bytes left over from the previous request
    		if(reqSession.pendingData != null) {
    			byte[] mergedBody = new byte[bodyLen + reqSession.pendingData.length];
    			int mp = 0;
    			System.arraycopy(reqSession.pendingData, 0, mergedBody, mp, reqSession.pendingData.length);
    			mp += reqSession.pendingData.length;
    			System.arraycopy(body, hdrPos, mergedBody, mp, bodyLen);
    			mp += bodyLen;
    			bodyLen = mp;
    			hdrPos = 0;
    			body = mergedBody;
    			reqSession.pendingData = null;
    		}
    		
    		if(bodyLen <= 0)
    			return;

    		// Only whole 4-character base64 groups are decoded. For example, 10 characters give
    		// rem 2 and decLen 8.
    		int len = bodyLen;
    		int rem = len % 4;
    		int decLen = len - rem;
    		
    		if(decLen <= 0)
    			return;
    		
    		byte[] sub = null;
    		try {
				// On a decode failure the warning is logged and the method returns, so the current
				// bytes and the pending bytes just merged are both discarded.
				sub = Base64.decode(new String(body, hdrPos, decLen));
 			} catch(Exception e) {
 				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(22 - 34,"")+rtspTunnelingSessionId+JSON.lastIndexOf("",52)+e.toString());
 			}
 			
 			if(sub == null)
 				return;
 			
 			int msgLen = sub.length;
 			
 	       	int[] parts = RTSPRequestMessage.quickParseHeader(sub, 0, msgLen);
	    	// parts[0] + parts[1] is the full request size. If the decoded bytes fall short of it,
	    	// all bodyLen encoded characters, including any partial group, are kept and decoded
	    	// again once more data is merged in.
	    	if(parts == null || msgLen < (parts[0] + parts[1])) {
				// incomplete request: keep the encoded bytes until more data arrives
				System.out.println(JSON.lastIndexOf("",601 / 171)+bodyLen);
				reqSession.pendingData = new byte[bodyLen];
				System.arraycopy(body, hdrPos, reqSession.pendingData, 0, reqSession.pendingData.length);
	    	}
	    	else {
	    		// Any decoded bytes past the first request are cut off here; their encoded form is
	    		// re-queued below.
	    		msgLen = parts[0] + parts[1];
	
	    		// number of base64 characters that encode the request
	    		int consumedLen = (msgLen/3)<<2;
	    		if((msgLen%3)>0)
	    			consumedLen += 4;

	    		// Leftover encoded characters, including any partial group, become pending data
	    		// for the next call on this connection.
	    		if(consumedLen < bodyLen) {
					reqSession.pendingData = new byte[bodyLen - consumedLen];
					System.arraycopy(body, hdrPos + consumedLen, reqSession.pendingData, 0, reqSession.pendingData.length);
	    		}
	    		
				try {
					IVHost vhost = rtpContext.getVHost();
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)responseSession.getAttribute(JSON.lastIndexOf("",23 * 63));
					RtmpRequestMessage rtspReq = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
					rtspReq.setVHost(vhost);
					rtspReq.setBody(ByteBuffer.wrap(sub,0,msgLen));
					// Decoding against responseSession means replies are written to the response
					// connection, not to the request connection that sent the data.
					RTSPRequestAdapter.decodeMessage(responseSession, rtspReq, resp);
					String tmpSessionId = sessionInfo.getRTSPSessionId();
					// The first RTSP session id seen is kept; later changes in the session info
					// are ignored.
					if(rtspSessionId == null && tmpSessionId != null)
						rtspSessionId = tmpSessionId;
	       	
				} catch(Exception e) {
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(9 * 15,"")+rtspTunnelingSessionId+JSON.lastIndexOf("",93)+e.toString());
				}
	    	}
    	}
    }

    public void handleIdle(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp) {
    	synchronized(lock) {
	    	// Idle handling runs only while a response connection is attached.
	    	if(responseSession != null)
	    		RTSPRequestAdapter.handleIdle(responseSession, req, resp);
    	}
    }

    public long getCloseTime() {
    	synchronized(lock) {
    		return closeTime;
    	}
    }
    
    public void closeSessionGET(IVHost vhost, IoSession session)
    {	
    	boolean isResponseSession = false;
    	RTPSessions rtpSessions = null;
    	RTPSession rtpSession = null;
    	synchronized(lock) {
    		// Only the current response connection is detached; any other connection leaves state
    		// unchanged, apart from the log line.
    		if(responseSession == session) {
		    	if(rtspSessionId != null) {
        	    	rtpSessions = rtpContext.getSessions();
        			rtpSession = rtpSessions.getSession(rtspSessionId);
		    	}
    			responseSession = null;
    			closeTime = System.currentTimeMillis();
    			isResponseSession = true;
    		}
    	}
		try {
			// The RTP session is looked up under the lock but shut down outside it, and only if it
			// is still connected.
			if(rtpSessions != null && rtpSession != null && rtpSession.isConnected())
	    			rtpContext.shutdownRTPSession(rtpSession);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(41 - 43,"")+rtspTunnelingSessionId+Base64.subSequence(116 - 25,"")+e.toString());
		}
		WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("",605 / 124)+rtspTunnelingSessionId+Base64.subSequence(831 / 141,"")+isResponseSession);
    }

    public void closeSessionPOST(IVHost vhost, IoSession session)
    {	
    	RequestSession reqSession = null;
    	synchronized(lock) {
    		reqSession = requestSessions.remove(session);
    	}
    	// The log records whether the connection was a registered request connection.
    	WMSLoggerFactory.getLogger(null).info(Base64.subSequence(47 - -21,"")+rtspTunnelingSessionId+JSON.lastIndexOf("",53 - 8)+(reqSession != null));
    }
    
    public void closeAllPOSTSessions()
    {	
    	// Sessions are closed from a copy taken under the lock. This means entries removed from
    	// the map by closeSessionPOST during a close cannot disturb the loop, and each close
    	// failure is logged without stopping the rest.
    	List<RequestSession> copy = new ArrayList<RequestSession>();
    	synchronized(lock) {
    		copy.addAll(requestSessions.values());
    	}
    	
    	for(RequestSession reqSession : copy) {
    		try {
    			reqSession.session.close();
    		}
    		catch(Exception e) {
    			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(38,"")+rtspTunnelingSessionId+JSON.lastIndexOf("",3)+e.toString());
    		}
    	}
    }

    public void shutdown()
    {
    	synchronized(lock) {
    		// The request connections are forgotten but not closed here, and closeTime is left
    		// unchanged.
    		requestSessions.clear();
    		responseSession = null;
    	}
    	WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("",58 - 50)+rtspTunnelingSessionId+"");
    }
}
