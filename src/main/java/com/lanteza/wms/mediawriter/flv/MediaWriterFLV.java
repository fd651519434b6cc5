/*
 * Writes a stream's buffered packets to an FLV file, one batch per writePackets call. The first
 * batch of a recording (dataIsNew) decides whether to append to, version or replace the file,
 * writes the header with an onMetaData tag merged with extra metadata, and resets the timecode
 * state. Each batch then goes either through FLVUtils.writePackets or, when key-frame waiting is
 * on, through a local loop that drops frames until the first video key frame and rebases
 * timecodes. The last batch (dataIsDone) writes the duration and notifies the application instance
 * once. Timecode and wait state live in fields, so calls for one file must arrive in order.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecodes handed to FLVUtils so each batch continues where the previous one stopped.
	 * All three start at the recording's start timecode, and outside key-frame mode their largest
	 * value becomes the duration.
	 */
	protected long currentTCs[] = new long[3];
	protected long duration = 0;
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();
	protected boolean versionFile = false;
	
	/**
	 * Set through setWaitForVideoKeyFrame. The flags below are per-recording state that is set or
	 * reset when dataIsNew arrives.
	 */
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Highest output timecode written in key-frame mode. It is used as the duration instead of
	 * currentTCs.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Output offset for key-frame mode: the appended file's last timecode, or 0 for a fresh file.
	 */
	protected long waitForKeyStartTC = 0;
	protected boolean hitFirstRealFrame = false;
	
	/**
	 * Sequence headers held back while waiting for the first key frame. Each is written just
	 * before the first kept frame of its kind and then cleared.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	
	/**
	 * Cleared after the write-complete notification so a recording reports at most once. It is
	 * reset at each new recording.
	 */
	protected boolean notifyWriteComplete = true;
	
	public MediaWriterFLV()
	{
	}

	public void setMediaWriterItem(MediaWriterItem item)
	{
		mediaWriterItem = item;
	}
	
	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}
	
	/**
	 * Absolute timecode of the first kept packet, subtracted from later packets. Example: a first
	 * kept frame at 1200 gives tc 0, and a packet at 1240 then gives tc 40.
	 */
	private long firstFrameTC = 0;
	
	/**
	 * The lists are parallel, with one entry per packet, and may be shortened or cleared here.
	 * dataIsNew begins a recording and dataIsDone ends it, and both may be true for one batch.
	 */
	public void writePackets(List packets, List packetTypes, List headers, List timecodes, List markers, List packetSize, List packetStreamIds, boolean dataIsNew, boolean dataIsDone)
	{
		File file = parent.getStreamFileForWrite();
		
		boolean append = parent.isAppend();
		
		// A missing file is written fresh even if append was requested. Every later batch appends
		// to the file.
		if (dataIsNew)
		{
			long startTC = 0;
			if (file.exists())
			{
				// Appending continues from the file's last timecode so new tags follow the
				// existing ones.
				if (append)
				{
					startTC = FLVUtils.getLastTC(file);
				}
				else
				{
					if(versionFile)
						FileUtils.versionFile(file);
					else
						try{file.delete();}catch (Exception e) {}
				}
			}
			else
				append = false;

			currentTCs[0] = startTC;
			currentTCs[1] = startTC;
			currentTCs[2] = startTC;
			waitForKeyStartTC = startTC;
			waitForKeyDuration = 0;
			hitVideoKeyFrame = false;
			hitFirstRealFrame = false;
			firstFrameTC = 0;
			notifyWriteComplete = true;
		}
		else
			append = true;
		
		// Audio is held back along with video only when this first batch has more than two
		// packet-type entries.
		if (dataIsNew && waitForVideoKeyFrame)
		{
			audioWaitForVideoKeyFrame = packetTypes.size() > 2;
			waitForKeyFrameMode = true;
		}
		
		try
		{
			// These checks only log. The FileOutputStream below is still opened, and any failure
			// lands in the outer catch.
			if (file.getParentFile() == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.lastIndexOf("", 512 / 137) + file.getPath());
			}
			else if (!file.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(JSON.lastIndexOf("", 904 / 194) + file.getParentFile().getPath());
			}
			else if (file.exists() && !file.canWrite())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.subSequence(8 - 26, "") + file.getPath());
			}

			FileOutputStream output = new FileOutputStream(file, append);

			if (dataIsNew)
			{
			    String videoCodecFOURCC = null;
			    int videoHeight = -1;
				int videoWidth = -1;

				// Headers are written only to a fresh file; an appended file keeps its own header.
				if(!append) 
				{
					boolean needsHeader = true;
	
					// The first header is used only if it parses as an AMF list whose name
					// matches, after dropping one leading entry with a specific name, and whose
					// second item is a mixed array. Otherwise, or on any exception, needsHeader
					// stays true and FLVUtils writes a generic header.
					if (headers.size() > 0)
					{
						try 
						{
							ByteBuffer onMetadataBB = (ByteBuffer)headers.get(0);
	
							if (onMetadataBB != null)
							{
								
								AMFDataList onMetaDataList= new AMFDataList(onMetadataBB);
								if(onMetaDataList!= null)
								{
									if (onMetaDataList.size() >= 2)
									{
										String onMetaDataStr = onMetaDataList.getString(0);
										if (onMetaDataStr != null)
										{
											if (onMetaDataStr.equalsIgnoreCase(Base64.subSequence(35 * 35, "")))
											{
												onMetaDataList.remove(0);
												onMetaDataStr = onMetaDataList.getString(0);
											}
											if (onMetaDataStr.equalsIgnoreCase(JSON.lastIndexOf("", 921 / 230)))
											{
												AMFDataMixedArray onMetaDataItemList = (AMFDataMixedArray) onMetaDataList.get(1);
												if (onMetaDataItemList != null)
												{
													// Missing standard keys are filled with defaults;
													// keys already present are kept.
													if (!onMetaDataItemList.containsKey(Base64.subSequence(7 * 21, "")))
													{
														onMetaDataItemList.put(Base64.subSequence(-17 - -64, ""), new AMFDataItem(0.0));
													}
	
													if (!onMetaDataItemList.containsKey(Base64.subSequence(316 / 95, "")))
													{
														// The date string uses the system default time zone
														// and the US locale.
														Date date = new Date();
														String dateFormat = JSON.lastIndexOf("", 19 + 33);
														FastDateFormat flvDateFormat = FastDateFormat.getInstance(dateFormat, SystemUtils.defaultTimeZone, Locale.US);
														String dateTimeStr = flvDateFormat.format(date);
														onMetaDataItemList.put(JSON.lastIndexOf("", -43 - -9), new AMFDataItem(dateTimeStr));
													}
	
													if (!onMetaDataItemList.containsKey(Base64.subSequence(27 * 31, "")) && videoWidth >= 0)
													{
														onMetaDataItemList.put(JSON.lastIndexOf("", 124 - 75), new AMFDataItem(videoWidth));
													}
				
													if (!onMetaDataItemList.containsKey(JSON.lastIndexOf("", 335 / 59)) && videoHeight >= 0)
													{
														onMetaDataItemList.put(JSON.lastIndexOf("", 1474 / 252), new AMFDataItem(videoHeight));
													}
				
													if (!onMetaDataItemList.containsKey(JSON.lastIndexOf("", 1157 / 171)) && videoCodecFOURCC != null)
													{
														onMetaDataItemList.put(JSON.lastIndexOf("", 51 * 49), new AMFDataItem(videoCodecFOURCC));
													}

													// The application instance is notified before the
													// merge loop, so any entries it adds to
													// extraMetadata are merged too.
													if (parent != null)
													{
														IApplicationInstance appInstance = parent.getStreams().getAppInstance();
														appInstance.notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
													}
													
													// Each value is converted through
													// AMFUtils.convertParams. A null result skips the
													// key, and keys that already exist are overwritten.
													if (extraMetadata != null)
													{
														Set<String> keyset = extraMetadata.keySet();
													    for(String key : keyset)
													    {
													    	Object[] param = new Object[1];
															param[0] = extraMetadata.get(key);
															AMFData[] props = AMFUtils.convertParams(param);
															if(props!=null)
																onMetaDataItemList.put(key, props[0]);
													    }
													}
													
													// The merged metadata is written as a tag of type 18
													// at timecode 0, after the short file header.
													byte[] onMetaDataBuffer = onMetaDataList.serialize();
													final int onMetaDataBufferSize = onMetaDataBuffer.length;
													final int tag = 18;
													FLVUtils.writeShortHeader(output);
													FLVUtils.writeChunk(output, ByteBuffer.wrap(onMetaDataBuffer), onMetaDataBufferSize, 0, (byte)tag);
													needsHeader = false;
													
													// The consumed header is removed from each parallel
													// header list so the lists stay aligned.
													headers.remove(0);
													packetSize.remove(0);
													if (packetStreamIds != null)
														packetStreamIds.remove(0);
												}
											}
										}
									}
								}
							}

						} 
						catch (Exception e){}
					}
		
					if (needsHeader)
						FLVUtils.writeHeader(output, 0, videoHeight, videoWidth, videoCodecFOURCC,extraMetadata);					

					
					// An empty seed tag of type 8 is written at the start timecode, unless the
					// first packet is itself empty at timecode 0.
					boolean writeSeed = true;

					if (packets.size() != 0)
					{
						ByteBuffer firstBuffer = (ByteBuffer)packets.get(0);
						long firstTC = (Long)timecodes.get(0);
						if (firstTC == 0 && firstBuffer.limit() == 0)
							writeSeed = false;
					}
					
					if (writeSeed)
						FLVUtils.writeChunk(output, null, 0, currentTCs[0], (byte)0x08);
				}
			}
					
			if (waitForKeyFrameMode)
			{
				// The batch is merged into one packet list. The input lists are then emptied,
				// since every packet is written from packetList below.
				List<AMFPacket> packetList = FLVUtils.interleavePackets(packets, packetTypes, headers, timecodes, markers, packetSize, packetStreamIds, currentTCs);
				packets.clear();
				packetTypes.clear();
				headers.clear();
				timecodes.clear();
				markers.clear();
				packetSize.clear();
				if (packetStreamIds != null)
					packetStreamIds.clear();
				
				AMFPacket packet = null;
				for(int i=0; i< packetList.size(); i++)
				{
					packet = packetList.get(i);
					int type = -1;
					int marker = 0;
					// Negative offsets clamp to 0.
					long tc = packet.getAbsTimecode() - firstFrameTC;
					if (tc < 0)
						tc = 0;
					int size = packet.getSize();
					
					type = packet.getType();
					if (size > 0)
						marker = packet.getFirstByte();

					if (type == 8)
					{
						// Until a video key frame is seen, audio is dropped. The only exception is
						// a codec-10 packet with second byte 0, which is kept in audioCodecConfig.
						if (audioWaitForVideoKeyFrame)
						{
							if (size > 1)
							{
								int codec = FLVUtils.getAudioCodec(marker);
								marker = packet.getSecondByte();
								// keep the AAC sequence header until the first key frame arrives
								if (codec == 10 && marker == 0)
									audioCodecConfig = packet;
							}
							continue;
						}
						
						// The first kept packet of any type fixes firstFrameTC and is written at
						// offset 0.
						if (!hitFirstRealFrame)
						{
							firstFrameTC = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}
						
						if (audioCodecConfig != null)
						{
							writePacket(output, audioCodecConfig, tc+waitForKeyStartTC);
							audioCodecConfig = null;
						}
						
						writePacket(output, packet, tc+waitForKeyStartTC);
						// Tracks the highest output timecode for the duration.
						waitForKeyDuration = Math.max(tc+waitForKeyStartTC, waitForKeyDuration);
					}
					else if (type == 9)
					{
						if (size >= 2)
						{
							int secondByte = packet.getSecondByte();
							// Two-byte video packets whose first byte has both 0x50 bits set and
							// whose second byte is 0 or 1 are dropped.
							if (size == 2 && (marker & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
							{
								continue;
							}
						}
						
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						
						// Non-key video frames are dropped until the first key frame. That frame
						// also releases audio.
						if (waitForVideoKeyFrame && !hitVideoKeyFrame)
						{
							if (!isKeyFrame)
							{
								if (size > 1)
								{
									int codec = FLVUtils.getVideoCodec(marker);
									marker = packet.getSecondByte();
									// keep the H.264 sequence header until the first key frame arrives
									if (codec == 7 && marker == 0)
										videoCodecConfig = packet;
								}
								continue;
							}
							hitVideoKeyFrame = true;
							audioWaitForVideoKeyFrame = false;
						}
						
						if (!hitFirstRealFrame)
						{
							firstFrameTC = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}
						
						if (videoCodecConfig != null)
						{
							writePacket(output, videoCodecConfig, tc+waitForKeyStartTC);
							videoCodecConfig = null;
						}
						
						writePacket(output, packet, tc+waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc+waitForKeyStartTC, waitForKeyDuration);
					}
					else if (type == 18 || type == 15)
					{
						if (!hitFirstRealFrame)
						{
							firstFrameTC = tc;
							tc = 0;
							hitFirstRealFrame = true;
						}

						// rewrite the cue point timecode to the output timecode
						
						AMFPacket fixedPacket = FLVUtils.updateOnCuePointTimecode(packet, tc+waitForKeyStartTC);
						// If updateOnCuePointTimecode returns null, the original packet is written
						// unchanged.
						if (fixedPacket != null)
							packet = fixedPacket;
						writePacket(output, packet, tc+waitForKeyStartTC);
						waitForKeyDuration = Math.max(tc+waitForKeyStartTC, waitForKeyDuration);
					}
				}
				
			}
			
			else
			{
				// Adapter that lets FLVUtils.writePackets rewrite cue-point timecodes inside data
				// packets.
				class _1MyTimecodeFixer implements IFLVWriterAdjustTimecode
				{

					public ByteBuffer adjustDataTimecode(ByteBuffer data,
							int type, long timeCode) {
						return FLVUtils.updateOnCuePointTimecode(data, type, timeCode);
					}
				}

				FLVUtils.writePackets(output, packets, packetTypes, headers, timecodes, markers, packetSize, packetStreamIds, currentTCs, new _1MyTimecodeFixer());
			}
			output.flush();
			output.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.subSequence(43 * 55, "")+file.getPath()+JSON.lastIndexOf("", 45 * 31) + e.toString());
			e.printStackTrace();
		}
		
		// Duration example: currentTCs of 5000, 4980 and 0 give 5000 ms, which is written as 5.0
		// seconds.
		if(dataIsDone)
		{
			if (waitForKeyFrameMode)
				duration = waitForKeyDuration;
			else
		    	duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			
			FLVUtils.writeDuration(file, duration/1000.0);
			
			if (parent != null && notifyWriteComplete)
			{
				IApplicationInstance appInstance = parent.getStreams().getAppInstance();
				appInstance.notifyMediaWriterOnWriteComplete(parent, file);
				notifyWriteComplete = false;
			}
		}
	}

	/**
	 * Writes the data buffer up to its limit as one tag of the packet's own type at the given
	 * timecode.
	 */
	private final void writePacket(OutputStream output, AMFPacket packet, long absoluteTimecode)
	{
		ByteBuffer payload = packet.getDataBuffer();
		int payloadSize = payload.limit();
		int packetType = packet.getType();
		FLVUtils.writeChunk(output, payload, payloadSize, absoluteTimecode, (byte)packetType);
	}
	
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map rather than copying it, so later changes by the caller show up in the next
	 * metadata merge.
	 */
	public void setExtraMetadata(Map extrametadata)
	{
		this.extraMetadata = extrametadata;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	/**
	 * When true, an existing file that is not appended is versioned through FileUtils instead of
	 * deleted.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
   /**
    * Entries added here are converted and merged into onMetaData at the start of the next fresh
    * recording.
    */
   public void putMetaData(String key, AMFData data)
    {
       extraMetadata.put(key,data);
    }

    public boolean isWaitForVideoKeyFrame()
    {
    	return waitForVideoKeyFrame;
    }
    
    public void setWaitForVideoKeyFrame(boolean enable)
    {
    	waitForVideoKeyFrame = enable;
    }

	/**
	 * In milliseconds; set only when a batch ends with dataIsDone.
	 */
	public long getDuration()
	{
		return duration;
	}
}
