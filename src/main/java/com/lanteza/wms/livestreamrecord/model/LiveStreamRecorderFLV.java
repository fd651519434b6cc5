/*
 * Records a live stream into FLV files, either as one file (optionally appended to) or as segments
 * cut by size, by duration, by a crontab schedule or on request. A startRecording call picks the
 * output file, writes an FLV header with the caller's metadata and starts a daemon worker thread.
 * Each call the worker makes to work() takes writeLock, reads the stream's play packets from just
 * after lastSeq, chooses a start packet and writes the accepted packets as FLV chunks with
 * timecodes relative to that start. Publish and unpublish callbacks reopen or close the same file.
 * splitSegment swaps in a new versioned file partway through a work() pass, and closeFile stamps
 * each finished file's duration.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> loggerClass = LiveStreamRecorderMP4.class;

	private FileOutputStream outputStream = null;
	private long timecodeOffset = 0;
	private long startTimecode = -1;
	
	/**
	 * True until the first video keyframe has been written, so a file never begins with a frame
	 * that depends on earlier ones.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet work() examined; -1 means no packet has been read yet.
	 */
	private long lastSeq = -1;
	/**
	 * Duration in milliseconds of the last written packet, including timecodeOffset; -1 means
	 * nothing has been written since the last reset.
	 */
	private long recordedDuration = -1;
	private int videoPacketCount = 0;
	private int mediaPacketCount = 0;
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean videoSeen = false;
	/**
	 * Makes sure the write-complete and segment-end notifications fire once per opened file.
	 */
	private boolean pendingWriteComplete = true;
	private Map<String, Object> metaData = null;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * True means the out-of-order audio warning has not been logged yet; it is cleared after one
	 * warning so a burst logs once.
	 */
	private boolean audioWarningLogged = true;
	private boolean videoWarningLogged = true;
	
	// closes the output file, writes its duration and notifies listeners
	private final void closeFile()
	{
		boolean closed = false;
		synchronized (writeLock)
		{
			if (outputStream != null)
			{
				try
				{
					outputStream.close();
					closed = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.lastIndexOf("", 17*59) + e.toString());
				}
			}
			outputStream = null;
		}

		// The duration is written only when the stream actually closed, converting milliseconds to
		// seconds, e.g. 12500 becomes 12.5.
		if (closed)
		{
			File segmentFile = new File(getFilePath());
			if (recordedDuration != -1)
			{
				double duration = (double) recordedDuration / (double) 1000f;
				if (segmentFile.exists())
				{
					FLVUtils.writeDuration(segmentFile, duration);
				}
			}

			if (this.stream != null && pendingWriteComplete)
			{
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream, segmentFile);
				notifySegmentEnd(this);
				pendingWriteComplete = false;
			}
		}
	}

	private final void openFile(File filePath, boolean append)
	{
		try
		{
			// If opening fails, the error is logged and outputStream keeps its previous value,
			// normally null, so callers test it before writing.
			outputStream = new FileOutputStream(filePath, append);
			notifySegmentStart(this);
			pendingWriteComplete = true;
			this.currentOutputFile = filePath.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.subSequence(496/72, "") + filePath + Base64.subSequence(3*27, "") + e.toString());
		}
	}

	// stops the worker thread, optionally waiting until it has exited
	private final void stopWorker(boolean waitForExit)
	{
		// Only the quit request is made under writeLock; the wait happens outside it because
		// work() needs the same lock, and waiting while holding it could keep the worker from ever
		// finishing.
		synchronized (writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		if (worker != null && waitForExit)
		{
			// Polls every millisecond until the worker reports it has stopped.
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.subSequence(-1-12, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileParam, boolean append)
	{
		startRecording(stream, fileParam, append, null);
	}
	
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String fileParam, Map<String, Object> startRecordingParams, long recordSize)
	{
		setSegmentSize(recordSize);
		// The field splitType chooses the split rule in work(): 2 splits by size, 3 by duration, 1
		// by schedule and 0 means no segmenting.
		splitType = 2;
		setVersionFile(true);
		startRecording(stream, fileParam, false, startRecordingParams, 1);
	}
	
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileParam, Map<String, Object> startRecordingParams, long recordDuration)
	{
		setSegmentDuration(recordDuration);
		splitType = 3;		
		setVersionFile(true);
		startRecording(stream, fileParam, false, startRecordingParams, 1);
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileParam, Map<String, Object> startRecordingParams, String scheduleSpec)
	{
		if(StringUtils.isEmpty(scheduleSpec))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.subSequence(8+12, "") + scheduleSpec + JSON.lastIndexOf("", 119-42));
			return;
		}
			
		CrontabEvent crontabEvent = createSegmentSchedule(scheduleSpec, this, debugLog);
		crontabEvent.setLastRun();
		crontabEvent.start();
		
		splitType = 1;
		setVersionFile(true);
		startRecording(stream, fileParam, false, startRecordingParams, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileParam, boolean append, Map<String, Object> startRecordingParams)
	{
		startRecording(stream, fileParam, append, startRecordingParams, 0);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String fileParam, boolean append, Map<String, Object> startRecordingParams, int splitType)
	{
		try
		{
			// The previous worker is asked to quit but is not waited for, and its file is closed
			// before the new recording replaces stream and path.
			stopWorker(false);
			worker = null;

			this.closeFile();
			this.stream = stream;
			this.setAppendFile(append);

			if (fileParam == null)
            {
                File file = stream.getStreamFileForWrite(stream.getName(), JSON.lastIndexOf("", 23+46), stream.getQueryStr());
                setFilePath(file.getAbsolutePath());
            }
			else
				this.setFilePath(fileParam);
			
			this.baseFilePath = getFilePath();
			this.recordStartTime = DateTime.now();
			this.segmentNumber = 0;

			this.streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(this.streamNotifier);

			startTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;
			recordedDuration = -1;
			timecodeOffset = 0;
			videoPacketCount = 0;
			mediaPacketCount = 0;
			boolean append2 = false;

			// The parameter only sets splitOnTcDiscontinuity: schedule-based segments split on a
			// run of out-of-order packets, size-based ones do not, and other values leave the flag
			// unchanged.
			if(splitType == 1)
				splitOnTcDiscontinuity = true;
			else if(splitType == 2)
				splitOnTcDiscontinuity = false;

			File file = new File(getFilePath());

			// Appending is only allowed for unsegmented recordings to an existing file; the file's
			// last timecode becomes the offset, so new chunks continue after the old ones.
			if(isAppendFile() && (file.exists()) && this.splitType==0)
			{
				timecodeOffset = FLVUtils.getLastTC(file);
				append2 = true;
			}

			if (!append2)
			{
				if (!isVersionFile())
				{
					try
					{
						file.delete();
					}
					catch (Exception e)
					{}
				}
				else if ((isVersionFile() && this.splitType != 0) || (this.splitType == 0 && file.exists()))
				{
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					file = new File(fileVersionDelegate.getFilename(this));
					setFilePath(file.getAbsolutePath());
				}
			}

			openFile(file, append2);
			this.file = file;
			
			// A header is written only for a new file, and the worker only starts if the file
			// actually opened.
			if (outputStream != null)
			{
				if (!append2)
				{
					if(this.stream != null)
						this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, startRecordingParams);
					metaData = startRecordingParams;
					FLVUtils.writeHeader(outputStream, 0, startRecordingParams);
				}

				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.lastIndexOf("", 35*47) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			if(getSegmentSchedule()!= null)
				getSegmentSchedule().stop();
			
			// Waits for the worker to exit, so no work() pass is still writing when this returns.
			this.stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.subSequence(-63-35, "") + e.toString());
			e.printStackTrace();
		}
	}

	private final void resetState()
	{
		synchronized (writeLock)
		{
			// Carries the duration written so far into the offset, so a republish into the same
			// file continues its timeline; e.g. after 60000 ms, the next packet written at
			// relative time 0 is stamped 60000.
			if (recordedDuration != -1)
				timecodeOffset = recordedDuration;

			startTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;
			recordedDuration = -1;
			videoPacketCount = 0;
			mediaPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			audioWarningLogged = true;
			videoWarningLogged = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;

			this.currentDuration = 0;
			this.currentSize = 0;
		}
	}

	@Override
	public void onPublish()
	{
		synchronized (writeLock)
		{
			this.resetState();
			// Reopens the current path in append mode so packets after a republish go into the
			// same file.
			this.openFile(new File(getFilePath()),true);
		}
	}

	@Override
	public void onUnPublish()
	{
		synchronized (writeLock)
		{
			this.closeFile();
			this.resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			this.closeFile();
		}
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
	}

	protected List<AMFPacket> getPlayPackets()
	{
		return this.stream.getPlayPackets();
	}
	
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			if (stream != null && outputStream != null)
			{
				List<AMFPacket> playPackets = this.getPlayPackets();

				if (playPackets != null)
				{
					int playPacketCount = playPackets.size();
					if (playPacketCount == 0)
						return;

					AMFPacket packet = playPackets.get(0);
					long firstPacketSeq = packet.getSeq();
					// Converts lastSeq into an index in the current list; e.g. first seq 100 and
					// lastSeq 105 give index 6, the first unread packet.
					int packetNum = (lastSeq == -1) ? 0 : (int) (lastSeq - firstPacketSeq + 1);

					// A negative index means the list now starts after lastSeq, so reading resumes
					// from its first packet.
					if (packetNum < 0)
					{
						packetNum = 0;
					}

					if (packetNum >= playPacketCount)
					{
						// no new packets
					}
					else
					{
						// Scans from the newest packet backwards for the start: the newest audio
						// or video packet, or when starting on a keyframe the newest video
						// keyframe. An audio-only stream starts once more than 20 media packets
						// have been counted with no video, and these counters accumulate across
						// calls until a start is found.
						if (startTimecode == -1)
						{
							for (int i = playPacketCount - 1; i >= 0; i--)
							{
								packet = playPackets.get(i);
								int ptype = packet.getType();
								if (ptype == 9 || ptype == 8)
								{
									mediaPacketCount++;
									if (!isStartOnKeyFrame())
									{
										packetNum = i;
										startTimecode = packet.getAbsTimecode();
										break;
									}
									else if (ptype == 9)
									{
										videoPacketCount++;
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											packetNum = i;
											startTimecode = packet.getAbsTimecode();
											break;
										}
									}
									else if (videoPacketCount == 0 && mediaPacketCount > 20)
									{
										packetNum = i;
										startTimecode = packet.getAbsTimecode();
										break;
									}
								}
							}
						}

						if (startTimecode >= 0)
						{
							int ptype = -1;
							for (int i = packetNum; i < playPacketCount; i++)
							{
								packet = playPackets.get(i);
								ptype = packet.getType();

								// lastSeq advances for every packet, skipped ones included, so no
								// packet is revisited on the next call.
								lastSeq = packet.getSeq();
								int psize = packet.getSize();

								if (!isRecordData() && ptype != 9 && ptype != 8)
									continue;

								if (ptype == 9)
									videoSeen = true;

								boolean writePacket = true;

								if (awaitingVideoKeyFrame && ptype == 9)
								{
									writePacket = false;
									if (FLVUtils.isVideoKeyFrame(packet))
									{
										writePacket = true;
										awaitingVideoKeyFrame = false;
									}
								}
								
								if(ptype == 9 && psize >= 2)
								{
									int firstPacketByte = packet.getFirstByte();
									int secondPacketByte = packet.getSecondByte();
									
									// skip two-byte 0x50 end-of-sequence video packets
									if(psize==2 && (firstPacketByte & 0x50) == 0x50 && (secondPacketByte == 0 || secondPacketByte == 1))
									{
										writePacket = false;
									}
									else if (FLVUtils.getVideoCodec(firstPacketByte) == 7 && secondPacketByte != 1)
									{
										writePacket = false;
									}
								}
								
								// skip AAC config packets; the config is written separately
								if(ptype == 8 && psize >= 2)
								{
									int tagByte = packet.getFirstByte();
									int tagByte2 = packet.getSecondByte();
									
									if (FLVUtils.getAudioCodec(tagByte) == 10 && tagByte2 != 1)
									{
										writePacket = false;
									}
								}

								if (writePacket)
								{
									long timecode = packet.getAbsTimecode() - startTimecode;
									// Packets older than the chosen start give a negative timecode
									// and are dropped.
									if (timecode >= 0)
									{
										// save duration timecode value from the current packet
										this.currentDuration = timecode;
										this.currentSize = file.length() + packet.getSize();

										recordedDuration = timecode + timecodeOffset; // includes the offset of an appended or previous file
										boolean doSplit = false;

										switch (this.splitType)
										{
											case 2:
												// E.g. with a segment size of 10,000,000 bytes, a
												// 600-byte packet on a 9,999,500-byte file triggers
												// a split.
												if ((file.length() + packet.getSize()) > getSegmentSize())
													doSplit = true;
											break;

											case 3:
												if (timecode >= this.getSegmentDuration())
													doSplit = true;
											break;
										}

										// split requested from outside
										if (splitNow)
											doSplit = true;
										
										if(ptype == 8)
										{
											// stop at out of order audio packets
											if(lastAudioTimecode >= 0 && packet.getAbsTimecode() < lastAudioTimecode)
											{
												if(audioWarningLogged)
												{
													WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.lastIndexOf("", 309/93) + contextStr + JSON.lastIndexOf("", -16-46) + packet.getAbsTimecode() + "" + lastAudioTimecode);
													audioWarningLogged = false;
												}
												audioOutOfOrderCount++;
												
												// Ends this pass; lastSeq already points at the late
												// packet, so it is dropped and the next call resumes
												// after it.
												break;
											}
											
											lastAudioTimecode = packet.getAbsTimecode();
											audioOutOfOrderCount = 0;
											
											// Audio only triggers a split when no video has been
											// seen, so streams with video split on keyframes
											// instead.
											if(doSplit && !videoSeen)
											{
												debug(loggerClass, JSON.lastIndexOf("", 63*35) + timecode + JSON.lastIndexOf("", -65+98) + file.getName() + Base64.subSequence(5-33, "") + file.length() + Base64.subSequence(49*49, "") + psize);
												splitSegment(packet);
											}

											// Once per file, the stream's audio config packet is
											// written just before the first audio packet, so each
											// segment is decodable on its own.
											if (audioConfigPending)
											{
												if (FLVUtils.getAudioCodec(packet.getFirstByte()) == 10)
												{
													try
													{
														AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
														if (audioCodecConfigPacket != null)
														{
															FLVUtils.writeChunk(outputStream, audioCodecConfigPacket.getDataBuffer(), audioCodecConfigPacket.getSize(), recordedDuration, (byte) audioCodecConfigPacket.getType());
														}
													}
													catch (Exception e)
													{
														WMSLoggerFactory.getLogger(loggerClass).error(contextStr + Base64.subSequence(43*45, "") + e.toString());
													}
												}
												audioConfigPending = false;
											}
										}
										else if (ptype == 9)
										{
											// stop at out of order video packets
											if(lastVideoTimecode >= 0 && packet.getAbsTimecode() < lastVideoTimecode)
											{
												if(videoWarningLogged)
												{
													WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.lastIndexOf("", 1-25) + contextStr + Base64.subSequence(1159/193, "") + packet.getAbsTimecode() + "" + lastVideoTimecode);
													videoWarningLogged = false;
												}
												
												videoOutOfOrderCount++;
												break;
											}
											lastVideoTimecode = packet.getAbsTimecode();
											videoOutOfOrderCount = 0;
											
											// Video splits wait for a keyframe, so each new
											// segment starts on one and needs no
											// awaitingVideoKeyFrame delay.
											if (FLVUtils.isVideoKeyFrame(packet) && doSplit)
											{
												debug(loggerClass, Base64.subSequence(27*35, "") + timecode + Base64.subSequence(18+30, "") + file.getName() + JSON.lastIndexOf("", 9*61) + file.length() + JSON.lastIndexOf("", 29*15) + psize);
												splitSegment(packet);
											}

											if (videoConfigPending)
											{
												if (FLVUtils.getVideoCodec(packet.getFirstByte()) == 7)
												{
													try
													{
														AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
														if (videoCodecConfigPacket != null)
														{
															FLVUtils.writeChunk(outputStream, videoCodecConfigPacket.getDataBuffer(), videoCodecConfigPacket.getSize(), recordedDuration, (byte) videoCodecConfigPacket.getType());
														}
													}
													catch (Exception e)
													{
														WMSLoggerFactory.getLogger(loggerClass).error(contextStr + JSON.lastIndexOf("", 98+1) + e.toString());
													}
												}
												videoConfigPending = false;
											}
										}

										// For type 18 and 15 data messages, cue points get their
										// timecode rewritten to the file's timeline; ones earlier
										// than the last cue point end the pass.
										if (ptype == 18 || ptype == 15)
										{
											if (lastCuePointTimecode >= 0 && packet.getAbsTimecode() < lastCuePointTimecode)
											{
												break;
											}
											
											lastCuePointTimecode = packet.getAbsTimecode();
											AMFPacket cueTCPacket = FLVUtils.updateOnCuePointTimecode(packet, recordedDuration);
											if (cueTCPacket != null)
											{
												packet = cueTCPacket;
											}
										}

										// After a split, recordedDuration is 0 and the packet goes
										// into the new file, so the split packet opens it at
										// timecode 0.
										FLVUtils.writeChunk(outputStream, packet.getDataBuffer(), packet.getSize(), recordedDuration, (byte) packet.getType());	
									}
								}
							}
						}
						
						// The out-of-order counters reset on every in-order packet, so this only
						// fires after more than 10 late packets in a row; the last-timecode checks
						// are then forgotten so later packets are accepted again.
						if(audioOutOfOrderCount>10 || videoOutOfOrderCount>10)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 2-52) + contextStr + Base64.subSequence(31*37, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount + JSON.lastIndexOf("", 6-18));

							audioOutOfOrderCount = 0;
							videoOutOfOrderCount = 0;
							audioWarningLogged = true;
							videoWarningLogged = true;
							lastAudioTimecode = -1;
							lastVideoTimecode = -1;
							lastCuePointTimecode = -1;
							
							audioOutOfOrderCount = 0;
							videoOutOfOrderCount = 0;
							audioWarningLogged = true;
							videoWarningLogged = true;
							lastAudioTimecode = -1;
							lastVideoTimecode = -1;
							lastCuePointTimecode = -1;
							
							if(splitOnTcDiscontinuity)
							{
								WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence(-65-48, "") + contextStr + Base64.subSequence(34-12, ""));
								splitSegment(packet);
							}
						}
					}
				}
			}
		}
	}

	private final void splitSegment(AMFPacket squeezePacket)
	{
		// resetState clears lastSeq, so it is saved and restored to keep the next pass from
		// re-reading packets already handled.
		long tmp = lastSeq;
		this.closeFile();
		this.resetState();
		// Unlike a republish, a new segment starts its own timeline at zero rather than continuing
		// the previous file's duration.
		timecodeOffset = 0;
		recordedDuration = 0;
		awaitingVideoKeyFrame = false;
		lastSeq = tmp;
		segmentNumber++;

		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		// The versioned name is derived after segmentNumber is incremented, so each segment gets a
		// new name.
		file = new File(fileVersionDelegate.getFilename(this));
		setFilePath(file.getAbsolutePath());

		debug(loggerClass, JSON.lastIndexOf("", 82+69) + getFilePath());

		// An existing file with that name is deleted and the new one is opened without append.
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + Base64.subSequence(11-8, "") + e);
			}
		}

		this.openFile(file, false);
		
		if (outputStream != null)
		{
			if(this.stream != null)
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metaData);
			// Each segment gets a fresh header with the metadata kept from the start of recording.
			FLVUtils.writeHeader(outputStream, 0, metaData);
		}
		// The split packet becomes the new start, so its relative timecode, and that of the
		// packets after it, counts from zero.
		startTimecode = squeezePacket.getAbsTimecode();
		splitNow = false;
	}
}
