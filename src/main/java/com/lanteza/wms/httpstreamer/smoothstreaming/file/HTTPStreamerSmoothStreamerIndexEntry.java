/*
 * Describes one stream of a Smooth Streaming index: its name, extension and bitrate label, whether
 * it has video and/or audio, codec and media info, fragment maps, bitrates, play window and
 * PlayReady settings. open() builds a disconnected media stream and asks MediaReaderFactory for a
 * reader named from the extension. If that reader is a Smooth Streaming reader, open() configures
 * and opens it and hands it this entry; only then is the reader published under mediaReaderLock.
 * getAudioFragment and getVideoFragment read through that reader under the same lock, and close()
 * releases it. Until open succeeds, or after close, both fetch methods return null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;
	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;

	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	
	protected int entryType = 9;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
	
	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader, which open, close, isOpen and both fragment fetchers read
	 * or replace.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index = 0;
	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;
	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;	
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected String vodTranscodeNGRP = null;
	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}
	
	/**
	 * Entries match only when both name and extension are equal; a null name or extension on this
	 * entry never matches, and idx must not be null.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry idx)
	{
		if (streamName == null)
			return false;
		if (streamExt == null)
			return false;
		
		return (streamName.equals(idx.streamName) && streamExt.equals(idx.streamExt));
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Closes the base reader and clears both references under the lock, so isOpen turns false and
	 * the fragment fetchers return null from then on.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (baseReader != null)
				{
					try
					{
						baseReader.close();
					}
					catch (Exception e)
					{}
				}
				
				// Cleared even when the reader's own close threw, because that exception is
				// swallowed just above.
				baseReader = null;
				mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.lastIndexOf("", 27 - 52)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * True only after open has stored a reader, which happens only when the factory returned a
	 * Smooth Streaming reader.
	 */
	public boolean isOpen()
	{
		synchronized (mediaReaderLock)
		{
			return mediaReader!=null;
		}
	}
	
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothStreamingMediaMajorVersion, int smoothStreamingMediaMinorVersion)
	{
		try
		{
			String smStreamName = getStreamName();
			String smStreamExt = getStreamExt();
			MediaStreamMap streamMap = appInstance.getStreams();
			// A MediaStreamDisconnected is initialised against the application's stream map with
			// empty properties, giving the reader a stream that carries this entry's name,
			// extension and HTTP session.
			stream = new MediaStreamDisconnected();
			stream.init(streamMap, 0, new WMSProperties());
			stream.setName(smStreamName, null, smStreamExt, null, 0.0, -1.0, 1);

			stream.setHTTPStreamerSession(httpSession);
			
			// The reader name is this entry's extension followed by a fixed suffix, and it decides
			// which reader the factory returns.
			String mediaReaderName = this.streamExt+Base64.subSequence(117 + 101, "");
			IMediaReader baseMediaReader = null;
			IMediaReaderSmoothStreamer mediaReader = null;
			
			baseMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
			// A null reader, or one of another type, leaves this entry without a reader, and the
			// check further down then clears its media flags.
			if (baseMediaReader != null && baseMediaReader instanceof IMediaReaderSmoothStreamer)
			{
				String contentPath = appInstance.getStreamStoragePath();
				mediaReader = (IMediaReaderSmoothStreamer)baseMediaReader;
				// The media flags, version numbers and session are set on the reader before init
				// and open are called.
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(smoothStreamingMediaMajorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(smoothStreamingMediaMinorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				mediaReader.init(appInstance, stream, mediaReaderName, contentPath, smStreamName);
				mediaReader.open(contentPath, smStreamName);
				// The bitrate and codec fields checked below are read after the reader has been
				// handed this entry.
				mediaReader.indexEntry(this);
				
				TranscoderVODSession vodTranscodeSession = httpSession.getTranscoderVODSession();
				if (vodTranscodeSession != null)
				{
					// Only tracks with a positive bitrate are passed to the VOD transcoder
					// session; the default of zero skips a track.
					if (entryBitrateAudio > 0)
						vodTranscodeSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					
					if (entryBitrateVideo > 0)
						vodTranscodeSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);					
				}

				// The references are stored only after every setup step has returned, so an
				// exception earlier leaves the entry closed and no other caller sees a half-set-up
				// reader.
				synchronized (mediaReaderLock)
				{
					this.baseReader = baseMediaReader;
					this.mediaReader = mediaReader;
				}
			}
			
			boolean hasReader = false;
			synchronized (mediaReaderLock)
			{
				hasReader = this.mediaReader != null;
			}
			
			// Without a reader, both media flags are cleared so the entry reports neither an audio
			// nor a video track.
			if (!hasReader)
			{
				setVideo(false);
				setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.lastIndexOf("", 119 - 55)+e.toString());
			e.printStackTrace();
		}		
	}

	// Returns the first fragment without its last 8 bytes
	private final PacketFragmentList skipFragmentHeader(PacketFragmentList pfl)
	{
		// Only the first fragment is used and any later ones are dropped; a first fragment of 8
		// bytes or fewer gives an empty list. Example: offset 100 and length 500 give one fragment
		// at offset 100 with length 492, sharing the same buffer.
		PacketFragmentList fpfl = new PacketFragmentList();
		
		List<IPacketFragment> fs = pfl.getFragments();
		if (fs.size() > 0)
		{
			IPacketFragment f = fs.get(0);
			if (f.getLen() > 8)
				fpfl.addPacketFragment(new PacketFragment(f.getBuffer(), f.getOffset(), f.getLen()-8));
		}
		
		return fpfl;
	}
	
	/**
	 * Returns null when no reader is open or the reader gives nothing. When demuxed is true, the
	 * result is cut down by skipFragmentHeader. The reader call runs inside the lock so close
	 * cannot clear the reader mid-call; the trimming runs outside it.
	 */
	public PacketFragmentList getAudioFragment(long blockStartPTS, int segmentDur, boolean demuxed)
	{
		PacketFragmentList packets = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				packets = mediaReader.getAudioFragment(this, blockStartPTS, segmentDur);
		}
		
		if (packets != null && demuxed)
			return skipFragmentHeader(packets);
		
		return packets;		
	}

	/**
	 * Works the same way as getAudioFragment, but asks the reader for the video fragment at
	 * blockStartPTS.
	 */
	public PacketFragmentList getVideoFragment(long blockStartPTS, int segmentDur, boolean demuxed)
	{
		PacketFragmentList packets = null;
		synchronized (mediaReaderLock)
		{
			if (mediaReader != null)
				packets = mediaReader.getVideoFragment(this, blockStartPTS, segmentDur);
		}
		
		if (packets != null && demuxed)
			return skipFragmentHeader(packets);
		
		return packets;		
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so getPlaylistBitrate returns either null or a non-empty
	 * value.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
}
