/*
 * Implements the shared state and client messaging that concrete media streams build on. The name,
 * the play, record and append flags, the packet sizes, the byte counters and the timecodes are
 * read and written under the lock monitor. Listener sets and the send-direct, transcoder and dvr
 * stores each use their own monitor, and they are copied before any callback runs outside that
 * monitor. The send* methods build status responses that are either queued on the client's
 * response list (when the OutputStream is null) or written straight to the stream with the
 * client's chunk size, and they return the bytes written. sendDirect queues serialized data
 * messages that processSendDirectMessages later turns into callback requests, whereas send
 * broadcasts through the parent map at once.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";

	/**
	 * Identifiers accepted by sendControlBytes. Each one selects one byte table there, and any
	 * other value, 2 included, sends nothing.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
	public static final String STREAM_DEFAULTNAME = "";
	
	/**
	 * Stream id stamped onto every response with setSrc and onto callback requests. It is also the
	 * tail of getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Declared sizes of the packet currently being assembled, one per media kind. The matching
	 * add*Data methods reset their byte counters to zero when the count reaches these sizes.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Latest timecodes per media kind. The setters either replace them or add a delta, and the
	 * greater of the audio and video timecodes stamps the messages produced by sendInternal and
	 * processSendDirectMessages.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Data message type. processSendDirectMessages sets it to 15 for messages that carry a target
	 * encoding and to 18 for the others.
	 */
	protected int dataType = 18;
	/**
	 * Owning map, set by init. setName, shutdown, getCacheName, getContextStr, sendInternal and
	 * the file lookups all dereference it.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	/**
	 * Separates play streams from published ones. Only non-play streams register and release their
	 * name in the parent map, and only play streams report length, size and player logging values.
	 */
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	protected double playStart = 0;
	/**
	 * Play range stored by the last setName. The one- and two-argument setName overloads store
	 * -2.0 and -1.0 here.
	 */
	protected double playLen = -1;
	protected String ext = Base64.subSequence(77 + 65, "");
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	/**
	 * Play-side delegate. setName, switchName, stopName, setBufferTime, close and
	 * initLiveStreamRepeating forward to it when it is set, and shutdown shuts it down and drops
	 * it.
	 */
	protected IMediaStreamPlay player = null;
	/**
	 * Merged configuration, filled by init from the supplied properties and from the application's
	 * stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.subSequence(106 - 31, "");
	/**
	 * Null means normal-rate playback. createFastPlayObj adds the rate, start and direction
	 * entries only when this is set.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * The receive flags and the frame rate are guarded by the object's own monitor, not by lock.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Holds one handler per method name. registerCallback replaces any earlier handler for that
	 * name.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Handlers invoked for every message whose method is a string, after the per-name handler has
	 * run.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	/**
	 * Holds listeners of all three action interfaces. The notify methods that need the richer
	 * interfaces filter this set with instanceof.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far toward the current audio, video and data packets. They are compared
	 * with the declared sizes to detect when a packet is complete.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	/**
	 * Query string last given to setName or setQueryStr. updateLoggingValues calls length() on it,
	 * so it has to stay non-null.
	 */
	protected String queryStr = "";

	/**
	 * updateLoggingDuration reports this timer's value divided by 1000.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * A serialized data message waiting for processSendDirectMessages. An encoding above zero
	 * makes it go out as type 15 instead of 18.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;
		
		public SendDirectMessage(byte[] data, int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}
	}
	
	/**
	 * Pending direct messages, guarded by sendDirectLock. The list is created on the first add and
	 * set back to null once drained, so null means nothing is pending.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily by putLiveStreamTranscoder under transcoderLock. Readers treat null as an
	 * empty map.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	/**
	 * Created lazily by putDvrRecorder under dvrLock. Readers treat null as an empty map.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	protected boolean isTranscodeResult = false;
	
	protected long tss = 0;
	protected String dvrRecorderList = null;
	
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * Receives the dvr recorder and repeater names from initDvrRepeating when set.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Hook run last by close, after the player is closed. It is empty here, so subclasses can
	 * clear their own state.
	 */
	protected void reset()
	{
	}
	
	/**
	 * Binds the stream to its map and id. It must run before setName, shutdown or any file lookup,
	 * because those dereference parent, and parent must be non-null here.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties props)
	{
		this.parent = parent;
		this.src = src;

		// The supplied properties are copied first and the application's stream properties second,
		// both into this stream's single property set.
		WMSProperties.cloneProperties(props,properties);
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(),properties);
		
		// Reads the append flag from the merged properties, passing the current isAppend (false
		// unless set earlier) as the fallback.
		this.isAppend = properties.getPropertyBoolean(Base64.subSequence(50 - -51, ""), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}
	
	/**
	 * Stores the new buffer time and pushes it to the player, if there is one.
	 */
	public void setBufferTime(int bufferTime)
	{
		int previousBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;

		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean playing)
	{
		this.isPlaying = playing;
	}

	/**
	 * Size reads and writes go through lock, the same monitor that guards the byte counters in
	 * add*Data and the missing-byte checks.
	 */
	public int getAudioSize()
	{
		int ret;

		synchronized (lock)
		{
			ret = audioSize;
		}
		return ret;
	}

	public int getVideoSize()
	{
		int ret;

		synchronized (lock)
		{
			ret = videoSize;
		}
		return ret;
	}

	public int getDataSize()
	{
		int ret;

		synchronized (lock)
		{
			ret = dataSize;
		}
		return ret;
	}
	
	/**
	 * Empty hooks called before packet data arrives. processSendDirectMessages calls
	 * startDataPacket before it adds a queued message's bytes.
	 */
	public void startAudioPacket()
	{
		
	}
	
	public void startVideoPacket()
	{
		
	}
	
	public void startDataPacket()
	{
		
	}

	public void setAudioSize(int size)
	{
		synchronized (lock)
		{
			this.audioSize = size;
		}
	}

	public void setVideoSize(int size)
	{
		synchronized (lock)
		{
			this.videoSize = size;
		}
	}

	public void setDataSize(int size)
	{
		synchronized (lock)
		{
			this.dataSize = size;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		String ret;

		synchronized (lock)
		{
			ret = name;
		}

		return ret;
	}

	public void setName(String name)
	{
		// Uses a fixed extension, no folder, an empty query, play start -2.0, play length -1.0 and
		// transition 1, then takes the full setName path, including parent registration.
		setName(name, null, Base64.subSequence(59*55, ""), "", -2.0, -1.0, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2.0, -1.0, 1);
	}

	/**
	 * Changes only the name. Unlike setName, it does no parent-map registration and no player
	 * forwarding.
	 */
	public void setJustName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	/**
	 * Forwards only to the player, so this stream's stored name and play range stay unchanged.
	 * Without a player the call does nothing.
	 */
	public void switchName(String streamName, String streamFolder, String extention, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(streamName, streamFolder, extention, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Like switchName, this only forwards to the player and does nothing when no player is set.
	 */
	public void stopName(String streamName, String streamFolder, String extention, String queryStr, double playStart, double playLen, int playTransition)
	{
		if(player != null)
			player.stopName(streamName, streamFolder, extention, queryStr, playStart, playLen, playTransition);
	}
	
	/**
	 * For non-play streams, registration in the parent map happens before the fields change. The
	 * fields are then replaced together under lock, so readers see one consistent set, and the
	 * player, if any, receives the same arguments last.
	 */
	public void setName(String name, String streamFolder, String extention, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, name);

		synchronized (lock)
		{
			this.name = name;
			this.ext = extention;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}
		
		if (player != null)
			player.setName(name, streamFolder, extention, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Removes this stream from the application's play streams, shuts down and drops the player,
	 * and for non-play streams releases the name registered by setName. After this, getPlayer
	 * returns null, and length and size report 0.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();
		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		long ret;

		synchronized (lock)
		{
			ret = audioTC;
		}

		return ret;
	}

	public void setAudioTC(long tc)
	{
		synchronized (lock)
		{
			this.audioTC = tc;
		}
	}

	/**
	 * With isAbs false the value is a delta: audioTC 1000 followed by setAudioTC(40, false) gives
	 * 1040. With isAbs true the result is 40.
	 */
	public void setAudioTC(long tc, boolean isAbs)
	{
		synchronized (lock)
		{
			if (isAbs)
				this.audioTC = tc;
			else
				this.audioTC += tc;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		long ret;
		
		synchronized (lock)
		{
			ret = this.dataTC;
		}
		
		return ret;
	}

	/**
	 * Same absolute-or-delta rule as setAudioTC, applied to the data timecode.
	 */
	public void setDataTC(long dataTC, boolean isAbs)
	{
		synchronized (lock)
		{
			if (isAbs)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;
		}
	}

	public void setDataTC(long dataTC)
	{
		synchronized (lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		long ret;

		synchronized (lock)
		{
			ret = videoTC;
		}

		return ret;
	}

	/**
	 * Same absolute-or-delta rule, applied to the video timecode.
	 */
	public void setVideoTC(long tc, boolean isAbs)
	{
		synchronized (lock)
		{
			if (isAbs)
				this.videoTC = tc;
			else
				this.videoTC += tc;
		}
	}

	public void setVideoTC(long tc)
	{
		synchronized (lock)
		{
			this.videoTC = tc;
		}
	}

	public boolean isRecord()
	{
		boolean ret;
		
		synchronized (lock)
		{
			ret = isRecord;
		}
		
		return ret;
	}

	public void setRecord(boolean isRecord)
	{
		synchronized (lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		boolean ret;
		
		synchronized (lock)
		{
			ret = isPlay;
		}

		return ret;
	}

	public void setPlay(boolean isPlay)
	{
		synchronized (lock)
		{
			this.isPlay = isPlay;
		}
	}

	/**
	 * Reports idle unconditionally in this class.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getClientId()
	{
		// Returns -1 when no client is attached.
		return (client == null) ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}
	
	/**
	 * The send* methods follow this pattern. They need a client, because getClient() is
	 * dereferenced at once, and they build a status message on the client's data response object.
	 * Each message is then either queued on the client's response list, adding nothing to the
	 * count, or written to os with the client's chunk size, adding the written length. The
	 * returned count is therefore 0 whenever os is null.
	 */
	public int sendPlayReset(OutputStream os, String streamName)
	{

		byte[] b = null;
		byte[] c = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();

		// getRespAMFDataObj supplies the per-stream data object, or the client's response object 3
		// when the client has none for this stream.
		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(Base64.subSequence(1138 / 178, ""), 0.0);
		resp.setSrc(src);

		// Body
		AMFDataObj amfobj = new AMFDataObj();
		
		amfobj.put(Base64.subSequence(-55 - -6, ""), new AMFDataItem(Base64.subSequence(716 / 196, "")));
		
		amfobj.put(JSON.lastIndexOf("",35 - -59), new AMFDataItem(Base64.subSequence(33*15, "")));
		
		// Description entry: a fixed prefix followed by the stream name.
		amfobj.put(JSON.lastIndexOf("",37 + 68), new AMFDataItem(JSON.lastIndexOf("",60 - 42) + streamName + ""));
		
		amfobj.put(Base64.subSequence(61*61, ""), new AMFDataItem(clientId));

		resp.addBody(amfobj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			// Writing to os casts the client to Client to read its chunk size, so a direct write
			// needs that concrete type.
			bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
		}
		
		return bytesSent;

	}
	
	/**
	 * Returns a new zero-length array for either value of burstStart.
	 */
	public byte[] getBurstStartStop(boolean burstStart)
	{
		int cnt = 31;
		
		if(burstStart)
			cnt = 32;
		
		return new byte[0];
	}

	/**
	 * Looks up the byte table for a control id and sends it as a raw response built on the client.
	 * Example: control 4 picks control4. Control 2 matches no case, so target stays null, nothing
	 * is queued or written, and 0 is returned.
	 */
	public int sendControlBytes(int control, OutputStream os)
	{
		byte control0[] = {};
		byte control1[] = {};
		byte control3[] = {};
		byte control4[] = {};

		byte[] target = null;
		int bytesSent = 0;

		switch (control)
		{
			case SEND_CONTROL0:
				target = control0;
				break;

			case SEND_CONTROL1:
				target = control1;
				break;

			case SEND_CONTROL3:
				target = control3;
				break;

			case SEND_CONTROL4:
				target = control4;
				break;
			default:
				target = null;
				break;
		}

		if (target != null)
		{
			ResponseFunction resp = new ResponseFunction(getClient());

			resp.addBytes(target);

			if (os == null)
			{
				// When no client is attached, queuing is skipped without error, unlike the status
				// methods, which require a client.
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(resp);
			}
			else
			{
				bytesSent += resp.write(os, ((Client)client).getSendChunkSize());
			}
		}
		return bytesSent;
	}


	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null,streamName);
	}	
	
	/**
	 * Sends the not-found status with the same queue-or-write pattern as sendPlayReset. The name
	 * appears both inside a description built from two fixed pieces and as its own entry.
	 */
	public int sendStreamNotFound(OutputStream os, String streamName)
	{
		byte[] b = null;
		byte[] c = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();
		
		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		
		resp.createDefaultMessage(JSON.lastIndexOf("",2 - 52), 0.0);
		resp.setSrc(src);
		
		// Body
		AMFDataObj amfobj = new AMFDataObj();
		
		amfobj.put(Base64.subSequence(15 - -4, ""), new AMFDataItem(Base64.subSequence(39*7, "")));
		
		amfobj.put(JSON.lastIndexOf("",61*59), new AMFDataItem(Base64.subSequence(45*29, "")));
		
		amfobj.put(Base64.subSequence(98 + 44, ""), new AMFDataItem(Base64.subSequence(89 - 80, "") + streamName + Base64.subSequence(63*21, "")));
		
		amfobj.put(Base64.subSequence(256 / 82, ""), new AMFDataItem(clientId));
		
		amfobj.put(Base64.subSequence(727 / 186, ""), new AMFDataItem(streamName));
		
		resp.addBody(amfobj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			bytesSent += resp.write(os, ((Client)client).getSendChunkSize());
		}

		
	
		return bytesSent;
	}
	
	public int sendPlayStop(long tc, String streamName)
	{
		return sendPlayStop(null, tc, streamName);
	}

	public int sendPlayStop(OutputStream os, long tc, String streamName)
	{

		byte[] b = null;
		byte[] c = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();
		
		// Control 1 goes out before the stop status, so its bytes come first in the queue or on
		// the stream, and its length is included in the returned count.
		bytesSent += sendControlBytes(SEND_CONTROL1, os);
		
		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(JSON.lastIndexOf("",293/51), 0.0);
		resp.setSrc(src);
		
		// A negative tc means no timecode. The same test decides the flag passed to write below,
		// so tc -1 writes with false and tc 0 writes with true.
		if (tc >= 0)
			resp.setTimecode(tc);

		// Body
		AMFDataObj amfobj = new AMFDataObj();
		
		amfobj.put(Base64.subSequence(125 + 116, ""), new AMFDataItem(Base64.subSequence(891/204, "")));
		
		amfobj.put(Base64.subSequence(78 - 11, ""), new AMFDataItem(Base64.subSequence(21 - 19, "")));
		
		amfobj.put(Base64.subSequence(55*43, ""), new AMFDataItem(Base64.subSequence(1385/246, "") + streamName + ""));
		
		amfobj.put(JSON.lastIndexOf("",23 - 12), new AMFDataItem(clientId));
		
		// Two extra entries: one holds an empty string and one holds the bare stream name.
		amfobj.put(Base64.subSequence(81 + 2, ""), new AMFDataItem(""));
		amfobj.put(Base64.subSequence(84 + 127, ""), new AMFDataItem(streamName));


		resp.addBody(amfobj);
		


		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			bytesSent += resp.write(os, tc >= 0, ((Client)client).getSendChunkSize());
		}

		return bytesSent;
	}
	
	/**
	 * Builds the body shared by the start, seek, switch and unpause messages. It has four fixed
	 * entries, including the description and the client id, plus a flag that tells whether fast
	 * play is active.
	 */
	private final AMFDataObj createFastPlayObj(String streamName)
	{
		double clientId = getClient().getClientId();
		
		AMFDataObj data = new AMFDataObj();

		data.put(JSON.lastIndexOf("",963/162), new AMFDataItem(Base64.subSequence(1051/155, "")));
		data.put(Base64.subSequence(47*15, ""), new AMFDataItem(Base64.subSequence(58 - 50, "")));
		data.put(Base64.subSequence(362/54, ""), new AMFDataItem(Base64.subSequence(754/163, "") + streamName + ""));
		data.put(Base64.subSequence(24 + 117, ""), new AMFDataItem(clientId));
		
		
		boolean isFastPlay = fastPlaySettings != null;
		
		double rate = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		// The start timecode is the configured start plus its offset: start 5000 and offset 200
		// give 5200.
		long fastTC = fastPlaySettings == null ? 0 : (fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset());
		int iFastDir = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		
		data.put(JSON.lastIndexOf("",-3 - 19), new AMFDataItem(isFastPlay));
		// Rate, start timecode and direction are included only for fast play. A normal-rate body
		// carries just the false flag.
		if(isFastPlay)
		{
			data.put(Base64.subSequence(906/175, ""), new AMFDataItem(rate));
			data.put(JSON.lastIndexOf("",-5 - 36), new AMFDataItem(fastTC));
			data.put(JSON.lastIndexOf("",27*23), new AMFDataItem(iFastDir));
		}

		return data;
	}
	
	public int sendPlaySeek(long tc, long newtc, String streamName)
	{
		return sendPlaySeek(null, tc, newtc, streamName, null);
	}
	
	public int sendPlaySeek(OutputStream os, long tc, long newtc, String streamName)
	{
		return sendPlaySeek(os, tc, newtc, streamName, null);
	}
	
	/**
	 * Seek sequence: controls 1, 4 and 0 in that order, then either the notify list or one inline
	 * seek status, then a start-type status from createFastPlayObj, then the access status when
	 * createAccessStatusMessage returns one.
	 */
	public int sendPlaySeek(OutputStream os, long tc, long newtc, String streamName, List<Integer> notifyList)
	{
		byte[] b = null;
		byte[] c = null;
		int bytesSent = 0;
		
		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();

		bytesSent += sendControlBytes(SEND_CONTROL1, os);
		bytesSent += sendControlBytes(SEND_CONTROL4, os);
		bytesSent += sendControlBytes(SEND_CONTROL0, os);
		
		if(notifyList != null)
		{
			// tc and newtc are passed swapped. Inside sendNotifyList the message timecode is
			// therefore newtc and the description holds tc, matching the inline message below.
			sendNotifyList(notifyList, os, newtc, tc);
		}
		else
		{
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

			resp.createDefaultMessage(Base64.subSequence(41*29, ""), 0.0);
			resp.setSrc(src);

			resp.setTimecode(newtc);

			// Body
			AMFDataObj amfobj = new AMFDataObj();
			
			amfobj.put(JSON.lastIndexOf("",461/74), new AMFDataItem(Base64.subSequence(19*13, "")));
			
			amfobj.put(Base64.subSequence(471/136, ""), new AMFDataItem(Base64.subSequence(55*25, "")));

			// The description joins a fixed prefix, the old timecode, a middle piece, src and a
			// suffix. With tc 12000 and src 1, the values 12000 and then 1 sit between the fixed
			// pieces.
			amfobj.put(JSON.lastIndexOf("",1090/156), new AMFDataItem(JSON.lastIndexOf("",34 - -35) + tc + Base64.subSequence(51*25, "") + src + Base64.subSequence(55 + 63, "")));
			
			amfobj.put(Base64.subSequence(25 - -21, ""), new AMFDataItem(streamName));
			
			amfobj.put(JSON.lastIndexOf("",37*9), new AMFDataItem(clientId));

			resp.addBody(amfobj);

			if (os == null)
			{
				resps.add(resp);
			}
			else
			{
				bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
			}
		}

		{
			// Sent after the seek or notify messages whether or not a notify list was given, so
			// the client is sent the current fast-play state on every seek.
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

			resp.createDefaultMessage(JSON.lastIndexOf("",12 - 6), 0.0);
			resp.setSrc(src);

			// Body
			AMFDataObj amfobj = createFastPlayObj(streamName);

			resp.addBody(amfobj);

			if (os == null)
			{
				resps.add(resp);
			}
			else
			{
				bytesSent += resp.write(os, ((Client)client).getSendChunkSize());
			}
		}
		
		{
			ResponseFunction resp = createAccessStatusMessage();
			
			if(resp != null)
			{
				if (os == null)
					resps.add(resp);
				else
					bytesSent += resp.write(os, ((Client)client).getSendChunkSize());
			}
		}

		return bytesSent;
	}
	
	/**
	 * Queues a start sequence with isQuery false and isPublished false. sendPlaySwitch(String,
	 * long) below makes the identical call.
	 */
	public int sendPlayStart(String streamName, long tc)
	{
		return sendPlayStart(null, streamName, false, tc, null);
	}
	
	public int sendPlaySwitch(String streamName, long tc)
	{
		return sendPlayStart(null, streamName, false, tc, null);
	}
	
	/**
	 * Identical to sendPlayStart(os, streamName, isQuery, tc).
	 */
	public int sendPlaySwitch(OutputStream os, String streamName, boolean isQuery, long tc)
	{
		return sendPlayStart(os, streamName, isQuery, tc, null);
	}
	
	public int sendPlayStart(OutputStream os, String streamName, boolean isQuery, long tc)
	{
		return sendPlayStart(os, streamName, isQuery, tc, null);
	}
	
	/**
	 * Defaults isPublished to false, so control 4 is sent.
	 */
	public int sendPlayStart(OutputStream os, String streamName, boolean isQuery, long tc, List<Integer> notifyList)
	{
		return sendPlayStart(os, streamName, isQuery, false, tc, notifyList);
	}
	
	/**
	 * The control bytes depend on the flags: isQuery adds control 1, an unpublished stream adds
	 * control 4, and a non-query adds control 0, in that order. Example: isQuery false and
	 * isPublished false send 4 then 0, while isQuery true and isPublished true send only 1. tc
	 * reaches only sendNotifyList, which receives it as both timecodes.
	 */
	public int sendPlayStart(OutputStream os, String streamName, boolean isQuery, boolean isPublished, long tc, List<Integer> notifyList)
	{
		byte[] b = null;
		byte[] c = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();
		
		if (isQuery)
			bytesSent += sendControlBytes(SEND_CONTROL1, os);
		

		if(!isPublished)
			bytesSent += sendControlBytes(SEND_CONTROL4, os);
		
		if (!isQuery)
			bytesSent += sendControlBytes(SEND_CONTROL0, os);
		
		if(notifyList != null)
			sendNotifyList(notifyList, os, tc, tc);
		
		{
			// The start status body comes from createFastPlayObj and carries no timecode.
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

			resp.createDefaultMessage(JSON.lastIndexOf("",107 - 64), 0.0);
			resp.setSrc(src);
			
			// Body
			AMFDataObj amfobj = createFastPlayObj(streamName);

			resp.addBody(amfobj);

			if (os == null)
			{
				resps.add(resp);
			}
			else
			{
				bytesSent += resp.write(os, ((Client)client).getSendChunkSize());
			}
		}
		
		{
			ResponseFunction resp = createAccessStatusMessage();
			
			if(resp != null)
			{
				if (os == null)
					resps.add(resp);
				else
					bytesSent += resp.write(os, ((Client)client).getSendChunkSize());
			}
		}

		return bytesSent;
	}
	
	/**
	 * Returns null for a client that reports false, and every caller skips the message in that
	 * case. Otherwise it builds a type 18 play status whose two body items are the audio and video
	 * sample-access flags, which are entries 2 and 3 of getAccess for this stream's name.
	 */
	private final ResponseFunction createAccessStatusMessage()
	{
		boolean isFlashVersion = true;
		
		if(client != null)
			isFlashVersion = client.isFlashVersion90115();
		
		ResponseFunction resp = null;
		
		// sample access flags are only sent to clients that report Flash 9.0.115 support
		if (isFlashVersion)
		{
			boolean[] isAccess = getAccess(client, name);
			
			resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createPlayStatusMessage(Base64.subSequence(57 + 123, ""));
			resp.setSrc(src);
			resp.setType(18);
			
			resp.addBody(new AMFDataItem(isAccess[2]));
			resp.addBody(new AMFDataItem(isAccess[3]));
		}
		
		return resp;
	}

	/**
	 * Live start sequence: control 0, a status stamped with tc, a fast-play status that also
	 * carries sttc as a string and tc, then the access status. Both status writes pass the true
	 * flag; the access status is written without it.
	 */
	public int sendLivePlayStart(OutputStream os, String streamName, long tc, long sttc)
	{
		byte[] b = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();
				
		bytesSent += sendControlBytes(SEND_CONTROL0, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(JSON.lastIndexOf("",25*59), 0.0);
		resp.setSrc(src);
		resp.setTimecode(tc);

		// Body
		AMFDataObj amfobj = new AMFDataObj();
		
		amfobj.put(Base64.subSequence(-48 - -11, ""), new AMFDataItem(JSON.lastIndexOf("",-10 - -35)));
		
		amfobj.put(Base64.subSequence(113 - 95, ""), new AMFDataItem(Base64.subSequence(7*23, "")));
		
		amfobj.put(Base64.subSequence(980/141, ""), new AMFDataItem(JSON.lastIndexOf("",967/194) + streamName + ""));
		
		amfobj.put(Base64.subSequence(49*13, ""), new AMFDataItem(clientId));

		resp.addBody(amfobj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
		}

		{
			ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());

			resp2.createDefaultMessage(Base64.subSequence(51*23, ""), 0.0);
			resp2.setSrc(src);

			// Body
			AMFDataObj amfobj2 = createFastPlayObj(streamName);
			// sttc is stored as text, so 3400 becomes the string 3400.
			amfobj2.put(Base64.subSequence(-2 + 32, ""), new AMFDataItem(sttc + ""));

			resp2.addBody(amfobj2);
			resp2.setTimecode(tc);

			if (os == null)
			{
				resps.add(resp2);
			}
			else
			{
				bytesSent += resp2.write(os, true, ((Client)client).getSendChunkSize());
			}
		}
		
		{
			ResponseFunction resp2 = createAccessStatusMessage();
			
			if(resp2 != null)
			{
				if (os == null)
					resps.add(resp2);
				else
					bytesSent += resp2.write(os, ((Client)client).getSendChunkSize());
			}
		}

		return bytesSent;
	}
	
	/**
	 * The VOD switch sends no control bytes. It sends a status stamped with tc that names the
	 * stream twice, then a type 18 play status from createFastPlayObj with one more fixed entry
	 * and the same timecode, then the access status.
	 */
	public int sendVODPlaySwitch(OutputStream os, String streamName, long tc)
	{
		byte[] b = null;
		int bytesSent = 0;
		
		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(Base64.subSequence(50 - 19, ""), 0.0);
		resp.setSrc(src);
		
		resp.setTimecode(tc);

		// Body
		AMFDataObj amfobj = new AMFDataObj();
		
		amfobj.put(Base64.subSequence(5*13, ""), new AMFDataItem(JSON.lastIndexOf("",-42 - 37)));
		
		amfobj.put(Base64.subSequence(70 + 84, ""), new AMFDataItem(Base64.subSequence(88 + 105, "")));
		
		amfobj.put(JSON.lastIndexOf("",121 + 10), new AMFDataItem(JSON.lastIndexOf("",86 + 90) + streamName + ""));
		
		amfobj.put(JSON.lastIndexOf("",1179/188), new AMFDataItem(streamName));
		amfobj.put(Base64.subSequence(-19 - 41, ""), new AMFDataItem(JSON.lastIndexOf("",-55 - -45)));
		
		amfobj.put(Base64.subSequence(115 - 99, ""), new AMFDataItem(clientId));

		resp.addBody(amfobj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
		}
		
		{
			ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
		
			resp2.createPlayStatusMessage(Base64.subSequence(43*13, ""));
			resp2.setSrc(src);
			
			// Body
			AMFDataObj amfobj2 = createFastPlayObj(streamName);
			amfobj2.put(Base64.subSequence(1101/180, ""), new AMFDataItem(Base64.subSequence(-59 - -13, "")));
		
			resp2.addBody(amfobj2);
			resp2.setTimecode(tc);
			resp2.setType(18);
		
			if (os == null)
			{
				resps.add(resp2);
			}
			else
			{
				bytesSent += resp2.write(os, true, ((Client)client).getSendChunkSize());
			}
		}
		
		{
			ResponseFunction resp2 = createAccessStatusMessage();
			
			if(resp2 != null)
			{
				if (os == null)
					resps.add(resp2);
				else
					bytesSent += resp2.write(os, ((Client)client).getSendChunkSize());
			}
		}
		
		return bytesSent;
	}

	/**
	 * Mirrors sendVODPlaySwitch message for message, with different keys and values in both
	 * bodies.
	 */
	public int sendLivePlaySwitch(OutputStream os, String streamName, long tc)
	{
		byte[] b = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(JSON.lastIndexOf("",21*61), 0.0);
		resp.setSrc(src);

		resp.setTimecode(tc);

		// Body
		AMFDataObj amfobj = new AMFDataObj();
		
		amfobj.put(JSON.lastIndexOf("",36 - 21), new AMFDataItem(Base64.subSequence(617/193, "")));
		
		amfobj.put(JSON.lastIndexOf("",298/61), new AMFDataItem(JSON.lastIndexOf("",-59 - 55)));
		
		amfobj.put(Base64.subSequence(42 - 29, ""), new AMFDataItem(Base64.subSequence(53*59, "") + streamName + ""));
		
		amfobj.put(JSON.lastIndexOf("",160/51), new AMFDataItem(streamName));
		amfobj.put(Base64.subSequence(423/90, ""), new AMFDataItem(JSON.lastIndexOf("",1344/214)));
		
		amfobj.put(JSON.lastIndexOf("",21*45), new AMFDataItem(clientId));

		resp.addBody(amfobj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
		}
		
		{
			ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());
		
			resp2.createPlayStatusMessage(JSON.lastIndexOf("",-7 - 9));
			resp2.setSrc(src);

			// Body
			AMFDataObj amfobj2 = createFastPlayObj(streamName);
			amfobj2.put(Base64.subSequence(-62 - 63, ""), new AMFDataItem(Base64.subSequence(47*45, "")));

			resp2.addBody(amfobj2);
			resp2.setTimecode(tc);
			resp2.setType(18);

			if (os == null)
			{
				resps.add(resp2);
			}
			else
			{
				bytesSent += resp2.write(os, true, ((Client)client).getSendChunkSize());
			}
		}
		
		{
			ResponseFunction resp2 = createAccessStatusMessage();
			
			if(resp2 != null)
			{
				if (os == null)
					resps.add(resp2);
				else
					bytesSent += resp2.write(os, ((Client)client).getSendChunkSize());
			}
		}

		return bytesSent;
	}

	/**
	 * Live seek sequence: control 0, a status stamped with newtc whose description embeds a fixed
	 * offset and src, a fast-play status stamped with newtc, then the access status.
	 */
	public int sendLivePlaySeek(OutputStream os, String streamName, long newtc)
	{
		byte[] b = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();
		bytesSent += sendControlBytes(SEND_CONTROL0, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(Base64.subSequence(-1 - 62, ""), 0.0);
		resp.setSrc(src);
		resp.setTimecode(newtc);
		
		int iOffset = -1000;

		// Body
		AMFDataObj amfobj = new AMFDataObj();
		
		amfobj.put(Base64.subSequence(35 - -39, ""), new AMFDataItem(Base64.subSequence(246/39, "")));
		
		amfobj.put(JSON.lastIndexOf("",24 - -63), new AMFDataItem(Base64.subSequence(349/93, "")));
		
		// Description: fixed prefix, iOffset, middle piece, src, suffix. With src 3, the numbers
		// -1000 and 3 appear in that order.
		amfobj.put(JSON.lastIndexOf("",1319/244), new AMFDataItem(Base64.subSequence(761/135, "") + iOffset + JSON.lastIndexOf("",836/226) + src + JSON.lastIndexOf("",53*47)));
		
		amfobj.put(Base64.subSequence(39*15, ""), new AMFDataItem(clientId));

		resp.addBody(amfobj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
		}

		{
			ResponseFunction resp2 = new ResponseFunction(this, getRespAMFDataObj());

			resp2.createDefaultMessage(JSON.lastIndexOf("",39*11), 0.0);
			resp2.setSrc(src);
			resp2.setTimecode(newtc);

			// Body
			AMFDataObj amfobj2 = createFastPlayObj(streamName);
			
			resp2.addBody(amfobj2);

			if (os == null)
			{
				resps.add(resp2);
			}
			else
			{
				bytesSent += resp2.write(os, true, ((Client)client).getSendChunkSize());
			}
		}
		
		{
			ResponseFunction resp2 = createAccessStatusMessage();
			
			if(resp2 != null)
			{
				if (os == null)
					resps.add(resp2);
				else
					bytesSent += resp2.write(os, ((Client)client).getSendChunkSize());
			}
		}

		return bytesSent;
	}


	public int sendPlayStatus(long tc, int type, double val1, double val2)
	{
		return sendPlayStatus(null, tc, type, val1, val2);
	}
	
	/**
	 * Types 2 and 3 send control 1 first. The code entry defaults to one fixed value and is
	 * replaced for types 1, 2 and 3, so any other type, 0 included, keeps the default. val1 and
	 * val2 are copied unchanged into two further entries, and the result is a type 18 play status
	 * stamped with tc.
	 */
	public int sendPlayStatus(OutputStream os, long tc, int type, double val1, double val2)
	{
		String play = null;
		byte[] b = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		if (type == 3 || type == 2)
			bytesSent += sendControlBytes(SEND_CONTROL1, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createPlayStatusMessage(JSON.lastIndexOf("",351/108)); 

		resp.setType(18);
		resp.setTimecode(tc);

		resp.setSrc(src);

		String opt = Base64.subSequence(1166/221, "");


		switch (type)
		{
			case 1:
				opt = JSON.lastIndexOf("",62 + 124);
				break;

			case 2:
				opt = JSON.lastIndexOf("",31*13);
				break;

			case 3:
				opt = Base64.subSequence(-84 + 115, "");
				break;
		}

		// Body
		AMFDataObj resp6 = new AMFDataObj();

		resp6.put(Base64.subSequence(35*47, ""), new AMFDataItem(Base64.subSequence(-30 - 38, "")));

		resp6.put(Base64.subSequence(19*39, ""), new AMFDataItem(opt));

		resp6.put(JSON.lastIndexOf("",-20 - 32), new AMFDataItem(val1));

		resp6.put(JSON.lastIndexOf("",85 + 24), new AMFDataItem(val2));

		resp.addBody(resp6);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
		}

		return bytesSent;
	}

	public int sendPauseNotify(long tc, String streamName)
	{
		return sendPauseNotify(null, tc, streamName);
	}

	/**
	 * Pause status: control 1 first, then a status that names the stream both in its description
	 * and as its own entry, written without a flag argument.
	 */
	public int sendPauseNotify(OutputStream os, long tc, String streamName)
	{

		byte[] b = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();

		bytesSent += sendControlBytes(SEND_CONTROL1, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

		resp.createDefaultMessage(Base64.subSequence(29*33, ""), 0.0);
		resp.setSrc(src);

		// Body
		AMFDataObj amfobj = new AMFDataObj();

		amfobj.put(JSON.lastIndexOf("",-3 - -12), new AMFDataItem(Base64.subSequence(68 + 3, "")));

		amfobj.put(Base64.subSequence(-57 + 73, ""), new AMFDataItem(Base64.subSequence(1003/236, "")));

		amfobj.put(Base64.subSequence(113 + 90, ""), new AMFDataItem(Base64.subSequence(43*41, "") + streamName + ""));
		
		amfobj.put(Base64.subSequence(86 - 75, ""), new AMFDataItem(streamName));

		amfobj.put(Base64.subSequence(35 - -57, ""), new AMFDataItem(clientId));

		resp.addBody(amfobj);

		if (os == null)
		{
			resps.add(resp);
		}
		else
		{
			bytesSent += resp.write(os, ((Client)client).getSendChunkSize());
		}

		return bytesSent;
	}

	public int sendUnpauseNotify(long tc, String streamName)
	{
		return sendUnpauseNotify(null, tc, streamName, null);
	}
  
	public int sendUnpauseNotify(OutputStream os, long tc, String streamName)
	{
		return sendUnpauseNotify(os, tc, streamName, null);
	}
	
	/**
	 * Unpause sequence: controls 4 then 0, then either the notify list with tc as both timecodes
	 * or an inline status stamped with tc, then the fast-play status and the access status. This
	 * tail is the same as in sendPlaySeek.
	 */
	public int sendUnpauseNotify(OutputStream os, long tc, String streamName, List<Integer> notifyList)
	{
		byte[] b = null;
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();

		bytesSent += sendControlBytes(SEND_CONTROL4, os);
		bytesSent += sendControlBytes(SEND_CONTROL0, os);
		
		if(notifyList != null)
		{
			sendNotifyList(notifyList, os, tc, tc);
		}
		else
		{
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
			
			resp.createDefaultMessage(Base64.subSequence(47 + 25, ""), 0.0);
			resp.setSrc(src);
			resp.setTimecode(tc);
			
			// Body
			AMFDataObj amfobj = new AMFDataObj();
			
			amfobj.put(JSON.lastIndexOf("",7*45), new AMFDataItem(Base64.subSequence(600/111, "")));
			
			amfobj.put(Base64.subSequence(910/175, ""), new AMFDataItem(JSON.lastIndexOf("",86 - 84)));
			
			amfobj.put(Base64.subSequence(65 - 3, ""), new AMFDataItem(Base64.subSequence(24 - -32, "") + streamName + ""));
			
			amfobj.put(JSON.lastIndexOf("",59*49), new AMFDataItem(streamName));
			
			amfobj.put(JSON.lastIndexOf("",1009/162), new AMFDataItem(clientId));

			resp.addBody(amfobj);

			if (os == null)
			{
				resps.add(resp);
			}
			else
			{
				bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
			}
		}

		{
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

			resp.createDefaultMessage(Base64.subSequence(116/31, ""), 0.0);
			resp.setSrc(src);

			// Body
			AMFDataObj amfobj = createFastPlayObj(streamName);

			resp.addBody(amfobj);

			if (os == null)
			{
				resps.add(resp);
			}
			else
			{
				bytesSent += resp.write(os, ((Client)client).getSendChunkSize());
			}
		}
		
		{
			ResponseFunction resp2 = createAccessStatusMessage();
			
			if(resp2 != null)
			{
				if (os == null)
					resps.add(resp2);
				else
					bytesSent += resp2.write(os, ((Client)client).getSendChunkSize());
			}
		}


		return bytesSent;
	}
	
	/**
	 * Sends one status per list entry, in list order. Id 1 produces a seek-style status whose
	 * description holds newtc and src, and id 2 produces a status naming the stream; other ids are
	 * skipped, and duplicates are sent again. Both use this stream's own name. Elements are
	 * unboxed to int, so a null entry throws NullPointerException.
	 */
	private final int sendNotifyList(List<Integer> notifyList, OutputStream os, long tc, long newtc)
	{		
		int bytesSent = 0;

		ResponseFunctions resps = getClient().getRespFunctions();

		double clientId = getClient().getClientId();
		
		Iterator<Integer> iter = notifyList.iterator();
		while(iter.hasNext())
		{
			int notifyId = iter.next();
			switch(notifyId)
			{
				case 1:
				{
					ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());

					resp.createDefaultMessage(Base64.subSequence(25*15, ""), 0.0);
					resp.setSrc(src);

					// Stamped with tc, which sendPlaySeek supplies as its new timecode.
					resp.setTimecode(tc);

					// Body
					AMFDataObj amfobj = new AMFDataObj();
					
					amfobj.put(JSON.lastIndexOf("",-43 - 36), new AMFDataItem(Base64.subSequence(61*37, "")));
					
					amfobj.put(JSON.lastIndexOf("",8 + 58), new AMFDataItem(Base64.subSequence(-34 - -35, "")));

					amfobj.put(JSON.lastIndexOf("",-41 - 19), new AMFDataItem(JSON.lastIndexOf("",1050/171) + newtc + Base64.subSequence(1023/211, "") + src + JSON.lastIndexOf("",1671/250)));
					
					amfobj.put(Base64.subSequence(974/154, ""), new AMFDataItem(name));
					amfobj.put(JSON.lastIndexOf("",42 - -2), new AMFDataItem(clientId));

					resp.addBody(amfobj);

					if (os == null)
					{
						resps.add(resp);
					}
					else
					{
						bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
					}
					break;
				}
				case 2:
				{
					ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
					resp.createDefaultMessage(JSON.lastIndexOf("",33*15), 0.0);
					resp.setSrc(src);

					resp.setTimecode(tc);

					// Body
					AMFDataObj amfobj = new AMFDataObj();
					
					amfobj.put(Base64.subSequence(36 + 60, ""), new AMFDataItem(JSON.lastIndexOf("",847/166)));
					
					amfobj.put(Base64.subSequence(5 - -16, ""), new AMFDataItem(JSON.lastIndexOf("",35 - 22)));
					
					amfobj.put(Base64.subSequence(284/56, ""), new AMFDataItem(JSON.lastIndexOf("",-25 - 63) + name + ""));
					
					amfobj.put(JSON.lastIndexOf("",1 + 99), new AMFDataItem(name));
					
					amfobj.put(Base64.subSequence(89 + 89, ""), new AMFDataItem(clientId));

					resp.addBody(amfobj);

					if (os == null)
					{
						resps.add(resp);
					}
					else
					{
						bytesSent += resp.write(os, true, ((Client)client).getSendChunkSize());
					}
					break;
				}
			}
		}

		return bytesSent;
	}

	public boolean isAppend()
	{
		boolean ret;
		
		synchronized (lock)
		{
			ret = isAppend;
		}
		return ret;
	}
	
	public void setAppend(boolean isAppend)
	{
		synchronized (lock)
		{
			this.isAppend = isAppend;
		}
	}
	
	/**
	 * Only stores the reference. The player is given nothing here; it receives values only on
	 * later calls that forward to it.
	 */
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Bytes still expected for the current audio packet: size 500 with 200 received gives 300.
	 * Because addAudioData resets the counter on completion, a finished packet reads as the full
	 * size again (500) until new data arrives. getAudioSize re-enters lock, which Java monitors
	 * allow.
	 */
	public int getAudioMissing()
	{
		int ret;

		synchronized (lock)
		{
			ret = getAudioSize() - audioBytes;
		}
		return ret;
	}

	/**
	 * Same arithmetic as getAudioMissing, for video.
	 */
	public int getVideoMissing()
	{
		int ret;

		synchronized (lock)
		{
			ret = getVideoSize() - videoBytes;
		}
		return ret;
	}

	/**
	 * Same arithmetic, for data. processSendDirectMessages uses it to tell whether a data packet
	 * is part-way through.
	 */
	public int getDataMissing()
	{
		int ret;

		synchronized (lock)
		{
			ret = getDataSize() - dataBytes;
		}
		return ret;
	}
	
	/**
	 * Counts bytes toward the current video packet and resets the counter once it equals the
	 * declared size; data and pos are not read. Example: with size 300, adds of 100 and 200 reach
	 * 300 and reset the counter to 0. A count that overshoots the size never equals it, so it is
	 * not reset.
	 */
	public void addVideoData(byte data[], int pos, int size)
	{
		synchronized (lock)
		{
			videoBytes += size;

			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	/**
	 * Same counting and reset rule as addVideoData, for audio bytes.
	 */
	public void addAudioData(byte data[], int pos, int size)
	{
		synchronized (lock)
		{
			audioBytes += size;

			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	/**
	 * Same counting and reset rule, for data bytes. processSendDirectMessages depends on the reset
	 * to unblock the next drain.
	 */
	public void addDataData(byte data[], int pos, int size)
	{
		synchronized (lock)
		{
			dataBytes += size;

			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * This class keeps no packets, so these return null and getMaxTimecode returns -1.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	
	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	

	/**
	 * Use this method to send an AMF3 Enhanced message to the 
	 * client(s) which are subscribing to the stream.
	 * 
	 * @param method Client-side function being called with the parameters sent in params
	 * @param params Supplied objects for the data being sent to the client.
	 */
	public void sendDirectAMF3(String method, Object... params)
	{
		// Converts the arguments with AMFUtils and forces encoding 3. Unlike sendAMF3, the message
		// is queued for processSendDirectMessages rather than broadcast.
		sendDirectInternal(method, AMFUtils.convertParams(params), 3);
	}

	/**
	 * Use this method to send a message to the client(s) which are 
	 * subscribing to the stream.
	 * 
	 * @param method Client-side function being called with the parameters sent in params
	 * @param params Supplied objects for the data being sent to the client.
	 */
	public void sendDirect(String method, Object... params)
	{
		// The encoding is chosen by getTargetEncoding from the converted arguments.
		sendDirectInternal(method, AMFUtils.convertParams(params));
	}

	/**
	 * Use this method to send an AMF3 Enhanced message to the client(s) which are 
	 * subscribing to the stream.
	 * 
	 * @param method Client-side function being called
	 */
	public void sendDirectAMF3(String method)
	{
		sendDirectInternal(method, null, 3);
	}

	/**
	 * Use this method to send a message to the client(s) which are 
	 * subscribing to the stream.
	 * 
	 * @param method Client-side function being called
	 */
	public void sendDirect(String method)
	{
		sendDirectInternal(method, null);
	}

	/**
	 * Use sendDirect methods rather than calling this method directly.
	 * 
	 * @param method Client-side function being called
	 * @param params Supplied objects for the data being sent to the client.
	 */
	public void sendDirectInternal(String method, AMFData[] params)
	{
		// Picks encoding 3 when any argument is a byte array, otherwise 0.
		sendDirectInternal(method, params, getTargetEncoding(params));
	}

	/**
	 * Use sendDirect methods rather than calling this method directly.
	 * @param method Client-side function being called
	 * @param params Supplied objects for the data being sent to the client.
	 * @param targetEncoding The type of message to be sent (AMF0 or AMF3)
	 */
	public void sendDirectInternal(String method, AMFData[] params, int targetEncoding)
	{
		byte[] data = null;

		// The message is the method name followed by each parameter in order. Null params gives a
		// one-element list.
		AMFDataList message = new AMFDataList();

		message.add(new AMFDataItem(method));

		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				message.add(params[i]);
			}
		}

		byte[] outByte = null;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		// A positive encoding is set on the serialize context, and a one-byte array holding 0 is
		// passed to serialize. With encoding 0, neither happens.
		if(targetEncoding > 0)
		{
			outByte = new byte[1];
			outByte[0] = (byte) 0;
			ctx.setTargetEncoding(targetEncoding);
		}
		data = message.serialize(ctx, outByte);
		
		// Queued rather than sent: the bytes reach callbacks only when processSendDirectMessages
		// drains the queue.
		addSendDirectMessage(new SendDirectMessage(data, targetEncoding));
		
		IClient client = getClient();
		// Prompts the client's idle processing, which needs the client to be a Client instance.
		if(client != null)
			((Client)client).doIdle();
	}

	/**
	 * Creates the list on first use. This must run under sendDirectLock, because
	 * processSendDirectMessages swaps the list out under the same monitor.
	 */
	private final void addSendDirectMessage(SendDirectMessage sdm)
	{
		synchronized (sendDirectLock)
		{
			if (sendDirectMessages == null)
			{
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			}

			sendDirectMessages.add(sdm);
		}
	}

	/**
	 * True from the first add until the next drain, while the pending list exists.
	 */
	public boolean isSendDirectMessages()
	{

		int cnt = 0;

		synchronized (sendDirectLock)
		{
			cnt = sendDirectMessages == null ? 0 : 1;
		}

		return cnt > 0;
	}
	
	public void processSendDirectMessages()
	{
	    // Drains only between data packets. Example: size 1000 with 400 received gives missing
	    // 600, which is neither 0 nor 1000, so the method returns and a later call retries. With
	    // no packet in progress the counter is 0, missing equals size, and draining goes ahead.
	    int dMissing = getDataMissing();
	    int dSize = getDataSize();
	    
	    // a data packet is still being assembled
	    if(dMissing != 0 && dSize != dMissing) {
        return;
	    }

	    
		List<SendDirectMessage> _sendDirectMessages = null;
		
		// The pending list is copied and nulled under the lock, so new sendDirect calls start a
		// fresh list and the callbacks run without holding the monitor.
		synchronized (sendDirectLock)
		{
			if(sendDirectMessages != null)
			{
			  _sendDirectMessages = new ArrayList<SendDirectMessage>();
			  _sendDirectMessages.addAll(sendDirectMessages);
			  sendDirectMessages.clear();
			  sendDirectMessages = null;
			}
		}
		
		if(_sendDirectMessages != null)
		{
		  // All drained messages share one timecode, the greater of the audio and video timecodes:
		  // audio 4000 and video 4033 give 4033.
		  long firstTimecode = Math.max(getAudioTC(),getVideoTC());
			for(SendDirectMessage sdm : _sendDirectMessages)
			{
			  int encoding = sdm.encoding > 0 ? 15 : 18;
			  
        // Type, timecode and size are set before the bytes are added, so the data counters
        // describe this message. Adding exactly dataSize bytes then completes the packet and
        // resets the counter to 0, which leaves the next drain unblocked.
        setDataType(encoding);
        
        setDataTC(firstTimecode,true);
        
			  int dataSize = sdm.data.length;
			  
        setDataSize(dataSize);
        
        startDataPacket();
        
        addDataData(sdm.data, 0, dataSize);
        
        // The same bytes are wrapped as a request carrying this stream's src and handed to the
        // registered callbacks.
        RequestFunction request = new RequestFunction();
        request.setSize(dataSize);
        request.setSrc(getSrc());
        request.setType(encoding);
        request.setTimecode(firstTimecode);
        request.setWmsNumber(0);
        
        request.addData(sdm.data, 0, sdm.data.length);
        handleCallback(request);  
      }
			_sendDirectMessages.clear();
		}
	}
	
	/**
	 * Dispatches raw bytes to the callbacks with the caller's type and timecode. The data size and
	 * the counters are left untouched.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] data, int start, int len)
	{
		RequestFunction request = new RequestFunction();
      request.setSize(len);
      request.setSrc(getSrc());
      request.setType(type);
      request.setTimecode(timecode);
      request.setWmsNumber(0);
      request.addData(data, start, len);
      handleCallback(request);
	}
	
	/**
	 * Use this method to send an AMF3 message to the client(s) which are 
	 * subscribing to the stream.
	 * 
	 * @param method Client-side function being called with the parameters sent in params
	 * @param params Supplied objects for the data being sent to the client.
	 */
	public void sendAMF3(String method, Object... params)
	{
		// Forces encoding 3 and, unlike sendDirectAMF3, broadcasts at once through the parent map.
		sendInternal(method, AMFUtils.convertParams(params), 3);
	}

	/**
	 * Use this method to send a message to the client(s) which are 
	 * subscribing to the stream.
	 * 
	 * @param method Client-side function being called with the parameters sent in params
	 * @param params Supplied objects for the data being sent to the client.
	 */
	public void send(String method, Object... params)
	{
		sendInternal(method, AMFUtils.convertParams(params));
	}

	/**
	 * Use this method to send an AMF3 message to the client(s) which are 
	 * subscribing to the stream.
	 * 
	 * @param method Client-side function being called
	 */
	public void sendAMF3(String method)
	{
		sendInternal(method, null, 3);
	}

	/**
	 * Use this method to send a message to the client(s) which are 
	 * subscribing to the stream.
	 * 
	 * @param method Client-side function being called
	 */
	public void send(String method)
	{
		sendInternal(method, null);
	}

	/**
	 * Returns 3 if any non-null entry is an AMFDataByteArray, otherwise 0. Example: a string and a
	 * byte array give 3, while two strings give 0.
	 */
	private final int getTargetEncoding(AMFData[] params)
	{
		int targetEncoding = 0;

		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				if (params[i] != null)
				{
					if (params[i] instanceof AMFDataByteArray)
						targetEncoding = 3;
				}
			}
		}

		return targetEncoding;
	}

	/**
	 * Use send methods rather than calling this method directly.
	 * 
	 * @param method Client-side function being called
	 * @param params Supplied objects for the data being sent to the client.
	 */
	public void sendInternal(String method, AMFData[] params)
	{
		sendInternal(method, params, getTargetEncoding(params));
	}
	
	/**
	 * Serializes the same way as sendDirectInternal, then hands the bytes to the parent map's
	 * broadcasePlayMessage right away. It also runs the local callbacks with type 15 or 18 and the
	 * greater of the audio and video timecodes. parent must be set.
	 */
	public void sendInternal(String method, AMFData[] params, int targetEncoding)
	{
		MediaStreamMap msm = this.parent;

		AMFDataList message = new AMFDataList();

		message.add(new AMFDataItem(method));

		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
			{
				message.add(params[i]);
			}
		}

		byte[] outByte = null;
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		if(targetEncoding > 0)
		{
			outByte = new byte[1];
			outByte[0] = (byte) 0;
			ctx.setTargetEncoding(targetEncoding);
		}
		byte[] data = message.serialize(ctx, outByte);
		
		msm.broadcasePlayMessage(this,0, ByteBuffer.wrap(data), targetEncoding);
		
		long firstTimecode = Math.max(getAudioTC(),getVideoTC());
    
		RequestFunction request = new RequestFunction();
    request.setSize(data.length);
    request.setSrc(getSrc());
    request.setType(targetEncoding > 0 ? 15 : 18);
    request.setTimecode(firstTimecode);
    request.setWmsNumber(0);
    request.addData(data, 0, data.length);
    handleCallback(request);
	}

	/**
	 * Marks the stream closed, closes the player if there is one, then runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;
		
		if (player != null)
			player.close();
		
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public abstract void publish();
	public abstract void trim();

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}
	
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	/**
	 * Guarded by this object's monitor rather than lock, so these values are not ordered with the
	 * counters and timecodes.
	 */
	public boolean isReceiveAudio()
	{
		synchronized (this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{

		synchronized (this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized (this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized (this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized (this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized (this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}
	
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	
	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}
	
	/**
	 * Prefers the per-stream data object from the client and falls back to the client's response
	 * object 3; returns null without a client. The audio and video variants above have no
	 * fallback.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj obj = null;
		if(client != null)
		{
			obj = client.getRespAMFDataObj(this);
			
			if(obj == null)
				obj = client.getResponseAMFObj(3);
		}
		return obj;
	}
	
	/**
	 * Dispatches a message to handlers only when its first element has type code 2, whose value is
	 * cast to a String method name. Otherwise no handler is called.
	 */
	public void handleCallback(RequestFunction request)
	{		
		// also want to call any registered callback handlers
		AMFDataList list = request.getMessage();
		AMFData method = list.get(0);
		if(method.getType() == 2)
		{
		  String methodName = (String)method.getValue();
		  
      IMediaStreamCallback callback = null;  
      // The handler is looked up under the map's monitor but invoked outside it, so other threads
      // can register or unregister while a handler runs.
      synchronized(callbacks)
      {
      	callback = callbacks.get(methodName);
      }
      
      if(callback != null)
      {
        // An Exception from the named handler is logged and does not stop the listeners below from
        // running.
        try
        {
          callback.onCallback(this, request, list);
        }
        catch(Exception ex)
        {
          WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.lastIndexOf("",7*55) + ex.toString());
        }
      }
      
      List<IMediaStreamCallback> _callbackListeners = null;
      
      // Listeners are copied only when there are any. An Exception from one listener is logged,
      // and the rest still run.
      synchronized(callbackListeners)
      {
      	if(callbackListeners.size() > 0)
      	{
      		_callbackListeners = new ArrayList<IMediaStreamCallback>();
      		_callbackListeners.addAll(callbackListeners);
      	}
      }
      
      if(_callbackListeners != null)
      {
      	// also call the registered callbacks
        for(IMediaStreamCallback iMediaCallback : _callbackListeners)
        {
          try
          {
            iMediaCallback.onCallback(this, request, list);
          }
          catch(Exception ex)
          {
            WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.lastIndexOf("",13*53) + ex.toString());
          }
        }
      }
		}
	}
	
	/**
	 * The set ignores duplicates, so adding the same handler twice still calls it once per
	 * message.
	 */
	public void addCalbackListener(IMediaStreamCallback callback)
	{
	  synchronized(callbackListeners)
	  {
	    callbackListeners.add(callback);
	  }
	}
	
	public void removeCalbackListener(IMediaStreamCallback callback)
	{
	  synchronized(callbackListeners)
	  {
	    callbackListeners.remove(callback);
	  }
	}
	
	public void unregisterCallback(String methodName)
	{
	  synchronized(callbacks)
	  {
	    callbacks.remove(methodName);
	  }
	}
	
	/**
	 * Replaces any handler already registered for the name.
	 */
	public void registerCallback(String methodName, IMediaStreamCallback callback)
	{
	  synchronized(callbacks)
	  {
	    callbacks.put(methodName, callback);
	  }
	}
	
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		// Removes whichever handler is registered under the status key; the argument is not
		// consulted.
		unregisterCallback(JSON.lastIndexOf("",480/112));
	}
	
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		// Registers under a fixed status key, replacing any earlier status handler.
		registerCallback(JSON.lastIndexOf("",-23 - -64), callback);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.subSequence(43 + 73, ""));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(JSON.lastIndexOf("",13*45), callback);
	}
	
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}
	
	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}
	
	/**
	 * Listeners are copied under the set's monitor and called outside it. An exception from one
	 * listener propagates, and the remaining listeners are not called.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> _h264SEIListeners = new ArrayList<IMediaStreamH264SEINotify>();
		
		synchronized (h264SEIListeners)
		{
			_h264SEIListeners.addAll(h264SEIListeners);
		}
		
		Iterator<IMediaStreamH264SEINotify> iter = _h264SEIListeners.iterator();
		while (iter.hasNext())
		{
			IMediaStreamH264SEINotify listener = iter.next();
			listener.onVideoH264Packet(this, videoPacket, seiMessages);
		}		
	}	

	/**
	 * All three overloads add to the same set, so a listener is held once whichever overload added
	 * it.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Takes a snapshot under the monitor and calls the listeners outside it, so listeners may add
	 * or remove listeners while being notified. HashSet order means no call order is guaranteed.
	 */
	public void notifyActionPlay(String streamName, double bufferTime, double len, int paramFlags)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;
		
		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onPlay(this, streamName, bufferTime, len, paramFlags);
		}
	}

	public void notifyActionPause(boolean setPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;
		
		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onPause(this, setPause, timecode);
		}
	}
	
	/**
	 * Reaches only listeners that implement IMediaStreamActionNotify2; the others are skipped.
	 */
	public void notifyActionPauseRaw(boolean setPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;
		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, setPause, timecode);
		}
	}

	public void notifyActionSeek(double milliseconds)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;

		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onSeek(this, milliseconds);
		}

	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;

		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onPublish(this, streamName, isRecord, isAppend);
		}

	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;

		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;

		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onMetaData(this, metaDataPacket);
		}

	}
	
	/**
	 * Only IMediaStreamActionNotify3 listeners receive codec info, here and in the audio variant
	 * below.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;

		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, videoCodecInfo);
		}

	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> calls = null;

		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, audioCodecInfo);
		}
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> calls = null;

		synchronized (actionListeners)
		{
			calls = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		Iterator<IMediaStreamActionNotify> iter = calls.iterator();
		while (iter.hasNext())
		{
			IMediaStreamActionNotify listener = iter.next();
			listener.onStop(this);
		}

	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
	
	/**
	 * The counters live in mediaIOPerformance, and the return value is whatever the counter
	 * reports.
	 */
	public long incrementMediaOutBytes(long bytes, long currentTime)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, currentTime);
	}
	
	public long incrementMediaLossBytes(long bytes, long currentTime)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, currentTime);
	}
	
	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}
	
	public boolean isClustered()
	{
		return isClustered;
	}
	
	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Joins the vhost name, the application name, a marker chosen by isPlay, the application
	 * instance name and the stream name with empty separators. Play and publish streams with the
	 * same name therefore get different keys.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + "" +
			(isPlay ? Base64.subSequence(27 - -35, "") : JSON.lastIndexOf("",21*45)) + "" +
			parent.getAppInstanceName() + "" + 
			name;
	}
	
	/**
	 * File lookups go through the application instance's stream file mapper, so they need both
	 * parent and its application instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String streamType, String streamExt, String playPath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamType, streamExt, playPath);
	}

	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String streamType, String streamExt, String playPath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamType, streamExt, playPath);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	/**
	 * Publishes the elapsed time divided by 1000.0 as a global log value: 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("",697/195), new Double(elapsedTime.getTime() / 1000.0));
	}
	
	/**
	 * Removes a fixed set of global log keys.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",59 + 126));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",245/41));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(5*59, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",21*11));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",42 - -44));

		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",114 - 41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(1280/198, ""));
		
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(585/90, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",13*37));

	
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",27 + 48));

		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(23 + 116, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",6 + 35));
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",29*25));
	}

  /**
   * Publishes the byte counts, src and name, then a path built from the client URI followed
   * directly by the name when the name is non-empty. A non-empty query is published under two keys
   * and appended to the path, while an empty one removes those keys. Play streams with a player
   * add the player's values last.
   */
  public void updateLoggingValues()
  {
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("",20 - 41), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("",5*25), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-93 + 102, ""), getSrc());

    WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(272/44, ""), getName());
    WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("",39*3), getName());
    
    IClient client = getClient();
    String name = getName();
    // A null name is treated as empty, so the length test below does not throw.
    if (name == null)
    	name = "";
    String path = (client == null ? "" : client.getUri())+(name.length() > 0 ? ""+getName() : "");
    WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("",913/131), path);
    if (queryStr.length() > 0)
    {
  		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(45*19, ""), queryStr);
 			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(52 + 75, ""), queryStr);
    	path += ""+queryStr;
    }
    else
    {
    	WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",302/98));
    	WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("",25*17));
    }
  	WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("",-90 + 114), path);
  	if (isPlay() && player != null)
  		player.updateLoggingValues();
  }
  
	public String getExt()
	{
		return ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
  /**
   * Only play streams with a player report a length; anything else gives 0.0. size below follows
   * the same rule and returns 0.
   */
  public double length()
  {
  	double length = 0.0;
  	
  	if (isPlay && player != null)
  		length = player.length();
  	
  	return length;
  }
	
  public long size()
  {
  	long length = 0;
  	
  	if (isPlay && player != null)
  		length = player.size();
  	
  	return length;
  }
  
  /**
   * Deletes the stream's read file when the mapper returns one that exists. Exceptions are logged
   * and not rethrown.
   */
  public void clear() 
  {
  	File fileToClear = this.getStreamFileForRead();

  	if(fileToClear != null && fileToClear.exists())
  	{
  		try
			{
				fileToClear.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence(-45 - -11, "") + e.toString());
			}
  	}
  }

	/**
	 * Returns four flags in the order read, write, audio sample, video sample. For each, an empty
	 * setting allows the stream; otherwise the setting is split on a fixed separator, and the
	 * stream is allowed if its name starts with any non-blank trimmed entry. Example: entries live
	 * and vod/ allow live/cam through the first entry. The client and its four settings must be
	 * non-null.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] retBool = new boolean[4];
		
		String readAccess = client.getStreamReadAccess();
		String writeAccess = client.getStreamWriteAccess();
		String audioSampleAccess = client.getStreamAudioSampleAccess();
		String videoSampleAccess = client.getStreamVideoSampleAccess();

		// verify stream read access.
		if (readAccess.equals(""))
		{
			retBool[0] = true;
		}
		else
		{
			if (!readAccess.equals(""))
			{
				retBool[0] = false;
				// Matching is by prefix, not exact: an entry ab also allows abc, and an entry of
				// only spaces matches nothing.
				String[] tmpList = readAccess.split(Base64.subSequence(53*21, ""));
				for (int streamNum = 0; streamNum < tmpList.length; streamNum++)
				{
					String findStream = tmpList[streamNum].trim();
					if ((findStream.length() > 0) && (streamName.startsWith(findStream)))
					{
						retBool[0] = true;
						break;
					}
				}
			}
			else
			{
				retBool[0] = false;
			}
		}

		// verify stream write access.
		if (writeAccess.equals(""))
		{
			retBool[1] = true;
		}
		else
		{
			if (!writeAccess.equals(""))
			{
				retBool[1] = false;
				String[] tmpList = writeAccess.split(Base64.subSequence(13*55, ""));
				for (int streamNum = 0; streamNum < tmpList.length; streamNum++)
				{
					String findStream = tmpList[streamNum].trim();
					if ((findStream.length() > 0) && (streamName.startsWith(findStream)))
					{
						retBool[1] = true;
						break;
					}
				}
			}
			else
			{
				retBool[1] = false;
			}
		}

		// verify stream AudioSampleAccess
		if (audioSampleAccess.equals(""))
		{
			retBool[2] = true;
		}
		else
		{
			if (!audioSampleAccess.equals(""))
			{
				retBool[2] = false;
				String[] tmpList = audioSampleAccess.split(JSON.lastIndexOf("",581/193));
				for (int streamNum = 0; streamNum < tmpList.length; streamNum++)
				{
					String findStream = tmpList[streamNum].trim();
					if ((findStream.length() > 0) && (streamName.startsWith(findStream)))
					{
						retBool[2] = true;
						break;
					}
				}
			}
			else
			{
				retBool[2] = false;
			}
		}

		// verify stream videoSample Access
		if (videoSampleAccess.equals(""))
		{
			retBool[3] = true;
		}
		else
		{
			if (!videoSampleAccess.equals(""))
			{
				retBool[3] = false;
				String[] tmpList = videoSampleAccess.split(Base64.subSequence(63*31, ""));
				for (int streamNum = 0; streamNum < tmpList.length; streamNum++)
				{
					String findStream = tmpList[streamNum].trim();
					if ((findStream.length() > 0) && (streamName.startsWith(findStream)))
					{
						retBool[3] = true;
						break;
					}
				}
			}
			else
			{
				retBool[3] = false;
			}
		}
		return retBool;
	}	
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}
	public void addAudioCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
		
	}
	
	/**
	 * Shared monitor for the name, flags, sizes, byte counters and timecodes. It is declared here
	 * but, like every field initializer, is set at construction, before any method can use it.
	 */
	protected Object lock = new Object();
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}


	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return null;
	}

	/**
	 * Client id followed directly by src: client 12 with src 3 gives 123, and without a client the
	 * result is just 3.
	 */
	public String getUniqueStreamIdStr()
	{
		if(client != null)
			return client.getClientId() + "" + src;
		else
			return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	/**
	 * Stores both names and forwards them to the player when one is set.
	 */
	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater) 
	{
		liveStreamPacketizer = streamPacketizer;
		liveStreamRepeater = streamRepeater;
		if(player != null)
			player.initLiveStreamRepeating(streamPacketizer, streamRepeater);
	}

	/**
	 * No codec id is tracked here: the getters return -1 and the setters do nothing.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		
	}
	
	/**
	 * Reports ready unconditionally in this class.
	 */
	public boolean isPublishStreamReady(boolean isRecord, boolean isAppend)
	{
		return true;
	}

	/**
	 * The application instance's context followed directly by the stream name, or just the name
	 * when there is no instance.
	 */
	public String getContextStr()
	{
		String ctxStr = getName();

		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
			ctxStr = appInstance.getContextStr() + "" + ctxStr;
		
		return ctxStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}
	
	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}
	
	/**
	 * Stores the recorder and repeater names and forwards them to dvrPlayer using the same
	 * repeating call as the live player.
	 */
	public void initDvrRepeating(String streamRecorder, String streamRepeater) 
	{
		dvrRecorder = streamRecorder;
		dvrRepeater = streamRepeater;
		if(dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(streamRecorder, streamRepeater);
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * Same lookup as getLiveStreamDvr. Both return null before any recorder is put and for an
	 * unknown id.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String id)
	{
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				return dvrMap.get(id);
		}
		return null;
	}

	private final void initDvrMap()
	{
		if(dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a copy, so callers may iterate over it or change it without holding dvrLock.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> map = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				map.putAll(dvrMap);
		}
		
		return map;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String id)
	{
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				return dvrMap.get(id);
		}
		return null;
	}
	
	/**
	 * Returns the removed recorder, or null if none was stored.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String id)
	{
		synchronized(dvrLock)
		{
			if(dvrMap != null)
				return dvrMap.remove(id);
		}
		return null;
	}
	
	/**
	 * Creates the map on first put. A second put for the same id replaces the recorder.
	 */
	public void putDvrRecorder(String id, ILiveStreamDvrRecorder recorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(id, recorder);
		}
	}
	
	private final void initTranscoderMap()
	{
		if(transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	/**
	 * Returns a copy of the transcoder map, which is empty before the first put.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> map = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				map.putAll(transcoderMap);
		}
		
		return map;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String id)
	{
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				return transcoderMap.get(id);
		}
		return null;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String id)
	{
		synchronized(transcoderLock)
		{
			if(transcoderMap != null)
				return transcoderMap.remove(id);
		}
		return null;
	}
	
	/**
	 * Creates the map on first put and replaces any transcoder already stored under the same id.
	 */
	public void putLiveStreamTranscoder(String id, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(id, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
	
}
