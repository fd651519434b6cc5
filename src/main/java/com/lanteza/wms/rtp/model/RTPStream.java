/*
 * Holds the per-session state of one RTP/RTSP stream and drives it from setup to teardown.
 * getAppInstance resolves the application instance through the session's vhost and applies the RTP
 * settings once. describe builds the SDP text and creates the tracks and packetizers, createStream
 * makes the server media stream, and play or record start it. After that, idle keeps a play stream
 * flowing or closes a timed-out connection, and shutdown releases everything. For non-live
 * sources, describe and startPlayback read from the media reader that createStream opens, so
 * createStream must run before them. Tracks, stream info, the media stream and most playback flags
 * are guarded by streamLock, while timeout bookkeeping uses touchLock and repeater work
 * synchronizes on repeaterStreamNames.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Location codes for RTSPExtraLine. describe writes an extra line only in the section whose
	 * code matches it: stream lines after the session attributes, and audio or video lines inside
	 * their media section. Video lines are also written into the single MPEG-TS section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;
	/**
	 * startPlayback sets the mode only when it is still MODE_UNKNOWN. createStream reads
	 * isModePublish before that happens, so a publisher must call setMode(MODE_PUBLISH) first to
	 * keep its own stream type.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * avSyncNameToId maps names to these values, and isAVSyncNonSR is true for the last two.
	 * startPlayback forces SYSTEMCLOCK on the first start when at most one track exists. The
	 * default field value is replaced by the application's setting in createStream.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Result of getRTPInfo: the RTP-Info text plus the sequence numbers of the packets it was
	 * built from. A value of -1 means no such packet, and startPlayback passes only values of 0 or
	 * more to the player.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * One custom SDP line and the section it belongs to, given as an SDPLOCATION_ code.
	 * putRTSPSessionExtraLine adds these and describe emits them.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int location = 0;
		
		public RTSPExtraLine(int location,String text)
		{
			this.location = location;
			this.text = text;
		}
	}
	
	/**
	 * Tracks advertised to clients, keyed by track id. describe and switchSetupToMPEGTS fill it,
	 * and clearTracks and shutdown empty it.
	 */
	private Map<String, RTPTrack> 	tracks = new HashMap<String, RTPTrack>();
	/**
	 * A separate track set. getMetadataPacket describes this set instead of tracks whenever it is
	 * not empty.
	 */
	private Map<String, RTPTrack> 	internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a short id to the full track id returned by getTrackId.
	 */
	private Map<String, String> 	trackIds = new HashMap<String, String>();
	/**
	 * Owning RTP session. Until it is set, getVHost returns null, and so does getAppInstance.
	 */
	private RTPSession session = null;
	private RTPContext context = null;
	
	/**
	 * Server media stream, created by createStream and cleared at the end of shutdown.
	 * streamExists reads it without taking streamLock.
	 */
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * createStream hands this same monitor to the RTP player, so the player's work and the state
	 * guarded here exclude each other.
	 */
	private Object streamLock = new Object(); // lock access to shared variables
	
	private boolean resyncAudioVideoOnSR = false;
	
	// some global data for stream
	private Map<String, String> streamInfo = new HashMap<String, String>();
	/**
	 * Filled by addStreamAttribute. getMetadataPacket nests these attributes as one object inside
	 * the stream info.
	 */
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks that have already triggered a metadata packet. checkSendMetadata adds to it
	 * and resetSentMetadataFlag empties it.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<>();

	// bag of useful settings
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = JSON.lastIndexOf("", 806 / 119);
	private String appInstanceName = Base64.subSequence(1559 / 241, "");
	private String streamName = JSON.lastIndexOf("", 61 - 54);
	private String streamNameLogging = Base64.subSequence(21 - -53, "");
	private String streamExt = Base64.subSequence(-43 - -13, "");
	private String streamQueryStr = "";
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.lastIndexOf("", 85 - 3);
	private String rtspConnectionAddressType = Base64.subSequence(7 + 125, "");
	private String rtspOriginIpAddress = JSON.lastIndexOf("", 980 / 158);
	private String rtspOriginAddressType = Base64.subSequence(1038 / 168, "");
	private boolean rtspAlwaysUseSDPPorts = false;
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	private IUDPTransport udpTransport = null;
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * createStream replaces this default with the application's RTCP wait setting.
	 */
	private int maxRTCPWaitTime = 10000;
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage =  null;
	private int mpegtsProgramID = -1;
	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * Wall-clock base for getNormalizedNTPTimecode, taken when the object is built.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * First media timecode seen by getNormalizedNTPTimecode. It stays -1 until the first call
	 * stores it.
	 */
	private long firstTimecode = -1;
	/**
	 * Besides the names, this list is the monitor for lockRepeaterStreams and
	 * unlockRepeaterStreams.
	 */
	private List<String> repeaterStreamNames = new ArrayList<>();
	/**
	 * Media caster items acquired in lockRepeaterStreams and released in unlockRepeaterStreams.
	 */
	private List<MediaCasterStreamItem> repeaterStreams = new ArrayList<>();
	/**
	 * Set by the first lockRepeaterStreams call even when no media caster type applies, so every
	 * later call returns at once.
	 */
	private boolean repeaterLocked = false;
	
	/**
	 * Becomes true once initProperties has applied the global and per-stream settings; it is
	 * checked again under streamLock.
	 */
	private boolean propertiesInitialized = false;
	/**
	 * Milliseconds after which isPublishStreamReady reports a live repeater stream ready whatever
	 * packets it holds. A value of 0 or less turns that shortcut off.
	 */
	private int streamReadyTimeout = 10000;
	/**
	 * Class name that createMetadataProvider loads. When it is null, the built-in
	 * getMetadataPacket is used.
	 */
	private String metadataProviderClassName = null;
	private boolean forceMPEGTSOut = false;
	/**
	 * Whether describe builds a single MPEG-TS track. Each describe call sets it again from its
	 * flag, the destination and forceMPEGTSOut.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Whether isPublishStreamReady requires a last audio or video packet. lockRepeaterStreams can
	 * override these flags from media caster properties.
	 */
	private boolean checkAudioPackets = true;
	private boolean checkVideoPackets = true;
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<>();
	private boolean sendSDESEvents = true;
	/**
	 * Next interleaved channel number handed out by getAutoAllocateInterleavePorts.
	 */
	private int interleavePortCounter = 0;
	/**
	 * True means the source is read from the application's stream map; false means VOD through
	 * mediaReader. initProperties may set it from the stream type definition.
	 */
	private boolean live = false;
	/**
	 * VOD reader opened in createStream and closed in shutdown. describe, getRTPInfo, getDuration
	 * and startPlayback all read from it.
	 */
	private IMediaReader mediaReader = null;
	private boolean enableRTSPVOD = true;
	private int rtspSessionTimeout = 90000; // 0 - no timeout
	private boolean rtpIgnoreProfileLevelId = false;
	private boolean rtpIgnoreSPropParameterSets = false;
	private int rtspMaximumPendingWriteBytes = 0;
	
	// session lock
	private long touchCounter = 0;
	private Object touchLock = new Object();
	/**
	 * Counter value and time stored by the last isTimeout call that saw new touches. Both are -1
	 * before any check.
	 */
	private long lastTouchCounter = -1;
	private long lastTouchTime = -1;
	
	// vod playback data
	private boolean paused = true;
	/**
	 * Raised by startPlayback when play is requested again on a stream that has already started,
	 * except on the live-edge path.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Set at the end of each successful startPlayback. Only the first call publishes or starts the
	 * player; later calls only log and notify.
	 */
	private boolean streamStarted = false;
	/**
	 * VOD start position in ms, found by seeking in startPlayback; vodLastTimeTC starts equal to
	 * it.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	/**
	 * VOD play length in ms. startPlayback sets it only when the requested end lies within 2 ms of
	 * the clip duration, and to 0 otherwise.
	 */
	private long vodPlayLen = 0;
	
	// destination
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = JSON.lastIndexOf("", 26 + 94);
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	private boolean blockUDPOut = false;
	/**
	 * Per-stream settings that initProperties applies after the global ones, so its values win.
	 */
	private RTPStreamContext rtpStreamContext = null;
	
	/**
	 * Only stores the context and id. The RTP settings are applied later, on the first
	 * getAppInstance call that finds the instance.
	 */
	public RTPStream(RTPContext context,String streamId)
	{
		this.context = context;
		this.streamId = streamId;
	}
	
	public RTPContext getRTPContext()
	{
		return context;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Also points the track back at this stream. A track with an id already present replaces the
	 * old entry.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrack(String trackId)
	{
		synchronized(streamLock)
		{
			return tracks.remove(trackId);
		}
	}

	/**
	 * Works like addTrack but stores into the internal set used by getMetadataPacket.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackId)
	{
		synchronized(streamLock)
		{
			return internalTracks.remove(trackId);
		}
	}

	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Adds to the media stream's incoming byte count. It is ignored before createStream and after
	 * shutdown.
	 */
	public void incrementMediaInBytes(long bytes)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytes);
		}
	}
	
	// return first track that ends with the given trackId
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			// A track matches when the requested id ends with the track's id or equals it ignoring
			// case; for example, "a/b/track2" matches a track "track2". When several match,
			// HashMap order decides: ids "1" and "11" both match "x11".
			for(RTPTrack ti : tracks.values())
			{
				if (trackId.endsWith(ti.getTrackId()))
				{
					track = ti;
					break;
				}
				else if (trackId.equalsIgnoreCase(ti.getTrackId()))
				{
					track = ti;
					break;
				}
			}
		}
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		synchronized(streamLock)
		{
			return tracks.get(trackId);
		}
	}
	
	public void addTrackId(String id,String trackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(id, trackId);
		}
	}
	
	// returns the full track id
	public String getTrackId(String id)
	{
		synchronized(streamLock)
		{
			return trackIds.get(id);
		}
	}
	
	/**
	 * Returns a copy, so callers can iterate while tracks change.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}
	
	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		synchronized(streamLock)
		{
			return stream;
		}
	}
	
	/**
	 * Returns the first audio track in HashMap order, or null. getVideoTrack and getStreamTrack
	 * work the same way for their kinds.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack ti : tracks.values())
			{
				if (ti.isAudio())
				{
					audioTrack = ti;
					break;
				}
			}
		}
		return audioTrack;
	}
	
	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack ti : tracks.values())
			{
				if (ti.isVideo())
				{
					videoTrack = ti;
					break;
				}
			}
		}
		return videoTrack;
	}

	/**
	 * getRTPInfo returns an empty result when a stream track exists, so RTP-Info for that track
	 * comes from elsewhere.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack ti : tracks.values())
			{
				if (ti.isStreamTrack())
				{
					streamTrack = ti;
					break;
				}
			}
		}
		return streamTrack;
	}
	
	public void addStreamInfo(String name,String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(name, value);
		}
	}

	public String getStreamInfo(String name)
	{
		synchronized(streamLock)
		{
			return streamInfo.get(name);
		}
	}

	public void addStreamAttribute(String name,String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(name, value);
		}
	}

	// convenience method for getting the handle on vhost
	public IVHost getVHost()
	{
		// Only the session read happens under streamLock. The vhost lookup runs outside it, so
		// getAppInstance never takes the vhost lock while holding the stream lock.
		RTPSession s = null;
		synchronized(streamLock)
		{
			s = session;
		}
		if (s != null)
			return s.getVHost();
		return null;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Unsynchronized check, so the answer can change right after it returns.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * True when no media caster type applies or the source is not live. For a live repeater it
	 * stays false until the named stream exists. Then it is true once streamReadyTimeout has
	 * passed, or once the stream reports ready and holds every required last packet. It returns
	 * false when the application instance cannot be found.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ready = false;
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
		{
			// if not repeater 
			ready = true;
		}
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean streamReady = false;
				boolean liveStream = isLive();
				if (!liveStream)
				{
					ready = true;
				}
				else
				{
					// if live
					IMediaStream ms = null;
					if (liveStream)
					{
						// The live stream is looked up by name in the application's stream map. If
						// it is missing, the stream is simply not ready yet.
						ms = appInstance.getStreams().getStream(getStreamName());
						if (ms == null)
							return ready;
					}
					else
					{
						if (mediaReader == null)
							return ready;
					}

					// check the timeout
					if (streamReadyTimeout > 0 && ms.getElapsedTime().getTime() > streamReadyTimeout)
					{
						ready = true;
					}
					else
					{
						// check if it's ready according to the attached mediaCaster
						if (ms.isPublishStreamReady(checkAudioPackets, checkVideoPackets))
						{
							// verify that we've received packets required
							AMFPacket[] lastPackets = getLastPacketsByType(ms);
							AMFPacket lastAudioPacket = lastPackets[0];
							AMFPacket lastVideoPacket = lastPackets[1];
							streamReady = true;
							if (checkAudioPackets && lastAudioPacket == null)
								streamReady = false;
							if (checkVideoPackets && lastVideoPacket == null)
								streamReady = false;

							ready = streamReady;
						}
					}
				}
			}
		}
		
		return ready;
	}
	
	/**
	 * Acquires one media caster item per name, so the upstream sources stay attached while this
	 * stream uses them. The items are kept in repeaterStreams for unlockRepeaterStreams.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized(repeaterStreamNames)
		{
			if (repeaterLocked)
				return;
			repeaterLocked = true;
			
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;

			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			
			// mapName comes from a property of the media caster definition. When it is true, each
			// name goes through prefix and alias mapping before it is acquired.
			boolean mapName = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 1506 / 235), false);
			
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(JSON.lastIndexOf("", 43 * 33) + mediaCasterType);
			}
			else
			{
				// Each check flag is read first from the media caster definition, then from the
				// application's media caster properties, which win. The previous value serves as
				// the default.
				checkAudioPackets = mediaCasterDef.getProperties().getPropertyBoolean(JSON.lastIndexOf("", 8 - -42), checkAudioPackets);
				checkAudioPackets = appInstance.getMediaCasterProperties().getPropertyBoolean(JSON.lastIndexOf("", -29 - 31), checkAudioPackets);
				checkVideoPackets = mediaCasterDef.getProperties().getPropertyBoolean(Base64.subSequence(-29 - 55, ""), checkVideoPackets);
				checkVideoPackets = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.subSequence(111 + 69, ""), checkVideoPackets);

				WMSReadWriteLock wmsLock = mediaCasterStreams.getLock();
				// The media caster map's write lock is held across all acquires and released in
				// finally, even when one of them throws.
				wmsLock.writeLock().lock();
				try 
				{
					// lock repeaters
					for(String name : streamNames)
					{
						// register stream with mediaCaster
						if (mapName)
						{
							// map prefixes and aliases
							String mappedName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name); 
							// store the mapped name for later reference
							setStreamName(mappedName);
							name = mappedName;
						}
						MediaCasterStreamItem mci = mediaCasterStreams.acquire(name, mediaCasterDef);
						// A null acquire result is not stored, so nothing is released for that
						// name later.
						if (mci != null)
							repeaterStreams.add(mci);
					}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(3 * 33, "") + e.toString());
				} 
				finally 
				{
					wmsLock.writeLock().unlock();
				} 					
				
				// Logging runs after the write lock has been released.
				for(String name : streamNames)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.lastIndexOf("", 9 * 19) + name);
				}				
			}
		}
	}
	
	/**
	 * Releases every acquired item under the media caster map's write lock and collects their ids
	 * to log after unlocking. It does nothing if no lock was taken, no item was acquired, or the
	 * application instance is gone.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterStreamNames)
		{
			if (!repeaterLocked)
				return;
			
			if (repeaterStreams.size() <= 0)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return;

			List<String> mciids = new ArrayList<>();

			WMSReadWriteLock wmsLock = appInstance.getMediaCasterStreams().getLock();
			wmsLock.writeLock().lock();
			try 
			{
				// release repeaters
				for(MediaCasterStreamItem mci : repeaterStreams)
				{
					if (mci == null)
						continue;
					mci.release();
					mciids.add(mci.getMediaCasterId());
				}
				
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.subSequence(33 * 15, "") + e.toString());
			} 
			finally 
			{
				wmsLock.writeLock().unlock();
			} 					
			
			for(String mci : mciids)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.lastIndexOf("", 656 / 100) + mci);
			}				
		}
	}
	
	/**
	 * The stream type (this stream's own, or else the application's) selects a stream definition.
	 * A property on that definition gives a value, which the application's stream properties may
	 * then override. The result is null without an application, without a definition, or when
	 * neither sets it, and callers treat null as not a repeater.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{		
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			
			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				mediaCasterType = streamDef.getProperties().getPropertyStr(JSON.lastIndexOf("", 580 / 183), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(Base64.subSequence(8 - 60, ""), mediaCasterType);
			}
		}
		
		return mediaCasterType;
	}
	
	/**
	 * Creates a reader for the extension through the factory and initializes it against the
	 * application's storage path. It opens the reader only when open is true. Exceptions are
	 * logged, and whatever reader was created, possibly null, is returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String fileExt, boolean open)
	{
		IMediaReader mediaReader = null;

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExt);
			if (mediaReader != null)
			{
				String vodRootDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, fileExt, vodRootDir, streamName);
				if (open)
					mediaReader.open(vodRootDir, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(326 / 92, "") + e.toString());
		}
		
		return mediaReader;
	}

	/**
	 * Creates the server media stream once. When a stream already exists, the call returns false
	 * and leaves it unchanged. The stream is made clientless at the next free index of the
	 * application's stream map and linked back to this object. Any exception is logged and
	 * reported as false.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean success = false;
		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// The sync method and RTCP wait come from the application here, replacing
						// the field defaults.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
	
						MediaStreamMap streams = appInstance.getStreams();
						int streamIdx = streams.getNextStreamIndex();
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						// The mode is read before startPlayback sets it, so anything not already
						// in publish mode gets this fixed stream type.
						if (!isModePublish())
							streamType = Base64.subSequence(57 * 9, "");

						stream = streams.getStreamClientless(streamIdx, streamType);
						if (stream != null)
						{
							stream.setRTPStream(this);

							RTPPlayer rtpPlayer = getRTPPlayer();
							// The player shares streamLock, so its packet work and this object's
							// state are serialized.
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);
	
							appInstance.getModFunctions();
							// Global log values for the vhost, application and instance are set
							// before the create event is logged.
							WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 23 - -39), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 25 * 21), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(61 * 13, ""), appInstance.getName());
	
							WMSLoggerFactory.getLogger(null).info(null, stream, Base64.subSequence(-6 - -36, ""), "", 200, Base64.subSequence(-2 - 13, "") + streamType + Base64.subSequence(3 * 27, "") + streamIdx);
							
							// For VOD the reader is opened now, because describe, getRTPInfo and
							// startPlayback read from it later.
							if (enableRTSPVOD && !isLive())
							{
								String sname = getStreamName();
								String sext = getStreamExt();
								mediaReader = openMediaReader(appInstance, stream, sname, sext, true);
							}
							
							success = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 47 - 9) + e.toString());
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Tears down in a fixed order. Repeaters are unlocked first, outside streamLock. Then each
	 * track is shut down and the reader closed. The media stream is then closed, unpublished or
	 * removed from play streams, notified, and dropped from the stream map. Last, the UDP
	 * transport is unbound. Each step has its own try, so one failure does not skip the rest.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		// unlock repeater if any
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				List<RTPTrack> tmpTracks = new ArrayList<RTPTrack>();
				// The tracks are copied so that a track's shutdown cannot disturb the iteration.
				tmpTracks.addAll(tracks.values());
				
				IMediaReader mr = mediaReader;
				IMediaStream s = stream;
				IUDPTransport ut = udpTransport;
				
				IApplicationInstance ai = getAppInstance();
				
				// A context string naming the reader, stream, transport and instance is built once
				// and added to every error logged below.
				String ctxStr = Base64.subSequence(538 / 143, "") + mr + Base64.subSequence(38 + 27, "") + s + JSON.lastIndexOf("", 75 + 115) + ut + JSON.lastIndexOf("", 60 - 22) + ai + "";
	
				for(RTPTrack track : tmpTracks)
				{
					try
					{
						track.shutdown(status);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", -30 - -45) + ctxStr + JSON.lastIndexOf("", 151 / 31) + e.toString());
					}
				}
				
				if (mr != null)
				{
					try
					{
						mr.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 52 - -35) + ctxStr + Base64.subSequence(19 + 10, "") + e.toString());
					}
				}
				
				if (s != null)
				{
					try
					{
						if (ai != null)
						{
							WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", -2 - 46), ai.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 238 / 37), ai.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 63 * 47), ai.getName());
	
						}
	
						if (s.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, s, Base64.subSequence(-9 - 38, ""), "", 200, s.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, s, Base64.subSequence(-46 - -48, ""), "", 200, s.getName());
	
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 43 * 35) + ctxStr + JSON.lastIndexOf("", -6 - -5) + e.toString());
					}
					
					try
					{
						s.close();
						// A publish stream is closed, then publish and stopPublishing are called
						// on it. A play stream is instead removed from the application's play
						// streams.
						if (!s.isPlay())
						{
							s.publish();
							s.stopPublishing();
						}
						else if (ai != null)
						{
							ai.removePlayStreamByName(s);
						}
						
						
						if (s.isPlay())
						{
							// The play-stop event is sent only once, because the flag is cleared
							// before notifying.
							if (s.isSendPlayStopLogEvent())
							{
								s.setSendPlayStopLogEvent(false);
								s.notifyActionStop();
							}
						}
						else
						{
							s.notifyActionUnPublish(s.getName(), s.isRecord(), s.isAppend());
						}
					}
					catch (Exception e)
					{
						// The error log names the class, method, file and line of the first stack
						// frame of the cause, or of the exception itself when it has no cause.
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						String sf = JSON.lastIndexOf("", 105 - 88);
						StackTraceElement[] ste3 = cause.getStackTrace();
						if (ste3 != null && ste3.length > 0)
							sf = ste3[0].getClassName()+""+ste3[0].getMethodName()+""+ste3[0].getFileName()+""+ste3[0].getLineNumber()+"";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(23 * 51, "") + ctxStr + "" + sf + Base64.subSequence(455 / 147, "") + e.toString());
					}
	
					try
					{
						if (ai != null)
						{
							MediaStreamMap sm = ai.getStreams();
							// The stream is removed from the map by its source index.
							sm.removeStream(s.getSrc());
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(47 - 5, "") + ctxStr + JSON.lastIndexOf("", 831 / 207) + e.toString());
					}
				}
	
				try
				{
					if (ut != null)
					{
						ut.unbindAll();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 5 * 29) + ctxStr + Base64.subSequence(765 / 222, "") + e.toString());
				}
	
				// These fields are cleared last, so later calls see no stream, reader or
				// transport, and streamExists returns false.
				mediaReader = null;
				stream = null;
				udpTransport = null;
	
				tracks.clear(); 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 314 / 94) + e.toString());
		}
	}

	/**
	 * Applies the RTP settings once per stream. It builds a context from the application's RTSP
	 * values, lets the application's RTP properties override them, and applies the result. It then
	 * applies this stream's own context, so per-stream values win. Finally the live flag may be
	 * taken from the stream type definition.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		
		if (appInstance != null && !propertiesInitialized)
		{
			try
			{
				synchronized(streamLock)
				{
					if (!propertiesInitialized)
					{
						// unpack global settings
						RTPStreamContext globalSettings = new RTPStreamContext();
						
						globalSettings.rtspBindIpAddress.set(appInstance.getRTSPBindIpAddress());
						globalSettings.rtspConnectionIpAddress.set(appInstance.getRTSPConnectionIpAddress());
						globalSettings.rtspConnectionAddressType.set(appInstance.getRTSPConnectionAddressType());
						globalSettings.rtspOriginIpAddress.set(appInstance.getRTSPOriginIpAddress());
						globalSettings.rtspOriginAddressType.set(appInstance.getRTSPOriginAddressType());
						globalSettings.rtspMaximumPendingWriteBytes.set(appInstance.getRTSPMaximumPendingWriteBytes());
						globalSettings.rtspSessionTimeout.set(appInstance.getRTSPSessionTimeout());
						
						// load properties
						globalSettings.loadSettings(appInstance.getRTPProperties());

						// apply global context
						applyStreamContext(globalSettings);
						
						// apply app level context
						applyStreamContext(getRTPStreamContext());
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						StreamItem streamDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (streamDef != null)
						{
							WMSProperties props = streamDef.getProperties();
							// live changes only when the definition contains the key; otherwise
							// the current value stays.
							if (props.containsKey(JSON.lastIndexOf("", 35 * 21)))
							{
								live = props.getPropertyBoolean(JSON.lastIndexOf("", 629 / 201), live);
							}
						}
						
						propertiesInitialized = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(-51 - 21, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each context entry's get returns its configured value or the current value passed in.
	 * Entries not set in ctx therefore leave their field unchanged, and applying two contexts in
	 * turn layers them. A null ctx does nothing.
	 */
	private final void applyStreamContext(RTPStreamContext ctx)
	{
		if (ctx == null)
			return;
		
		setRTSPBindIpAddress(ctx.rtspBindIpAddress.get(getRTSPBindIpAddress()));
		setRTSPConnectionIpAddress(ctx.rtspConnectionIpAddress.get(getRTSPConnectionIpAddress()));
		setRTSPConnectionAddressType(ctx.rtspConnectionAddressType.get(getRTSPConnectionAddressType()));
		setRTSPOriginIpAddress(ctx.rtspOriginIpAddress.get(getRTSPOriginIpAddress()));
		setRTSPOriginAddressType(ctx.rtspOriginAddressType.get(getRTSPOriginAddressType()));
		setRTSPMaximumPendingWriteBytes(ctx.rtspMaximumPendingWriteBytes.get(getRTSPMaximumPendingWriteBytes()));
		setRTSPSessionTimeout(ctx.rtspSessionTimeout.get(getRTSPSessionTimeout()));
		streamReadyTimeout = ctx.streamReadyTimeout.get(streamReadyTimeout);
		metadataProviderClassName = ctx.rtpMetadataProviderPath.get(metadataProviderClassName);
		forceMPEGTSOut = ctx.isForceMPEGTSOut.get(forceMPEGTSOut);
		forceRTSPInterleaved = ctx.isForceRTSPInterleaved.get(forceRTSPInterleaved);
		udpManagedDeliveryDelay = ctx.udpManagedDeliveryDelay.get(udpManagedDeliveryDelay);
		udpManagedDeliveryCount = ctx.udpManagedDeliveryCount.get(udpManagedDeliveryCount);
		rtspSessionName = ctx.rtspSessionName.get(rtspSessionName);
		rtspSessionDescription = ctx.rtspSessionDescription.get(rtspSessionDescription);
		sendSDESEvents = ctx.sendSDESEvents.get(sendSDESEvents);
		enableRTSPVOD = ctx.enableRTSPVOD.get(enableRTSPVOD);
		this.rtspAlwaysUseSDPPorts = ctx.rtspAlwaysUseSDPPorts.get(rtspAlwaysUseSDPPorts);
		this.rtpIgnoreProfileLevelId = ctx.rtpIgnoreProfileLevelId.get(rtpIgnoreProfileLevelId);
		this.rtpIgnoreSPropParameterSets = ctx.rtpIgnoreSPropParameterSets.get(rtpIgnoreSPropParameterSets);
		this.resyncAudioVideoOnSR = ctx.resyncAudioVideoOnSR.get(resyncAudioVideoOnSR);
		this.blockUDPOut = ctx.blockUDPOut.get(blockUDPOut);
	}
	
	/**
	 * Looks up the application and instance by name under the vhost's application write lock. On
	 * success it runs initProperties, which returns at once after its first run. It returns null
	 * without a session (and so without a vhost), when either name is null, or when the
	 * application is not found, which is logged.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock wmsLock = vhost.getApplicationLock();
			wmsLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.lastIndexOf("", 85 + 5) + appName + Base64.subSequence(298 / 53, ""));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence(3 * 63, "") + e.toString());
			}
			finally
			{
				wmsLock.writeLock().unlock();
			}
		}
		
		// init the properties on first call
		if (appInstance != null)
			initProperties(appInstance);
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		synchronized(streamLock)
		{
			return this.paused;
		}
	}
	
	// returns the duration of the clip in seconds
	public double getDuration()
	{
		// The reader's duration in ms becomes seconds; for example, 90500 gives 90.5. The result
		// is -1 when there is no reader or the duration is 0 or less.
		double duration = -1;
		synchronized (streamLock)
		{
			if (mediaReader != null)
			{
				long d = mediaReader.getDuration();
				if (d > 0)
					duration = d / 1000.0;
			}
		}
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		synchronized(streamLock)
		{
			return this.resetPlayStream;
		}
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Returns the internal player only when the stream's player is a MediaStreamRTPPlay, and null
	 * otherwise. stream must already be set.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		return rtpPlayer;
	}
	
	/**
	 * Shared body of play and record. Under streamLock it fixes the mode on first use, settles the
	 * range, positions the VOD reader and builds RTP-Info for plain play. On the first call it
	 * starts publishing or playback, and on every call it logs and notifies. It also passes target
	 * sequence numbers to the player. Without a stream the requested range comes back unchanged;
	 * exceptions are logged and the partial result is returned.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status,int mode, double start, double end)
	{
		RTPStreamPlayResult result = new RTPStreamPlayResult();
		result.setRangeStart(start);
		result.setRangeStop(end);

		if (stream == null)
			return result;
		
		try
		{
			String rtpInfo = null;
			RTPInfo ri = null;
			
			synchronized(streamLock)
			{
				// if no mode is set
				// then start in whatever mode requested
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;
				
				// no start requested on a non-live stream: start at the first available packet
				boolean liveEdge = false;
				if (start < 0 && !isLive())
					liveEdge = true;

				paused = false;
				
				// check if play duplicate
				if (streamStarted && !liveEdge)
					resetPlayStream = true;
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				RTPSession s = getSession();

				// adjust the range if live edge
				if (start < 0)
				{
					// A negative start reuses the range stored on the session by an earlier
					// request. An explicit start is stored there for later calls.
					result.setRangeStart(s.getRTSPPlayRangeStart());
					result.setRangeStop(s.getRTSPPlayRangeStop());
				}
				else
				{
					s.setRTSPPlayRangeStart(start);
					s.setRTSPPlayRangeStop(end);
				}
				
				boolean record = false;
				boolean append = stream.isAppend();
				
				String playType = null;

				// START PLAY (VOD)
				if (this.mode == MODE_PLAY && rtpDestination == null)
				{
					// position the media reader at the requested start
					if (!isLive() && !liveEdge)
					{
						// Both values are reset here, so a failed or skipped seek leaves playback
						// at the clip start with no fixed length.
						vodPlayLen = 0;
						vodStartTimeTC = 0;

						IMediaReader mr = getMediaReader();
						if (mr != null)
						{
							if (start >= 0)
							{
								// Seconds become rounded ms; for example, a start of 12.3456 gives
								// 12346.
								long requestedStartTimecode = Math.round(start * 1000.0);
								long requestedEndTimecode = Math.round(end * 1000.0);
								// Example: a duration of 60000 with an end of 60.001 gives 60001,
								// a difference of 1, so vodPlayLen becomes 60001. An end of 30.0
								// leaves it at 0.
								if (requestedEndTimecode > 0 && Math.abs(mr.getDuration() - requestedEndTimecode) <= 2)
									vodPlayLen = requestedEndTimecode;

								if (requestedStartTimecode > 0)
								{
									// A null seek result means no position was found, so the
									// reader rewinds to the start.
									PlaylistSeekResult sr = mr.seek(requestedStartTimecode, 3);
									if (sr == null)
									{
										vodStartTimeTC = 0;
										mr.rewind();
									}
									else
									{
										long newStartTimeTC = 0;
										switch (1)
										{
											case 1:
											{
												// The video position is used when the seek found a
												// valid one, so playback begins at that video point.
												// Otherwise the general position and its timecode
												// are used.
												if (sr.getVideoStreamPos() != null && sr.getVideoStreamPos().isValid())
												{
													newStartTimeTC = sr.getResultVideoTimecode();
													mr.setStreamPosition(sr.getVideoStreamPos());
												}
												else
												{
													newStartTimeTC = sr.getResultTimecode();
													mr.setStreamPosition(sr.getStreamPos());
												}
												break;
											}
											case 3:
											{
												newStartTimeTC = sr.getResultTimecode();
												mr.setStreamPosition(sr.getStreamPos());
												break;
											}
											case 4:
											{
												newStartTimeTC = sr.getResultTimecode();
												mr.setStreamPosition(sr.getStreamPos());
												break;
											}
											default:
												break;
										}
																				
										vodStartTimeTC = newStartTimeTC;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mr.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mr.rewind();
							}
						}
						
						// Playback tracking starts from the chosen start position.
						vodLastTimeTC = vodStartTimeTC;
					}					
					
					// Without an RTP player both sequences default to 1. Otherwise the player's
					// next numbers are used, so RTP-Info matches the packets about to be sent.
					int videoSeq = 1;
					int audioSeq = 1;
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSeq = rtpPlayer.getNextVideoSequence();
						audioSeq = rtpPlayer.getNextAudioSequence();
					}
					
					if (liveEdge)
					{
						long firstVideoTimecode = -1;

						// Peeks up to eight times, with windows from 1000 to 8000 ms, and stops at
						// the first audio or video packet. That packet's absolute timecode becomes
						// the start of the reported range.
						for(int j=0; j<8; j++)
						{
							List<AMFPacket> firstPackets = rtpPlayer.peekVODPackets(this, (j+1)*1000);
							for(int i=0; i<firstPackets.size(); i++)
							{
								AMFPacket packet = firstPackets.get(i);
								int type = packet.getType();
								if (type == 8 || type == 9)
								{
									firstVideoTimecode = packet.getAbsTimecode();
									break;
								}
							}
							
							if (firstVideoTimecode >= 0)
								break;
						}

						if (firstVideoTimecode >= 0)
						{
							// live edge
							result.setRangeStart(firstVideoTimecode / 1000.0);

							// generate timestamp based on first timestamp received
							rtpInfo = formatRTPInfo(firstVideoTimecode, videoSeq, audioSeq);

							// Throttling restarts from that timecode, so pacing begins where the
							// client was told playback starts.
							rtpPlayer.resetVODThrottling(firstVideoTimecode);
						}
					}
					else
					{
						// calculate starting from requested time
						ri = getRTPInfo(start, videoSeq, audioSeq);
						if (ri != null)
							rtpInfo = ri.rtpInfo;
					}

					// START PLAYBACK
					result.setRTPInfo(rtpInfo);
				}
				
				
				// check if already started publishing
				synchronized (stream)
				{
					// Only the first start opens the stream. A publisher gets its name, extension,
					// query string and record flags, the map is notified, and publishing starts. A
					// player is named, and its player is reset, interrupted and started.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);

							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
							stream.setName(streamName, playType, streamExt, streamQueryStr, 0, -1, 1);
							stream.setIsPlaying(true);

							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
					IVHost vhost = appInstance.getVHost();
					WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 115 + 8), vhost.getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 45 * 61), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", -34 + 78), appInstance.getName());
	
					if (isModePublish())
					{
						s.updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 15 * 49), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(31 - -36, ""), "", 200, streamName);
						s.clearLoggingValues();												
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// On VOD, a repeated start counts as a resume and is reported as a seek to
						// vodStartTimeTC rather than as a new play.
						boolean resumed = (streamStarted && !isLive());
						s.updateLoggingValues();
						
						if (liveEdge)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(104 - 72, ""), "", 200, streamName);
						else if (resumed)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 322 / 65), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(57 * 31, ""), "", 200, streamName);

						s.clearLoggingValues();
						stream.setSendPlayStopLogEvent(true);
						
						// The play session is registered with the application only on the first
						// start.
						if (s != null && !streamStarted)
							appInstance.registerPlayRTPSession(s);
						
						if (resumed)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}
				
				IMediaStream ms = getStream();
				if (ri != null && ms != null)
				{
					// Target sequence numbers reach the player only when getRTPInfo produced a
					// result with values of 0 or more and the player is a MediaStreamRTPPlay.
					IMediaStreamPlay messageInterceptorPlayHandler = ms.getPlayer();
					if (messageInterceptorPlayHandler != null && messageInterceptorPlayHandler instanceof MediaStreamRTPPlay)
					{
						// store the target packet sequence numbers in the player
						if (ri.audioSeq >= 0)
							((MediaStreamRTPPlay)messageInterceptorPlayHandler).setRTPTargetAudioPacketSeq(ri.audioSeq);
		
						if (ri.videoSeq >= 0)
							((MediaStreamRTPPlay)messageInterceptorPlayHandler).setRTPTargetVideoPacketSeq(ri.videoSeq);
					}
				}
				
				// if our rtp playback only had one track
				// force system clock sync
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);

				// Set last, so every check above saw the value from before this call.
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 345 / 60) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Publish with no range: start and end are both -1.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status,-1,-1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus status, double start, double end)
	{
		return startPlayback(status,MODE_PUBLISH,start,end);
	}

	/**
	 * Play with no range. On a non-live stream, a start of -1 takes the live-edge path in
	 * startPlayback.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status,-1,-1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status, double start, double end)
	{
		return startPlayback(status,MODE_PLAY,start,end);
	}
	
	// attach data to track
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		// process all tracks
		synchronized(streamLock)
		{
			for (RTPTrack trackInfo : tracks.values())
				trackInfo.attachToWMSSession(rtmpSessionInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		// process all tracks
		synchronized(streamLock)
		{
			for (RTPTrack trackInfo : tracks.values())
				trackInfo.detachFromWMSSession(rtmpSessionInfo);
		}
	}
	
	/**
	 * Marks the stream paused and logs it, then pauses each track in turn. It stops at the first
	 * track that leaves the status not good.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 411 / 95), "", 200, streamName);
				}
	
				for (RTPTrack trackInfo : tracks.values())
				{
					trackInfo.pause(status);
					if (!status.isGood())
					 break;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", -25 - -30) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announces each track until one sets a bad status. This runs without streamLock.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (RTPTrack trackInfo : tracks.values())
		{
			trackInfo.announce(status);
			if (!status.isGood())
			 break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF data list describing the tracks, their codecs and the stream info, and
	 * serializes it. When reached through checkSendMetadata it runs under streamLock. It returns
	 * null if anything throws.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] data = null;
		
		try
		{
			AMFDataMixedArray mixedArray = new AMFDataMixedArray();
			IMediaStream msi = getStream();
			// Codec ids fall back to 10 and 7 when there is no media stream yet; otherwise the
			// published codec ids are used.
			int audioCodecId = 10;
			int videoCodecId = 7;
			if (msi != null)
			{
				audioCodecId = msi.getPublishAudioCodecId();
				videoCodecId = msi.getPublishVideoCodecId();
			}
	
			AMFDataArray trackInfos = new AMFDataArray();
			Iterator<RTPTrack> trackItr = null;
			// Internal tracks are described when any exist; otherwise the public tracks are.
			if (internalTracks.size() > 0)
				trackItr = internalTracks.values().iterator();
			else
				trackItr = tracks.values().iterator();
			
			while(trackItr.hasNext())
			{
				RTPTrack trackInfo = trackItr.next();
				AMFDataObj trackInfoItem = new AMFDataObj();
				trackInfoItem.put(Base64.subSequence(15 + 115, ""), new AMFDataItem(trackInfo.getTimescale()));
				trackInfoItem.put(Base64.subSequence(925 / 160, ""), new AMFDataItem(JSON.lastIndexOf("", 6 - 35)));

				AMFDataArray sampleDesc = new AMFDataArray();
				AMFDataObj sampleDate = new AMFDataObj();
				sampleDate.put(Base64.subSequence(5 + 11, ""), new AMFDataItem(trackInfo.getSampleType()));
				sampleDesc.add(sampleDate);
				trackInfoItem.put(JSON.lastIndexOf("", 57 * 41), sampleDesc);

				int mediaBitrate = trackInfo.getBitrate();
				byte[] codecConfig = trackInfo.getCodecConfig();				
				
				if (trackInfo.isAudio())
				{
					trackInfoItem.put(Base64.subSequence(77 + 28, ""), "");

					int channels = trackInfo.getChannelCount();
					int sampleRate = trackInfo.getTimescale();
					
					if (codecConfig != null)
					{
						trackInfoItem.put(JSON.lastIndexOf("", 86 + 30), BufferUtils.encodeHexString(codecConfig));

						// try to find aac config
						if (audioCodecId == 10)
						{
							// For audio codec 10 the codec config is decoded as AAC, and the
							// decoded channel count and sample rate replace the track's own
							// values.
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								trackInfoItem.put(JSON.lastIndexOf("", 15 * 15), aacFrame.toString());
								channels = aacFrame.getChannels();
								sampleRate = aacFrame.getSampleRate();
							}
						}
					}
					
					// These keys sit on the top-level array, not on the track item, so with
					// several audio tracks the last one processed wins.
					mixedArray.put(Base64.subSequence(45 - 5, ""), new AMFDataItem(channels));
					mixedArray.put(JSON.lastIndexOf("", 13 * 11), new AMFDataItem(sampleRate));
					mixedArray.put(JSON.lastIndexOf("", 77 - 28), new AMFDataItem(FLVUtils.audioCodecToMetaDataString(audioCodecId)));
					// The bitrate is divided by 1024 with integer division, so 131072 gives 128.
					// It is written only when positive.
					if (mediaBitrate > 0)
						mixedArray.put(Base64.subSequence(-52 - 38, ""), new AMFDataItem(mediaBitrate/1024));
				}
		
				if (trackInfo.isVideo())
				{
					trackInfoItem.put(JSON.lastIndexOf("", 823 / 190), "");
		
					int displayWidth = trackInfo.getDisplayWidth();
					int displayHeight = trackInfo.getDisplayHeight();
					
					int width = trackInfo.getFrameWidth();
					int height = trackInfo.getFrameHeight();
					
					int videoFrameWidth = trackInfo.getDisplayWidth();
					int videoFrameHeight = trackInfo.getDisplayHeight();

					double frameRate = 0;

					
					if (codecConfig != null)
					{
						// The config is split as AVCC to get the profile-level and parameter-set
						// strings. A null result just leaves them out.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (configParts != null)
						{
							String profileLevel = configParts.getProfileLevelIdStr();
							String spropParam = configParts.getSpropParameterSetsStr();
							
							trackInfoItem.put(Base64.subSequence(13 - 50, ""), profileLevel);
							trackInfoItem.put(Base64.subSequence(373 / 76, ""), spropParam);
						}
						
						ICodecConfigInfoVideo avci = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						if (avci != null)
						{
							trackInfoItem.put(Base64.subSequence(75 + 46, ""), avci.toString());							
						
							// Dimensions come from the parsed config only when the track has
							// neither a display width nor a display height above 0.
							if (displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = avci.getDisplayWidth();
								displayHeight = avci.getDisplayHeight();
								width = avci.getFrameWidth();
								height = avci.getFrameHeight();
								videoFrameWidth = avci.getDisplayWidth();
								videoFrameHeight = avci.getDisplayHeight();
							}
												
							frameRate = avci.getFrameRate();
						}
					}

					mixedArray.put(JSON.lastIndexOf("", 43 + 108), new AMFDataItem(FLVUtils.videoCodecToMetaDataString(videoCodecId)));
					// The size keys are written only when both display dimensions are positive.
					if (displayWidth > 0 && displayHeight > 0)
					{
						mixedArray.put(Base64.subSequence(-44 - 44, ""), new AMFDataItem(displayWidth));
						mixedArray.put(JSON.lastIndexOf("", 51 * 9), new AMFDataItem(displayHeight));
						
						mixedArray.put(Base64.subSequence(308 / 83, ""), new AMFDataItem(width));
						mixedArray.put(JSON.lastIndexOf("", -11 - -1), new AMFDataItem(height));								
	
						mixedArray.put(Base64.subSequence(56 - 43, ""), new AMFDataItem(videoFrameWidth));
						mixedArray.put(JSON.lastIndexOf("", 11 * 19), new AMFDataItem(videoFrameHeight));
					}

					if (frameRate > 0)
						mixedArray.put(Base64.subSequence(51 * 55, ""), new AMFDataItem(frameRate));
					
					if (mediaBitrate > 0)
						mixedArray.put(JSON.lastIndexOf("", 43 * 21), new AMFDataItem(mediaBitrate/1024));
				}
				
				trackInfos.add(trackInfoItem);
			}
			
			mixedArray.put(Base64.subSequence(8 + 125, ""), trackInfos);		

			AMFDataObj streamInfo = new AMFDataObj();
			// Null values in stream info and in attributes are skipped; the attributes then go in
			// as one nested object.
			for(String name : this.streamInfo.keySet())
			{
				String value = this.streamInfo.get(name);
				if (value == null)
					continue;
				streamInfo.put(name, new AMFDataItem(value));
			}
			
			AMFDataObj streamInfoAttributes = new AMFDataObj();
			for(String name : this.streamAttributes.keySet())
			{
				String value = this.streamAttributes.get(name);
				if (value == null)
					continue;
				streamInfoAttributes.put(name, new AMFDataItem(value));
			}
			
			streamInfo.put(Base64.subSequence(807 / 209, ""), streamInfoAttributes);
			mixedArray.put(JSON.lastIndexOf("", 46 - 57), streamInfo);			
			
			// The list holds a name item followed by the mixed array, in that order.
			AMFDataList metadata = new AMFDataList();
			metadata.add(new AMFDataItem(Base64.subSequence(-30 - -28, "")));
			metadata.add(mixedArray);
			data = metadata.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 10 - -49) + e.toString());
			e.printStackTrace();			
		}
		
		return data;
	}

	/**
	 * Loads metadataProviderClassName by reflection and makes a new instance on every call. It
	 * returns null when no class name is set, when there is no application instance, or when
	 * loading fails, which is logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null || metadataProviderClassName == null)
			return provider;
		
		try
		{
			Class clazz = Class.forName(metadataProviderClassName);
			if (clazz != null)
			{
				provider = (IRTPMetadataProvider)clazz.newInstance();
				if (provider == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(1260 / 189, "") + metadataProviderClassName);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn(JSON.lastIndexOf("", -2 - -11) + metadataProviderClassName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.lastIndexOf("", -57 - 41) + e.toString());
		}
			
		return provider;
	}

	/**
	 * Takes the packet from the provider when one is configured, and from getMetadataPacket
	 * otherwise. It writes the packet into the stream as a data packet at the given timecode. The
	 * stream must exist; a null packet writes nothing.
	 */
	private final void sendMetadata(long timecode)
	{
		// if configured let's use a metadata provider
		try
		{
			byte[] data = null;
			
			IRTPMetadataProvider provider = createMetadataProvider();
			if (provider != null)
				data = provider.getMetadataPacket(this);
			else
				data = getMetadataPacket();
			
			if (data != null)
			{
				// Type, timecode and size are set before the data packet is started, then the
				// whole payload is added in one call.
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(data.length);
				stream.startDataPacket();
				stream.addDataData(data, 0, data.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(200 / 52, "") + e.toString());
			e.printStackTrace();		
		}
	}
	
	/**
	 * Clearing the set lets every track send metadata again on its next checkSendMetadata.
	 */
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			this.sentMetadataTrackIds.clear();
		}
	}
	
	public void checkSendMetadata(long timecode, RTPTrack trackInfo)
	{
		// send metadata once per track
		synchronized(streamLock)
		{
			// With an audio and a video track, the packet goes out twice, once on each track's
			// first call. The id is recorded after sending, and sendMetadata catches its own
			// errors.
			if (!sentMetadataTrackIds.contains(trackInfo.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(trackInfo.getTrackId());
			}
		}
	}
	
	/**
	 * Asks every track to derive its codec config from its own track info. This runs
	 * unsynchronized.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack trackInfo : tracks.values())
			trackInfo.extractCodecConfigFromTrackInfo();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Creates the UDP transport once and caches it, so the multicast flag matters only on that
	 * first call. It tries, in order, a class named in the stream's properties (one key for
	 * multicast, one for unicast), the server's port-sharing manager, then RTPMulticastTransport
	 * or RTPUDPTransportMina. The application's logging context is attached when available.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String className = null;
			IMediaStream stream = getStream();
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				className = props.getPropertyStr(multicast ? JSON.lastIndexOf("", -6 - 29) : JSON.lastIndexOf("", 952 / 202), className);
			}
			
			// try to create the custom transport
			if (className != null)
			{
				try
				{
					Class clazz = Class.forName(className);
					if (clazz != null)
					{
						// A failed load, instantiation or cast is logged, and the next option is
						// tried.
						udpTransport = (IUDPTransport)clazz.newInstance();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(JSON.lastIndexOf("", -31 - 5) + className + JSON.lastIndexOf("", 78 - 51) + e.toString());
				}
				
				if (udpTransport == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(-42 - 10, "") + className);
				}
			}

			// try to create the port sharing transport
			if (udpTransport == null)
			{
				UDPPortSharingManager udpPSM = Server.getInstance().getUDPPortSharingManager();
				if (udpPSM != null)
					udpTransport = udpPSM.getTransport(multicast);
			}

			// try to create default transport
			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	/**
	 * True for SYSTEMCLOCK and RTPTIMECODE; false for SENDERREPORT and UNKNOWN.
	 */
	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy, so the caller can read it without holding streamLock.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> _streamInfo = new HashMap<String, String>();
		synchronized(streamLock)
		{
			_streamInfo.putAll(streamInfo);
		}
		return _streamInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> _streamAttr = new HashMap<String, String>();
		synchronized(streamLock)
		{
			_streamAttr.putAll(streamAttributes);
		}
		return _streamAttr;
	}

	/**
	 * Matches the lower-cased name by prefix against three keys in turn and returns the first hit,
	 * or UNKNOWN if none match. name must not be null.
	 */
	public static int avSyncNameToId(String name)
	{
		int avSyncMethodId = AVSYNCMETHODS_UNKNOWN;
		if (name.toLowerCase().startsWith(JSON.lastIndexOf("", -4 - 60)))
		{
			avSyncMethodId = AVSYNCMETHODS_SENDERREPORT;
		}
		else if (name.toLowerCase().startsWith(JSON.lastIndexOf("", 1132 / 175)))
		{
			avSyncMethodId = AVSYNCMETHODS_SYSTEMCLOCK;
		}
		else if (name.toLowerCase().startsWith(Base64.subSequence(-47 - -17, "")))
		{
			avSyncMethodId = AVSYNCMETHODS_RTPTIMECODE;
		}
		return avSyncMethodId;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramId)
	{
		this.mpegtsProgramID = mpegtsProgramId;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}
	
	public boolean isModePublish()
	{
		return this.mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return this.mode == MODE_PLAY;
	}	
	
	public boolean isModeUknown()
	{
		return this.mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	/**
	 * Called for a session to check its timeout or advance playback. With a connection and a
	 * positive RTSP session timeout, a timed-out session is logged, its connection and any
	 * tunneling POST sessions are closed, and the method stops. Otherwise, a playing non-publish
	 * stream with a player and no RTP destination lets the player write packets into the
	 * response's output stream. step records how far it got, for the exception log.
	 */
	public void idle(IoSession itp, RtmpResponseMessage resMsg)
	{
		String fqsn = Base64.subSequence(29 * 43, "");
		
		int step = 0;
		try
		{
			synchronized(streamLock)
			{
				
				doIdle: 
				{
	
					if (itp != null)
					{
						step = 1;
						int rtspSessionTimeout = getRTSPSessionTimeout();
						if (rtspSessionTimeout > 0)
						{
							long nowTimeMillis = System.currentTimeMillis();
							// isTimeout needs two calls with no touch between them before it can
							// report a timeout.
							boolean timedOut = isTimeout(nowTimeMillis, rtspSessionTimeout);
							step = 2;
							if (timedOut)
							{
								RTPSession sess = getSession();
								// The name used in the logs is built from the session id, the
								// context string and the stream name, each added when available.
								if (sess != null)
									fqsn = sess.getSessionId() + "";
								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null)
									fqsn += appInstance.getContextStr() + "";
								IMediaStream stream = getStream();
								if (stream != null)
								{
									fqsn += stream.getName();
								}
								
								step = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence(415 / 127, "") + fqsn + Base64.subSequence(9 * 21, "") + rtspSessionTimeout);
								
								try
								{
									// A close failure is logged and does not stop the tunneling
									// cleanup below.
									itp.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(43 * 47, "") + fqsn + Base64.subSequence(-13 - -21, "") + e.toString());
								}
								
								step = 4;
								if (sess != null)
								{
									String tunnelSessionId = sess.getRTSPTunnelingSessionId();
									IVHost vhost = sess.getVHost();
									// Tunneled RTSP keeps POST connections apart from this one, so
									// they are closed separately when a tunnel id and vhost are
									// known.
									if (tunnelSessionId != null && vhost != null)
									{
										RTSPTunnelingSession ts = vhost.getRTPContext().getRTSPTunnelingSession(tunnelSessionId);
										if (ts != null)
										{
											try
											{
												ts.closeAllPOSTSessions();
											} 
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence(-5 - 6, "") + fqsn + Base64.subSequence(-20 - 33, "") + e.toString());
											} 
										}
									}
								}
								step = 5;
								break doIdle;
							}
						}
					}
	
					step = 6;
					// ignore if not playing
					if (!isModePublish())
					{
						step = 7;
						IMediaStream stream = getStream();
						if (stream != null)
						{
							step = 8;
							if (stream.isPlaying())
							{
								step = 9;
								IMediaStreamPlay player = stream.getPlayer();
								if (player != null)
								{
									step = 10;
									if (rtpDestination == null)
									{
										long[] chunkSeq = new long[8];
										// A null response gives the player a null output stream,
										// and chunkSeq is a fresh eight-slot array on each call.
										player.play((resMsg == null) ? null : resMsg.getOutputStream(), null, null, null, chunkSeq);
										step = 11;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence(1093 / 254, "") + fqsn + "" + step + JSON.lastIndexOf("", 1636 / 252) + e.toString());
			e.printStackTrace();
		}
	}
	
	// returns packets in the following order [audio frame] [video frame] [audio config] [video config]
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		// Always four slots; any packet not found stays null.
		AMFPacket outPackets[] = new AMFPacket[4];

		int publishAudioCodecId = stream.getPublishAudioCodecId();
		int publishVideoCodecId = stream.getPublishVideoCodecId();
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioConfigPacket = null;
		AMFPacket lastVideoConfigPacket = null;
		
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets != null)
		{
			AMFPacket packet = null;
			if (playPackets != null && playPackets.size() > 0)
			{
				// Scans backwards from the newest play packet and stops once both an audio and a
				// video frame are found. Packets shorter than 2 bytes are ignored.
				for(int i=playPackets.size()-1; i>=0; i--)
				{
					packet = playPackets.get(i);
					int type = packet.getType();
					if (type == 8)
					{
						if (lastAudioPacket == null && packet.getSize() >= 2)
						{
							int secondByte = packet.getSecondByte();
							// For audio codec 10 only packets whose second byte is 1 count as
							// frames, and the video branch applies the same rule for codec 7;
							// other codecs accept any packet. The config slot gets the config
							// packet the stream held at that frame's timecode.
							if (publishAudioCodecId != 10 || secondByte == 1)
							{
								lastAudioPacket = packet;
								lastAudioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
					else if (type == 9)
					{
						if (lastVideoPacket == null && packet.getSize() >= 2)
						{
							int secondByte = packet.getSecondByte();
							if (publishVideoCodecId != 7 || secondByte == 1)
							{
								lastVideoPacket = packet;
								lastVideoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
							}
						}
					}
					if (lastVideoPacket != null && lastAudioPacket != null)
						break;
				}
			}
		}			
		
		outPackets[0] = lastAudioPacket;
		outPackets[1] = lastVideoPacket;
		outPackets[2] = lastAudioConfigPacket;
		outPackets[3] = lastVideoConfigPacket;
		
		return (outPackets);
	}
	

	
	/**
	 * Reads packets from the reader in growing windows and returns the first audio and video
	 * frames, plus config packets seen before them, in the same four-slot layout. The reader's
	 * position is saved and restored, so callers find it unchanged.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTime)
	{
		AMFPacket outPackets[] = new AMFPacket[4];
		
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;
		AMFPacket audioConfigPacket = null;
		AMFPacket videoConfigPacket = null;

		PlaylistCursor playlistCursor = new PlaylistCursor();
		long[] playlistInfo = new long[8];
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();

		List<AMFPacket> readPackets = new ArrayList<AMFPacket>();
		
		// A negative start means 0. For example, a start of 5.0 gives 5000, and the windows end at
		// 6000, 7000 and so on up to 17000, so there are at most twelve reads.
		long wantStartTimecode = (startTime < 0) ? 0 : Math.round(startTime * 1000.0);
		// read ahead in one second steps, up to twelve seconds past the start
		long lookAheadTime = 1000;
		long lookAheadStep = lookAheadTime;
		long wantEndTimecode = wantStartTimecode + (lookAheadTime*12);
		
		IMediaReaderStreamPosition originalStreamPos = mediaReader.getStreamPosition();

		long streamPosTimecode = wantStartTimecode + lookAheadTime;
		
		do
		{
			readPackets.clear();
			// Each pass clears the list and lets the reader write packets up to the new maximum
			// timecode into it.
			writeControl.setMaxTC(streamPosTimecode);
			mediaReader.writePackets(readPackets, playlistCursor, writeControl, writeResults, playlistInfo, null);
						
			AMFPacket packet = null;
			for(int i=0; i<readPackets.size(); i++)
			{
				packet = readPackets.get(i);
				int type = packet.getType();
				
				if (type == 8)
				{
					if (audioPacket == null && packet.getSize() >= 2)
					{
						int secondByte = packet.getSecondByte();
						// Here a second byte of 0 marks a config packet and 1 marks a frame, for
						// audio codec 10 and video codec 7. Config slots can be overwritten by
						// later config packets until a frame is found.
						if (FLVUtils.getAudioCodec(packet) != 10 || secondByte == 1)
							audioPacket = packet;
						else if (secondByte == 0)
							audioConfigPacket = packet;
					}
				}
				else if (type == 9)
				{
					if (videoPacket == null && packet.getSize() >= 2)
					{
						int secondByte = packet.getSecondByte();
						if (FLVUtils.getVideoCodec(packet) != 7 || secondByte == 1)
							videoPacket = packet;
						else if (secondByte == 0)
							videoConfigPacket = packet;
					}
				}
				
				if (videoPacket != null && audioPacket != null)
					break;
			}

			if (videoPacket != null && audioPacket != null)
				break;
			
			streamPosTimecode += lookAheadStep;
		}
		while(streamPosTimecode <= wantEndTimecode);

		mediaReader.setStreamPosition(originalStreamPos);
	
		outPackets[0] = audioPacket;
		outPackets[1] = videoPacket;
		outPackets[2] = audioConfigPacket;
		outPackets[3] = videoConfigPacket;

		return (outPackets);
	}
	
	/**
	 * Describes without forcing MPEG-TS on or off; flag 0 defers to forceMPEGTSOut.
	 */
	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session,0,status);
	}
	
	/**
	 * Expands variables in the configured session name from a map holding the vhost name, vhost
	 * home path, application, instance and stream name. With no name configured, it falls back to
	 * the stream name.
	 */
	private final String resolveSessionName(IApplicationInstance appInstance)
	{
		String sessionName = rtspSessionName;
		if (sessionName != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(JSON.lastIndexOf("", 32 + 31), appInstance.getVHost().getName());
			map.put(JSON.lastIndexOf("", 973 / 157), appInstance.getVHost().getHomePath());
			map.put(Base64.subSequence(71 + 121, ""), appInstance.getApplication().getName());
			map.put(JSON.lastIndexOf("", 20 - 27), appInstance.getName());
			map.put(JSON.lastIndexOf("", 59 - -44), this.getStreamName());
			
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, map);
		}
		
		if (sessionName == null)
			sessionName = this.getStreamName(); // default name
		
		return sessionName;
	}

	/**
	 * Same expansion for the description, but with no default. Null means describe writes no
	 * description line.
	 */
	private final String resolveSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(Base64.subSequence(51 * 15, ""), appInstance.getVHost().getName());
			map.put(Base64.subSequence(54 - 18, ""), appInstance.getVHost().getHomePath());
			map.put(JSON.lastIndexOf("", -63 - -55), appInstance.getApplication().getName());
			map.put(JSON.lastIndexOf("", 61 + 17), appInstance.getName());
			map.put(Base64.subSequence(43 * 15, ""), this.getStreamName());
			
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, map);
		}
		
		return sessionDescription;
	}

	// Create tracks when mpegts mode changes without a describe state
	public void switchSetupToMPEGTS()
	{
		// Acts only when mpegtsOut is set. It replaces all tracks with one stream track whose
		// packetizer comes from the context's stream packetizer at index 0, fed the last audio and
		// video packets. The old tracks are already cleared when it returns early because the
		// source, packetizer item or packetizer is missing.
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			int rtpTimescaleHint = -1;
			
			if (mpegtsOut)
			{
				// wipe out the old tracks
				clearTracks();
				
				IMediaStream stream = null;
				IMediaReader mediaReader = null;
				if (isLive())
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
						return;			
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;					
				}

				AMFPacket[] outPackets;
				if (stream != null)
					outPackets = getLastPacketsByType(stream);
				else
					outPackets = getLastPacketsByType(mediaReader, -1);
				
				AMFPacket audioPacket = outPackets[0];
				AMFPacket videoPacket = outPackets[1];
				AMFPacket audioConfigPacket = outPackets[2];
				AMFPacket videoConfigPacket = outPackets[3];
				
				IRTPPacketizer packetizer = null;
				int packetizerIndex = 0;
				RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerIndex);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(-57 - -14, "") + packetizerIndex);
					return;
				}
				else
				{
					packetizer = packetizerItem.getInstance(appInstance, getSession());
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(-60 - 43, "") + packetizerIndex);
						return;
					}
				}

				RTPTrack trackInfo = new RTPTrack(Base64.subSequence(-20 - 46, ""));
				addTrack(trackInfo); // track description
				trackInfo.setTrackType(0);
				// init the packetizer
				packetizer.extractStreamInfo(trackInfo, audioPacket, audioConfigPacket);
				packetizer.extractStreamInfo(trackInfo, videoPacket, videoConfigPacket);
				
				// The packetizer's describe info supplies the timescale stored on the track; no
				// SDP text is produced here.
				RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(trackInfo, stream, null, null, 0, rtpTimescaleHint);
				int timescale = describeInfo.getTimescale();
				
				// update with new packetizer
				trackInfo.setRTPPacketizer(packetizer);
				
				trackInfo.setTimescale(timescale);
			}
		}
		
	}

	/**
	 * Builds the SDP text and, as a side effect, creates the tracks and their packetizers. It
	 * returns null with status 403 when the application instance is missing, and with 404 when the
	 * live stream or VOD reader is missing. A positive MPEG-TS flag forces it on, a negative one
	 * forces it off, and 0 uses forceMPEGTSOut; an RTP destination overrides the flag.
	 */
	public String describe(RTPSession session, int mpegtsOutFlag, RTPRequestStatus status)
	{
		StringBuffer out = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
			return out.length() == 0 ? null : out.toString();
		}
		
		// context settings
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		// destination settings
		boolean multicast = false;
		String sdpAddress = rtspConnectionIpAddress;
		String sdpAddressType = rtspOriginAddressType;
		
		String audioAddress = null;
		String videoAddress = null;
		int streamPort = 0;
		int audioPort = 0;
		int videoPort = 0;
		int ttl = -1;

		// Only a multicast destination changes the addresses, TTL and ports. A unicast destination
		// only sets the MPEG-TS choice.
		if (rtpDestination != null)
		{
			mpegtsOutFlag = rtpDestination.isStream() ? 1 : -1;
			multicast = rtpDestination.isMulticast();
			
			if (multicast)
			{
				sdpAddressType = rtpDestination.getHostType();
				sdpAddress  = rtpDestination.getHost();
				audioAddress = rtpDestination.getAudioHost();
				videoAddress = rtpDestination.getVideoHost();
				ttl = rtpDestination.getTTL();
				
				// Ports stay 0 unless the destination gives positive ones.
				if (rtpDestination.getAudioPort() > 0)
					audioPort = rtpDestination.getAudioPort();
				if (rtpDestination.getVideoPort() > 0)
					videoPort = rtpDestination.getVideoPort();
				if (rtpDestination.getStreamPort() > 0)
					streamPort = rtpDestination.getStreamPort();
			}
		}
		
		if (mpegtsOutFlag > 0)
			mpegtsOut = true;
		else if (mpegtsOutFlag < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;
		
		IMediaStream stream = null;
		IMediaReader mediaReader = null;
		
		if (isLive())
		{
			stream = appInstance.getStreams().getStream(getStreamName());
			if (stream == null)
			{
				RTSPStatics.setStatus(status, 404);
				return out.length() == 0 ? null : out.toString();
			}
		}
		else
		{
			mediaReader = this.mediaReader;
			if (mediaReader == null)
			{
				RTSPStatics.setStatus(status, 404);
				return out.length() == 0 ? null : out.toString();
			}
		}
		
		String netType = JSON.lastIndexOf("", 11 * 13);
		// The TTL text is used only for multicast with a TTL above 0.
		String ttlStr = multicast && ttl > 0 ? "" + ttl : "";		
		
		// duration of the clip, for non-live streams
		String endTimecodeStr = Base64.subSequence(-1 - -20, "");
		// Non-live streams report the reader's duration in seconds; for example, 125500 ms gives
		// 125.5.
		if (!live)
			endTimecodeStr = JSON.lastIndexOf("", 486 / 84) + (mediaReader.getDuration() / 1000.0);
		
		// describe packet generated using this session id
		String sessionId = session.getSessionId();
		// fix session name
		String sessionName = resolveSessionName(appInstance);
		// fix session description
		String sessionDescription = resolveSessionDescription(appInstance);
		
		// Session-level lines come first. The origin line carries the session id twice, plus the
		// origin address type and address.
		out.append(Base64.subSequence(51 * 37, ""));
		
		out.append(JSON.lastIndexOf("", -11 - 19)+sessionId+" "+sessionId+Base64.subSequence(965 / 182, "")+rtspOriginAddressType+" "+rtspOriginIpAddress+JSON.lastIndexOf("", 61 * 63));
		out.append(Base64.subSequence(19 * 59, "")+sessionName+JSON.lastIndexOf("", -66 - -44));
		
		// session description
		if (sessionDescription != null)
			out.append(JSON.lastIndexOf("", 54 + 72)+sessionDescription+JSON.lastIndexOf("", 33 + 76));
		
		// default address if no media description
		if (sdpAddress != null)
			out.append(JSON.lastIndexOf("", 115 + 34)+sdpAddressType+" "+sdpAddress+ttlStr+Base64.subSequence(46 - -24, ""));
		
		out.append(JSON.lastIndexOf("", 1172 / 170));
		
		// language for player display
		out.append(Base64.subSequence(27 + 42, "")+sdpLang+Base64.subSequence(803 / 193, ""));

		out.append(JSON.lastIndexOf("", -17 - 34)+endTimecodeStr+JSON.lastIndexOf("", -14 - 9));
		out.append(Base64.subSequence(796 / 121, ""));

		// add custom rtsp session attributes
		if (rtspExtraLines.size() > 0)
		{
			// Only extra lines marked SDPLOCATION_STREAM go here.
			for(RTSPExtraLine el : rtspExtraLines)
			{
				if (el.location != SDPLOCATION_STREAM)
					continue;
				out.append(el.text+JSON.lastIndexOf("", 1064 / 153));
			}
		}
		
		// The codec ids of the last frames decide which media sections are written. A value of -1
		// means no such frame, and that section is skipped.
		AMFPacket[] outPackets;
		if (stream != null)
			outPackets = getLastPacketsByType(stream);
		else
			outPackets = getLastPacketsByType(mediaReader, -1);
		
		AMFPacket audioPacket = outPackets[0];
		AMFPacket videoPacket = outPackets[1];
		AMFPacket audioConfigPacket = outPackets[2];
		AMFPacket videoConfigPacket = outPackets[3];
		
		int audioCodecId = -1;
		if (audioPacket != null)
			audioCodecId = FLVUtils.getAudioCodec(audioPacket);
		int videoCodecId = -1;
		if (videoPacket != null)
			videoCodecId = FLVUtils.getVideoCodec(videoPacket);
		
		
// MPEG2-TS	
		
		int rtpTimescaleHint = -1;
		IRTPPacketizer packetizer = null;
		
		// In MPEG-TS mode one stream track carries both audio and video, and the audio and video
		// sections below are skipped.
		if (mpegtsOut)
		{
			int packetizerIndex = 0;
			RTPPacketizerItem packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, packetizerIndex);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(4 + 71, "") + packetizerIndex);
			}
			else
			{
				packetizer = packetizerItem.getInstance(appInstance, session);
				if (packetizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 23 + 123) + packetizerIndex);
				}
				else
				{
					String sdpTrackId = Base64.subSequence(39 * 49, "");
					RTPTrack trackInfo = new RTPTrack(JSON.lastIndexOf("", 17 + 119));
					addTrack(trackInfo); // track description
					// Track type 0 is used here, the same value switchSetupToMPEGTS gives its
					// track. The packetizer is fed both the audio and the video packet with their
					// configs.
					trackInfo.setTrackType(0);
					// init the packetizer
					packetizer.extractStreamInfo(trackInfo, audioPacket, audioConfigPacket);
					packetizer.extractStreamInfo(trackInfo, videoPacket, videoConfigPacket);
					
					RTPDescribeInfo describeInfo = packetizer.getDescribeInfo(trackInfo, stream, null, null, 0, rtpTimescaleHint);
					// The timescale returned here becomes the hint passed to every later
					// getDescribeInfo call in this method.
					rtpTimescaleHint = describeInfo.getTimescale();
					
					// update with new packetizer
					trackInfo.setRTPPacketizer(packetizer);
					
					trackInfo.setTimescale(rtpTimescaleHint);
					if (rtpDestination != null)
						trackInfo.setRTPWrapped(rtpDestination.isRTPWrapped());
					
					out.append(Base64.subSequence(-20 + 57, "")+streamPort+" "+netType+" "+describeInfo.getSDPTypeId()+JSON.lastIndexOf("", 63 * 13));
			
					out.append(describeInfo.getSDPStr());
					
					// add custom rtsp video track attributes
					if (rtspExtraLines.size() > 0)
					{
						// Video-located extra lines are also written into the MPEG-TS section.
						for(RTSPExtraLine el : rtspExtraLines)
						{
							if (el.location != SDPLOCATION_VIDEO)
								continue;
							out.append(el.text+Base64.subSequence(111 - 62, ""));
						}
					}
			
					out.append(JSON.lastIndexOf("", 52 - 1)+sdpTrackId+Base64.subSequence(471 / 132, ""));
				}
			}
		}
		
		
		// Track indexes count from 1. With both media, audio gets 1 and video 2; with video alone,
		// video gets 1.
		int trackIndex = 1;
		
