/*
 * Holds the state of one RTP track of an RTPStream and carries its packets in both directions.
 * setup parses a client transport string into out ports, TTL, multicast and interleave choices. In
 * publish mode it then starts a depacketizer; otherwise it settles a destination or an input port
 * pair. bind opens RTP and RTCP ports wired to the two inner handlers, which feed incoming packets
 * to the depacketizer under the stream lock. Codec config, SPS/PPS and frame sizes come from the
 * track-info map. Media fields are guarded by the owning stream's lock, and the out port numbers
 * by the track itself.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method that synchronizes on stream.getStreamLock() or calls stream directly needs
 * setStream to have been called first. Several callers, such as the inner handlers, already hold
 * that lock when they reach code that takes it again. Java monitors are reentrant, so nesting on
 * the same lock does not deadlock.
 */
public class RTPTrack {
    
    public final static String STREAMINFO_SAMPLETYPE = "";
    public final static String STREAMINFO_TIMESCALE = "";
    public final static String STREAMINFO_CHANNELCOUNT = "";
    public final static String STREAMINFO_PARAMETERSETS = "";
    public final static String STREAMINFO_CLIPRECT = "";
    public final static String STREAMINFO_CONFIG = "";
    public final static String STREAMINFO_CONFIGURATION = "";
    
    public final static String STREAMINFO_PROFILELEVELID = "";
    public final static String STREAMINFO_SESSIONCONNECTIONDATA = ""; 
    public final static String STREAMINFO_AUXILIARYDATASIZELENGTH = "";
    public final static String STREAMINFO_CONSTANTSIZE = "";
    public final static String STREAMINFO_CONSTANTDURATION = "";
    public final static String STREAMINFO_MAXDISPLACEMENT = "";
    public final static String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "";
    public final static String STREAMINFO_SIZELENGTH = "";
    public final static String STREAMINFO_INDEXLENGTH = "";
    public final static String STREAMINFO_INDEXDELTALENGTH = "";
    public final static String STREAMINFO_CTSDELTALENGTH = "";
    public final static String STREAMINFO_DTSDELTALENGTH = "";
    public final static String STREAMINFO_RANDOMACCESSINDICATION = "";
    public final static String STREAMINFO_STREAMSTATEINDICATION = "";
    
    /**
     * Default for samplesPerFrame: 0x0400 is 1024 samples.
     */
    public static final int SAMPLES_PERFRAME = 0x0400;
    
