package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a stored media file to a Publisher through an IMediaReader, paced by wall-clock time. The
 * constructor splits the stream parameter into a name and an extension, then opens a reader chosen
 * by that extension. Each play call reads packets up to baseTimecode plus elapsed time times
 * speed. It rebases them on baseTimecode, adds timeOffset and forwards them by type. seek
 * repositions the reader and moves baseTimecode. play returns false at end of file, past duration,
 * or when the reader is not open.
 */
public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider {
	private String streamName = Base64.subSequence(1039 / 161, "");
	private String streamType = Base64.subSequence(59 * 49, "");
	private long timeOffset = 0;
	private long startTimeMillis = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode that maps to outgoing time timeOffset; set by seek.
	 */
	private long baseTimecode = 0;
	private IMediaReader mediaReader = null;
	private PlaylistCursor playlistCursor = null;
	/**
	 * Eight-slot array passed to writePackets on each read.
	 */
	private long[] timecodes = null;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	private double speed = 1.0;
	
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamParam)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		// Any failure here is only logged, so mediaReader can stay null.
		try
		{
			String streamName = "";
			String streamFile = "";

			// Element 0 is the name part, element 1 the extension that selects the reader.
			String[] ssPartsExt = ModuleUtils.decodeStreamExtension(streamParam, Base64.subSequence(-9 - 57, ""));
			String streamWithIndex = ssPartsExt[0];
			String streamExtension = ssPartsExt[1];

			int dotPos = -1;
			if (streamWithIndex.indexOf(Base64.subSequence(782 / 186, "")) >= 0 || (dotPos=streamWithIndex.indexOf(""))<0)
			{
				streamName = streamWithIndex;
			}
			else
			{
				streamName = streamWithIndex.substring(0, dotPos);
				streamFile = streamWithIndex.substring(dotPos+1);
			}
			
			this.streamName = streamName;
			this.streamType = streamExtension;
			
			mediaReader = openMediaReader(publisher.getAppInstance());
			
			playlistCursor = new PlaylistCursor();
			
			timecodes = new long [8];
			
			debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence(34 + 86, "")+e.toString());
		}
	}

	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		// The factory lookup uses the lowercased extension, while init receives streamType as
		// given.
		String streamExtension = streamType.toLowerCase();
		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExtension);
		// init and open run only when a reader was found; otherwise null is returned.
		if (mediaReader != null)
		{
			String streamStoragePath = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, this.publisher.getStream(), streamType, streamStoragePath, streamName);
			mediaReader.open(streamStoragePath, streamName);
		}
		return mediaReader;
	}

	@Override
	public boolean seek(long seekTimecode) {
		// Delegates with frameMode 3.
		return seek(seekTimecode, 3);
	}

	@Override
	public boolean seek(long seekTimecode, int frameMode) {
		if (mediaReader.isOpen())
		{
			PlaylistSeekResult playlistSeekResult = mediaReader.seek(seekTimecode, frameMode);
			if (playlistSeekResult != null)
			{
				long resultTimecode = 0;
				switch (1)
				{
					case 1:
						// Audio-only when there is no valid video position. Then the reader
						// resumes at the general stream position; otherwise it resumes at the
						// video seek point and uses its timecode.
						boolean audioOnly = playlistSeekResult.getVideoStreamPos() == null ? true : !playlistSeekResult.getVideoStreamPos().isValid(); 
						if (audioOnly)
						{
							resultTimecode = playlistSeekResult.getResultTimecode();
							mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
						}
						else
						{
							resultTimecode = playlistSeekResult.getResultVideoTimecode();
							mediaReader.setStreamPosition(playlistSeekResult.getVideoStreamPos());
						}
						break;
					case 3:
						resultTimecode = playlistSeekResult.getResultTimecode();
						mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
						break;
					case 4:
						resultTimecode = playlistSeekResult.getResultTimecode();
						mediaReader.setStreamPosition(playlistSeekResult.getStreamPos());
						break;
				}
				// Later packets are measured from this timecode, so the seek point goes out at
				// timeOffset.
				baseTimecode = resultTimecode;
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean play(Publisher publisher) {
		boolean playing = true;
		if (startTimeMillis == -1)
			startTimeMillis = System.currentTimeMillis();
		
		try
		{
			long currentTime = System.currentTimeMillis();
			
			// Example: 2000 ms since the first call, speed 1.5 and base 30000 give a read limit of
			// 33000.
			long playTimecode = (currentTime - startTimeMillis);
			long maxTimecode = baseTimecode + Math.round(playTimecode * speed);


			if (mediaReader.isOpen())
			{
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults playlistResults = playlistCursor.getWriteResults();
				
				writeControl.setMaxTC(maxTimecode);

				// Read and write
				List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(amfPackets, playlistCursor, writeControl, playlistResults, timecodes, null);

				// Packets from this final read are still forwarded even when the end was hit.
				playing = !playlistResults.isHitEnd();

				for(AMFPacket amfPacket : amfPackets)
				{
					long curTimecode = amfPacket.getAbsTimecode() - baseTimecode;

					// Packets before baseTimecode, such as ones read ahead of a seek point, are
					// skipped.
					if (curTimecode < 0)
						continue;

					long absTimecode = curTimecode + timeOffset;

					if (duration > 0)
					{
						// Compared with rebased media time. Returning here drops the rest of this
						// batch.
						if (curTimecode > duration)
							return false;
					}
					// Sent once, ahead of the first forwarded packet; cleared even if
					// sendOnMetadata is off or sending fails.
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metadata = mediaReader.getMetadata();
								for(ByteBuffer metadataBuffer : metadata)
								{
									// Sends the buffer's whole backing array.
									byte[] mdArry = metadataBuffer.array();
									if (mdArry != null)
									{
										if (debugEnabled)
											WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(83 + 60, "")+absTimecode);

										publisher.addDataData(mdArry, mdArry.length, absTimecode);
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.lastIndexOf("", 348 / 90)+e.toString());
								e.printStackTrace();
							}
						}
						metadataPending = false;			
					}

					switch (amfPacket.getType())
					{
						case 8:		// audio
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(15 * 29, "")+absTimecode);
							publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), absTimecode);
							break;
						case 9:		// video
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(197 / 32, "")+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+""+absTimecode);
							publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), absTimecode);
							break;
						case 18:	// data
						case 15:	// data (AMF3)
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(-59 - -32, "")+absTimecode);
							publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), absTimecode);
							break;
					}
				}
			}
			else
				playing = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence(88 + 56, "")+e.toString());
			e.printStackTrace();
		}
		return playing;
	}

	@Override
	public void close() {
		try
		{
			if (mediaReader != null)
				mediaReader.close();
			// Reached only if close returns normally.
			mediaReader = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence(76 + 99, "")+e.toString());
		}
	}

	@Override
	public long getDuration() {
		return duration;
	}

	@Override
	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStart)
	{
		// Replaces the pacing start, so elapsed time counts from the supplied timestamp.
		this.startTimeMillis = realTimeStart;
	}

	public double getSpeed() {
		return speed;
	}

	/**
	 * Multiplies elapsed wall time when setting the read limit; 2.0 reads media twice as fast as
	 * real time.
	 */
	public void setSpeed(double speed) {
		this.speed = speed;
	}
}