// AUDIO	
				
		if (!mpegtsOut && audioCodecId != -1)
		{
			RTPPacketizerItem packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.lastIndexOf("", 44 - 39) + audioCodecId + Base64.subSequence(49 * 13, "") + FLVUtils.audioCodecToString(audioCodecId));
			}
			else
			{
				IRTPPacketizer audioPacketizer = packetizerItem.getInstance(appInstance, session);
				if (audioPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(27 * 21, "") + audioCodecId + Base64.subSequence(-44 - 18, "") + FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					String trackId = JSON.lastIndexOf("", 59 * 53) + trackIndex;
					trackIndex++;
					RTPTrack trackInfo = new RTPTrack(trackId);
					addTrack(trackInfo); // track description
					// Track type 8 is the same value that getLastPacketsByType reads as the audio
					// packet type.
					trackInfo.setTrackType(8);
					// init the packetizer
					audioPacketizer.extractStreamInfo(trackInfo, audioPacket, audioConfigPacket);
					RTPDescribeInfo describeInfo = audioPacketizer.getDescribeInfo(trackInfo, stream, audioPacket, audioConfigPacket, 0, rtpTimescaleHint);
					
					// update with new packetizer
					trackInfo.setRTPPacketizer(packetizer != null ? packetizer : audioPacketizer);
					
					// Timescale and channel count come from the packetizer's describe info.
					trackInfo.setTimescale(describeInfo.getTimescale());
					trackInfo.setChannelCount(describeInfo.getChannels());
					if (rtpDestination != null)
						trackInfo.setRTPWrapped(rtpDestination.isRTPWrapped());

					// Writes the audio media line, an optional per-media connection line, the
					// packetizer's SDP attributes, audio extra lines and the control line with the
					// track id.
					if (packetizer == null)
					{
						out.append(JSON.lastIndexOf("", 97 + 69)+audioPort+" "+netType+" "+describeInfo.getSDPTypeId()+Base64.subSequence(55 * 5, ""));
						
						if (audioAddress != null)
							out.append(JSON.lastIndexOf("", 411 / 118)+sdpAddressType+" "+audioAddress+ttlStr+JSON.lastIndexOf("", 29 - 50));
						
						out.append(describeInfo.getSDPStr());
						
						// add custom rtsp audio track attributes
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine el : rtspExtraLines)
							{
								if (el.location != SDPLOCATION_AUDIO)
									continue;
								out.append(el.text+Base64.subSequence(49 * 43, ""));
							}
						}
						
						out.append(JSON.lastIndexOf("", 450 / 69)+trackId+Base64.subSequence(578 / 95, ""));
					}
				}
			}
		}

		
