/*
 * Plays an MP4/QuickTime file as a timed series of FLV style packets for a media stream. init
 * creates the file readers, and open parses the movie atoms through QTUtils, then initTracks picks
 * the tracks and builds an H264Cursor, and readMetadata builds an onMetaData packet. writePackets
 * reads samples in cursor order through readCurrentSample, which emits a codec config packet first
 * whenever the sample description changes. The RTMP variant of writePackets then encodes those
 * packets as chunked RTMP messages or WOWZ frames. Cursor and track state are guarded by lock,
 * which is the stream itself once init has run.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads MP4/QuickTime files (H.264 video, AAC/MP3/AC-3/Speex audio, AMF or text data tracks):
 * parses the movie with QTUtils and plays the samples of one video, one audio and one data track
 * in time order as FLV style packets.
 */
public class MediaReaderH264 implements IMediaReader
{
	/**
	 * Marks a track whose codec is not recognized or that is absent; such tracks are dropped from
	 * the cursor.
	 */
	public static final int CODEC_NONE = -1;

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor for open, close, seek, position and write calls; init replaces it with the stream,
	 * so this reader and other users of the same stream object share one monitor.
	 */
	protected Object lock = new Object();
	protected MediaReaderItem mediaReaderItem = null;
	protected String streamName = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "mp4";
	/**
	 * Class name handed to RandomAccessReaderFactory for all three readers; setProperties can
	 * override it.
	 */
	protected String randomAccessReaderClass = "com.lanteza.io.DirectRandomAccessReader";
	protected String randomAccessReadOptimizerClass = null;

	// reader of the movie atoms and the sample tables
	protected IRandomAccessReader metaFileStream = null;
	// reader of the sample data
	protected IRandomAccessReader videoFileStream = null;
	// reader of the sample tables that are loaded on demand (indexBufferSize > 0)
	protected IRandomAccessReader indexFileStream = null;

	protected QTMediaContainer container = null;
	protected QTParseContext parseContext = null;
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor constructor in initTracks, so a change takes effect only on the
	 * next open.
	 */
	protected int cursorType = 0;

	/**
	 * Indexes among tracks of the same kind (video, audio or data), not among all tracks of the
	 * movie; set from the mp4*TrackIndex properties.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	protected boolean parseVideoTrack = true;
	protected boolean parseAudioTrack = true;
	/**
	 * When above zero, init creates indexFileStream and the parse context loads sample tables
	 * through it in buffers of this size; at zero no index reader exists.
	 */
	protected int indexBufferSize = 0;

	/**
	 * FLV codec ids from getVideoCodec and getAudioCodec; they select the first byte of each
	 * packet and the codec names in the metadata.
	 */
	protected int videoCodec = CODEC_NONE;
	protected int audioCodec = CODEC_NONE;

	/**
	 * Milliseconds of the longest played video or audio track, -1 while closed.
	 */
	protected long duration = -1;
	/**
	 * File size in bytes read at open; used for the bitrate in the metadata.
	 */
	protected long length = 0;
	protected List metaData = null;
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	protected IQTDataDataToAMF dataDataToAMFHandler = null;
	protected boolean errorReported = false;

	// data track sample that holds the onMetaData event (not played), -1 for none
	protected long onMetadataSample = -1;

	// timed text (captions) of the file
	protected boolean captionsEnabled = false;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = null;

	/**
	 * Sample description index of the last config packet sent per track; -1 forces the config to
	 * be sent again before the next sample, which is why every reposition resets it.
	 */
	protected long lastVideoSampleDesc = -1;
	protected long lastAudioSampleDesc = -1;
	/**
	 * Holds one RTMP chunk header without its cid bits: 3 timecode, 3 size, 1 type and 4 stream id
	 * bytes after the first byte, 12 bytes in the largest (fmt 0) case.
	 */
	protected byte[] workBuffer = new byte[12];
	// timecode of the last data packet written on the event channel, -1 for none
	private long lastEventTC = -1;

	public MediaReaderH264()
	{
	}

