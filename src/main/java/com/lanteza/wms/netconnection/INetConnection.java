/*
 * Defines the state and operations of an outgoing connection, which NetConnection implements. The
 * state covers stream registration, the handshake stage and its result callback, and the partial
 * chunk data and partial functions kept between reads. It also covers chunk sizes, queued response
 * functions with their call results, pings, a received-bytes threshold, and the idle and publish
 * handlers.
 */
package com.lanteza.wms.netconnection;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * An outgoing RTMP connection of the server to another server.
 */
public interface INetConnection
{
	public IApplicationInstance getAppInstance();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public int getProtocol();

	public void setProtocol(int protocol);

	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);

	public int getObjectEncoding();

	public String getStreamType();

	public MediaStreamMap getStreams();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public int getHandshake();

	public void setHandshake(int handshake);

	public INetConnectionCallResult getHandshakeResult();

	public byte[] getLeftOverData();

	public int getLeftOverCID();

	/**
	 * Keeps a copy of len bytes from offset as data left over from a read, together with a missing
	 * count; the five-argument form also records the cid that getLeftOverCID returns.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);

	public void setLeftOverData(byte[] data, int offset, int len, int missing);

	public void setLeftOverData(byte[] data, int offset, int len, int missing, int cid);

	/**
	 * Drops the left-over data and resets the missing count and the cid, which NetConnection sets
	 * back to -1.
	 */
	public void clearLeftOverData();

	public Map getPartialFunctions();

	public void addPartialFunction(Integer chunk, RequestFunction function);

	public void clearPartialFunctions();

	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	public ResponseFunctions getRespFunctions();

	public NetConnectionCallResults getCallResults();

	public void handleCallback(RequestFunction function);

	/**
	 * Queues a call of method. When result is not null, it is registered with getCallResults and
	 * receives the reply; the stream form sends the call with the stream's src.
	 */
	public void call(String method, INetConnectionCallResult result, Object... params);

	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params);

	public void callConnect(INetConnectionCallResult result, AMFDataObj params);

	/**
	 * Queues a ping and returns its id, which handlePingResult later takes to complete the
	 * matching pingResult.
	 */
	public int ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int id, boolean complete);

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	public long getTotalInBytes();

	public long getNextConfirmBytesReceived();

	/**
	 * Raises the received-bytes threshold by a fixed step and returns the new value.
	 */
	public long incrementNextConfirmBytesReceived();

	public void packetComplete();

	public INetConnectionIdle getIdleHandler();

	public int getIdleFrequency();

	/**
	 * Runs an idle pass that lets pending messages be sent.
	 */
	public void doIdle();

	public INetConnectionPublisher getPublishHandler();

	public void close();
}
