/*
 * Connects through the vhost's connector, handing each new session to a fresh
 * NetConnectionSessionHandler. Outgoing messages (calls, connect and pings) are built as
 * ResponseFunction objects and queued in respFunctions. doIdle flushes that queue by running the
 * session handler with a null message. Replies to calls are matched through ids from callResults,
 * and ping callbacks through pingResults, using times measured from connectTime. The handshake
 * stage gates idle pings. The left-over fields and partial functions carry incomplete input from
 * one read to the next, and two IOPerformanceCounter objects count all traffic and media traffic.
 */
package com.lanteza.wms.netconnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

/**
 * An outgoing RTMP connection of the server to another server (live repeater edge): connects
 * through the vhost's connector, does the RTMP handshake and exchanges commands and media.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Step for the received-bytes threshold: the first threshold is 1,250,000 bytes, the next
	 * 2,500,000, and so on.
	 */
	public static final long CONFIRM_BYTESRECEIVED = 1250000;
	/**
	 * Milliseconds that must pass between idle pings, compared against System.currentTimeMillis
	 * differences.
	 */
	public static final int IDLE_PING_INTERVAL = 20000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	private int objectEncoding = 0;
	private String streamType = null;
	private IoSession session = null;
	private NetConnectionSessionHandler sessionHandler = null;

	/**
	 * Handshake stage, reset to 0 by connect; checkLastIdlePing sends pings only once it reaches
	 * 2.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private int liveRepeaterCapabilities = 0;
	private IMediaStream targetStream = null;

	/**
	 * Owned copy of incomplete input; leftOverCID is -1 whenever nothing is held.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	/**
	 * Partial request functions keyed by chunk number, kept until cleared.
	 */
	private Map partialFunctions = new HashMap();
	private List reqAMFObjs = new ArrayList();
	/**
	 * Both chunk sizes start at 128 until set.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;

	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Hands out the call ids that replies are matched against.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_SERVER2CLIENT);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * Guarded by its own monitor in register and unregister.
	 */
	private Set<IMediaStream> registeredStreams = new HashSet<IMediaStream>();

	/**
	 * Ping ids and ping timeouts are measured in milliseconds since this moment.
	 */
	private long connectTime = System.currentTimeMillis();
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	/**
	 * First received-bytes threshold; incrementNextConfirmBytesReceived moves it up by the same
	 * step.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	private INetConnectionIdle idleHandler = null;
	private int idleFrequency = 250;
	private INetConnectionPublisher publishHandler = null;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	/**
	 * Opens the connection; the RTMP handshake starts when the session opens and
	 * handshakeResult is called when it is done.
	 */
	public void connect(String host, int port, boolean isSSL, HostPortSSLConfig sslConfig, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// The result callback and handshake stage are reset before connecting because the new
		// session handler may start the handshake as soon as the session opens. session stays
		// null, and doIdle does nothing, until the connector returns.
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		this.sessionHandler = new NetConnectionSessionHandler(this);
		// The connector lives on the concrete VHost, so the interface returned by getVHost is cast
		// to it.
		VHost vhost = (VHost)appInstance.getVHost();
		this.session = vhost.getNetConnectionConnection().connect(this, host, port, isSSL, sslConfig, connectTimeout, sessionHandler);
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public String getStreamType()
	{
		// Falls back to the application instance's stream type when none was set; with no
		// application instance the result is null.
		if (streamType == null && appInstance != null)
			return appInstance.getStreamType();
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		setLeftOverData(data, offset, len, 0);
	}

	public void setLeftOverData(byte[] data, int offset, int len, int missing)
	{
		// Null data keeps any earlier left-over bytes but still replaces the missing count.
		// Otherwise the bytes are copied, so the caller may reuse its buffer.
		if (data != null)
		{
			leftOverData = new byte[len];
			System.arraycopy(data, offset, leftOverData, 0, len);
		}
		leftOverMissing = missing;
	}

	public void setLeftOverData(byte[] data, int offset, int len, int missing, int cid)
	{
		setLeftOverData(data, offset, len, missing);
		// The cid is set after the copy and is not touched by the shorter forms.
		leftOverCID = cid;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer chunk, RequestFunction function)
	{
		partialFunctions.put(chunk, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + function.getMessage());
	}

	public void call(String method, INetConnectionCallResult result, Object... params)
	{
		call(method, (IMediaStream)null, result, params);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		// With no result callback the call id stays 0 and nothing is registered to receive the
		// reply.
		double callId = 0;
		if (result != null)
			callId = callResults.add(result);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(method, callId);
		// Uses 8 for a call tied to a stream and 3 otherwise, and sends it with the stream's src,
		// or 0 without a stream.
		respFunction.setRetAMFNumber(stream == null ? 3 : 8);
		respFunction.setSrc(stream == null ? 0 : stream.getSrc());
		respFunction.setTimecode(0);

		// Each Java parameter becomes one AMF body item; a null conversion adds none.
		AMFData[] amfParams = AMFUtils.convertParams(params);
		if (amfParams != null)
		{
			for (int i = 0; i < amfParams.length; i++)
				respFunction.addBody(amfParams[i]);
		}
		respFunctions.add(respFunction);
		// Sends the call at once if the session is connected; otherwise it waits in the queue for
		// a later idle pass.
		doIdle();
	}

	public void callConnect(INetConnectionCallResult result, AMFDataObj params)
	{
		double callId = 0;
		if (result != null)
			callId = callResults.add(result);

		ResponseFunction respFunction = new ResponseFunction(this);
		// connect is always encoded as AMF0, with the connection parameters placed at body
		// position 2.
		respFunction.setForceAMF0(true);
		respFunction.createDefaultMessage("connect", callId);
		respFunction.setBody(2, params);
		respFunction.setRetAMFNumber(3);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);
		respFunctions.add(respFunction);
		doIdle();
	}

	/**
	 * Sends an RTMP ping request (user control event 6) to the other side.
	 * 
	 * @return the ping id
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		// The id is milliseconds since connect, taken modulo 2^32 and then cast to int. For
		// example, 5000 ms gives id 5000, while values of 2^31 ms or more wrap to negative ids.
		long curTime = System.currentTimeMillis() - connectTime;
		int id = (int)(curTime % 0x100000000L);
		byte[] payload = new byte[6];
		// The payload is event type 6 as two big-endian bytes followed by the id as four
		// big-endian bytes; id 5000 (0x1388) gives 0, 6, 0, 0, 0x13, 0x88.
		payload[0] = 0;
		payload[1] = 6;
		payload[2] = (byte)((id >> 24) & 0xff);
		payload[3] = (byte)((id >> 16) & 0xff);
		payload[4] = (byte)((id >> 8) & 0xff);
		payload[5] = (byte)(id & 0xff);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createBroadcastMessage(ByteBuffer.wrap(payload));
		respFunction.setRetAMFNumber(2);
		respFunction.setType(4);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);
		// The ping is only queued; unlike call it is not flushed here, so it goes out on the next
		// idle pass.
		respFunctions.add(respFunction);
		// An idle ping passes null, so it is sent but not tracked.
		if (pingResult != null)
			pingResults.add(curTime, id, pingResult);
		return id;
	}

	public void handlePingResult(int id, boolean complete)
	{
		pingResults.handleResult(this, id, complete);
	}

	public void checkPingTimeout()
	{
		// Uses the same time base as ping, milliseconds since connect, so pending pings can be
		// aged.
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// lastIdlePingTime starts at 0, so the first check after the handshake reaches stage 2
		// pings at once. After that, a ping goes out only once more than 20000 ms have passed.
		if (handshake >= 2 && now - lastIdlePingTime > IDLE_PING_INTERVAL)
		{
			lastIdlePingTime = now;
			ping(null);
		}
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long value)
	{
		return totalIOPerformance.incrementMessagesIn(value);
	}

	public long incrementTotalOutBytes(long value)
	{
		return totalIOPerformance.incrementMessagesOut(value);
	}

	public long incrementMediaInBytes(long value)
	{
		return mediaIOPerformance.incrementMessagesIn(value);
	}

	public long incrementMediaOutBytes(long value, long count)
	{
		return mediaIOPerformance.incrementMessagesOut(value, count);
	}

	/**
	 * Adds the traffic of this connection to counter.
	 */
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		// Adds only the total byte counts; the media counters are not included.
		counter.incrementMessagesIn(totalIOPerformance.getMessagesInBytes());
		counter.incrementMessagesOut(totalIOPerformance.getMessagesOutBytes());
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// Example: a threshold of 1,250,000 becomes 2,500,000 and is returned.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public void packetComplete()
	{
		// A completed packet counts as activity and refreshes lastValidateTime.
		touch();
	}

	public void touch()
	{
		lastValidateTime = System.currentTimeMillis();
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	/**
	 * Lets the session handler send what is pending (an idle pass).
	 */
	public void doIdle()
	{
		// Reads session once, so the null check and the calls that follow use the same object. A
		// null message tells the handler to run an idle pass rather than handle input.
		IoSession ioSession = session;
		if (ioSession != null && sessionHandler != null && ioSession.isConnected())
			sessionHandler.messageReceived(ioSession, null);
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void close()
	{
		// Before connect the session is null and nothing is closed.
		IoSession ioSession = session;
		if (ioSession != null)
			ioSession.close();
	}
}