	/**
	 * Reads the reader class names, index buffer size and track indexes; it must run before init
	 * and open, since those values are only used there.
	 */
	public void setProperties(WMSProperties properties)
	{
		if (properties == null)
			return;
		randomAccessReaderClass = properties.getPropertyStr("randomAccessReaderClass", randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr("randomAccessReadOptimizerClass", randomAccessReadOptimizerClass);
		indexBufferSize = properties.getPropertyInt("mp4IndexBufferSize", indexBufferSize);
		trackIndexVideo = properties.getPropertyInt("mp4VideoTrackIndex", trackIndexVideo);
		trackIndexAudio = properties.getPropertyInt("mp4AudioTrackIndex", trackIndexAudio);
		trackIndexData = properties.getPropertyInt("mp4DataTrackIndex", trackIndexData);
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * Builds three independent readers on the same file, one for atoms, one for sample data and,
	 * if indexBufferSize is set, one for sample tables; nothing is opened until open.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream == null ? this.lock : stream;
		this.streamName = streamName;
		this.basePath = basePath;
		this.mediaName = mediaName;

		// A file extension from the media reader item overrides the default of mp4.
		if (mediaReaderItem != null && mediaReaderItem.getFileExtension() != null)
			mediaExtension = mediaReaderItem.getFileExtension();
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		if (indexBufferSize > 0)
			indexFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

	/**
	 * Any earlier file is closed first. A parse failure is logged once: errorReported is cleared
	 * only after a parse succeeds, so repeated failing opens log a single error.
	 */
	public void open(String streamName, String srcStr)
	{
		synchronized (lock)
		{
			if (isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
				if (indexFileStream != null)
					indexFileStream.open();
				// The length is taken before parsing because the container parser needs it as the
				// end of the top level atoms.
				length = metaFileStream.length();

				parseContext = new QTParseContext();
				parseContext.setIndexFilePtr(indexFileStream);
				parseContext.setIndexBufferSize(indexBufferSize);
				parseContext.setParseVideoTrack(parseVideoTrack);
				parseContext.setParseAudioTrack(parseAudioTrack);
				if (stream != null)
					parseContext.setClientId(stream.getClientId());

				metaFileStream.seek(0);
				container = QTUtils.parseQTMediaContainer(metaFileStream, length, parseContext);
				errorReported = false;

				// initTracks must run before readMetadata, because the metadata uses the codecs
				// and the duration it sets.
				initTracks();
				readMetadata();
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.open[" + getPath() + "]: " + e.toString());
				errorReported = true;
			}
		}
	}

	/**
	 * Picks the codecs of the played tracks and creates the cursor.
	 */
	protected void initTracks()
	{
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = moov.getDataTrack(trackIndexData);

		videoCodec = getVideoCodec(videoTrack);
		audioCodec = getAudioCodec(audioTrack);
		if (videoCodec == CODEC_NONE)
			videoTrack = null;
		if (audioCodec == CODEC_NONE)
			audioTrack = null;

		cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, cursorType);
		lastVideoSampleDesc = -1;
		lastAudioSampleDesc = -1;

		long maxDuration = 0;
		for (int i = 0; i < moov.getTrakCount(); i++)
		{
			QTAtomtrak trak = moov.getTrak(i);
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getTimescale() <= 0)
				continue;
			if (trak != videoTrack && trak != audioTrack)
				continue;
			long trakDuration = trak.getMdiaAtom().getDuration() * 1000L / trak.getMdiaAtom().getTimescale();
			maxDuration = Math.max(maxDuration, trakDuration);
		}
		duration = maxDuration;
	}

	/**
	 * Walks trak, mdia, minf, stbl and returns null as soon as a level is missing, so callers only
	 * need one null check.
	 */
	protected static QTAtomstbl getStbl(QTAtomtrak trak)
	{
		if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
			return null;
		return trak.getMdiaAtom().getMinfAtom().getStblAtom();
	}

	/**
	 * FLV codec id of the video track: 7 H.264.
	 */
	protected int getVideoCodec(QTAtomtrak trak)
	{
		QTAtomstbl stbl = getStbl(trak);
		if (stbl == null)
			return CODEC_NONE;
		if (stbl.getAVCCData() != null)
			return 7;
		return CODEC_NONE;
	}

