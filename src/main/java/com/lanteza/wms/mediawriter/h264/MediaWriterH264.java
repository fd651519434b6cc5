/*
 * Records a live stream into a QuickTime-format movie file from batches of FLV-style audio, video
 * and data packets and their timecodes. Each batch goes through writePackets into
 * writePacketsInternal. On the first batch of a sequence, that method prepares the output file by
 * appending to it, versioning it or deleting it, and then takes each track's codec configuration
 * from the first packets of each kind. Packets are then interleaved by timecode, stripped of their
 * FLV headers, rebased to a zero start and handed to the audio, video or data track of a shared
 * QTWriterContext. When the caller asks for chunk headers, buffered data is flushed from a
 * temporary side file, the movie header is written and the application is notified once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{

	/**
	 * Owning stream; it supplies the output file, the properties, the append flag, the client and
	 * the application used for the completion notice.
	 */
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;
	private Map extraMetadata = new HashMap();
	/**
	 * Read at the start of each sequence: when true, an existing output file that is not appended
	 * to is versioned instead of deleted.
	 */
	private boolean versionFile = false;
	/**
	 * Each pending flag is cleared once its track's codec configuration has been set from a batch.
	 * Audio and video stay pending while the first packet of the batch is empty.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	/**
	 * The first-packet flags force the first written sample of each track to timecode 0.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;
	/**
	 * Sound format taken from the upper four bits of the first audio packet's header byte; -1
	 * until set.
	 */
	private int audioCodecId = -1;
	/**
	 * Video codec id taken from the lower four bits of the first video packet's header byte.
	 */
	private int videoCodecId = -1;

	/**
	 * Bytes stripped from the front of each packet before its payload is written. H.264 video uses
	 * 5: header byte, packet type and a three-byte composition offset. AAC audio uses 2: header
	 * byte and packet type. The initial 1 covers the single header byte of the other audio codecs.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int unusedInt = 1;
	/**
	 * Holds the output path, the temporary output and the tracks; each track is fetched from it
	 * the first time its codec configuration is found.
	 */
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Kept across calls and passed to each interleave, so state from one batch carries into the
	 * next.
	 */
	private long[] interleaveTimecodes = new long[3];
	/**
	 * The warn flags limit each unsupported-codec warning to once per writer.
	 */
	private boolean warnUnsupportedAudio = true;
	private boolean warnUnsupportedVideo = true;
	private boolean waitForVideoKeyFrame = false;
	/**
	 * Set at the start of a sequence when more than two video packets arrive while the writer
	 * waits for a keyframe; cleared when the keyframe is found.
	 */
	private boolean skipAudioPackets = false;
	private boolean videoKeyFrameFound = false;
	/**
	 * Absolute timecode of the first written packet; it is subtracted from later packets so the
	 * recording starts at 0.
	 */
	private long startTimecode = 0;
	private boolean timecodeBaseSet = false;
	private double unusedDuration = 0.0;
	/**
	 * Largest rebased timecode written so far, in milliseconds.
	 */
	private long duration = 0;
	private boolean debugLogging = false;

	/**
	 * Added to cue-point timecodes so data packets continue after the part of the file that is
	 * already there.
	 */
	private long appendDurationMillis = 0L;	// keeps track of the file duration from previous instance (needed for appending)

	/**
	 * Overridden from the stream properties on the first write. recordData off drops all data
	 * packets; recordOnMetaData off drops only onMetaData packets.
	 */
	private boolean recordData = true;
	private boolean recordOnMetaData = false;

	/**
	 * Reset at each sequence start and cleared after the completion notice, so the notice fires at
	 * most once per sequence.
	 */
	protected boolean notifyWriteComplete = true;

	/**
	 * True until the first write has read the recording properties from the stream.
	 */
	private boolean propertiesLoaded = true;

	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(21 * 33, ""));
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(15 * 41, "") + getClientLogId() + Base64.subSequence(5 * 27, "") + writerItem);
		this.writerItem = writerItem;
	}
	
	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 5 + 20) + getClientLogId() + JSON.lastIndexOf("", 11 * 49) + stream);
	}

	/**
	 * Public entry point. After writing, it empties every list passed in so the caller can refill
	 * them for the next batch; a null ignoredAudioTC is left alone.
	 */
	public void writePackets(List audioPkts, List videoPkts, List dataPkts, List audioTC, List videoTC, List dataTC, List ignoredAudioTC, boolean isAudioSequence, boolean writeChunkHeaders)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 461 / 92) + getClientLogId() + JSON.lastIndexOf("", -15 - 26) + isAudioSequence + Base64.subSequence(51 * 11, "") + isAudioSequence);
		writePacketsInternal(audioPkts, videoPkts, dataPkts, audioTC, videoTC, dataTC, ignoredAudioTC, isAudioSequence, writeChunkHeaders);
		
		audioPkts.clear();
		videoPkts.clear();
		dataPkts.clear();
		audioTC.clear();
		videoTC.clear();
		dataTC.clear();
		if(ignoredAudioTC != null)
			ignoredAudioTC.clear();
	}

	/**
	 * Id used in log lines: the stream's client id when the stream has a client, otherwise a fixed
	 * default string.
	 */
	private final String getClientLogId()
	{
		String clientId = Base64.subSequence(13 * 25, "");
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client == null)
				return clientId;
			clientId = client.getClientId() + "";
		}
		return clientId;
	}
	
	/**
	 * Writes one batch. isAudioSequence marks the first batch of a recording sequence, which sets
	 * up the output file. writeChunkHeaders marks a batch after which the file must be made
	 * complete.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPkts, List<ByteBuffer> videoPkts, List<ByteBuffer> dataPkts, List<Long> audioTC, List<Long> videoTC, List<Long> dataTC, List ignoredAudioTC, boolean isAudioSequence, boolean writeChunkHeaders)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-26 - 24, "") + getClientLogId() + JSON.lastIndexOf("", 44 + 6) + isAudioSequence + JSON.lastIndexOf("", 45 * 19) + isAudioSequence + Base64.subSequence(384 / 72, "") + stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.lastIndexOf("", -2 - 27) + isAudioSequence + Base64.subSequence(-43 - -22, "") + writeChunkHeaders + Base64.subSequence(16 - -2, "") + audioPkts.size() + Base64.subSequence(44 - -45, "") + videoPkts.size() + Base64.subSequence(10 - 33, "") + dataPkts.size());

		File outFileHandle = stream.getStreamFileForWrite();
		// Side file next to the output, named by adding a fixed suffix. It holds buffered data
		// that flush later merges into the output, and it is deleted after each chunk-header
		// write.
		File tmpOutFileHandle = new File(outFileHandle.getAbsolutePath() + JSON.lastIndexOf("", 29 * 41));

		// Properties are read only once per writer, on its first call.
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(Base64.subSequence(686 / 145, ""), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.subSequence(19 * 61, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
		}

		boolean append = false;
		// The output file is set up only at the start of a sequence; later batches add to the
		// state already held in context.
		if (isAudioSequence)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence(-29 + 86, "") + outFileHandle.getAbsolutePath() + JSON.lastIndexOf("", 672 / 141) + tmpOutFileHandle.getAbsolutePath());
			// Captures versionFile now; a failed append load below forces versioning, so the old
			// file is kept rather than deleted.
			boolean versionPrev = versionFile;
			append = stream.isAppend();
			notifyWriteComplete = true;

			context.setOutPath(outFileHandle.getAbsolutePath());

			// A leftover side file from an earlier run is removed so stale data is not merged in.
			if (tmpOutFileHandle.exists())
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 1485 / 222) + getClientLogId() + Base64.subSequence(384 / 93, ""));
				try
				{
					tmpOutFileHandle.delete();
				}
				catch (Exception e)
				{
				}
			}

			if (outFileHandle.exists())
			{
				// Did we set the "write append" mode?
				if (append)
				{
					// Both files are opened only so loadForAppend can read the existing movie into
					// the context. They are closed again right after, whether or not the load
					// succeeded.
					RandomAccessFile outFile = null;
					RandomAccessFile tmpOutFile = null;

					try
					{
						outFile = new WowzaRandomAccessFile(outFileHandle, JSON.lastIndexOf("", 44 + 95));
					}
					catch (Exception e)
					{
					}
					if (outFile != null)
					{
						try
						{
							tmpOutFile = new WowzaRandomAccessFile(tmpOutFileHandle, JSON.lastIndexOf("", 625 / 133));
						}
						catch (Exception e)
						{
						}
						if (tmpOutFile != null)
						{
							// If the existing file cannot be loaded for appending, writing starts
							// a new file and the old one is versioned.
							if (!QTWriterUtils.loadForAppend(outFile, tmpOutFile, context))
							{
								append = false;
								versionPrev = true;
							}
							// Duration already in the file; it is later added to cue-point
							// timecodes so new data continues after it.
							appendDurationMillis = context.getAppendDurationMillis();
						}
					}

					if (tmpOutFile != null)
					{
						try
						{
							tmpOutFile.close();
						}
						catch (Exception e)
						{
						}
						tmpOutFile = null;
					}

					if (outFile != null)
					{
						try
						{
							outFile.close();
						}
						catch (Exception e)
						{
						}
						outFile = null;
					}
				}

				// When not appending, the existing file is either versioned or deleted, so the new
				// recording never lands after old content.
				if (!append)
				{
					if (versionPrev)
						FileUtils.versionFile(outFileHandle);
					else
					{
						try
						{
							outFileHandle.delete();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
				append = false;

		}

		// Audio configuration comes from the first batch that has audio. The scan looks for an AAC
		// sequence header (second byte 0) anywhere in the batch, since it need not be the first
		// packet.
		if (audioConfigPending && audioPkts.size() > 0)
		{
			AMFPacket aacExtraDataPacket = null;

			int audioSeqPktsSize = audioPkts.size();
			for (int ii = 0; ii < audioSeqPktsSize; ii++)
			{
				ByteBuffer audioPktBuffer = audioPkts.get(ii);

				if (audioPktBuffer.limit() < 2)
					continue;

				byte firstBuffChar = audioPktBuffer.get(0);
				byte secndBuffChar = audioPktBuffer.get(1);

				int audioCodecId = FLVUtils.getAudioCodec(firstBuffChar);
				boolean hasExtraData = secndBuffChar == 0;

				// Search for AAC extra data
				if (audioCodecId == 10 && hasExtraData)
				{
					// The header is wrapped as an audio packet (type 8) at timecode 0 for the AAC
					// extractor.
					aacExtraDataPacket = new AMFPacket();
					aacExtraDataPacket.setType(8);
					aacExtraDataPacket.setTimecode(0);
					aacExtraDataPacket.setAbsTimecode(0);
					aacExtraDataPacket.setDataBuffer(audioPktBuffer);
					break;
				}
			}

			// The codec is judged from the first packet only, even if the scan found a header
			// further on.
			long timecode = audioTC.get(0).longValue();

			ByteBuffer audioPktBuffer = audioPkts.get(0);
			// an empty first packet leaves the audio configuration pending
			if (audioPktBuffer.limit() > 0)
			{
				// Assigns the field, since the loop above used its own local of the same name. The
				// mask undoes sign extension: header byte 0xAF gives (0xAF >> 4) & 0x0f = 10, the
				// AAC branch.
				audioCodecId = (audioPktBuffer.get(0) >> 4) & 0x0f;
				String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecId);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.lastIndexOf("", -28 - 40) + timecode + Base64.subSequence(872 / 216, "") + Integer.toHexString(audioCodecId) + JSON.lastIndexOf("", 32 + 36) + audioCodecName + JSON.lastIndexOf("", 12 + 10) + audioHeaderSize);
				if (audioCodecId == 10)
				{
					audioHeaderSize = 2;

					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					// For AAC the configuration comes from the stream plus the sequence header
					// found above, which is null if the batch had none.
					QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode, aacExtraDataPacket);
				}
				else if (audioCodecId == 2)
				{
					// MP3 and Speex configuration is read from the first packet's backing array.
					byte[] buff = audioPkts.get(0).array();

					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(buff, audioTrack);
				}
				else if (audioCodecId == 11)
				{
					byte[] buff = audioPkts.get(0).array();

					if (audioTrack == null)
						audioTrack = context.getAudioTrack();
					QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(buff, audioTrack);
				}
				else
				{
					// Unsupported audio still clears the pending flag, so the check is not
					// repeated; such packets are later dropped in the write loop.
					if (warnUnsupportedAudio)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.lastIndexOf("", 610 / 124) + audioCodecName);
						warnUnsupportedAudio = false;
					}
				}

				audioConfigPending = false;
			}
		}
		
		// Video follows the same pattern: scan for an H.264 sequence header (codec 7, second byte
		// 0), then judge the codec from the first packet.
		if (videoConfigPending && videoPkts.size() > 0)
		{
			AMFPacket h264ConfigPacket = null;

			int videoSeqPktsSize = videoPkts.size();
			for (int ii = 0; ii < videoSeqPktsSize; ii++)
			{
				ByteBuffer videoPktBuffer = videoPkts.get(ii);

				if (videoPktBuffer.limit() < 2)
					continue;

				byte firstBuffChar = videoPktBuffer.get(0);
				byte secndBuffChar = videoPktBuffer.get(1);

				int videoCodecId = FLVUtils.getVideoCodec(firstBuffChar);
				boolean hasExtraData = secndBuffChar == 0;
				if (videoCodecId == 7 && hasExtraData)
				{
					h264ConfigPacket = new AMFPacket();
					h264ConfigPacket.setType(9);
					h264ConfigPacket.setTimecode(0);
					h264ConfigPacket.setAbsTimecode(0);
					h264ConfigPacket.setDataBuffer(videoPktBuffer);
					break;
				}
			}
			long timecode = videoTC.get(0).longValue();

			ByteBuffer videoPktBuffer = videoPkts.get(0);
			if (videoPktBuffer.limit() > 0)
			{
				// Example: header byte 0x17 gives 0x17 & 0x0f = 7, the H.264 branch with a 5-byte
				// header.
				videoCodecId = videoPktBuffer.get(0) & 0x0f;
				String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecId);

				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence(63 * 23, "") + timecode + JSON.lastIndexOf("", 21 * 51) + Integer.toHexString(videoCodecId) + JSON.lastIndexOf("", 63 + 68) + videoCodecName + JSON.lastIndexOf("", 13 - -57) + videoHeaderSize);

				if (videoCodecId == 7)
				{
					videoHeaderSize = 5;

					if (videoTrack == null)
						videoTrack = context.getVideoTrack();
					QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, timecode, h264ConfigPacket);
				}
				else
				{
					if (warnUnsupportedVideo)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.lastIndexOf("", 20 - -49) + videoCodecName);
						warnUnsupportedVideo = false;
					}
				}

				videoConfigPending = false;
			}
		}

		// The data track gets a fixed configuration: two data types, AMF0 samples and a timescale
		// of 1000, so data timecodes are written as plain milliseconds.
		if (dataConfigPending && dataPkts.size() > 0)
		{
			if (dataTrack == null)
				dataTrack = context.getDataTrack();
			if (dataTrack != null)
			{
				QTWriterTrackCodecConfigData codecConfigData = new QTWriterTrackCodecConfigData();
				codecConfigData.addDataType(JSON.lastIndexOf("", -35 - -54));
				codecConfigData.addDataType(JSON.lastIndexOf("", 1379 / 234));
				dataTrack.addCodecConfig(codecConfigData, true);
				dataTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
				dataTrack.setTimescale(1000);		// milliseconds
				dataConfigPending = false;
			}
		}
		
		// At sequence start, while the writer waits for a keyframe, audio is held back if more
		// than two video packets came in; the first keyframe written releases it.
		if (isAudioSequence && waitForVideoKeyFrame)
			skipAudioPackets = videoPkts.size() > 2;
		
		RandomAccessFile outFileStream = null;
		RandomAccessFile tmpOutFileStream = null;
		
		try
		{
			// Both files are opened and positioned at their current end, so each batch adds after
			// what earlier batches wrote.
			outFileStream = new WowzaRandomAccessFile(outFileHandle, Base64.subSequence(-21 - -36, ""));
			outFileStream.seek(outFileStream.length());
			
			tmpOutFileStream = new WowzaRandomAccessFile(tmpOutFileHandle, JSON.lastIndexOf("", 13 * 25));
			tmpOutFileStream.seek(tmpOutFileStream.length());
			
			// During the batch, the context writes buffered data to the side file through this
			// handle.
			context.setTmpOut(tmpOutFileStream);
			
			// A fresh file header is written only at the start of a sequence that is not appended.
			if (isAudioSequence && !append)
				QTWriterUtils.writeNewFileHeader(outFileStream, context);
			
			// Merges the three lists into one list of packets ordered by timecode.
			List<AMFPacket> sortedPackets = (List<AMFPacket>) (List) FLVUtils.interleavePackets(audioPkts, videoPkts, dataPkts, audioTC, videoTC, dataTC, ignoredAudioTC, interleaveTimecodes);

			for (AMFPacket sortedPacket : sortedPackets)
			{
				// Rebases to the first written packet. Example: a first packet at absolute 5000,
				// with startTimecode still 0, gives 5000, which then becomes the base. A later
				// packet at 5040 gives 40, and anything before 5000 is clamped to 0.
				long timecode = sortedPacket.getAbsTimecode() - startTimecode;
				if (timecode < 0)
					timecode = 0;
				
				int sortedType = sortedPacket.getType();
				
				// Data packets are dropped when data recording is off, or when they are onMetaData
				// and onMetaData recording is off.
				if ((sortedType == 18 || sortedType == 15) && (!recordData || !recordOnMetaData && FLVUtils.isOnMetadataPacket(sortedPacket)))
					continue;
					
				byte[] packetData = sortedPacket.getData();
				int packetSize = sortedPacket.getSize();
				
				if (packetSize <= 0)
					continue;
				
				int firstByte = sortedPacket.getFirstByte();

				// Before the first data packet, a time-coordinate packet at 0 is added if the
				// track provides one. Cue points get their timecode shifted by the appended
				// duration; a null result from the update leaves the packet unchanged.
				if (sortedType == 18 || sortedType == 15)
				{
					if (!timecodeBaseSet)
					{
						startTimecode = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}

					if (firstDataPacket)
					{
						byte timeCoordPktData[] = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (timeCoordPktData !=null)
							dataTrack.addPacket(outFileStream, timeCoordPktData, 0, timeCoordPktData.length, false, dataTrack.millisToTimecode(0));
						firstDataPacket = false;
					}

					AMFPacket packet = FLVUtils.updateOnCuePointTimecode(sortedPacket, timecode + appendDurationMillis);
					if (packet != null)
					{
						sortedPacket = packet;
						packetData = packet.getData();
						packetSize = packet.getSize();
					}
					
					dataTrack.addPacket(outFileStream, packetData, 0, packetSize, false, dataTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
					continue;
				}

				if (sortedType == 8)
				{
					int audioCodec = FLVUtils.getAudioCodec(firstByte);

					// Only AAC (10), MP3 (2) and Speex (11) are written; others are skipped with a
					// one-time warning.
					if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
					{
						if (warnUnsupportedAudio)
						{
							String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.lastIndexOf("", 419 / 93) + audioCodecName);
							warnUnsupportedAudio = false;
						}
						continue;
					}

					if (packetSize >= 2)
					{					
						int secndPayloadByte = sortedPacket.getSecondByte();
						// For AAC only raw frames (second byte 1) are written; sequence headers
						// (0) were used for the configuration instead.
						if (audioCodec == 10 && secndPayloadByte != 1)
							continue;// skip -- AAC is slightly different than MP3 and Speex 
					}

					if (skipAudioPackets)
						continue;

					if (!timecodeBaseSet)
					{
						startTimecode = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}

					if (firstAudioPacket)
					{
						timecode = 0;
						firstAudioPacket = false;
					}

					// The payload starts after the FLV header, so offset and length both account
					// for audioHeaderSize. Example: a 300-byte AAC packet writes 298 bytes from
					// offset 2.
					audioTrack.addPacket(outFileStream, packetData, audioHeaderSize, packetSize - audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;

				}
				else if (sortedType == 9)
				{
					// we might need to skip samples at the beginning (i.e. wait for first video keyframe)
					int codecId = FLVUtils.getVideoCodec(firstByte);

					if (codecId != 7)
					{
						if (warnUnsupportedVideo)
						{
							String videoCodecName = MediaUtils.videoCodecTypeToString(codecId);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.lastIndexOf("", 13 - 21) + videoCodecName);
							warnUnsupportedVideo = false;
						}
						continue;
					}

					if (packetSize >= 2)
					{
						int secndPayloadByte = sortedPacket.getSecondByte();
						
						// don't include the config in the movie data
						if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secndPayloadByte == 0 || secndPayloadByte == 1))
							continue;

						if (codecId == 7 && secndPayloadByte != 1)
							continue;// skip -- only H.264 frame packets are written
					}

					// Keyframe status comes from the FLV frame type and is passed to the track
					// with the sample.
					boolean keyFrame = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;

					// While waiting, every frame before the first keyframe is dropped. Once one is
					// found, waiting ends for the life of the writer and held-back audio resumes.
					if (waitForVideoKeyFrame && !videoKeyFrameFound)
					{
						if (keyFrame)
						{
							videoKeyFrameFound = true;
							skipAudioPackets = false;
						}
						else
							continue;
					}

					if (!timecodeBaseSet)
					{
						startTimecode = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}

					if (firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}

					long ctOffsetMillis = 0;
					// The composition offset is read only when the packet is longer than its
					// 5-byte header. It is taken as the difference of two track-time conversions,
					// so it is in track units. Example: at 1000 ms with an 80 ms offset, it is
					// millisToTimecode(1080) minus millisToTimecode(1000).
					if (codecId == 7 && packetSize > 5)
					{
						long offsetMilli = FLVUtils.getVideoTimecodeOffset(packetData);
						if (offsetMilli != 0)
						{
							// handle a non-zero offset
							long timecodeMS = timecode + offsetMilli;

							ctOffsetMillis = (videoTrack.millisToTimecode(timecodeMS) - videoTrack.millisToTimecode(timecode));
						}
					}
					videoTrack.addPacket(outFileStream, packetData, videoHeaderSize, packetSize - videoHeaderSize, keyFrame, videoTrack.millisToTimecode(timecode), ctOffsetMillis);
					if (timecode > duration)
						duration = timecode;
				}
			}
			
			// On the last batch of a chunk, buffered data is flushed from the side file into the
			// output and the movie header is written, leaving a complete file on disk.
			if (writeChunkHeaders)
			{
				QTWriterUtils.flush(outFileStream, tmpOutFileStream, context);
				QTWriterUtils.writeMOOVAtom(outFileStream, context);
			}
		}
		catch (Exception ex)
		{
			// Any failure ends the batch here, so the rest of its packets are not written; the
			// files are still closed below.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.subSequence(39 * 41, "") + outFileHandle.getPath() + JSON.lastIndexOf("", 123 - 21) + ex.toString());
			ex.printStackTrace();
		}
		
		if (outFileStream != null)
		{
			try
			{
				outFileStream.close();
			}
			catch (Exception e)
			{
			}
			outFileStream = null;
		}
		
		if (tmpOutFileStream != null)
		{
			try
			{
				tmpOutFileStream.close();
			}
			catch (Exception e)
			{
			}
			tmpOutFileStream = null;
		}
		
		// After a chunk-header write the side file is no longer needed and is deleted, and the
		// completion notice is sent at most once per sequence.
		if (writeChunkHeaders)
		{
			try
			{
				if (tmpOutFileHandle.exists())
					tmpOutFileHandle.delete();
			}
			catch (Exception e)
			{
			}
			
			if (stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outFileHandle);
				notifyWriteComplete = false;
			}
		}
		
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(15 * 15, "") + getClientLogId() + "");
		return versionFile;
	}
	
	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 3 + 6) + getClientLogId() + JSON.lastIndexOf("", 994 / 168) + versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Stores or replaces the entry for key in the extra metadata map.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Largest rebased timecode written by this writer, in milliseconds.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

}