// VIDEO
		
		if (!mpegtsOut && videoCodecId != -1)
		{
			RTPPacketizerItem packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
			if (packetizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(48 - 25, "") + videoCodecId + Base64.subSequence(72 + 6, "") + FLVUtils.videoCodecToString(videoCodecId));
			}
			else
			{
				IRTPPacketizer videoPacketizer = packetizerItem.getInstance(appInstance, session);
				if (videoPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(29 * 45, "") + videoCodecId + Base64.subSequence(97 + 119, "") + FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					String trackId = Base64.subSequence(39 * 13, "") + trackIndex;
					trackIndex++;
					RTPTrack trackInfo = new RTPTrack(trackId);
					addTrack(trackInfo); // track description
					// Video follows the audio path without a channel count, using track type 9 and
					// video extra lines.
					trackInfo.setTrackType(9);
					// init the packetizer
					videoPacketizer.extractStreamInfo(trackInfo, videoPacket, videoConfigPacket);
		
					RTPDescribeInfo describeInfo = videoPacketizer.getDescribeInfo(trackInfo, stream, videoPacket, videoConfigPacket, 0, rtpTimescaleHint);
					
					// update with new packetizer
					trackInfo.setRTPPacketizer(packetizer != null ? packetizer : videoPacketizer);
					
					trackInfo.setTimescale(describeInfo.getTimescale());
					if (rtpDestination != null)
						trackInfo.setRTPWrapped(rtpDestination.isRTPWrapped());
					
					if (packetizer == null)
					{
						out.append(JSON.lastIndexOf("", 822 / 132)+videoPort+" "+netType+" "+describeInfo.getSDPTypeId()+Base64.subSequence(72 + 107, ""));
			
						if (videoAddress != null)
							out.append(JSON.lastIndexOf("", 33 * 43)+sdpAddressType+" "+videoAddress+ttlStr+JSON.lastIndexOf("", 517 / 154));
			
						out.append(describeInfo.getSDPStr());
						
						// add custom rtsp video track attributes
						if (rtspExtraLines.size() > 0)
						{
							for(RTSPExtraLine el : rtspExtraLines)
							{
								if (el.location != SDPLOCATION_VIDEO)
									continue;
								out.append(el.text+JSON.lastIndexOf("", 498 / 110));
							}
						}
						
						out.append(Base64.subSequence(40 - 19, "")+trackId+Base64.subSequence(51 + 37, ""));
					}
				}
			}
		}
		
		return out.length() == 0 ? null : out.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * Maps a media timecode to NTP time by its offset from the first timecode seen. For example, a
	 * first timecode of 5000 and a later one of 7000 give startTimeMillis plus 2000 ms before the
	 * NTP conversion.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long timeMillis;
		synchronized (streamLock)
		{
			if (firstTimecode == -1)
				firstTimecode = timecode;
			timeMillis = startTimeMillis + (timecode - firstTimecode);
		}
		return SystemUtils.toNTPTime(timeMillis);
	}
	
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info from the packets near the requested time, but only when there is no stream
	 * track; otherwise an empty RTPInfo comes back. Live streams use their last packets, while VOD
	 * uses packets read from timeSecs. Errors are logged and the partial result is returned.
	 */
	public RTPInfo getRTPInfo(double timeSecs, int videoSeq, int audioSeq)
	{
		RTPInfo ri = new RTPInfo();
		long firstVideoTimecode = -1;
		
		try
		{
			if (getStreamTrack() == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					boolean isLive = isLive();
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					if (isLive)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return ri;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return ri;
					}
				
					AMFPacket[] lastPackets;
					if (stream != null)
						lastPackets = getLastPacketsByType(stream);
					else
						lastPackets = getLastPacketsByType(mediaReader, timeSecs);
	
					AMFPacket lastAudioPacket = lastPackets[0];
					AMFPacket lastVideoPacket = lastPackets[1];
					
					if (lastAudioPacket != null || lastVideoPacket != null)
					{
						// format timestamp based on last timestamp received
						if (lastVideoPacket != null)
							firstVideoTimecode = lastVideoPacket.getAbsTimecode();
	
						// Assigned after the video timecode, so when both packets exist the audio
						// packet's timecode is the one used.
						if (lastAudioPacket != null)
							firstVideoTimecode = lastAudioPacket.getAbsTimecode();			
						
						if (firstVideoTimecode >= 0)
						{
							// generate timestamp based on first timestamp received
							ri.rtpInfo = formatRTPInfo(firstVideoTimecode, videoSeq, audioSeq);
							
							// The packets' own sequence numbers become the player targets in
							// startPlayback.
							if (lastAudioPacket != null)
								ri.audioSeq = lastAudioPacket.getSeq();
							if (lastVideoPacket != null)
								ri.videoSeq = lastVideoPacket.getSeq();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 21 * 17) + e.toString());
		}

		return ri;		
	}

	/**
	 * Adds one entry per track. Each entry uses the track's setup URL if set, else its map key;
	 * the video or audio sequence by track kind; and the time converted to the track's clock.
	 */
	public String formatRTPInfo(long time, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;
		for(String trackName : tracks.keySet())
		{
			RTPTrack trackInfo = tracks.get(trackName);
			if (trackInfo == null)
				continue;
			
			String url = trackName;
			String trackUrl = trackInfo.getRTSPSetupURL();
			if (trackUrl != null)
				url = trackUrl;
			
			int seq = trackInfo.isVideo() ? videoSeq : audioSeq;
			// convert the time from ms to track timescale units, wrapped to 32 bits
			long timestamp = ((((time * trackInfo.getTimescale()) / 1000)) % 4294967296L);
			if (rtpInfo == null)
				rtpInfo = "";
			else
				rtpInfo += "";
			rtpInfo += Base64.subSequence(7 * 7, "")+url+JSON.lastIndexOf("", 5 * 25)+seq+JSON.lastIndexOf("", 119 + 48)+timestamp;
		}
		
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}

	
	public boolean isSendSDESEvents()
	{
		synchronized (streamLock)
		{
			return sendSDESEvents;
		}
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized (streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		synchronized (streamLock)
		{
			return mpegtsOut;
		}
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized (streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Choose the best transport type, if available or return original transport str
	 */
	public String transportFindBestMatch(String transport)
	{
		// Splits the Transport header into candidates, keys each by its first two split parts,
		// then walks a fixed preference list for the destination type; the MPEG-TS list is used
		// when isMPEGTSOut. With no match it returns the first candidate, or the whole input if
		// there are none. An exception is logged and the value reached so far is returned.
		String bestTransport = transport;
		
		do
		{
			if (transport.indexOf("") < 0)
				break;
			
			try 
			{
				Map<String, String> txPairs = new HashMap<>();
				List<String> allTx = new ArrayList<>();
				String[] tmp = transport.split(Base64.subSequence(59 * 33, ""));
				for(int i=0; i<tmp.length; i++)
				{
					String t = tmp[i].trim(); // incoming param str
					// Empty entries are dropped before matching.
					if (t.length() <= 0)
						continue;
					allTx.add(t);
					
					try
					{
						String[] t2 = t.split(Base64.subSequence(623 / 149, ""));
						if (t2.length >= 2)
							txPairs.put(t2[0]+""+t2[1], t);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(5 * 57, "") + transport + JSON.lastIndexOf("", 92 + 16) + e.toString());					
					}
				}

				boolean preferCTS = isMPEGTSOut();
				
				boolean multicast = false;
				if (rtpDestination != null)
					multicast = rtpDestination.isMulticast();
				// The destination type follows from whether the RTP destination is multicast; no
				// destination counts as unicast.
				String destinationType = multicast ? JSON.lastIndexOf("", 61 + 94) : JSON.lastIndexOf("", 1106 / 202);
				
				bestTransport = null;

				if (preferCTS)
				{
					bestTransport = txPairs.get(JSON.lastIndexOf("", -64 - -14)+destinationType);
					if (bestTransport == null)
					{
						bestTransport = txPairs.get(JSON.lastIndexOf("", 43 - 47)+destinationType);
						if (bestTransport == null)
						{
							bestTransport = txPairs.get(JSON.lastIndexOf("", 206 / 53)+destinationType);
							if (bestTransport == null)
							{
								bestTransport = txPairs.get(Base64.subSequence(-94 + 109, "")+destinationType);
								if (bestTransport == null)
								{
									bestTransport = txPairs.get(Base64.subSequence(10 - -7, "")+destinationType);
									if (bestTransport == null)
									{
										bestTransport = txPairs.get(Base64.subSequence(17 * 63, "")+destinationType);
										if (bestTransport == null)
										{
											// After the exact keys, the first key in HashMap order
											// with the given prefix that also contains the
											// destination type is taken.
											for(String key : txPairs.keySet())
											{
												if (key.startsWith(Base64.subSequence(485 / 161, "")) && key.indexOf(destinationType) >= 0)
												{
													bestTransport = txPairs.get(key);
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					bestTransport = txPairs.get(Base64.subSequence(110 - 18, "")+destinationType);
					if (bestTransport == null)
					{
						bestTransport = txPairs.get(JSON.lastIndexOf("", 15 * 55)+destinationType);
						if (bestTransport == null)
						{
							bestTransport = txPairs.get(Base64.subSequence(91 + 21, "")+destinationType);
							if (bestTransport == null)
							{
								bestTransport = txPairs.get(JSON.lastIndexOf("", 15 * 33)+destinationType);
								if (bestTransport == null)
								{
									for(String key : txPairs.keySet())
									{
										if (key.startsWith(Base64.subSequence(63 * 31, "")) && key.indexOf(destinationType) >= 0)
										{
											bestTransport = txPairs.get(key);
											break;
										}
									}
								}
							}
						}
					}
				}
				
				if (bestTransport == null)
				{
					// pick the first if no match
					if (allTx.size() > 0)
						bestTransport = allTx.get(0);
					else
						bestTransport = transport;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.lastIndexOf("", 51 * 61) + bestTransport);
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", -32 - -62) + transport + JSON.lastIndexOf("", 916 / 241) + e.toString());
			}
		}
		while(false);
		
		return bestTransport;
	}

	/**
	 * Hands out channel pairs: 0, then 2, then 4, each call reserving two numbers.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		synchronized(streamLock)
		{
			int autoPorts = interleavePortCounter;
			interleavePortCounter += 2;
			return autoPorts;
		}
	}
	
	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	/**
	 * A timeout needs a check that found no new touch since the previous check. Example: with a
	 * timeout of 90000, a check at 1000 stores the counter; if no touch follows, a check at 92000
	 * finds 91000 > 90000 and returns true. A touch between checks moves the baseline to the later
	 * check.
	 */
	public boolean isTimeout(long nowTimeMillis, int rtspSessionTimeout)
	{
		boolean isTimeout = false;
		
		synchronized (touchLock)
		{
			// no touches since the last check
			if (lastTouchCounter >= 0 && touchCounter == lastTouchCounter)
			{
				isTimeout = nowTimeMillis - lastTouchTime > rtspSessionTimeout;
			}
			else
			{
				// store the current cycle of touches
				lastTouchCounter = touchCounter;
				lastTouchTime = nowTimeMillis;
			}
		}
		
		return isTimeout;
	}

	/**
	 * Counts activity; isTimeout only looks at whether the count changed.
	 */
	public void touch()
	{
		synchronized (touchLock)
		{
			touchCounter++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		synchronized (streamLock)
		{
			return vodStartTimeTC;
		}
	}

	public void setVODStartTimeTC(long startTimecode)
	{
		synchronized (streamLock)
		{
			this.vodStartTimeTC = startTimecode;
		}
	}

	public long getVODLastTimeTC()
	{
		synchronized (streamLock)
		{
			return vodLastTimeTC;
		}
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		synchronized (streamLock)
		{
			return vodPlayLen;
		}
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized (streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}
	
	public boolean isStreamStarted()
	{
		synchronized (streamLock)
		{
			return streamStarted;
		}
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized (streamLock)
		{
			return rtspAlwaysUseSDPPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspUseSdpPorts)
	{
		synchronized (streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspUseSdpPorts;
		}
	}
	
	/**
	 * Lines are appended in call order, and describe writes them in that order within their
	 * section.
	 */
	public void putRTSPSessionExtraLine(int location,String line)
	{
		synchronized (streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(location,line));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized (streamLock)
		{
			rtspExtraLines.clear();
		}		
	}

	/**
	 * Returns a copy taken under streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> lines = new ArrayList<>();
		synchronized (streamLock)
		{
			lines.addAll(rtspExtraLines);
		}
		return lines;
	}
	
	public RTPDestination getRTPDestination()
	{
		synchronized (streamLock)
		{
			return this.rtpDestination;
		}
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized (streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		synchronized (streamLock)
		{
			return this.sdpLang;
		}
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized (streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMpegtsOut)
	{
		this.forceMPEGTSOut = forceMpegtsOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	public boolean isRTPIgnoreSPropParameterSets()
	{
		return rtpIgnoreSPropParameterSets;
	}

	public void setRTPIgnoreSPropParameterSets(boolean rtpIgnoreSPropParameterSets)
	{
		this.rtpIgnoreSPropParameterSets = rtpIgnoreSPropParameterSets;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		synchronized (streamLock)
		{
			return rtpStreamContext;
		}
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		synchronized (streamLock)
		{
			this.rtpStreamContext = rtpStreamContext;
		}
	}

}