	/**
	 * FLV codec id of the audio track: 10 AAC, 2 MP3, 1 AC-3, 11 Speex.
	 */
	protected int getAudioCodec(QTAtomtrak trak)
	{
		QTAtomstbl stbl = getStbl(trak);
		if (stbl == null)
			return CODEC_NONE;
		ESDSData esds = stbl.getESDSData();
		if (esds != null)
		{
			if (esds.objecType == 0x6B || esds.objecType == 0x69)
				return 2;
			return 10;
		}
		if (stbl.getDAC3Data() != null || stbl.getDEC3Data() != null)
			return 1;
		for (String dataType : stbl.getDataTypes())
		{
			String type = dataType.toLowerCase();
			if (type.equals(".mp3"))
				return 2;
			if (type.equals("spex"))
				return 11;
			if (type.equals("mp4a"))
				return 10;
		}
		return CODEC_NONE;
	}

	/**
	 * The AVC decoder configuration record of the video sample description.
	 */
	public byte[] getVideoCodecConfig(long sampleDesc)
	{
		QTAtomstbl stbl = getStbl(container == null ? null : container.getMoovAtom().getVideoTrack(trackIndexVideo));
		if (stbl == null)
			return null;
		AVCCData avcc = stbl.getAVCCData((int) sampleDesc);
		return avcc == null ? null : avcc.getAvccBytes();
	}

	/**
	 * The decoder specific info (AAC AudioSpecificConfig) of the audio sample description.
	 */
	public byte[] getAudioCodecConfig(long sampleDesc)
	{
		QTAtomstbl stbl = getStbl(container == null ? null : container.getMoovAtom().getAudioTrack(trackIndexAudio));
		if (stbl == null)
			return null;
		ESDSData esds = stbl.getESDSData((int) sampleDesc);
		return esds == null ? null : esds.getSpecData();
	}

	/**
	 * The data track helpers return 0, null, an empty string or -1 when no file is open.
	 */
	public int getTrackCountData()
	{
		return container == null ? 0 : container.getMoovAtom().getDataTrackCount();
	}

	public QTAtomtrak getTrackDataAtom(int index)
	{
		return container == null ? null : container.getMoovAtom().getDataTrack(index);
	}

	public String getTrackLanguageData(int index)
	{
		return container == null ? "" : container.getMoovAtom().getDataTrackLanguage(index);
	}

	public int getTrackDataTrackId(int index)
	{
		QTAtomtrak trak = getTrackDataAtom(index);
		return trak == null ? -1 : trak.getTrackId();
	}

	/**
	 * Builds one onMetaData AMF list from the played tracks and stores it serialized as the only
	 * element of metaData. The bitrate is bytes * 8 / milliseconds, which is kilobits per second:
	 * a 5,000,000 byte file of 10,000 ms gives 4000. It is left out when the length or duration is
	 * zero, so it never divides by zero.
	 */
	protected void readMetadata()
	{
		metaData = new ArrayList();
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);

