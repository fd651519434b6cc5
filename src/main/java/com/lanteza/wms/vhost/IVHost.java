/*
 * Contract of a virtual host. It covers its applications, clients, connection counters, thread
 * pools, timeouts and idle settings, and its streaming components: HTTP streamers, RTP, media
 * casters, packetizers, transcoders and DVR. It also covers listener registration and lifecycle
 * calls from init to shutdown. Most settings come as getter and setter pairs of int values.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;

public interface IVHost
{
	/**
	 * Listener registration is paired for acceptor, application and idle worker listeners: each
	 * add method has a remove method taking the same listener type.
	 */
	public void addAcceptorListener(IAcceptorNotify listener);

	public void addApplicationListener(IApplicationNotify listener);

	public void addIdleWorkerListener(IIdleWorkerNotify listener);

	/**
	 * Startup streams are added one at a time; the flag read by isStartStarupStreams is set
	 * through setStartStarupStreams.
	 */
	public void addStartupStream(StartupStream rs);

	public IApplication getApplication(String applicationName);

	public List getApplicationFolderNames();

	public WMSReadWriteLock getApplicationLock();

	public List getApplicationNames();

	public int getApplicationTimeout();

	public AuthenticationList getAuthenticationList();

	public CEACaptionConversionContext getCEACaptionConversionContext();

	/**
	 * Clients are looked up by int id. The second form adds a canCreate flag, and removeClient
	 * takes the same id.
	 */
	public IClient getClient(int clientId);

	public IClient getClient(int clientId, boolean canCreate);

	public int getClientIdleFrequency();

	public int getClientTimeout();

	public ConnectionCounter getConnectionCounter();

	/**
	 * The overload takes an int connection type and returns a ConnectionCounterSimple rather than
	 * a ConnectionCounter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public int getConnectionLimit();

	public int getCoreHandlerPoolSize();

	public int getCoreTransportPoolSize();

	public DvrRecorderList getDvrRecorderList();

	public DvrStoreList getDvrStoreList();

	public int getFileIOPoolSize();

	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id);

	public HTTPStreamerContext getHTTPStreamerContext();

	public HTTPStreamerList getHTTPStreamerList();

	/**
	 * HTTP streamer validation sees the request message, host port and full path, while RTSP
	 * validation sees only the request message. Both answer with a boolean.
	 */
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator();
	public IVHostRTSPRequestValidator getRTSPRequestValidator();

	/**
	 * Handler and transport pools have core sizes set through setCoreHandlerPoolSize and
	 * setCoreTransportPoolSize; getThreadPool returns a third ThreadPool.
	 */
	public ThreadPool getHandlerThreadPool();

	public String getHomePath();

	/**
	 * HostPortList keeps host ports in the order they are added, behind synchronized add, get and
	 * size.
	 */
	public HostPortList getHostPortsList();

	public IOScheduler getIOScheduler();

	public int getIdleCheckFrequency();

	public int getIdleMinimumWaitTime();

	public int getIdleWorkerCount();

	public IdleWorkersUtil getIdleWorkers();

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * This overload selects an IOPerformanceCounter by an int counter type.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int ioCounterType);

	public int getKeepAliveTimeout();

	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	public int getMaximumPendingReadBytes();

	public int getMaximumPendingWriteBytes();

	public int getMaximumSetBufferTime();

	public MediaCasterList getMediaCasterList();

	public MediaCasterSettings getMediaCasterSettings();

	/**
	 * MediaListUtils looks up a reader definition here by lowercased stream extension to choose a
	 * media list's file extension. A null reader list makes it fall back to the stream extension,
	 * or to smil.
	 */
	public MediaReaderList getMediaReaders();

	public com.lanteza.wms.stream.MediaWriterList getMediaWriters();

	public int getNextNetConnectionId();

	public String getName();

	public HostPortConfig getNetConnectionHostPortConfig();

	public int getNetConnectionIdleFrequency();

	public int getNetConnectionProcessorCount();

	public int getPingTimeout();

	public WMSProperties getProperties();

	public RTPContext getRTPContext();

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	public int getRTPIdleFrequency();

	/**
	 * The returned StreamList maps stream type names to StreamItem, the map that
	 * StreamUtils.loadConfigFile fills.
	 */
	public StreamList getStreamTypes();

	public ThreadPool getThreadPool();

	public double getTimeRunningSeconds();

	public TimedTextProviderConfiguration getTimedTextProviderConfig();

	public ThreadPool getTransportThreadPool();

	public UDPTransportManager getUDPTransportManager();

	public int getUnidentifiedSessionTimeout();

	public int getValidationFrequency();

	/**
	 * Takes the home path as a String; getHomePath returns a String path as well.
	 */
	public void init(String homePath);

	public boolean isApplicationLoaded(String applicationName);

	public boolean isStartStarupStreams();

	public void removeAcceptorListener(IAcceptorNotify listener);

	public void removeApplicationListener(IApplicationNotify listener);

	public void removeClient(int clientId);

	public void removeIdleWorkerListener(IIdleWorkerNotify listener);

	public void setAdminInterfaceHostPort(HostPort value);

	public void setApplicationTimeout(int applicationTimeout);

	public void setClientIdleFrequency(int clientIdleFrequency);

	public void setClientTimeout(int clientTimeout);

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public void setFileIOPoolSize(int fileOIThreadCount);

	public void setIdleCheckFrequency(int idleCheckFrequency);

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	public void setIdleWorkerCount(int count);

	public void setKeepAliveTimeout(int keepAliveTimeout);

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public void setMaximumPendingWriteBytes(int pendingBytes);

	public void setMaximumSetBufferTime(int bufferTime);

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public void setNetConnectionProcessorCount(int netConnectionPoolSize);

	public void setPingTimeout(int pingTimeout);

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public void setStartStarupStreams(boolean startStartupStreams);

	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout);

	public void setValidationFrequency(int validationFrequency);

	/**
	 * shutdown has no arguments, while shutdownApplication takes one application by name.
	 */
	public void shutdown();

	public void shutdownApplication(String applicationName);

	/**
	 * Starts a named instance of a named application and reports the outcome as a boolean.
	 */
	public boolean startApplicationInstance(String applicationName, String instanceName);

	public void updateLoggingDuration();

	public IFasterByteArrayOutputStream getOutputStream();


	public java.util.Map getMp3TagMap();

	/**
	 * Adapters are stored and read back by the same String id used by getHTTPStreamerAdapter.
	 */
	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter);
}
