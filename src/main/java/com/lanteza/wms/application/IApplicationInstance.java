/*
 * Declares the contract of one application instance, which links back to its IApplication and
 * IVHost. It groups accessors for connected clients, module and event listeners, streams and their
 * storage settings, live packetizer, transcoder and DVR controls, HTTP streaming sessions, media
 * casters, and RTP and RTSP sessions and settings. Many groups pair an add or register method with
 * a remove method and with notify methods that each take the object an event concerns. Several
 * areas expose their settings as separate WMSProperties maps, whose typed getters convert text
 * values to booleans and numbers and otherwise fall back to the given default.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;

public interface IApplicationInstance
{
	public String getName();

	public IApplication getApplication();

	public IVHost getVHost();

	public String getContextStr();

	/**
	 * The returned map ignores a null key, and putting a null value removes the key rather than
	 * storing null; getPropertyBoolean accepts true, yes or 1 and false, no or 0 as text, and any
	 * other text yields the default.
	 */
	public WMSProperties getProperties();

	public void touch();

	public double getTimeRunningSeconds();

	public void setApplicationTimeout(int applicationTimeout);

	public int getPingTimeout();

	public int getValidationFrequency();

	public int getMaximumPendingWriteBytes();

	public int getMaximumPendingReadBytes();

	public int getMaximumSetBufferTime();

	public String[] getAllowDomains();

	public String getRepeaterOriginUrl();

	// clients

	public List<IClient> getClients();

	/**
	 * The client list and its WMSReadWriteLock come from separate getters, so nothing in this
	 * interface makes a caller hold the lock while walking the list returned by getClients.
	 */
	public WMSReadWriteLock getClientsLockObj();

	public void shutdownClient(IClient client);

	public void addClientListener(IClientNotify listener);

	public void removeClientListener(IClientNotify listener);

	public ConnectionCounter getConnectionCounter();

	/**
	 * An int connection type selects a ConnectionCounterSimple, while the no-argument form returns
	 * the richer ConnectionCounter type.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public IOPerformanceCounter getIOPerformanceCounter();

	/**
	 * Follows the same overload pattern as the connection counters: an int type selects one
	 * IOPerformanceCounter.
	 */
	public IOPerformanceCounter getIOPerformanceCounter(int ioCounterType);

	// modules and listeners

	public ModuleFunctions getModFunctions();

	public void addModuleListener(IModuleNotify listener);

	public void removeModuleListener(IModuleNotify listener);

	public void addMediaStreamListener(IMediaStreamNotify listener);

	public void removeMediaStreamListener(IMediaStreamNotify listener);

	public void addMediaCasterListener(IMediaCasterNotify listener);

	public void removeMediaCasterListener(IMediaCasterNotify listener);

	/**
	 * IMediaCaster is not imported, so the media caster notify methods name it by its fully
	 * qualified type.
	 */
	public void notifyMediaCasterCreate(com.lanteza.wms.mediacaster.IMediaCaster mediaCaster);

	public void notifyMediaCasterDestroy(com.lanteza.wms.mediacaster.IMediaCaster mediaCaster);

	/**
	 * Register and unregister take the caster together with the IMediaStreamPlay involved, so a
	 * listener can tell which player joined or left which caster.
	 */
	public void notifyMediaCasterRegisterPlayer(com.lanteza.wms.mediacaster.IMediaCaster mediaCaster, com.lanteza.wms.stream.IMediaStreamPlay player);

	public void notifyMediaCasterUnRegisterPlayer(com.lanteza.wms.mediacaster.IMediaCaster mediaCaster, com.lanteza.wms.stream.IMediaStreamPlay player);

	public void notifyMediaCasterSetSourceStream(com.lanteza.wms.mediacaster.IMediaCaster mediaCaster, IMediaStream stream);

	public void addMediaWriterListener(IMediaWriterActionNotify listener);

	/**
	 * Receives the finished output as a java.io.File together with the stream that produced it.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, java.io.File file);

	/**
	 * The metadata map has String keys and Object values, so a reader must check each value's type
	 * before using it.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata);

	/**
	 * Add, remove and getSharedObjects each take a persistent boolean, so the caller passes that
	 * choice on every call instead of it being fixed for the instance.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent);

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent);

	// streams

	public MediaStreamMap getStreams();

	public String getStreamType();

	public String getStreamStoragePath();

	public String getStreamStorageDir();

	public String getStreamKeyPath();

	public WMSProperties getStreamProperties();

	public IMediaStreamFileMapper getStreamFileMapper();

	public int getMediaReaderContentType(String streamExt);

	public WMSProperties getMediaReaderProperties();

	public WMSProperties getMediaWriterProperties();

	public List<String> getPublishStreamNames();

	public void removePlayStreamByName(IMediaStream stream);

	/**
	 * Counts are keyed by stream name; getRTPSessionCountsByName and
	 * getHTTPStreamerSessionCountsByName return the same String-to-Integer shape for RTP and HTTP
	 * sessions.
	 */
	public Map<String, Integer> getPlayStreamCountsByName();

	public void addPublisher(Publisher publisher);

	public void removePublisher(Publisher publisher);

	// live stream packetizers, transcoders and DVR

	public String getLiveStreamPacketizerList();

	public boolean containsLiveStreamPacketizer(String packetizerName);

	public WMSProperties getLiveStreamPacketizerProperties();

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();

	public String getLiveStreamTranscoderList();

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl();

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();

	public String getDvrRecorderList();

	public WMSProperties getDvrProperties();

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl();

	public DvrApplicationContext getDvrApplicationContext();

	public WMSProperties getTimedTextProperties();
	public String getVODTimedTextProviderList();

	// HTTP streaming

	public boolean containsHTTPStreamer(String httpStreamerName);

	public WMSProperties getHTTPStreamerProperties();

	/**
	 * Takes a create flag alongside the name, so one method serves both plain lookup and lookup
	 * with creation.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions();

	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	/**
	 * Unlike the other per-name count methods, this one takes an int session protocol that narrows
	 * which sessions are counted.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol);

	// media casters

	public MediaCasterStreamMap getMediaCasterStreams();

	public WMSProperties getMediaCasterProperties();

	public IMediaCasterValidateMediaCaster getMediaCasterValidator();

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator);

	/**
	 * Start and stop both report a boolean outcome; start needs a stream name, a prefix and a
	 * caster type string, while stop names only the stream.
	 */
	public boolean startMediaCasterStream(String streamName, String streamPrefix, String mediaCasterType);

	public boolean stopMediaCasterStream(String streamName);

	public int getMediacasterRTPRTSPRTPTransportMode();

	// RTP and RTSP

	public WMSProperties getRTPProperties();

	public List<RTPSession> getRTPSessions();

	/**
	 * RTP sessions have add, remove and registerPlayRTPSession calls, plus separate notify methods
	 * for their create and destroy events.
	 */
	public void addRTPSession(RTPSession rtpSession);

	public void removeRTPSession(RTPSession rtpSession);

	public void registerPlayRTPSession(RTPSession rtpSession);

	public void notifyRTPSessionCreate(RTPSession rtpSession);

	public void notifyRTPSessionDestroy(RTPSession rtpSession);

	public Map<String, Integer> getRTPSessionCountsByName();

	public int getRTPIdleFrequency();

	public int getRTPAVSyncMethod();

	public int getRTPMaxRTCPWaitTime();

	public String getRTPPlayAuthenticationMethod();

	public String getRTPPublishAuthenticationMethod();

	/**
	 * Answers yes or no for one incoming datagram port number.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port);

	public String getRTSPBindIpAddress();

	public String getRTSPConnectionIpAddress();

	public String getRTSPConnectionAddressType();

	public String getRTSPOriginIpAddress();

	public String getRTSPOriginAddressType();

	public int getRTSPMaximumPendingWriteBytes();

	public int getRTSPSessionTimeout();

	public String getRepeaterQueryString();

	/**
	 * Returns a raw List with no element type, so elements come back as Object and need casts,
	 * even though addPlayStreamByName and removePlayStreamByName work with IMediaStream.
	 */
	public List getPlayStreamsByName(String streamName);

	/**
	 * Media reader events are split into create, init, open, extract-metadata and close calls;
	 * only create leaves out the IMediaStream argument.
	 */
	public void notifyMediaReaderCreate(com.lanteza.wms.stream.IMediaReader mediaReader);

	/**
	 * Packetizer and DVR recorder create and init calls take the stream name as a String and their
	 * destroy calls take only the object, whereas transcoder calls take an IMediaStream at every
	 * stage.
	 */
	public void notifyLiveStreamPacketizerCreate(com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerInit(com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerDestroy(com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer liveStreamPacketizer);

	public void notifyLiveStreamDvrRecorderCreate(com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void notifyLiveStreamDvrRecorderInit(com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void notifyLiveStreamDvrRecorderDestroy(com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder liveStreamDvrRecorder);

	public void notifyLiveStreamTranscoderCreate(com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void notifyLiveStreamTranscoderInit(com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void notifyLiveStreamTranscoderDestroy(com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public ISharedObjects getSharedObjects(boolean persistent);

	public void addPlayStreamByName(IMediaStream stream, String streamName);

	/**
	 * Pairs with removeHTTPStreamerSession declared earlier, and notifyHTTPSessionCreate and
	 * notifyHTTPSessionDestroy report events for these sessions.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpStreamerSession);

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpStreamerSession);

	public void notifyMediaReaderInit(com.lanteza.wms.stream.IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderOpen(com.lanteza.wms.stream.IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderExtractMetaData(com.lanteza.wms.stream.IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderClose(com.lanteza.wms.stream.IMediaReader mediaReader, IMediaStream stream);
}