		AMFDataObj rtmpMetadata = new AMFDataObj();
		rtmpMetadata.put("duration", new AMFDataItem(duration / 1000.0));
		QTAtomstbl videoStbl = getStbl(videoTrack);
		if (videoStbl != null && videoCodec != CODEC_NONE)
		{
			rtmpMetadata.put("videocodecid", new AMFDataItem("avc1"));
			rtmpMetadata.put("width", new AMFDataItem(videoStbl.getDisplayWidth()));
			rtmpMetadata.put("height", new AMFDataItem(videoStbl.getDisplayHeight()));
			rtmpMetadata.put("frameWidth", new AMFDataItem(videoStbl.getFrameWidth()));
			rtmpMetadata.put("frameHeight", new AMFDataItem(videoStbl.getFrameHeight()));
			if (videoStbl.getFrameRate() > 0.0)
				rtmpMetadata.put("videoframerate", new AMFDataItem(videoStbl.getFrameRate()));
			AVCCData avcc = videoStbl.getAVCCData();
			if (avcc != null)
			{
				rtmpMetadata.put("avcprofile", new AMFDataItem(avcc.getAvcProfile()));
				rtmpMetadata.put("avclevel", new AMFDataItem(avcc.getAvcLevel()));
			}
		}
		QTAtomstbl audioStbl = getStbl(audioTrack);
		if (audioStbl != null && audioCodec != CODEC_NONE)
		{
			// Maps the FLV codec id back to the sample entry name; any id other than 10, 2 or 1 is
			// written as spex.
			rtmpMetadata.put("audiocodecid", new AMFDataItem(audioCodec == 10 ? "mp4a" : (audioCodec == 2 ? ".mp3" : (audioCodec == 1 ? "ac-3" : "spex"))));
			// The audio media timescale is reported as the sample rate.
			rtmpMetadata.put("audiosamplerate", new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
			rtmpMetadata.put("audiochannels", new AMFDataItem(audioStbl.getAudioChannels()));
		}
		if (length > 0 && duration > 0)
			rtmpMetadata.put("bitrate", new AMFDataItem((length * 8) / duration));

		AMFDataList metaInfo = new AMFDataList();
		metaInfo.add(new AMFDataItem("onMetaData"));
		metaInfo.add(rtmpMetadata);
		metaData.add(ByteBuffer.wrap(metaInfo.serialize()));
	}