    /**
     * 14 is the static RTP/AVP payload type for MPEG audio, while 96 and 97 lie in the dynamic
     * payload range 96–127.
     */
    public static final int RTPMAPTYPE_MP3 = 14;
    public static final int RTPMAPTYPE_H264 = 96;
    public static final int RTPMAPTYPE_AAC = 97; 

    
	/**
	 * Inbound RTP path, registered on the RTP port in bind or as an interleave handler in
	 * attachToWMSSession. It is a non-static inner class, so rtpDePacketizer below is the
	 * enclosing track's field, not read through the track reference.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track=null;
		

		public HandleRTPMessage(RTPTrack track)
		{
			this.track=track;
		}
		
        /**
         * Touches the stream and dispatches to the depacketizer while holding the stream lock,
         * then updates the session and media counters outside it. It takes the lock again only if
         * the media stream has direct messages to flush.
         */
        public void handleMessage(SocketAddress addr,byte[] data,int offset,int size)
        {
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
		 		// Refreshes the stream's activity so it is not treated as idle while packets keep
		 		// arriving.
		 		rtpStream.touch();
		 		
		 		// dispatch to the depacketizer
				if(rtpDePacketizer != null)
				{
					// Until setup creates a depacketizer in publish mode, or after shutdown clears
					// it, incoming packets are counted but not decoded.
					rtpDePacketizer.handleRTPPacket(addr, track, data, offset, size);
				}
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(size, 1);

			IMediaStream mediaStream = rtpStream.getStream();
			if(mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(size, 1);
				// Assumes the published IMediaStream is a MediaStream; any other implementation
				// would throw ClassCastException here.
				if(((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
        }    	
    }
	
	/**
	 * Same flow as HandleRTPMessage, except that packets go to handleRTCPPacket. It is bound to
	 * the RTCP port or to the odd interleave channel.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
        public void handleMessage(SocketAddress addr,byte[] data,int offset,int size)
        {
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
		 		rtpStream.touch();

		 		// dispatch to the depacketizer
				if(rtpDePacketizer != null)
				{
					rtpDePacketizer.handleRTCPPacket(addr, track, data, offset, size);
				}
			}
			
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(size, 1);

			IMediaStream mediaStream = rtpStream.getStream();
			if(mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(size, 1);
				if(((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
    }
	
	private String trackId = Base64.subSequence(5 * 17, "");
	private RTPStream stream = null;
	/**
	 * Free-form per-track attributes keyed by the STREAMINFO_* style names. Every read and write
	 * goes through the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * 0 marks a whole-stream track, 8 audio and 9 video, as tested by isStreamTrack, isAudio and
	 * isVideo.
	 */
	private int trackType = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Both handlers are created once per track and reused across bind/unbind cycles.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private IRTPDePacketizer rtpDePacketizer = null;
	private String rtpDePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	
	
	/**
	 * True when RTP and RTCP travel over the RTSP connection. In that case rtpOutPortNum and
	 * rtcpOutPortNum hold channel numbers rather than UDP ports, and bind opens no sockets.
	 */
	private boolean interleaved = false;
	/**
	 * Set only when setup picked the interleave channels itself. getTransportStr then reports them
	 * back to the client.
	 */
	private boolean autoAllocatedInterleave = false;
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> pps = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Passed to the depacketizer side. setup sets it true only for RTSP publishing that binds to a
	 * multicast address without interleaving.
	 */
	private boolean waitForFirstEnd = true;

	private String host = null;
	private String outHost = null;
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;
	private int bitrate = -1;
	/**
	 * True means the next write failure is logged. After one log it turns false so repeated
	 * failures stay quiet until bind sets it again.
	 */
	private boolean rtpWriteErrorLogged = true;
	private boolean rtcpWriteErrorLogged = true;
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * Out numbers are the peer's ports (or interleave channels), and in numbers are the local UDP
	 * ports bound here. In ports are normally a pair with RTCP at RTP+1.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	private boolean rtcp = true;
	/**
	 * When false, the packetizer is told in bind to send payload without RTP wrapping; setup sets
	 * this only for MPEG-TS output.
	 */
	private boolean rtpWrapped = true;
	
	/**
	 * True once setup accepts the stream's preset RTPDestination. bind then skips opening ports,
	 * and getTransportStr reports the destination instead of local ports.
	 */
	private boolean destinationAssigned = false;
	private String rtspSetupURL = null;
	
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	private IRTPPacketizer rtpPacketizer = null;
	/**
	 * Makes the profile/level warnings in getProfileLevelIdBytes fire only on the first successful
	 * decode. Nothing in this class sets it back to true.
	 */
	private boolean profileLevelIdPending = true;
	
	/**
	 * Both default to -1; they are only stored and returned here.
	 */
	private long rtpInfoSeq = -1;
	private long rtpInfoNTPTime = -1;
	
	/**
	 * The field initializer for trackId is overwritten here. Each track draws its own SSRC from
	 * the shared generator.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}
	
	//TODO: not thread safe
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public RTPStream getStream()
	{
		return stream;
	}
	
	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}
	
	public String getOutHost()
	{
		// A track-level value set by setOutHost wins; otherwise the stream's out host is used.
		return outHost == null ? stream.getOutHost() : outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		// Falls back to the stream host when no track host has been set, for example before
		// extractCodecConfigFromTrackInfo reads a destination.
		return host == null ? stream.getHost() : host;
	}
	
	//TODO: not thread safe
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean isStreamTrack()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 0;
		}
	}
	
	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 8;
		}
	}
	
	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 9;
		}
	}
	
	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType;
		}
	}
	
	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}
	
	/**
	 * Copies the keys under the lock, so callers can iterate the result while other threads add
	 * entries.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> trackInfoKeys = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			trackInfoKeys.addAll(trackInfo.keySet());
		}
		return trackInfoKeys;
	}
	
	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(key, value);
		}
	}
	
	public String getTrackInfo(String key)
	{
		String value = null;
		synchronized(stream.getStreamLock())
		{
			value = trackInfo.get(key);
		}
		return value;
	}
	
	/**
	 * Returns -1 when no media stream is attached yet. The id comes from the published media
	 * stream, not from this track.
	 */
	public int getVideoCodecId()
	{	
		int codecId = -1;
		
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream != null)
		{
			codecId = mediaStream.getPublishVideoCodecId();
		}
		
		return codecId;
	}
	
	public int getAudioCodecId()
	{
		int codecId = -1;
		
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream != null)
		{
			codecId = mediaStream.getPublishAudioCodecId();
		}
		
		return codecId;
	}
	
	/**
	 * Parses codecConfig with the video codec id and copies the frame and display sizes. Nothing
	 * changes for non-video tracks, for a null config, or when parsing returns null.
	 */
	private final void updateFrameSizeFromCodecConfig()
	{
		if(isVideo())
		{
			byte[] codecConfig = this.codecConfig;
			if(codecConfig != null)
			{
				// Parsing runs outside the lock on a local copy of the reference; only the four
				// assignments below are locked.
				ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				if(codecConfigInfo != null)
				{
					synchronized(stream.getStreamLock())
					{
						frameWidth = codecConfigInfo.getFrameWidth();
						frameHeight = codecConfigInfo.getFrameHeight();
						displayWidth = codecConfigInfo.getDisplayWidth();
						displayHeight = codecConfigInfo.getDisplayHeight();						
					}
				}
			}
		}
	}
	
	/**
	 * Sizes are filled lazily from the codec config the first time one reads as 0 or less. For
	 * example, displayWidth 0 with frameWidth 1280 after the refresh returns 1280.
	 */
	public int getDisplayWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if(displayWidth <= 0)
			{
				updateFrameSizeFromCodecConfig();
			}
			
			return displayWidth > 0 ? displayWidth : frameWidth;
		}
	}

	/**
	 * Returns 0 if neither a setter nor the codec config has supplied a width.
	 */
	public int getFrameWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if(frameWidth <= 0)
			{
				updateFrameSizeFromCodecConfig();
			}
			
			return frameWidth;
		}
	}
	
	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if(displayHeight <= 0)
			{
				updateFrameSizeFromCodecConfig();
			}

			return displayHeight > 0 ? displayHeight : frameHeight;
		}
	}

	public int getFrameHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if(frameHeight <= 0)
			{
				updateFrameSizeFromCodecConfig();
			}

			return frameHeight;
		}
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}
		
	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}
	
	/**
	 * True as soon as any config is stored, even one that setCodecConfig could not split into
	 * SPS/PPS.
	 */
	public boolean isCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return this.codecConfig != null;
		}
	}
	
	public byte[] getSPS()
	{
		byte[] sps = null;
		synchronized(stream.getStreamLock())
		{
			sps = this.sps;
		}
		return sps;
	}
	
	public List<byte[]> getPPS()
	{
		List<byte[]> pps = null;
		synchronized(stream.getStreamLock())
		{
			pps =  this.pps;
		}
		return pps;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] codecConfig = null;
		synchronized(stream.getStreamLock())
		{
			codecConfig = this.codecConfig;
		}
		return codecConfig;
	}
	
	/**
	 * Stores the config and rebuilds sps and pps from it as an avcC record. A null config, or one
	 * breakApartAVCC rejects, leaves both null.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			// Clearing first stops an earlier config's parameter sets from outliving a replaced or
			// rejected one.
			pps = null;
			sps = null;
			if(this.codecConfig != null)
			{
				H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if(h264CodecConfigParts != null)
				{
					pps = h264CodecConfigParts.ppss;
					sps = h264CodecConfigParts.sps;
				}
			}
		}
	}
	
	/**
	 * Reads a hex string from track info and decodes it. Returns null when the key is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		String configHex = getTrackInfo(Base64.subSequence(862 / 254, ""));
		if(configHex != null)
		{
			configBytes = BufferUtils.decodeHexString(configHex);
		}
		return configBytes;
	}
	
	/**
	 * Decodes the hex profile-level-id from track info unless the stream is set to ignore it. A
	 * missing stream counts as not ignoring. A decode error yields null.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;
		String profileLevelIdStr = getTrackInfo(JSON.lastIndexOf("", 37 - 51));
		RTPStream rtpStream = this.getStream();
		boolean profileLevelIdPresent = rtpStream == null ? true : !rtpStream.isRTPIgnoreProfileLevelId();
		
		if(profileLevelIdPresent && profileLevelIdStr != null)
		{
			try
			{
				profileLevelIdStr = profileLevelIdStr.replace("", "").replace("", "");
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelIdStr);						
			}
			catch(Exception e)
			{
				profileLevelIdBytes = null;
			}
			
			if(profileLevelIdBytes != null)
			{ 
				// For three bytes, byte 0 is profile_idc and byte 2 level_idc. For example 42 E0
				// 1F gives profile 66 and level 31, each checked by H264Utils and warned about if
				// invalid.
				if(profileLevelIdPending)
				{
					profileLevelIdPending = false;
					if(profileLevelIdBytes.length == 3)
					{
						int profileIdc = profileLevelIdBytes[0] & 0xff;
						int levelIdc = profileLevelIdBytes[2] & 0xff;
						boolean validProfile = H264Utils.isValidProfile(profileIdc);
						boolean validLevel = H264Utils.isValidLevel(levelIdc);
						
						if(!validProfile)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(25 * 37, "")+profileIdc+Base64.subSequence(267 / 51, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
						}
						
						if(!validLevel)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(336 / 77, "")+levelIdc+Base64.subSequence(688 / 194, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
						}
					}
					else
					{
						// Any length other than three is only warned about; the bytes are still
						// returned.
						WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(62 + 84, "")+BufferUtils.encodeHexString(profileLevelIdBytes));
					}
				}
			}
		}
		
		return profileLevelIdBytes;
	}
	
	/**
	 * Rebuilds codec config from track info. For video it comes from base64 parameter sets, and
	 * for audio from a base64 or hex value. It also reads a destination host, TTL and address
	 * count from client setup info, falling back to the stream's info.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfig = null;
		byte[] sps = null;
		List<byte[]> pps = null;
		
		if(isVideo())
		{
			// Get avcC configuration record in byte array
			if(codecConfig == null)
			{
				String sprop_parameter_sets = getTrackInfo(JSON.lastIndexOf("", 109 + 86));
				if(this.getStream().isRTPIgnoreSPropParameterSets())
					sprop_parameter_sets = null;

				if(sprop_parameter_sets != null)
				{
					int ppsFound = 0;
					String[] nals = sprop_parameter_sets.split(JSON.lastIndexOf("", -42 - 47));
					for(int i=0; i<nals.length; i++)
					{
						// Each non-empty part is base64-decoded. The NAL type is the low five bits
						// of the first byte: 0x67 & 0x1F = 7 (SPS) and 0x68 & 0x1F = 8 (PPS).
						if(nals[i].trim().length() > 0)
						{
							byte[] nal = Base64.decode(nals[i].trim());
							if(nal != null)
							{
								// When several SPS NALs appear the last one wins, while every PPS
								// is kept in arrival order.
								int nalUnitType = (nal[0] & 0x1F);
								if(nalUnitType == H264Utils.NALTYPE_SPS)
								{
									sps = nal;
								}
								else if(nalUnitType == H264Utils.NALTYPE_PPS)
								{
									if(pps == null)
									{
										pps = new ArrayList<byte[]>();
									}
									pps.add(nal);
									ppsFound++;
								}
							}
						}
					}

					// An avcC record needs one SPS and at least one PPS. If formatting throws, the
					// warning is logged and the stored config is left as it was.
					if(sps != null && ppsFound > 0)
					{
						try
						{
							codecConfig = RTPUtils.formatH264CodecConfig(sps, pps, this.getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.lastIndexOf("", 25 - 21) + e.toString());
						}
					}
					else
					{
						// These warnings fire when the parameter sets are incomplete.
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(-7 - -10, ""));
						if (pps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(600 / 100, ""));
						else if (pps.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence(-7 - -51, ""));
					}
				}
			}
		}
		else if(isAudio())
		{
			// codec config from a base64 track info value
			{
				// The base64 record is used only when the encoding value matches. A hex value read
				// afterwards replaces it if both exist.
				String encoding = getTrackInfo(JSON.lastIndexOf("", 837 / 216));
				if(encoding != null)
				{
					if(encoding.equalsIgnoreCase(JSON.lastIndexOf("", -36 - -29)))
					{
						String configRecordStr = getTrackInfo(JSON.lastIndexOf("", -46 - -57));
						if(configRecordStr != null)
						{
							codecConfig = Base64.decode(configRecordStr);
						}
					}
				}
			}
		
			// codec config from a hex track info value
			String configStr = getTrackInfo(Base64.subSequence(-22 - 32, ""));
			if(configStr != null)
			{
				codecConfig = BufferUtils.decodeHexString(configStr);
			}
			
		}

		// A null result keeps any config already stored, so a track without usable info keeps an
		// earlier setCodecConfig value.
		if(codecConfig != null)
			this.codecConfig = codecConfig;
		
		// Unlike codecConfig, video sps and pps are always overwritten, even with null when no
		// parameter sets were found.
		if(isVideo())
		{
			this.sps = sps;
			this.pps = pps;
		}
		
		String clientSetupInfo = getTrackInfo(JSON.lastIndexOf("", 3 + 20));
		
		// Track-level setup info wins over the stream-level value.
		if(clientSetupInfo == null)
			clientSetupInfo = this.getStream().getStreamInfo(Base64.subSequence(39 * 49, ""));

		if(clientSetupInfo != null)
		{
			String addr[] = clientSetupInfo.split(Base64.subSequence(27 * 53, ""));
			// The destination is the third field; shorter values leave host, TTL and address count
			// unchanged.
			if(addr.length >= 3)
			{
				String[] destinationParts = null;
				String destination = addr[2];
				// The destination parts are host, then TTL, then address count. An unparseable or
				// negative TTL or count keeps the previous value, and the TTL applies to both RTP
				// and RTCP.
				if(destination.indexOf("") >= 0) 
				{
					destinationParts = destination.split("");
					if(destinationParts.length > 0) 
						this.host = destinationParts[0];
					if(destinationParts.length > 1) 
					{
						int ttl = -1;
						try{ ttl = Integer.parseInt(destinationParts[1]); } catch (Exception e) {}
						if(ttl >= 0) this.rtpTTL = this.rtcpTTL = ttl;
					}
					if(destinationParts.length > 2) 
					{
						int addrCount = -1;
						try{ addrCount = Integer.parseInt(destinationParts[2]); } catch (Exception e) {}
						if(addrCount >= 0) this.rtpAddressCount = this.rtcpAddressCount = addrCount;
					}
				} 
				else
				{
					this.host = destination;
				}
			}
		}
	}
	
	
	/**
	 * Out port numbers are guarded by the track monitor, unlike the media fields, which use the
	 * stream lock.
	 */
	public int getRTPOutPortNum()
	{
		synchronized(this)
		{
			return rtpOutPortNum;
		}
	}
	
	public void setRTPOutPortNum(int rtpOutPortNum)
	{
		synchronized(this)
		{
			this.rtpOutPortNum = rtpOutPortNum;
		}
	}
	
	public int getRTCPOutPortNum()
	{
		synchronized(this)
		{
			return rtcpOutPortNum;
		}
	}
	
	public void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		synchronized(this)
		{
			this.rtcpOutPortNum = rtcpOutPortNum;
		}
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if(vhost != null)
			return vhost.getRTPContext();
		return null;
	}
	
	/**
	 * Opens RTP and RTCP ports unless a destination was assigned or the track is interleaved. In
	 * those cases it only pushes rtpWrapped to the packetizer and resets the error-log flags.
	 * Existing ports are rebound rather than recreated.
	 */
	public void bind()
	{
		IRTPPacketizer rtpPacketizer = this.getRTPPacketizer();
		if(rtpPacketizer != null)
		{
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		}
		
		if(!destinationAssigned && !interleaved)
		{			
			String bindHost = getBindAddress();
			int rtpBindPortNum = rtpInPortNum;
			
			String outHost = getOutHost();
			
			if(outHost == null)
				outHost = this.getRTPStream().getOutHost();
			
			boolean isBindInMulticast = false;

			// Publishing receives on the bind address, while other modes send to the out host.
			// Whichever applies decides whether the port joins multicast.
			if(this.getRTPStream().isModePublish())
			{
				isBindInMulticast = NetworkUtils.isAddressMulticast(bindHost);
			}
			else
			{
				isBindInMulticast = NetworkUtils.isAddressMulticast(outHost);
			}
			
			if(!isBindInMulticast)
			{
				// Unicast without a preset in-port takes a pair from the context. For example,
				// 6970 puts RTCP on 6971. Multicast keeps the given port, even -1.
				if(rtpBindPortNum < 0)
				{
					rtpBindPortNum = this.rtpInPortNum = this.getRTPContext().acquireUDPPortPair();
					rtcpInPortNum = rtpBindPortNum + 1;
				}
			}
			
			// Mode 1 when publishing, 2 otherwise, passed through to RTPPort.bind.
			int bindMode = this.getRTPStream().isModePublish() ? 1 : 2;
			
			if(rtpPort == null)
			{
				rtpPort = new RTPPort(bindHost, rtpBindPortNum, outHost, rtpOutPortNum, isBindInMulticast);
				rtpPort.setTrack(this);					
			}
			if(rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(bindMode);
			}
			
			// RTCP is skipped when setup saw only one client port and turned it off.
			if(isRTCP())
			{
				if(rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindHost, rtcpInPortNum, outHost, rtcpOutPortNum, isBindInMulticast);
					rtcpPort.setTrack(this);
				}
				if(rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(bindMode);
				}
			}
		}

		// reset logs from previous session
		rtpWriteErrorLogged = true;
		rtcpWriteErrorLogged = true;
	}
	
	/**
	 * Shuts the ports down and returns the in-port numbers to the context, then marks them -1 so a
	 * later bind or addPorts acquires fresh ones.
	 */
	public void unbind()
	{
		if(rtpPort != null)
		{
			rtpPort.shutdown();
		}
		rtpPort = null;

		if(rtcpPort != null)
		{
			rtcpPort.shutdown();
		}
		rtcpPort = null;

		if(rtpInPortNum > 0)
		{
			RTPContext rtpContext = getRTPContext();
		
			// An even RTP port with RTCP directly above it is released as one pair. Otherwise each
			// number is released on its own.
			if(rtpInPortNum % 2 == 0 && rtpInPortNum+1 == rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(rtpInPortNum);
				rtpContext.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	
	/**
	 * Unbinds first so no packet reaches the depacketizer during its own shutdown. The status
	 * argument is not used here.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		
		if(rtpDePacketizer != null)
		{
			rtpDePacketizer.shutdown(this);
		}
		rtpDePacketizer = null;
	}
	
	/**
	 * Multicast destinations and non-RTSP streams bind to the track host. Unicast RTSP binds to
	 * the stream's RTSP bind IP.
	 */
	private final String getBindAddress()
	{
		String bindHost = null;
		boolean isMulticast = false;
		
		// Check for the destined address that has been set for this track
		String trackDestination = getHost();
		
		if(trackDestination != null && trackDestination.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(trackDestination);
		
		if(isMulticast || !stream.isRTSP())
			bindHost = getHost();
		else
			bindHost = stream.getRTSPBindIpAddress();
		
		return bindHost;
	}
	
	/**
	 * Acquires a pair only when neither in-port is set. For example, setup zeroes both, and an
	 * acquired 7000 then yields RTCP 7001.
	 */
	public void addPorts()
	{
		if(rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			int rtpPort = this.getRTPContext().acquireUDPPortPair();
			
			rtpInPortNum = rtpPort;
			rtcpInPortNum = rtpPort + 1;
		}
	}
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Registers the handlers on the session keyed by interleave channel, so packets on
	 * rtpOutPortNum and rtcpOutPortNum reach this track. Nothing is registered for UDP tracks.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		if(interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	/**
	 * Clears every interleave handler on the session, not only this track's two.
	 */
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * With forceBind true no binding happens here.
	 */
	public void record(RTPRequestStatus status, boolean forceBind)
	{
		if(!forceBind)
			bind();
	}
	
	public void play(RTPRequestStatus status, boolean forceBind)
	{
		if(!forceBind)
			bind();
	}

	/**
	 * Does nothing for this track.
	 */
	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String sampleType = null;
		synchronized(stream.getStreamLock())
		{
			sampleType = this.sampleType;
		}
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}
	 
	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Unlike unbind, this drops the port references without shutting them down or releasing their
	 * numbers.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}
	
	/**
	 * Parses the client transport, then sets up the receive side (publish) or destination and
	 * ports (otherwise) under the stream lock. Errors in that second stage are swallowed; errors
	 * in parsing are logged.
	 */
	public void setup(RTPRequestStatus status, String transport)
	{
		try
		{
			String bestTransport = null;
			String[] transParts = null;
			boolean useMulticast = false;
			
			if(transport != null)
			{
				// The stream narrows the client's offer first. Only the first field, if non-empty,
				// becomes bestTransport.
				transport = getRTPStream().transportFindBestMatch(transport);
				transParts = transport.split(Base64.subSequence(37 + 72, ""));
				for(int i=0; i<transParts.length; i++)
				{
					String transPart = transParts[i].trim();
					if(transPart.length() > 0)
					{
						if(i == 0)
							bestTransport = transPart;
						
						if(transPart.startsWith(Base64.subSequence(19 - 2, "")))
						{
							useMulticast = true;
						}
						else if(transPart.startsWith(Base64.subSequence(70 + 95, "")))
						{
							useMulticast = false;
						}
						else if(transPart.startsWith(JSON.lastIndexOf("", 7 * 41)))
						{
							// The client-port value is cut before any trailing parameter, then
							// split into a range. Two numbers set the RTP and RTCP out ports, and
							// one number sets RTP and disables RTCP.
							int pos = transPart.indexOf("");
							if(pos >= 0)
								transPart = transPart.substring(0, pos);
							pos = transPart.indexOf("");
							if(pos < 0)
								pos = transPart.indexOf("");
							if(pos >= 0)
							{
								String portNums[] = transPart.substring(pos+1).split(Base64.subSequence(90 - 62, ""));
								if(portNums.length >= 2)
								{
									try{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										rtcpOutPortNum = Integer.parseInt(portNums[1]);
									}catch (Exception e) {}
								}
								else if(portNums.length >= 1)
								{
									try{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										setRTCP(false);
									}catch (Exception e) {}
								}
							}
						}
						else if(transPart.startsWith(JSON.lastIndexOf("", 45 * 15)))
						{
							int pos = transPart.indexOf("");
							if(pos >= 0)
							{
								transPart = transPart.substring(pos+1);
								int ttl = -1;
								try{ ttl = Integer.parseInt(transPart); } catch (Exception e) {}
								// A TTL of 0 or less, or one that fails to parse, is ignored.
								if(ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if(transPart.startsWith(Base64.subSequence(30 + 40, "")))
						{
							// An interleave field sets interleaved even if its channel numbers
							// fail to parse, and parses channels the same way as client ports.
							interleaved = true;
							int pos = transPart.indexOf("");
							if(pos < 0)
								pos = transPart.indexOf("");
							if(pos >= 0)
							{
								String portNums[] = transPart.substring(pos+1).split(JSON.lastIndexOf("", 10 - 23));
								if(portNums.length >= 2)
								{
									try{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										rtcpOutPortNum = Integer.parseInt(portNums[1]);
									}catch (Exception e) {}
								}
								else if(portNums.length >= 1)
								{
									try{
										rtpOutPortNum = Integer.parseInt(portNums[0]);
										setRTCP(false);
									}catch (Exception e) {}
								}
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();

			try
			{
				synchronized(stream.getStreamLock())
				{
					// Publishing looks up the depacketizer by the name that announce resolved. A
					// missing entry is logged and leaves rtpDePacketizer unset, so packets are
					// then only counted.
					if(getRTPStream().isModePublish())
					{
						RTPDePacketizerItem rtpDePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(rtpDePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if (this.getStream().isRTSP() || this.getStream().isRTSPPull())
						{
							boolean isBindInMulticast = false;
							String bindHost = getBindAddress();
							if(bindHost != null)
								isBindInMulticast = NetworkUtils.isAddressMulticast(bindHost);
							
							// For RTSP or RTSP pull, the track waits for a first end only when it
							// binds to multicast without interleaving.
							setWaitForFirstEnd(!isInterleaved() && isBindInMulticast);
						}
						
						if(rtpDePacketizerItem != null)
						{
							rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, rtpDePacketizerItem, appInstance);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(JSON.lastIndexOf("", 986 / 233) + getSampleType() + "");
						}
					
						if(rtpDePacketizer != null)
						{
							rtpDePacketizer.startup(this);
						}
					}
					else
					{
						if(bestTransport != null)
						{
							RTPStream stream = getRTPStream();
							RTPDestination dest = stream.getRTPDestination();
							if(dest == null)
							{
							}
							else
							{
								// A preset stream destination is used only if its multicast
								// setting matches the client's request. A mismatch discards it
								// from the stream so this and later tracks fall back to normal
								// setup.
								if(useMulticast == dest.isMulticast())
								{
									destinationAssigned = true;
									if(dest.isMulticast())
									{
										this.getRTPPort().setTTL(dest.getTTL());									
										this.getRTCPPort().setTTL(dest.getTTL());
									}
								}
								else
								{
									stream.setRTPDestination(null);
								}
							}
							
							if(this.destinationAssigned == false)
							{
								// For MPEG-TS output the transport prefix decides whether packets
								// keep RTP wrapping.
								if(stream.isMPEGTSOut())
								{
									if(bestTransport.startsWith(Base64.subSequence(24 + 44, "")))
									{
										rtpWrapped = false;
									}
									else if(bestTransport.startsWith(Base64.subSequence(-53 - -31, "")))
									{
										rtpWrapped = true;
									}
								}
								// A matching suffix without explicit channels makes the stream
								// allocate interleave channels. For example, base 4 gives RTP
								// channel 4 and RTCP channel 5.
								if(bestTransport.endsWith(JSON.lastIndexOf("", -3 - 39)) && !interleaved)
								{
									int interleaveBaseIdx = getRTPStream().getAutoAllocateInterleavePorts();
									
									interleaved = true;
									autoAllocatedInterleave = true;
									rtpOutPortNum = interleaveBaseIdx;
									rtcpOutPortNum = interleaveBaseIdx+1;
								}
							}
						}
					}
					
					// Without a destination or interleaving, UDP in-ports are needed. Unicast RTSP
					// zeroes them unless SDP ports are forced, so that addPorts takes a fresh
					// pair.
					if(!destinationAssigned && !interleaved)
					{
						boolean isMulticast = false;

						// Check for the destined address that has been set for this track
						String trackDestination = getHost();
						
						if(trackDestination != null && trackDestination.length() > 0)
							isMulticast = NetworkUtils.isAddressMulticast(trackDestination);

						// clear the input ports so addPorts acquires a fresh pair
						if(!isMulticast && this.stream.isRTSP())
							if(!stream.isRTSPAlwaysUseSDPPorts())
							{
								this.rtpInPortNum = 0;
								this.rtcpInPortNum = 0;
							}
						
						addPorts();
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(-57 - 38, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}
	
	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer rtpDePacketizer = null;
		synchronized(stream.getStreamLock())
		{
			rtpDePacketizer = this.rtpDePacketizer;
		}
		return rtpDePacketizer;
	}
	
	public String getRTPDePacketizerName()
	{
		String rtpDePacketizerName = null;
		synchronized(stream.getStreamLock())
		{
			rtpDePacketizerName = this.rtpDePacketizerName;
		}
		return rtpDePacketizerName;
	}
	
	public void setRTPDePacketizerName(String rtpDePacketizerName)
	{
		this.rtpDePacketizerName = rtpDePacketizerName;
	}
	
	/**
	 * Resolves a depacketizer name from the RTP context if none was set. Failure sets status 461,
	 * the RTSP Unsupported Transport code.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if(rtpDePacketizerName == null)
				rtpDePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			
			if(rtpDePacketizerName == null)
			{
				RTSPStatics.setStatus(status, 461, Base64.subSequence(-37 - -26, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 27 * 61) + e.toString());
		}
	}

	/**
	 * Builds the Transport reply value from the best match. It adds the destination, allocated
	 * interleave channels or local host and in-ports, plus an SSRC suffix when playing.
	 */
	public String getTransportStr(String requestTranport)
	{
		String transport = null;
		
		RTPStream rtpStream = this.getRTPStream();
		
		transport = rtpStream.transportFindBestMatch(requestTranport);
		
		String ssrcStr = "";
		// Only play mode reports an SSRC, written as uppercase hex; for example 0x1A2B3C4D gives
		// 1A2B3C4D.
		if(rtpStream.getMode() == RTPStream.MODE_PLAY)
		{
			ssrcStr = Long.toHexString(this.getSSRC());
			while(ssrcStr.length() < 8) ssrcStr = ""+ssrcStr;
			ssrcStr = ssrcStr.toUpperCase();
			ssrcStr = JSON.lastIndexOf("", 82 - 22)+ssrcStr;
		}
				
		if(this.destinationAssigned)
		{
			RTPDestination destination = rtpStream.getRTPDestination();
			if(destination != null)
			{
				String host = "";
				int port = -1;

				// A whole-stream destination gives one host and port; otherwise the video or audio
				// pair is chosen by track type. The RTCP port is reported as port+1.
				if(destination.isStream())
				{
					host = destination.getHost();
					port = destination.getStreamPort();
				}
				else if(isVideo())
				{
					//video
					host = destination.getVideoHost();
					port = destination.getVideoPort();
				}
				else
				{
					//audio
					host = destination.getAudioHost();
					port = destination.getAudioPort();
				}
				transport += JSON.lastIndexOf("", -48 - 36) + host + JSON.lastIndexOf("", 331 / 107) + port + "" + (port+1) + JSON.lastIndexOf("", 57 * 21) + destination.getTTL() + ssrcStr;
			}
		}
		else if(autoAllocatedInterleave)
		{
			// The RTCP channel is appended only when RTCP is enabled.
			transport += Base64.subSequence(35 + 56, "")+this.rtpOutPortNum+(this.isRTCP() ? ""+this.rtcpOutPortNum : "")+ssrcStr;
		}
		else if(interleaved)
		{
			
		}
		else
		{
			// Prefers the RTSP connection IP and falls back to the track host when it is null or
			// equals the special value.
			String trackHost = this.getStream().getRTSPConnectionIpAddress();

			if(trackHost == null)
				trackHost = getHost();
			else if(trackHost.equals(JSON.lastIndexOf("", 28 + 61)))
				trackHost = getHost();
			
			transport += Base64.subSequence(53 * 41, "") + trackHost + JSON.lastIndexOf("", 5 * 63) + this.getRTPInPortNum()+(this.isRTCP() ? ""+this.getRTCPInPortNum() : "")+ssrcStr;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(JSON.lastIndexOf("", 418 / 88) + transport);

		return transport;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		boolean isInterleaved;
		synchronized(stream.getStreamLock())
		{
			isInterleaved = this.interleaved;
		}
		return isInterleaved;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	/**
	 * Read by the depacketizer side; setup is the only caller here.
	 */
	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long ts)
	{
		this.stream.checkSendMetadata(ts, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getMMapType()
	{
		return mMapType;
	}
	
	public void setMMapType(int mapType)
	{
		this.mMapType = mapType;
	}
	
	/**
	 * Positive MPEG-TS audio or video bitrates from the stream override the stored value. For
	 * example, a stored 128000 with a stream audio bitrate of 96000 returns 96000 for audio.
	 */
	public int getBitrate()
	{
		int bitrate = this.bitrate;

		
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			if(isAudio())
			{
				int mpegtsAudioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if(mpegtsAudioBitrate > 0)
					bitrate = mpegtsAudioBitrate;
			}
			else if(isVideo())
			{
				int mpegtsVideoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if(mpegtsVideoBitrate > 0)
					bitrate = mpegtsVideoBitrate;
			}
		}
		
		return bitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Built once, from the stream's out host and the RTP out port, as soon as that port is
	 * positive. Later port changes do not rebuild the cached address.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if(rtpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTPOutPortNum();
			if(port > 0)
				rtpOutAddress = new InetSocketAddress(host, port);
		}
		
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if(rtcpOutAddress == null)
		{
			String host = getRTPStream().getOutHost();
			int port = getRTCPOutPortNum();
			if(port > 0)
				rtcpOutAddress = new InetSocketAddress(host, port);
		}
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved data goes onto the given stream with a 4-byte header; UDP data goes to the
	 * cached out address through the RTP port. Counters are bumped in both cases, even after a
	 * failed write.
	 */
	public void sendRTPMessage(OutputStream outputStream,byte[] data,int offset,int size)
	{
		if(interleaved)
		{
			try{
				byte[] rtpIntHeader = new byte[4];
				
				rtpIntHeader[0] = '$';
				// The channel is masked to seven bits, so 130 & 0x7F = 2. The length goes into
				// bytes 2 and 3.
				rtpIntHeader[1] = (byte)(rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, rtpIntHeader, 2, 2);
				
				outputStream.write(rtpIntHeader, 0, rtpIntHeader.length);
				outputStream.write(data, offset, size);
			}catch (Exception e) 
			{
				if(rtpWriteErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.subSequence(-31 - 58, "")+e.toString());
				rtpWriteErrorLogged = false;						
			}
		}
		else
		{
			InetSocketAddress rtpOutAddress = getRTPOutAddress();
			if(rtpOutAddress != null)
			{
				// When no out address exists yet (port 0 or less) nothing is sent, though the
				// counters below still count the bytes.
				getRTPPort().sendResponse(data, offset, size, rtpOutAddress);
			}
		}
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size, 1);
		IMediaStream mediaStream = this.stream.getStream();
		if(mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(size, 1);
	}
	
	/**
	 * Same framing as sendRTPMessage on the RTCP channel. Returns bytes written only for a
	 * successful interleaved write (header plus payload, for example 4 + 52 = 56), and 0
	 * otherwise.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] data, int offset, int size)
	{
		int sz = 0;
		if(interleaved)
		{
			try{
				byte[] rtcpIntHeader = new byte[4];

				rtcpIntHeader[0] = '$';
				rtcpIntHeader[1] = (byte)(rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(size, rtcpIntHeader, 2, 2);
				
				outputStream.write(rtcpIntHeader, 0, rtcpIntHeader.length);
				outputStream.write(data, offset, size);
				
				sz += rtcpIntHeader.length+size;
			}catch (Exception e)
			{
				if(rtcpWriteErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(JSON.lastIndexOf("", -2 - -45)+e.toString());
						rtcpWriteErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtcpOutAddress = getRTCPOutAddress();
			if(rtcpOutAddress != null)
				getRTCPPort().sendResponse(data, offset, size, rtcpOutAddress);
		}
		this.stream.getSession().getIOPerformanceCounter().incrementMessagesOut(size, 1);
		IMediaStream mediaStream = this.stream.getStream();
		if(mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(size, 1);
		
		return sz;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}
	
	/**
	 * Turned off by setup when the client offers a single port; this stops bind from opening an
	 * RTCP port and getTransportStr from listing one.
	 */
	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	/**
	 * Silently ignored when there is no stream or no media stream yet.
	 */
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		RTPStream stream = getRTPStream();
		if(stream != null)
		{
			IMediaStream mediaStream = stream.getStream();
			if(mediaStream != null)
			{
				mediaStream.setPublishVideoCodecId(publishVideoCodecId);
			}
		}
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		RTPStream stream = getRTPStream();
		if(stream != null)
		{
			IMediaStream mediaStream = stream.getStream();
			if(mediaStream != null)
			{
				mediaStream.setPublishAudioCodecId(publishAudioCodecId);
			}
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}
	
	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
	
	public long getRTPInfoSeq()
	{
		return rtpInfoSeq;
	}
	
	public void setRTPInfoSeq(long rtpInfoSeq)
	{
		this.rtpInfoSeq = rtpInfoSeq;
	}
	
	public long getRTPInfoNTPTime()
	{
		return rtpInfoNTPTime;
	}
	
	public void setRTPInfoNTPTime(long rtpInfoNTPTime)
	{
		this.rtpInfoNTPTime = rtpInfoNTPTime;
	}
}
