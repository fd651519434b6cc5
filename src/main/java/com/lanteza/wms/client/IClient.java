/*
 * Contract of one connected client as the rest of the server sees it. It covers the client's id,
 * protocol and connection state, the chunk sizes and registered streams of its session, and the
 * answer to its connect request. It also gives read access to its connect parameters, access
 * settings, properties and I/O counters. ConnectionHolder and the user name / password providers
 * hold a client by this type.
 */
package com.lanteza.wms.client;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public interface IClient
{
	/**
	 * ClientWorker.run puts this id into its error log line, so failures can be traced to one
	 * client.
	 */
	public int getClientId();

	public int getRequestDataSize();

	/**
	 * bytesIn and length locate the data in buffer, the same offset and length that
	 * ClientWorker.processNextReq parses; getRequestDataSize gives the size of what is held.
	 */
	public void addRequestData(ByteBuffer buffer, int bytesIn, int length, List clientWriteListeners);

	public String getFlashVer();

	public void setFlashVer(String flashVer);

	public int getHandshake();

	public void setHandshake(int handshake);

	public IApplicationInstance getAppInstance();

	public IApplication getApplication();

	public void shutdownClient();

	public void setIsConnected(boolean connected);

	public boolean isConnected();

	public void doneSendData();

	public boolean canSendData();

	/**
	 * Receive and send chunk sizes are kept as separate values, so each direction can be set on
	 * its own.
	 */
	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public int getSendChunkSize();

	public void setSendChunkSize(int sendChunkSize);

	public String getStreamType();

	public void setStreamType(String streamType);

	/**
	 * Accept comes in three forms: no payload, a string, or an AMF value. The reject and redirect
	 * families below follow the same pattern, adding a description and, for redirect, the target
	 * URL.
	 */
	public void acceptConnection();

	public void acceptConnection(String str);

	public void acceptConnection(AMFData obj);

	public void rejectConnection();

	public void rejectConnection(String str);

	public void rejectConnection(AMFData obj);

	public void rejectConnection(String description, String str);

	public void rejectConnection(String description, AMFData obj);

	public void redirectConnection(String url);

	public void redirectConnection(String url, String description);

	public void redirectConnection(String url, String description, String str);

	public void redirectConnection(String url, String description, AMFData obj);

	public int getLastStreamId();

	public void setLastStreamId(int tmp);

	public void call(String method);

	public void registerStream(IMediaStream streamObj);

	public void unregisterStream(IMediaStream streamObj);

	public String getIp();

	public void setCallResultsStartIndex(int defaultIndex);

	public void addAcceptConnectionAttribute(String name, AMFDataObj obj);

	public void addAcceptConnectionAttribute(String name, String value);

	public void clearFastPlaySettings();

	/**
	 * fcSubscribe names a stream, optionally with a media caster name; fcUnSubscribe takes the
	 * stream name alone.
	 */
	public void fcSubscribe(String streamName);

	public void fcSubscribe(String streamName, String mediaCasterName);

	public void fcUnSubscribe(String streamName);

	public int getBufferTime();

	public String getDateStarted();

	public FastPlaySettings getFastPlaySettings();

	public long getLastValidateTime();

	public int getLiveRepeaterCapabilities();

	public String getLiveStreamPacketizerList();

	public String getLiveStreamTranscoderList();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	public int getObjectEncoding();

	public String getPageUrl();

	public WMSProperties getProperties();

	public int getProtocol();

	public String getQueryStr();

	public String getReferrer();

	public String getRepeaterOriginUrl();

	/**
	 * Response AMF objects for audio, data and video are looked up per stream, while
	 * getResponseAMFObj takes an int index instead.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public ResponseFunctions getRespFunctions();

	public AMFObj getResponseAMFObj(int i);

	public HostPort getServerHostPort();

	public String getSharedObjectReadAccess();

	public String getSharedObjectWriteAccess();

	public String getStreamAudioSampleAccess();

	public String getStreamReadAccess();

	public String getStreamVideoSampleAccess();

	public String getStreamWriteAccess();

	/**
	 * A double, so the running time carries fractions of a second.
	 */
	public double getTimeRunningSeconds();

	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public String getUri();

	public IVHost getVHost();

	public boolean isEncrypted();

	public boolean isFlashVersion90115();

	public boolean isSSL();

	public boolean isSecure();

	public void reparentClient(IVHost vhost);

	public void setAcceptConnectionDescription(String acceptConnectionDescription);

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection);

	public void setShutdownClient(boolean shutdownClient);

	public void setThreadContext();

	public int testFlashVersion(int[] wantVersion);

	/**
	 * ClientWorker.processNextReq calls touch after parsing a read and again after running the
	 * functions it produced.
	 */
	public void touch();
}