	/**
	 * Each reader is closed in its own try so a failure on the meta reader does not leave the data
	 * and index readers open; state is then reset so isOpen, getDuration and getLength report a
	 * closed reader.
	 */
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (metaFileStream != null && metaFileStream.isOpen())
					metaFileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.close[" + getPath() + "]: " + e.toString());
			}
			try
			{
				if (videoFileStream != null && videoFileStream.isOpen())
					videoFileStream.close();
				if (indexFileStream != null && indexFileStream.isOpen())
					indexFileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.close[" + getPath() + "]: " + e.toString());
			}
			if (cursor != null)
				cursor.close();
			cursor = null;
			container = null;
			duration = -1;
			length = 0;
			videoCodec = CODEC_NONE;
			audioCodec = CODEC_NONE;
		}
	}

	/**
	 * Openness follows the meta reader only.
	 */
	public boolean isOpen()
	{
		return metaFileStream != null && metaFileStream.isOpen();
	}

	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Sets all three track cursors back to sample 0 and clears the last sample descriptions so the
	 * codec configs are sent again before the first samples.
	 */
	public void rewind()
	{
		synchronized (lock)
		{
			if (cursor == null)
				return;
			cursor.setVideoSample(0);
			cursor.setAudioSample(0);
			cursor.setDataSample(0);
			lastVideoSampleDesc = -1;
			lastAudioSampleDesc = -1;
		}
	}

	/**
	 * Seeks to the video key frame at or before the time (in milliseconds), and the audio and
	 * data samples at that key frame's time. Without video the audio sample at the time is used.
	 */
	public PlaylistSeekResult seek(long offset, int flags)
	{
		synchronized (lock)
		{
			if (cursor == null)
				return null;
			if (offset < 0)
				offset = 0;

			long resultTC = offset;
			long videoSample = -1;
			if (!cursor.isAtVideoEnd() || cursor.getVideoSampleCount() > 0)
			{
				videoSample = cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(offset));
				long keySample = cursor.videoFindKeySample(videoSample, -1);
				if (keySample >= 0)
					videoSample = keySample;
				resultTC = cursor.videoTimecodeToTimeMillis(cursor.videoSampleToTimecode(videoSample));
			}
			long audioSample = cursor.getAudioSampleCount() > 0 ? cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(resultTC)) : -1;
			long dataSample = cursor.getDataSampleValid(0) ? cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(resultTC)) : -1;

			H264StreamPosition position = new H264StreamPosition(audioSample, videoSample, dataSample);
			PlaylistSeekResult seekResult = new PlaylistSeekResult(flags);
			seekResult.setResults(position, resultTC, videoSample >= 0 ? 9 : 8, 0);
			seekResult.setVideoStreamPos(videoSample >= 0 ? position : null);
			return seekResult;
		}
	}

	/**
	 * A track at its end is saved as -1, so a position of a fully played file reports isValid
	 * false.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		synchronized (lock)
		{
			if (cursor == null)
				return new H264StreamPosition();
			return new H264StreamPosition(cursor.isAtAudioEnd() ? -1 : cursor.getAudioSample(), cursor.isAtVideoEnd() ? -1 : cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
		}
	}

	/**
	 * Positions of other reader types are ignored. Resetting the last sample descriptions makes
	 * the next video and audio samples be preceded by their config packets.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		synchronized (lock)
		{
			if (cursor == null || !(streamPos instanceof H264StreamPosition))
				return;
			H264StreamPosition position = (H264StreamPosition) streamPos;
			cursor.setVideoSample(position.getVideoSample());
			cursor.setAudioSample(position.getAudioSample());
			cursor.setDataSample(position.getDataSample());
			lastVideoSampleDesc = -1;
			lastAudioSampleDesc = -1;
		}
	}

	/**
	 * The key frame, zero length packet and last packet rewrite hooks write nothing and report 0
	 * bytes.
	 */
	public int rewriteLastPacket(int protocolId, long maxTC, boolean isPlaylist, IMediaStream stream, OutputStream out, AMFObj lastAMFToSend, PlaylistCursor cursor, long[] audioVideoTotals, FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	public void startPlayback()
	{
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfEventObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings, boolean resetTimecode)
	{
		return 0;
	}

	public int sendZeroLengthPacket(int protocolId, int sourceId, boolean isPlaylist, IMediaStream stream, OutputStream out, AMFObj lastAMFToSend, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, boolean seekResetSendBytes)
	{
		return 0;
	}

	/**
	 * The first byte of the FLV packet of the cursor's current sample: frame type and codec for
	 * video, codec, rate, size and channels for audio.
	 */
	protected byte getFirstByte(H264Cursor cursor)
	{
		switch (cursor.getCurrentType())
		{
		case H264Cursor.TYPE_VIDEO:
			return (byte) ((cursor.isKeyFrame() ? 0x10 : 0x20) | (videoCodec & 0x0F));
		case H264Cursor.TYPE_AUDIO:
			switch (audioCodec)
			{
			case 10:
				return (byte) 0xAF;
			case 2:
				return (byte) 0x2F;
			case 11:
				return (byte) 0xB6;
			default:
				return (byte) (((audioCodec & 0x0F) << 4) | 0x0F);
			}
		}
		return 0;
	}

	/**
	 * Reads the current sample of the cursor into a packet (with the codec config packet first
	 * when the sample description changes) and moves the cursor on.
	 */
	protected void readCurrentSample(List<AMFPacket> packets)
	{
		int type = cursor.getCurrentType();
		long timecode = cursor.getTimeMillis();
		long size = cursor.getSize();
		long fileLoc = cursor.getFileLoc();
		long sampleDesc = cursor.getSampleDesc();
		long sample = cursor.getSample();

		// The upper bound keeps data.length + 5 within int range for the video packet allocation.
		if (fileLoc >= 0 && size > 0 && size < Integer.MAX_VALUE - 5)
		{
			byte[] data = new byte[(int) size];
			// Seek and read must happen together; locking the reader keeps another thread from
			// moving its position between them.
			synchronized (videoFileStream)
			{
				videoFileStream.seek(fileLoc);
				videoFileStream.read(data, 0, data.length);
			}

			AMFPacket packet = null;
			if (type == H264Cursor.TYPE_VIDEO)
			{
				if (lastVideoSampleDesc != sampleDesc)
				{
					byte[] config = getVideoCodecConfig(sampleDesc);
					if (config != null)
					{
						// A video config packet is a key frame header byte 0x17 followed by the
						// avcC record from byte 5, at the timecode of the sample it precedes.
						AMFPacket configPacket = new AMFPacket(9, 0, config.length + 5);
						byte[] buf = configPacket.getData();
						buf[0] = 0x17;
						System.arraycopy(config, 0, buf, 5, config.length);
						configPacket.setAbsTimecode(timecode);
						packets.add(configPacket);
					}
					lastVideoSampleDesc = sampleDesc;
				}
				// Composition time offset written as 24-bit big-endian in bytes 2 to 4 after the
				// NAL unit marker 1: an offset of 40 ms gives 00 00 28.
				int cts = cursor.getCTTSMillis();
				packet = new AMFPacket(9, 0, data.length + 5);
				byte[] buf = packet.getData();
				buf[0] = getFirstByte(cursor);
				buf[1] = 1;
				buf[2] = (byte) ((cts >> 16) & 0xFF);
				buf[3] = (byte) ((cts >> 8) & 0xFF);
				buf[4] = (byte) (cts & 0xFF);
				System.arraycopy(data, 0, buf, 5, data.length);
			}
			else if (type == H264Cursor.TYPE_AUDIO)
			{
				// Only AAC gets the two byte header with config packets (0xAF 0, then 0xAF 1 for
				// raw frames); other audio codecs get the one byte header and no config.
				if (audioCodec == 10)
				{
					if (lastAudioSampleDesc != sampleDesc)
					{
						byte[] config = getAudioCodecConfig(sampleDesc);
						if (config != null)
						{
							AMFPacket configPacket = new AMFPacket(8, 0, config.length + 2);
							byte[] buf = configPacket.getData();
							buf[0] = (byte) 0xAF;
							buf[1] = 0;
							System.arraycopy(config, 0, buf, 2, config.length);
							configPacket.setAbsTimecode(timecode);
							packets.add(configPacket);
						}
						lastAudioSampleDesc = sampleDesc;
					}
					packet = new AMFPacket(8, 0, data.length + 2);
					byte[] buf = packet.getData();
					buf[0] = getFirstByte(cursor);
					buf[1] = 1;
					System.arraycopy(data, 0, buf, 2, data.length);
				}
				else
				{
					packet = new AMFPacket(8, 0, data.length + 1);
					byte[] buf = packet.getData();
					buf[0] = getFirstByte(cursor);
					System.arraycopy(data, 0, buf, 1, data.length);
				}
			}
			else if (type == H264Cursor.TYPE_DATA && sample != onMetadataSample)
			{
				// The sample bytes are sent as AMF unless a handler returns a converted packet; a
				// null from the handler keeps the original bytes.
				byte[] amf = data;
				if (dataDataToAMFHandler != null)
				{
					byte[] converted = dataDataToAMFHandler.dataDataToAMF(sample, container.getMoovAtom().getDataTrack(trackIndexData), data, 0, data.length);
					if (converted != null)
						amf = converted;
				}
				packet = new AMFPacket(18, 0, amf.length);
				System.arraycopy(amf, 0, packet.getData(), 0, amf.length);
			}

			if (packet != null)
			{
				packet.setAbsTimecode(timecode);
				packets.add(packet);
			}
		}

		cursor.moveNextSample();
	}

	/**
	 * Fills the list with packets from the current position. With a maxTC of 0 it stops after the
	 * first sample that yields packets; otherwise it reads until the last timecode, offset by the
	 * playlist cursor's start offset, reaches maxTC. Here cursor is the playlist cursor parameter
	 * and this.cursor is the file's H264Cursor. Errors are logged and the packets read so far are
	 * kept.
	 */
	public int writePackets(List<AMFPacket> amfPacketList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		long maxTC = writeControl.getMaxTC();
		synchronized (lock)
		{
			if (this.cursor == null || this.cursor.isAtEnd())
			{
				writeResults.setHitEnd(true);
				return totalSize;
			}

			try
			{
				int packetCount = 0;
				while (!this.cursor.isAtEnd() && !cursor.isBreakLoop())
				{
					List<AMFPacket> packets = new ArrayList<AMFPacket>();
					readCurrentSample(packets);
					for (AMFPacket packet : packets)
					{
						// Timecodes are shifted by the playlist item's start offset so several
						// files play on one continuous timeline.
						long tc = packet.getAbsTimecode() + cursor.getStartTCOffset();
						packet.setAbsTimecode(tc);
						amfPacketList.add(packet);
						totalSize += packet.getSize();
						audioVideoTotals[0] += packet.getSize();
						audioVideoTotals[1]++;
						packetCount++;
						// Per type counters are updated only for packets whose type equals the
						// H264Cursor type constants; any other packet is counted as data.
						if (packet.getType() == H264Cursor.TYPE_VIDEO)
						{
							cursor.setLastVideoTC(tc);
							cursor.incVideoPacketCount();
							writeResults.incVideoPackets();
						}
						else if (packet.getType() == H264Cursor.TYPE_AUDIO)
						{
							cursor.setLastAudioTC(tc);
							cursor.incAudioPacketCount();
							writeResults.incAudioPackets();
						}
						else
							cursor.incDataPacketCount();
						cursor.setLastTC(tc);
						writeResults.setLastTC(tc);
					}

					if (maxTC == 0)
					{
						if (packetCount > 0)
							break;
					}
					else if (cursor.getLastTC() >= maxTC)
						break;
				}

				if (this.cursor.isAtEnd())
					writeResults.setHitEnd(true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.writePackets[" + getPath() + "]: " + e.toString());
			}
		}
		writeResults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Reads packets with the list form of writePackets, then writes each on the channel of its
	 * kind. A timecode is relative to the previous packet on that channel unless the channel is
	 * new, has no previous timecode, or would go backwards; for example video at 1000 then 1040 is
	 * written as a relative 40, but 1040 then 500 is written as an absolute 500. resetTimecode
	 * forces every timecode to 0.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfEventObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] audioVideoTotals, FastPlaySettings fastPlaySettings, boolean resetTimecode)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long lastAudioTC = cursor.getLastAudioTC();
		long lastVideoTC = cursor.getLastVideoTC();
		// Data channel timecodes live in lastEventTC across calls because the playlist cursor only
		// stores audio and video timecodes.
		long lastDataTC = lastEventTC;
		// A scratch totals array is passed so the packets are counted only as they are written
		// below.
		writePackets(packets, cursor, writeControl, writeResults, new long[2], fastPlaySettings);

		int totalSize = 0;
		try
		{
			for (AMFPacket packet : packets)
			{
				AMFObj amfObj;
				long lastTC;
				if (packet.getType() == H264Cursor.TYPE_VIDEO)
				{
					amfObj = amfObjVideo;
					lastTC = lastVideoTC;
					lastVideoTC = packet.getAbsTimecode();
				}
				else if (packet.getType() == H264Cursor.TYPE_AUDIO)
				{
					amfObj = amfObjAudio;
					lastTC = lastAudioTC;
					lastAudioTC = packet.getAbsTimecode();
				}
				else
				{
					amfObj = amfEventObj;
					lastTC = lastDataTC;
					lastDataTC = packet.getAbsTimecode();
					lastEventTC = lastDataTC;
				}
				boolean isTimecodeAbs = amfObj.isNew() || lastTC < 0;
				long tc = isTimecodeAbs ? packet.getAbsTimecode() : packet.getAbsTimecode() - lastTC;
				if (tc < 0)
				{
					tc = packet.getAbsTimecode();
					isTimecodeAbs = true;
				}
				if (resetTimecode)
					tc = 0;
				amfObj.setNew(false);
				totalSize += writeMessage(out, amfObj, packet, tc, isTimecodeAbs, cursor.getWriteControl().getChunkSize());
				audioVideoTotals[1]++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error("MediaReaderH264.writePackets[" + getPath() + "]: " + e.toString());
		}
		writeResults.setTotalSize(totalSize);
		audioVideoTotals[0] += totalSize;
		return totalSize;
	}

	/**
	 * Writes one packet as an RTMP message (split in chunks of chunkSize) or, for WOWZ
	 * connections, through the WOWZ session.
	 */
	protected int writeMessage(OutputStream out, AMFObj amfObj, AMFPacket packet, long tc, boolean isTimecodeAbs, int chunkSize) throws Exception
	{
		int totalSize = 0;
		int cid = amfObj.getId();
		int type = packet.getType();
		int size = packet.getSize();
		int src = this.stream == null ? 0 : this.stream.getSrc();
		byte[] data = packet.getData();

		amfObj.setSize(size);
		amfObj.setType(type);
		amfObj.setTimecode(tc);

		// Protocol 4 outputs carry WOWZ framing: one header and the whole payload between session
		// start and stop, with no chunking.
		if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
		{
			WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
			WOWZHeader header = new WOWZHeader();
			header.cid = cid;
			header.timecode = tc;
			header.isTimecodeAbs = isTimecodeAbs;
			header.size = size;
			header.type = type;
			header.src = src;
			header.updateFlags();
			amfObj.setLastSentAbsTimecode(isTimecodeAbs);
			amfObj.setSrc(src);
			totalSize += session.sendStart(out);
			totalSize += session.writeHeader(out, header);
			out.write(data, 0, size);
			totalSize += size;
			totalSize += session.sendStop(out);
			return totalSize;
		}

		// Timecodes of 0xFFFFFF or more do not fit in 24 bits: the field is set to FF FF FF and
		// the full value follows as 4 extra bytes, for example 20,000,000 is written as 01 31 2D
		// 00.
		boolean isExtendedTimecode = tc >= 0xFFFFFF;
		int headerSize = 8;
		workBuffer[0] = (byte) (cid & 0x3F);
		long tcField = isExtendedTimecode ? 0xFFFFFF : tc;
		workBuffer[1] = (byte) ((tcField >> 16) & 0xFF);
		workBuffer[2] = (byte) ((tcField >> 8) & 0xFF);
		workBuffer[3] = (byte) (tcField & 0xFF);
		workBuffer[4] = (byte) ((size >> 16) & 0xFF);
		workBuffer[5] = (byte) ((size >> 8) & 0xFF);
		workBuffer[6] = (byte) (size & 0xFF);
		workBuffer[7] = (byte) type;
		if (isTimecodeAbs || amfObj.getSrc() != src)
		{
			workBuffer[8] = (byte) (src & 0xFF);
			workBuffer[9] = (byte) ((src >> 8) & 0xFF);
			workBuffer[10] = (byte) ((src >> 16) & 0xFF);
			workBuffer[11] = (byte) ((src >> 24) & 0xFF);
			amfObj.setSrc(src);
			headerSize = 12;
		}
		else
			workBuffer[0] |= 0x40;
		// The first byte's fmt bits from workBuffer are combined with the channel id here, while
		// bytes 1 to headerSize - 1 hold the rest of the header.
		totalSize += writeBasicHeader(out, workBuffer[0] & 0xC0, cid);
		out.write(workBuffer, 1, headerSize - 1);
		totalSize += headerSize - 1;
		if (isExtendedTimecode)
			totalSize += writeExtendedTimecode(out, tc);

		int offset = 0;
		while (offset < size)
		{
			if (offset > 0)
			{
				totalSize += writeBasicHeader(out, 0xC0, cid);
				if (isExtendedTimecode)
					totalSize += writeExtendedTimecode(out, tc);
			}
			int writeSize = Math.min(chunkSize > 0 ? chunkSize : 128, size - offset);
			out.write(data, offset, writeSize);
			totalSize += writeSize;
			offset += writeSize;
		}
		return totalSize;
	}

	/**
	 * Channel ids below 64 fit in the low 6 bits of one byte; ids from 64 use the two byte form
	 * with zero in those bits and cid - 64 in the second byte.
	 */
	private final int writeBasicHeader(OutputStream out, int fmt, int cid) throws Exception
	{
		if (cid >= 64)
		{
			out.write(fmt & 0xC0);
			out.write((cid - 64) & 0xFF);
			return 2;
		}
		out.write((fmt & 0xC0) | (cid & 0x3F));
		return 1;
	}

	/**
	 * Writes the full timecode big-endian; as shown, only the low 32 bits are sent.
	 */
	private final int writeExtendedTimecode(OutputStream out, long tc) throws Exception
	{
		out.write((int) ((tc >> 24) & 0xFF));
		out.write((int) ((tc >> 16) & 0xFF));
		out.write((int) ((tc >> 8) & 0xFF));
		out.write((int) (tc & 0xFF));
		return 4;
	}

	public long getDuration()
	{
		return duration;
	}

	public long getLength()
	{
		return length;
	}

	/**
	 * Falls back to basePath/mediaName before init has created the meta reader.
	 */
	public String getPath()
	{
		return metaFileStream == null ? basePath + "/" + mediaName : metaFileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
}
