/*
 * Holds the server-side state of one connected client: its inbound data queue, its outbound
 * message queue, its streams, shared objects, subscriptions, I/O counters and connection settings.
 * Incoming socket data is queued by addRequestData and drained in order by a ClientWorker run on
 * the vhost thread pool; the worker's monitor also guards the queue and the worker's running flag.
 * Outgoing calls, pings and close requests are queued as ResponseFunction objects, while each play
 * stream gets three per-stream output AMFObj slots in respAMFObjs. Accept, reject and redirect
 * decisions are only recorded here for a later reply. shutdownClientInternal tears the client down
 * in a fixed order: worker, media caster subscriptions, RTP stream, open streams, shared objects,
 * then the application instance.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.SessionSupport;

public class Client implements IClient
{
	/**
	 * Per-stream-name record of media caster subscriptions: subscribeCount counts fcSubscribe
	 * calls, and streamItems keeps every acquired item so each can later be released exactly once.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int subscribeCount = 0;
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Step by which nextConfirmBytesReceived advances on each incrementNextConfirmBytesReceived
	 * call.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallback, in milliseconds, returned by getValidationFrequency only when neither an
	 * application instance nor a vhost is set.
	 */
	public final static int VALIDATIONFREQUENCY = 1000*8;  // Every 8 secs, check status of this client
	/**
	 * Evaluates to 0; like the other MAXIMUM constants, it is only a fallback used when neither
	 * appInstance nor vhost is available.
	 */
	public final static int MAXIMUMPENDINGWRITEBYTES = 1024*0;
	/**
	 * 1024*512 = 524288 bytes, the fallback for getMaximumPendingReadBytes.
	 */
	public final static int MAXIMUMPENDINGREADBYTES = 1024*512;
	public final static int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * Initial value of sendChunkSize; receiveChunkSize starts at 128 instead.
	 */
	public final static int SMALLCHUNKSIZE = 512;
	public final static int LARGECHUNKSIZE = 4096;
	

	private String flashVer = Base64.subSequence(1165 / 197, "");
	/**
	 * Advanced only by incResponseIndex, which hands out the current value before incrementing, so
	 * the sequence returned is 0, 1, 2, and so on.
	 */
	private int responseIndex = 0;										// first response id
	private int lastRequestType = 0;

	// all streams associated with this client
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Guards sendInProgress, which canSendData and doneSendData use as a try-acquire flag so that
	 * only one caller at a time proceeds to send.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;

	// vhost associated with this client (updated if client moves to a different vhost)
	private IVHost vhost = null;

	// accept connection flag
	private boolean acceptConnection = true;
	
	// return connection info to client
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	// storage of stream type
	private String streamType = JSON.lastIndexOf("", 554 / 149);

	// connected IP
	private String ip = Base64.subSequence(126 + 42, "");
	
	// connect time
	private long connectTime = 0;
	/**
	 * Stored as given by setPingRoundTripTime; nothing in this class computes it.
	 */
	private long pingRoundTripTime = 0;
	/**
	 * The four Cache fields below are tri-state: 0 means not yet evaluated, a positive value means
	 * true and a negative value means false.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;
	
	// connection handshake state - internal use only
	private int handshake;
	/**
	 * Plain flag storage; only the getter and setter touch it here.
	 */
	private int debugDumpData = 0;

	// socket client properties
	// internal use only
	private byte[] leftOverData = null;
	/**
	 * Set together with leftOverData by setLeftOverData; clearLeftOverData resets it to 0.
	 */
	private int leftOverMissing = 0;
	/**
	 * -1 means no chunk stream id is pending; isLeftOverData treats any value of 0 or more as
	 * pending data.
	 */
	private int leftOverCID = -1;
	/**
	 * Filled with five null entries in the constructor, the same as respAMFObjs.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private int receiveChunkSize = 128;										// default chunk size
	private int sendChunkSize = SMALLCHUNKSIZE;								// default chunk size

	// list of functions pending to send to the client
	// internal use only
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();		// list of pending function responses
	private ResponseStreams respStreams = new ResponseStreams();				// list of outgoing streams (and outgoing packet state)
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();					// list of outputs AMF's
	/**
	 * Value is the first (data) slot of the stream's triple; audio is at +1 and video at +2, as
	 * used by the getRespAMF*Obj methods.
	 */
	private Map<IMediaStream, Integer> streamRespIndex = new HashMap<IMediaStream, Integer>(); // mapping of outgoing streams index in respAMFObjs
	/**
	 * Built with the arguments 5 and encoding 0; setObjectEncoding keeps its encoding in step with
	 * the client's.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);	// preallocated control message
	
	// last byte sent during handshake - internal use only
	private byte lastHandshakeByte = 0;

	// total data received / sent
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot of totalIOPerformance from the previous addIOPerformance call, used as the base for
	 * the next difference.
	 */
	private IOPerformanceCounter lastTotalIOPerformance = null;
	/**
	 * Separate snapshot for addIOPerformance2, so two consumers can each take differences without
	 * disturbing the other.
	 */
	private IOPerformanceCounter lastTotalIOPerformance2 = null;
	
	// media stream data received / sent
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	// bytes sent to client on next bytesReceived confirmation
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	// the application instance we are connected to
	private IApplicationInstance appInstance = null;

	// timestamp of last received message
	private long touchTime = 0;
	/**
	 * Guards touchTime so reads and writes of the long value are not torn across threads.
	 */
	private Object touchLock = new Object();
	
	// connected state
	private boolean connected = false;

	// data received from the socket
	private List<RequestData> requestData = null;

	// client call and internal stuff
	private ClientWorker clientWorker = new ClientWorker(this);
	private int clientId = -1;																	// internal use only
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * Only stored and returned here; setValidatingConnection is the sole writer.
	 */
	private boolean validatingConnection = false;								// true while the connection is being validated
	private long lastValidateTime = 0;											// timestamp of the last validation
	private boolean shutdownClient = false;										// if true the client is being shut down
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Overwritten from the vhost in the constructor and again in reparentClient, so 500 only shows
	 * if the vhost is bypassed.
	 */
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	/**
	 * waitingForIOCount counts outstanding waits; ioWaitStartTime of -1 means no wait is being
	 * timed, and isWaitingForIO sets it on first use.
	 */
	private int waitingForIOCount = 0;
	private Object ioWaitLock = new Object();
	private long ioWaitStartTime = -1;
	private String repeaterOriginUrl = null;
	
	// object encoding, 0 is AMF0
	private int objectEncoding = 0;
	/**
	 * Atomic so getRTPStream and setRTPStream can be called from different threads without extra
	 * locking.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	/**
	 * -1 until setLastPingWriteId is called.
	 */
	private long lastPingWriteId = -1;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily under fcSubscribeLock on the first successful fcSubscribe; remains null if
	 * none succeeds.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = true;
	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; callers are expected to hold requestLock as exposed by
	 * getRequestLock.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	/**
	 * Starts at 1; only the getter and setter change it here.
	 */
	private long requestRTMPTSequence = 1;
	private WOWZSession wowzSession = null;
	private boolean sendCloseOnRejectConnection = true;
	
	/**
	 * Binds the client to its vhost and id and takes the connect time, which is the clock origin
	 * for ping ids and ping timeouts.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestData = new ArrayList<RequestData>();
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		// Connection type 0 is the starting value; other code can change it through
		// getConnectionHolder.
		connectionHolder.setConnectionType(0);

		// The loop runs for i = 0 through 4, adding five entries to each list, so that slots 0 to
		// 4 exist before the set calls below and stream triples can start at index 5.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// List.set needs the slot to exist, which the loop above guarantees; without it these
		// calls would throw IndexOutOfBoundsException.
		respAMFObjs.set(3, new AMFObj(3, this.objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, this.objectEncoding));
	}

	/**
	 * Moves the client to another vhost and refreshes the idle frequency from it; streams, queues
	 * and the application instance are left unchanged.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the instance and then lets it initialise this client; the cast means only
	 * ApplicationInstance implementations are accepted, and any other type throws
	 * ClassCastException.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		ApplicationInstance appInst = (ApplicationInstance) appInstance;
		appInst.initClient(this);
	}
	
	@Override
	public int getClientId()
	{
		return clientId;
	}
	
	/**
	 * Waits for the request worker to finish. A worker marked running but without a thread has
	 * been queued but not started, so only its flag is cleared; otherwise the method polls every
	 * 100 ms.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;

		int waitCount = 0;
		
		// Uses the same monitor as addRequestData, so the running flag and thread are read
		// consistently with queue submission.
		synchronized (clientWorker)
		{
			boolean running = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();
			if (running && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence(-9 - 15, "") + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
		
		// Polls isRunning outside the lock so the worker can take the monitor to drain its queue
		// while this thread waits.
		while(clientWorker.isRunning())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence(1341 / 244, "") + e.toString());
			}

			waitCount++;
			// Gives up after 101 sleeps of 100 ms, about 10.1 seconds; if the thread is known, its
			// stack is logged frame by frame and it is interrupted.
			if (waitCount > 100)
			{
				Thread thread = clientWorker.getThread();
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence(45 * 39, "") + getClientId());

					StackTraceElement[] stack = thread.getStackTrace();
					if (stack != null)
					{
						for (int i = 0; i < stack.length; i++)
							WMSLoggerFactory.getLogger(Client.class).debug(JSON.lastIndexOf("", 423 / 62) + stack[i].getClassName() + "" + stack[i].getMethodName() + JSON.lastIndexOf("", 50 - 11) + stack[i].getLineNumber());
					}

					try
					{
						thread.interrupt();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Client.class).error(JSON.lastIndexOf("", -10 - -22) + e.toString());
					}
				}
				else
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence(51 - 19, "") + getClientId());
				// Leaves the loop whether or not the worker has stopped, so shutdown continues
				// after the timeout.
				break;
			}
		}
	}

	@NoMBean
	@Override
	public int getRequestDataSize()
	{
		// Read under the worker's monitor so the size is consistent with concurrent addRequestData
		// and getNextRequestData calls.
		int size = 0;
		synchronized (clientWorker)
		{
			size = requestData.size();
		}
		return size;
	}
	
	/**
	 * Appends the data and starts the worker only when it is not already running.
	 */
	@NoMBean
	@Override
	public void addRequestData(ByteBuffer buffer, int bytesIn, int length, List clientWriteListeners)
	{
		synchronized (clientWorker)
		{
			requestData.add(new RequestData(buffer, bytesIn, length, clientWriteListeners));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				// The running flag is set inside the lock before submission, so a second call
				// arriving meanwhile sees it and does not submit the same worker twice.
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes data in FIFO order from the front of the queue; returns null when the queue is
	 * empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData data = null;
		synchronized (clientWorker)
		{
			if (requestData.size() > 0)
				data = requestData.remove(0);
		}
		return data;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}
	
	/**
	 * Returns the first slot of the stream's triple in respAMFObjs, or -1 when no triple is
	 * allocated, e.g. before addPlayStreams or after removePlayStreams.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;
		
		try
		{
			Integer i = streamRespIndex.get(stream);
			if (i != null)
				index = i.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.lastIndexOf("", 12 - -33) + e.toString());
		}
		
		return index;
	}

	/**
	 * Returns null when the stream has no triple; otherwise it returns the audio object in the
	 * slot after the data slot.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj amfObj = null;		
		
		try
		{
			int index = getRespAFMIndex(stream);
			if (index < 0)
				return null;
			
			amfObj = respAMFObjs.get(index + 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.lastIndexOf("", 85 + 90) + e.toString());
		}
		
		return amfObj;
	}

	/**
	 * Same lookup as the audio variant, but it returns the slot two past the data slot.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj amfObj = null;		
		
		try
		{
			int index = getRespAFMIndex(stream);
			if (index < 0)
				return null;
			
			amfObj = respAMFObjs.get(index + 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence(5 * 63, "") + e.toString());
		}
		
		return amfObj;
	}

	/**
	 * Returns the data slot itself, which is the index stored in streamRespIndex.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj amfObj = null;		
		
		try
		{
			int index = getRespAFMIndex(stream);
			if (index < 0)
				return null;
			
			amfObj = respAMFObjs.get(index + 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.lastIndexOf("", 528 / 83) + e.toString());
		}
		
		return amfObj;
	}
	
	@Override
	public String getFlashVer()
	{
		return flashVer;
	}

	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	@Override
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	@Override
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}
	
	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: with responseIndex at 0 it returns 0 and leaves the field at 1.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int index = responseIndex;
		responseIndex++;
		return index;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int index)
	{
		responseIndex = index;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}
	
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	
	/**
	 * Clones the live totals, adds to ioPerf the difference between that clone and the previous
	 * snapshot, then keeps the clone as the next base; it returns the live counter, not the clone.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter total = totalIOPerformance.clone();
		
		// The difference is taken before the snapshot is replaced, so each call covers only the
		// bytes since the previous call.
		ioPerf.addDifference(total, lastTotalIOPerformance);
		
		lastTotalIOPerformance = total;
		return totalIOPerformance;
	}
	
	/**
	 * Same as addIOPerformance but keyed to its own snapshot, so calls to one method do not shift
	 * the base of the other.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter total = totalIOPerformance.clone();
		
		ioPerf.addDifference(total, lastTotalIOPerformance2);
		
		lastTotalIOPerformance2 = total;
		return totalIOPerformance;
	}
	
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long incValue)
	{
		return totalIOPerformance.incrementMessagesIn(incValue);
	}

	@NoMBean
	public long incrementTotalOutBytes(long incValue)
	{
		return totalIOPerformance.incrementMessagesOut(incValue);
	}

	@NoMBean
	public long incrementMediaOutBytes(long incValue, long droppedIncValue)
	{
		return mediaIOPerformance.incrementMessagesOut(incValue, droppedIncValue);
	}

	@NoMBean
	public long incrementMediaLossBytes(long incValueInt, long lostBytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(incValueInt, lostBytes);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long incValueInt, long lostBytes)
	{
		return totalIOPerformance.incrementMessagesLoss(incValueInt, lostBytes);
	}
	
	@NoMBean
	public long incrementMediaInBytes(long incValue)
	{
		return mediaIOPerformance.incrementMessagesIn(incValue);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long confirmBytesReceived)
	{
		this.nextConfirmBytesReceived = confirmBytesReceived;
	}

	/**
	 * Advances the threshold by one step and returns the new value: 625500 becomes 1251000, then
	 * 1876500.
	 */
	@NoMBean
	public long  incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}
	
	@Override
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Dereferences appInstance without a null check, so it must only be called after init or
	 * setAppInstance.
	 */
	@Override
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	// each stream takes three consecutive slots (data, audio, video) starting at index 5
	private final void allocateStreamResponse(IMediaStream stream)
	{
		// A stream that already has a triple keeps its slots, so a repeated add allocates nothing.
		if (streamRespIndex.containsKey(stream))
			return;
		
		boolean done = false;
		int newIndex;
		// Reuses the first triple whose data slot is null. Trace: with 5 entries, 5 <= 2 is false,
		// so 5,6,7 are appended; with 8 entries, slot 5 is taken and 8 <= 5 fails, so 8,9,10 are
		// appended.
		for(newIndex=5;newIndex<=respAMFObjs.size() - 3;newIndex+=3)
		{
			if (respAMFObjs.get(newIndex) == null)
			{
				done = true;
				break;
			}
		}
		
		// When no free triple is found, the loop leaves newIndex equal to the old list size, which
		// is exactly the first of the three slots appended here.
		if (!done)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		streamRespIndex.put(stream, new Integer(newIndex));
		// Each object is given its slot index and the current objectEncoding; setObjectEncoding
		// updates these later if the encoding changes.
		respAMFObjs.set(newIndex, new AMFObj(newIndex, this.objectEncoding));
		respAMFObjs.set(newIndex+1, new AMFObj(newIndex+1, this.objectEncoding));
		respAMFObjs.set(newIndex+2, new AMFObj(newIndex+2, this.objectEncoding));
	}

	/**
	 * Nulls the three slots so allocateStreamResponse can reuse them; the list never shrinks, and
	 * the map entry is removed even when no slots were found.
	 */
	private final void releaseStreamResponse(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			streamRespIndex.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.lastIndexOf("", 29 + 1) + e.toString());
		}
	}
	
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		// The slot allocation happens under the same playStreams lock as the list change, so
		// concurrent adds do not pick the same free triple.
		synchronized(playStreams)
		{
			playStreams.add(stream);
			allocateStreamResponse(stream);
		}
	}

	@NoMBean
	public void getStreamSendDirectMessages()
	{
		// Holds the publishStreams lock while iterating; each entry is cast to MediaStream, so
		// only that implementation may be added to this list.
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator i = publishStreams.iterator();
				while(i.hasNext())
				{
					MediaStream stream = (MediaStream)i.next();
					stream.processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * For each play stream that has a player, asks it to play, and queues a stream response only
	 * when play returns true; the return value is always 0.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		boolean doPlay = false;
		
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator i = playStreams.iterator();
				while(i.hasNext())
				{
					IMediaStream stream = (IMediaStream)i.next();
					IMediaStreamPlay player = stream.getPlayer();
					doPlay = false;
					
					if (player != null)
					{
						doPlay = true;
						// The player's result alone decides whether this stream gets a response
						// queued in this pass.
						doPlay = player.play();
					}
					
					if (doPlay)
						respStreams.addStreamResponse(stream);
				}
			}
		}
		
		return 0;
	}

	/**
	 * Removes the first occurrence of the stream, then releases its response slots even when it
	 * was not in the list.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		int k;
		
		try
		{
			synchronized(playStreams)
			{
				if ((k = playStreams.indexOf(stream)) >= 0)
					playStreams.remove(k);
				
				releaseStreamResponse(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.lastIndexOf("", 486 / 84) + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return (List)playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			publishStreams.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence(85 - 40, "") + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return (List)publishStreams;
	}
	
	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map requestFunctions)
	{
		// Merges the given entries into the existing map; entries with the same chunk key are
		// overwritten and others are kept.
		partialFunctions.putAll(requestFunctions);
	}
	
	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer chunk, RequestFunction request)
	{
		partialFunctions.put(chunk, request);
	}

	/**
	 * Shuts the RTP stream down while holding that stream's own lock, then clears the reference so
	 * it is not shut down twice by a later call.
	 */
	private final void releaseRTPStream()
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			synchronized(stream.getStreamLock())
			{
				stream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	
	public void shutdownClientInternal()
	{
		// The worker is stopped first so that request processing is not running while
		// subscriptions and streams are torn down, though stopClientWorker stops waiting after
		// about ten seconds.
		stopClientWorker();
		fcUnSubscribeAll();
		releaseRTPStream();
		removeOpenStreams();
		// Logs a disconnect-style event through the ModuleCore logger with status 200 and the
		// client id.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.lastIndexOf("", 49 - -30), "", 200, getClientId()+"");
		removeSharedObjects();
		// The application instance is told only after streams and shared objects have been
		// released.
		if (appInstance != null)
			appInstance.shutdownClient(this);
		connected = false;
		respFunctions.clear();
		// Removes this client's write listeners from the session before the reference is dropped.
		if (ioSession != null)
			SessionSupport.clearWriteListeners(ioSession);
		ioSession = null;
	}

	/**
	 * This will trigger closing the client socket connection and instance.
	 */
	@Override
	public void shutdownClient()
	{
		// This method only queues a response built from an empty byte array; nothing is closed in
		// the method itself.
		byte[] b = new byte[]{};
		ResponseFunction respFun = new ResponseFunction(this);
		respFun.addBytes(b);
		getRespFunctions().add(respFun);
	}
	
	@NoMBean
	public void touch()
	{
		// Records the time of the latest activity; doIdle calls this both before and after firing
		// idle.
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long lastTouch = 0;
		synchronized(touchLock)
		{
			lastTouch = touchTime;
		}
		return lastTouch;
	}

	@NoMBean
	@Override
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}

	@Override
	public boolean isConnected()
	{
		return connected;
	}
	
	@Override
	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendInProgress = false;
		}
	}
	
	/**
	 * Test-and-set: the first caller gets true and marks a send in progress; every later caller
	 * gets false until doneSendData clears the flag.
	 */
	@Override
	public boolean canSendData()
	{
		boolean okToSend = false;
		synchronized (sendLock)
		{
			if (sendInProgress == false)
			{
				sendInProgress = true;
				okToSend = true;
			}
		}
		return okToSend;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public int getLeftOverCID()
	{
		return leftOverCID;
	}
	
	@NoMBean
	public void setLeftOverCID(int cid)
	{
		leftOverCID = cid;
	}
	
	/**
	 * Records left-over bytes with nothing missing and leaves leftOverCID as it was.
	 */
	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int unparsed)
	{
		setLeftOverData(data, offset, unparsed, 0);
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int left, int missing)
	{
		// With null data the previous left-over bytes are kept, and only the missing count is
		// updated.
		if (data != null)
		{
			// Copies the bytes so the caller's buffer can be reused; for example, data of length
			// 300 with offset 200 and left 100 stores the last 100 bytes.
			leftOverData = new byte[left];
			System.arraycopy(data, offset, leftOverData, 0, left);
		}
		leftOverMissing = missing;
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int offset, int left, int missing, int cid)
	{
		// Same as the four-argument form, but also records the chunk stream id the remainder
		// belongs to.
		if (data != null)
		{
			leftOverData = new byte[left];
			System.arraycopy(data, offset, leftOverData, 0, left);
		}
		leftOverMissing = missing;
		leftOverCID = cid;
	}
	
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		// True when bytes are stored or a chunk stream id is pending, so a remainder that has an
		// id but no bytes still counts.
		if (leftOverData != null || leftOverCID >= 0)
			return true;
		return false;
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	@Override
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	@Override
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	@Override
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	@Override
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamType()
	{
		return streamType;
	}

	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * Defaults to true; only the accept, reject and redirect methods and the setter change it.
	 */
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@NoMBean
	@Override
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	@NoMBean
	@Override
	public void acceptConnection(String str)
	{
		acceptConnection(new AMFDataItem(str));
	}

	@NoMBean
	@Override
	public void acceptConnection(AMFData obj)
	{
		// Accepting replaces any previously stored response object, including with null.
		this.acceptConnection = true;
		this.acceptConnectionObj = obj;
	}

	@NoMBean
	@Override
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}

	@NoMBean
	@Override
	public void rejectConnection(String str)
	{
		rejectConnection(null, new AMFDataItem(str));
	}

	@NoMBean
	@Override
	public void rejectConnection(AMFData obj)
	{
		rejectConnection(null, obj);
	}

	@NoMBean
	@Override
	public void rejectConnection(String description, String str)
	{
		rejectConnection(description, new AMFDataItem(str));
	}

	@NoMBean
	@Override
	public void rejectConnection(String description, AMFData obj)
	{
		// Only non-null arguments overwrite the stored object and description, so values from an
		// earlier call persist when null is passed.
		this.acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (description != null)
			acceptConnectionDescription = description;
	}

	@NoMBean
	@Override
	public void redirectConnection(String url)
	{
		redirectConnection(url, null, (AMFData)null);
	}

	@NoMBean
	@Override
	public void redirectConnection(String url, String description)
	{
		redirectConnection(url, description, (AMFData)null);
	}

	@NoMBean
	@Override
	public void redirectConnection(String url, String description, String str)
	{
		redirectConnection(url, description, new AMFDataItem(str));
	}

	@NoMBean
	@Override
	public void redirectConnection(String url, String description, AMFData obj)
	{
		// Records the rejection like rejectConnection, then adds the redirect details to a
		// separate extra object.
		this.acceptConnection = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (description != null)
			acceptConnectionDescription = description;
		
		// The extra object is created lazily and reused, so other entries already put into it are
		// kept.
		if (acceptConnectionExObj == null)
			 acceptConnectionExObj = new AMFDataObj();

		// Stores two entries: the target url and the number 302.
		acceptConnectionExObj.put(Base64.subSequence(1320 / 250, ""), new AMFDataItem(url));
		acceptConnectionExObj.put(JSON.lastIndexOf("", 1249 / 216), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	@Override
	public void setLastStreamId(int tmp)
	{
		lastStreamId = tmp;
	}
	
	@NoMBean
	public void call(String method, IModuleCallResult callResult, Object...params)
	{
		// Converts the Java arguments to AMFData with AMFUtils before queuing the call.
		callInternal(method, callResult, AMFUtils.convertParams(params));
	}

	@Override
	public void call(String method)
	{
		callInternal(method, (IModuleCallResult)null, (AMFData[])null);
	}
	
	/**
	 * A call id of 0 is used when there is no result callback; otherwise the id comes from
	 * callResults so the reply can be matched later.
	 */
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData[] params)
	{
		double callId = 0;

		if (callResult != null)
			callId = callResults.add(callResult);

		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(method, callId);
		// Return AMF number 4 refers to a slot that the constructor fills with an AMFObj, so the
		// message is not sent on a free stream slot.
		respFunction.setRetAMFNumber(4);
		respFunction.setSrc(0);
		respFunction.setTimecode(0);

		if (params != null)
		{
			// Parameters are appended to the body in the given order; a null array sends the
			// method name alone.
			for (int i = 0; i < params.length; i++)
				respFunction.addBody(params[i]);
		}

		getRespFunctions().add(respFunction);
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	@Override
	public void registerStream(IMediaStream streamObj)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(streamObj);
		}
	}

	@NoMBean
	@Override
	public void unregisterStream(IMediaStream streamObj)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(streamObj);
		}
	}
	
	/**
	 * Returns early for a null stream, a stream with no stream map, or a stream that is not open;
	 * the rest runs under the stream's monitor.
	 */
	public void closeOpenStream(IMediaStream streamObj)
	{
		if (streamObj == null)
			return;
		
		MediaStreamMap streamMap = streamObj.getStreams();
		if (streamMap == null)
			return;
		
		synchronized(streamObj)
		{
			// The open check and close happen under one lock, so of two concurrent callers only
			// the first runs the cleanup.
			if (!streamObj.isOpen())
				return;

			streamObj.close();

			// Non-play streams are publishers: queued status messages are sent before publishing
			// stops, while play streams are removed from the instance by name instead.
			if (!streamObj.isPlay())
			{
				// cleanup
				Client streamClient = null;
				// The client id, stored as a double, is what the status bodies below carry.
				double streamId = getClientId();
				ResponseFunctions respFunctions = getRespFunctions();

				// Each status message is queued once, and its flag is cleared so a later close
				// does not repeat it.
				if (streamObj.isSendRecordStopLogEvent())
				{
					ResponseFunction respFun = new ResponseFunction(streamObj.getClient(), streamObj.getRespAMFDataObj());
					respFun.createDefaultMessage(JSON.lastIndexOf("", 764 / 159), 0);
					respFun.setSrc(streamObj.getSrc());
					AMFDataObj respObj = new AMFDataObj();
					respObj.put(JSON.lastIndexOf("", 800 / 219), new AMFDataItem(JSON.lastIndexOf("", 349 / 51)));
					respObj.put(JSON.lastIndexOf("", 849 / 161), new AMFDataItem(Base64.subSequence(974 / 238, "")));
					respObj.put(JSON.lastIndexOf("", 370 / 105), new AMFDataItem(JSON.lastIndexOf("", -61 - -45) + streamObj.getName() + ""));
					respObj.put(Base64.subSequence(949 / 154, ""), new AMFDataItem(streamId));
					respFun.addBody(respObj);
					respFunctions.add(respFun);

					streamObj.setSendRecordStopLogEvent(false);
				}

				if (streamObj.isSendPublishStopLogEvent())
				{
					ResponseFunction respFun = new ResponseFunction(streamObj.getClient(), streamObj.getRespAMFDataObj());
					respFun.createDefaultMessage(Base64.subSequence(-55 - 15, ""), 0);
					respFun.setSrc(streamObj.getSrc());
					AMFDataObj respObj = new AMFDataObj();
					respObj.put(Base64.subSequence(63 - 38, ""), new AMFDataItem(Base64.subSequence(24 + 10, "")));
					respObj.put(Base64.subSequence(59 - -29, ""), new AMFDataItem(JSON.lastIndexOf("", 23 * 61)));
					respObj.put(Base64.subSequence(5 * 5, ""), new AMFDataItem(streamObj.getName() + JSON.lastIndexOf("", 1401 / 207)));
					respObj.put(Base64.subSequence(22 + 89, ""), new AMFDataItem(streamId));
					respFun.addBody(respObj);
					respFunctions.add(respFun);

					// Play-side listeners are told about the unpublish only on the publish-stop
					// path, before publishing is stopped.
					streamMap.notifyPlayUnpublish(streamObj);
					streamObj.setSendPublishStopLogEvent(false);
				}

				// publish() is called before stopPublishing() on every publisher close, whether or
				// not any status message was queued.
				streamObj.publish();
				streamObj.stopPublishing();
			}
			else
			{
				IApplicationInstance appInst = getAppInstance();
				if (appInst != null)
					appInst.removePlayStreamByName(streamObj);
			}
			
			if (streamObj.isPlay())
			{
				// The play-stop log, notification and play-stop message are sent only once,
				// guarded by the flag that is cleared here.
				if (streamObj.isSendPlayStopLogEvent())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamObj, Base64.subSequence(21 * 13, ""), "", 200, streamObj.getName());
					streamObj.setSendPlayStopLogEvent(false);
					streamObj.notifyActionStop();
					streamObj.sendPlayStop(0, streamObj.getName());
				}
			}
			else
			{
				// Close stream monitors, other clients and threads
				streamMap.clearStreamName(streamObj.getName(), streamObj);
				
				// The record event is logged only for recording streams, while the unpublish event
				// is logged for every publisher.
				if (streamObj.isRecord())
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamObj, JSON.lastIndexOf("", 6 - -18), "", 200, streamObj.getName());
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, streamObj, Base64.subSequence(-20 - -55, ""), "", 200, streamObj.getName());

				streamObj.notifyActionUnPublish(streamObj.getName(), streamObj.isRecord(), streamObj.isAppend());
			}
		}
	}

	@NoMBean
	public void removeOpenStreams()
	{
		// Copies the list under lock and closes streams outside it, so changes to
		// registeredStreams during closing cannot break the iteration.
		List streamObjs = new ArrayList();
		synchronized (registeredStreams)
		{
			streamObjs.addAll(registeredStreams);
		}

		for (Iterator streams = streamObjs.iterator(); streams.hasNext();)
		{
			IMediaStream streamObj = (IMediaStream) streams.next();
			
			if (streamObj == null)
				continue;
			
			closeOpenStream(streamObj);
			// Each stream is also removed from the application instance's stream list by its src;
			// the registered list itself is not cleared here.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, streamObj.getSrc());
		}
	}

	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			// Keeps the list free of duplicates, so each shared object is notified once per pass.
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}

	private final void removeSharedObjects()
	{
		// Works on a copy so removeClient runs without holding the sharedObjects lock.
		List soCopy = new ArrayList();
		synchronized(sharedObjects)
		{
			soCopy.addAll(sharedObjects);
		}
		
		for(Iterator i = soCopy.iterator();i.hasNext();)
		{
			ISharedObject so = (ISharedObject)i.next();
			so.removeClient(this);
		}
	}
	
	@NoMBean
	public void getSharedObjectUpdates()
	{
		// Iterates while holding the lock and casts each entry to SharedObject, so only that
		// implementation should be registered.
		synchronized(sharedObjects)
		{
			for(Iterator i = sharedObjects.iterator();i.hasNext();)
			{
				SharedObject so = (SharedObject)i.next();
				so.getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		fastPlaySettings = null;
	}
	
	@NoMBean
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds divided by 1000.0 give seconds, e.g. 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 50 - 13), new Double(elapsedTime.getTime()/1000.0));
	}
	
	@NoMBean
	public void clearLoggingValues()
	{
		// Removes twelve global log keys, one per call below.
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(4 - -37, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(61 - 1, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 54 + 11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(80 + 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(577 / 105, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(453 / 115, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 858 / 157));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 31 + 21));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 4 + 117));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(11 - -61, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 29 * 53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 810 / 225));
	}

	@NoMBean
	public void updateLoggingValues()
	{
		// The application and instance names are only set when an instance is attached; the vhost
		// is dereferenced unconditionally.
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(87 - 28, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(39 + 61, ""), (appInstance.getName()));
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(712 / 236, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 53 * 63), getIp());

		// Protocols 4 and 3 and all others each choose one of three values, chosen by ssl first
		// and then by encrypted.
		if (protocol == 4) {
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(39 * 17, ""), ssl ? JSON.lastIndexOf("", -64 - 59) : (encrypted ? Base64.subSequence(655 / 94, "") : JSON.lastIndexOf("", 47 * 17)));
		} else if (protocol == 3) {
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(915 / 196, ""), ssl ? JSON.lastIndexOf("", 1092 / 240) : (encrypted ? Base64.subSequence(27 + 55, "") : JSON.lastIndexOf("", 55 * 33)));
		} else {
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(886 / 193, ""), ssl ? Base64.subSequence(51 - -1, "") : (encrypted ? JSON.lastIndexOf("", 24 + 59) : JSON.lastIndexOf("", 55 * 51)));
		}

		String url = getUri();
		String queryStr = getQueryStr();
		// The logged url is the uri with the query string appended only when the query string is
		// non-empty.
		if (queryStr.length() > 0)
			url += "" + queryStr;
		
		String referrer = getReferrer();
		// A null referrer is logged as an empty string.
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.subSequence(-58 - 46, ""));

		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 25 - 20), url);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(35 * 15, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", -17 - 19), queryStr);
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 973 / 175), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 3 * 21), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(6 - -5, ""), new Integer(getClientId()));

		// Server address and port are logged as null when no server host port is set.
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 35 * 9), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(53 * 3, ""), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		// Totals are read from the live counter at the moment of logging.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(33 * 33, ""), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 33 * 15), new Long(totalIOPerformance.getMessagesInBytes()));
	}
	
	@NoMBean
	public void setThreadContext() {
		// Only VHostWorkerThread threads carry a client reference; on any other thread this does
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
		}
	}
	
	@NoMBean
	public int ping(IModulePingResult modulePingResult)
	{
		// Time is measured from connectTime, not the epoch, so the id fits an int for the first
		// 2^31 ms (about 24.8 days); after that the cast turns it negative. For example, 5000 ms
		// after connect gives id 5000.
		long curClientTime = System.currentTimeMillis() - connectTime;
		int id = (int) (curClientTime % 0x100000000L);
		byte[] b = new byte[]{};
		ResponseFunction respFun = new ResponseFunction(this);
		respFun.addBytes(b);
		getRespFunctions().add(respFun);
		// The ping is recorded with the same time and id that were used when the empty response
		// was queued, so handlePingResult can match the reply by id.
		pingResults.add(curClientTime, id, modulePingResult);
		return id;
	}
	
	@NoMBean
	public void handlePingResult(int id, boolean complete)
	{
		pingResults.handleResult(this, id, complete);
	}

	@NoMBean
	public void checkPingTimeout()
	{
		// don't check ping time if bytes are pending
		long bytesPending = ioSession == null ? 0 : SessionSupport.getMessageBytesWaiting(ioSession);
		if (bytesPending == 0)
		{
			// Uses the same connect-relative clock as ping, so the two times can be compared.
			long curClientTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, curClientTime);
		}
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
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	/**
	 * Setting the flag to true runs doIdle immediately, so idle processing sees the shutdown
	 * without waiting for the next idle tick; false only clears the flag.
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (this.shutdownClient)
			doIdle();
	}
	
	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}
	
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}
	
	@NoMBean
	@Override
	public void setCallResultsStartIndex(int defaultIndex)
	{
		callResults.setResultIndex(defaultIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	/**
	 * Returns the date in human readable form
	 * 
	 * @return String
	 */
	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	/**
	 * Returns the split time in human readable form
	 * 
	 * @return String
	 */
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	/**
	 * Returns the elapsed seconds
	 * 
	 * @return double
	 */
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String name)
	{
		return getStreamFile(name, JSON.lastIndexOf("", -5 - -19), false);
	}

	public File getStreamFile(String name, String ext)
	{
		return getStreamFile(name, ext, false);
	}

	/**
	 * Splits the name on a separator and, when createSubdirs is set, creates each directory level;
	 * each level and the final file must lie inside the storage folder, or null is returned.
	 */
	public File getStreamFile(String name, String ext, boolean createSubdirs)
	{
		name = name.replace("", "");
		
		String[] array = name.split(Base64.subSequence(955 / 199, ""));
		File storageDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
	
		if (createSubdirs && array.length > 1)
		{
			String path = getAppInstance().getStreamStoragePath();
			for(int i=0;i<(array.length-1);i++)
			{
				path = path + File.separatorChar + array[i];
				
				File pathFile = new File(path);
				// Checking every level stops on the first component that resolves outside the
				// storage path, for example through "..", before any directory is created there.
				if (!isInsideFolder(storageDir, pathFile))
					return null;
				if (!pathFile.exists())
				{
					try
					{
						// A failed mkdir is ignored; the returned File may point into a directory
						// that does not exist.
						pathFile.mkdir();
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		// The extension is appended directly to the name, so it must include any separator it
		// needs.
		String path = getAppInstance().getStreamStoragePath()+File.separatorChar+name+""+ext;
		File streamFile = new File(path);
		if (!isInsideFolder(storageDir, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Compares canonical paths. An equal path counts as inside; otherwise a separator is appended
	 * first, so "/data/streams2" is not taken as inside "/data/streams". An IOException yields
	 * false.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath))
				return true;
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return filePath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	@NoMBean
	public AMFObj getResponseAMFObj(int i)
	{
		return respAMFObjs.get(i);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}
	
	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Reads and resets the flag in one locked step, so exactly one caller sees each true value.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean value = false;
		synchronized(immediateIdleLock)
		{
			value = immediateIdle;
			immediateIdle = false;
		}
		return value;
	}
	
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}
	
	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	@NoMBean
	public void doIdle()
	{
		// Reads the field into a local once, so a concurrent setIoSession(null) cannot change the
		// session used partway through the method.
		IoSession session = this.ioSession;
		
		if (session != null)
		{
			touch();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence(1276 / 241, ""));

			boolean fireSessionIdle = false;
			if (sessionInfo != null)
			{
				synchronized (session)
				{
					// While a handler is active on the session, a null entry is queued for it to
					// process instead of firing idle on the chain at the same time.
					if (sessionInfo.getInHandler() > 0)
						sessionInfo.addMessageQueue(null);
					else
						fireSessionIdle = true;
				}
			}
			else
				fireSessionIdle = true;
			
			if (fireSessionIdle)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
			
			touch();
		}
	}

	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}
	
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}
	
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}
	
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}
	
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj obj)
	{
		acceptConnectionAttributes.put(name, obj);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, String value)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(value));
	}
	
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}
	
	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}
	
	public void incWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount++;
			// Any change in the count restarts wait timing, so isWaitingForIO measures from the
			// next check rather than from an earlier wait.
			ioWaitStartTime = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized(ioWaitLock)
		{
			waitingForIOCount--;
			ioWaitStartTime = -1;
		}
	}

	/**
	 * The first call with waits outstanding starts the timer; once later calls find more than
	 * 60000 ms elapsed, each one logs a warning. For example, a call 61000 ms after the start logs
	 * 61000.
	 */
	public boolean isWaitingForIO()
	{
		boolean log = false;
		long ts = -1;
		boolean hasWaitTime = false;
		synchronized(ioWaitLock)
		{
			if (waitingForIOCount > 0)
			{
				long curTime = System.currentTimeMillis();
				if (ioWaitStartTime < 0)
					ioWaitStartTime = curTime;
				else if (curTime - ioWaitStartTime > 60000)
				{
					log = true;
					ts = curTime - ioWaitStartTime;
				}
			}
			// True for any non-zero count, a negative one included; the warning is logged after
			// the lock is released.
			hasWaitTime = waitingForIOCount != 0;
		}
		
		if (log)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(1011 / 237, "") + clientId + JSON.lastIndexOf("", 313 / 92) + ts);
		
		return hasWaitTime;
	}
	
	public String getRepeaterOriginUrl()
	{
		String rtmpOriginUrl = this.repeaterOriginUrl;
		// Falls back to the application instance's origin url only when none is set on the client.
		if (rtmpOriginUrl == null && appInstance != null)
			rtmpOriginUrl = appInstance.getRepeaterOriginUrl();
		return rtmpOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public int getPingTimeout()
	{
		// Precedence is the application instance, then the vhost, then 12000 ms.
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vhost != null)
			return vhost.getPingTimeout();
		return 1000*12;
	}

	public int getValidationFrequency()
	{
		// Same precedence as getPingTimeout; the constant is used only when both are null.
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vhost != null)
			return vhost.getValidationFrequency();
		
		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		
		return MAXIMUMPENDINGWRITEBYTES;
	}
	
	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		
		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		
		return MAXIMUMSETBUFFERTIME;
	}
	
	/**
	 * The result is computed once from the referrer and cached, so a later setReferrer does not
	 * change it.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterCache == 0)
			liveRepeaterCache = referrer.equals(JSON.lastIndexOf("", 106 + 51)) ? 1 : -1;
		return liveRepeaterCache > 0;
	}
	
	public boolean isFlashVersionH264Capable()
	{
		// testFlashVersion returns -1, 0 or 1; an equal result of 0 is stored as 1, so equal
		// counts as capable and the cache never stays 0.
		if (flashVersionH264Cache == 0)
		{
			flashVersionH264Cache = testFlashVersion(new int[]{});
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		return flashVersionH264Cache > 0;
	}

	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			flashVersion90115Cache = testFlashVersion(new int[]{});
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		
		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			flashVersion10Cache = testFlashVersion(new int[]{});
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		
		return flashVersion10Cache > 0;
	}
	
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String flashVer = getFlashVer();
			// A null flashVer or one equal to a specific value returns false without caching, so
			// the check runs again on the next call.
			if (flashVer != null)
			{
				if (flashVer.equals(JSON.lastIndexOf("", 43 - -42)))
					return false;
				// The cache is set to 1 when flashVer starts with either of two prefixes, and to
				// -1 otherwise.
				flashMediaLiveEncoderCache = flashVer.startsWith(Base64.subSequence(781 / 234, "")) || flashVer.startsWith(JSON.lastIndexOf("", 736 / 113)) ? 1 : -1;
			}
		}

		return flashMediaLiveEncoderCache > 0;
	}

	/**
	 * Takes the second space-separated token of flashVer and compares its parts numerically, in
	 * order, with wantVersion; the first difference decides. For example, parts 10, 0, 32 against
	 * {9, 0, 115} give 1 because 10 > 9.
	 */
	public int testFlashVersion(int[] wantVersion)
	{
		// Stays -1 when flashVer is null, blank or a single token; becomes 0 once a version token
		// exists and no part differs.
		int result = -1;
		String flashVer = getFlashVer();
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String[] parts = flashVer.split(" ");
				if (parts.length >= 2)
				{
					String ver = parts[1].trim();
					if (ver.length() > 0)
					{
						parts = ver.split(JSON.lastIndexOf("", 1589 / 254));
						result = 0;
						// Only as many positions as the shorter array are compared, and a
						// non-numeric part is skipped rather than failing.
						for(int i=0;i<Math.min(wantVersion.length, parts.length);i++)
						{
							int verDigit = 0;
							try
							{
								verDigit = Integer.parseInt(parts[i]);
								if (verDigit < wantVersion[i])
								{
									result = -1;
									break;
								}
								else if (verDigit > wantVersion[i])
								{
									result = 1;
									break;
								}
							}
							catch (Exception e)
							{
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	public boolean isObjectEncodingAMF3()
	{
		// Any non-zero encoding counts as AMF3 here.
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.controlAMFObj.setObjectEncoding(this.objectEncoding);
		// Free slots are null and are skipped; triples allocated later take the new encoding from
		// the field.
		for(AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(this.objectEncoding);
		}
	}
	
	public int getObjectEncoding()
	{
		return objectEncoding;
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}
	
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}
	
	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}
	
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		// Uses the client's stream type when it is set, otherwise a default type; appInstance must
		// be set.
		String streamType = JSON.lastIndexOf("", 1612 / 235);
		String clientStreamType = getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;
		
		boolean asynchronous = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				// Without an explicit caster name, the instance's stream property wins and the
				// stream definition's property is the fallback.
				String instMediaCasterName = streamItem.getProperties().getPropertyStr(JSON.lastIndexOf("", -3 - -2), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.lastIndexOf("", 83 - 75), instMediaCasterName);
			}
			asynchronous = streamItem.getProperties().getPropertyBoolean(Base64.subSequence(311 / 84, ""), asynchronous);
		}
		fcSubscribe(streamName, mediaCasterName, asynchronous);
	}

	public void fcSubscribe(String streamName, String mediaCasterName, boolean asynchronous)
	{
		// Asynchronous stream types map the name first, and the mapped name is then the key in
		// fcSubscribeMap.
		if (asynchronous)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem mediaCasterStreamItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterMap.getLock();
			// Acquisition happens under the media caster map's write lock, and the lock is
			// released in finally even if it fails.
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
					mediaCasterStreamItem = mediaCasterMap.acquire(streamName, mediaCasterItem);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.lastIndexOf("", 1528 / 223) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		// Nothing is recorded when no caster name was resolved, the caster is unknown, or
		// acquisition failed or threw.
		if (mediaCasterStreamItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeMap == null)
					fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();
	
				FCSubscribeHolder fcSubHolder = fcSubscribeMap.get(streamName);
				if (fcSubHolder == null)
				{
					fcSubHolder = new FCSubscribeHolder();
					fcSubHolder.streamName = streamName;
					fcSubHolder.mediaCasterName = mediaCasterName;
					// The first subscription creates the holder and keeps its caster name; later
					// subscriptions only raise the count and add items.
					fcSubscribeMap.put(fcSubHolder.streamName, fcSubHolder);
				}
				fcSubHolder.subscribeCount++;
				fcSubHolder.streamItems.add(mediaCasterStreamItem);
			}
		}
	}
	
	public void fcUnSubscribeAll()
	{
		// Items are moved out under fcSubscribeLock and released afterwards under the map's write
		// lock, so the two locks are never held at once.
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				for(FCSubscribeHolder subHolder : fcSubscribeMap.values())
				{
					streamItems.addAll(subHolder.streamItems);
					subHolder.streamItems.clear();
				}
				fcSubscribeMap.clear();
			}
		}
		
		// appInstance is only touched when there is something to release.
		if (streamItems.size() > 0)
		{
			MediaCasterStreamMap mediaCasterMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterMap.getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem sub : streamItems)
					sub.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence(360 / 100, "") + e.toString());
				e.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	public void fcUnSubscribe(String streamName)
	{
		// Resolves the stream type and asynchronous flag the same way as fcSubscribe, so the name
		// maps to the same key.
		String streamType = JSON.lastIndexOf("", -14 - -37);
		String clientStreamType = getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;
		
		boolean asynchronous = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			asynchronous = streamItem.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 31 - 1), asynchronous);
		fcUnSubscribe(streamName, asynchronous);
	}

	public void fcUnSubscribe(String streamName, boolean asynchronous)
	{
		if (asynchronous)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem streamSubscription = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeMap == null)
				return;

			FCSubscribeHolder fcSubHolder = fcSubscribeMap.get(streamName);
			if (fcSubHolder == null)
				return;

			// Each call releases the oldest acquired item; the count is decremented even when no
			// items remain, and the holder stays in the map.
			fcSubHolder.subscribeCount--;
			if (fcSubHolder.streamItems.size() > 0)
				streamSubscription = fcSubHolder.streamItems.remove(0);
		}

		if (streamSubscription != null)
		{
			MediaCasterStreamMap streamSubscriptionMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = streamSubscriptionMap.getLock();
			lock.writeLock().lock();
			try
			{
				streamSubscription.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.lastIndexOf("", 60 + 25) + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	public Map<Long,IMediaStream> getStreamCache()
	{
		return this.streamCache;
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}
	
	public long incAndGetLastReqChunkCounter()
	{
		// Pre-increment: starting from 0 the first call returns 1.
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}
	
	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}
	
	public Object getRequestLock()
	{
		return requestLock;
	}
	
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		// Created on first use, so callers never receive null.
		if (this.requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}
	
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
	
	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public boolean isSendCloseOnRejectConnection()
	{
		return sendCloseOnRejectConnection;
	}

	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection)
	{
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}

}
