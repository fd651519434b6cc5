/*
 * Collects one track's samples for a QuickTime-style writer. Each addPacket queues the packet
 * bytes and records its size, sync flag, composition offset and timestamp delta in the six
 * sample-table builders made by the constructor. Queued packets stay in memory until flush writes
 * them to the output as one chunk and records that chunk's file offset and sample count; the
 * owning context triggers these flushes through its own addPacket and flush. A final flush with
 * finished true adds the last sample's duration and closes every table. Append counts from an
 * existing file offset the sample and chunk numbers so numbering continues after them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack 
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;
	
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	/**
	 * Keeps a reference to the caller's array, not a copy, so the bytes must stay unchanged until
	 * the next flush writes them.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
	
	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	/**
	 * Track timescale, separate from the context's; timestamps passed to addPacket are in these
	 * ticks.
	 */
	private long timescale = 90000L;
	private long chunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0;
	/**
	 * -1 until the first packet; the first packet therefore adds no time-to-sample entry.
	 */
	private long lastTimestamp = -1;
	private long durationSoFar = 0;
	/**
	 * Delta between the two most recent timestamps, reused as the last sample's duration when the
	 * track is finished.
	 */
	private long pendingSttsDelta = -1;
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		// Track types other than the three listed keep the SAMPLE_H264 default.
		switch(trackType)
		{
			case TRACK_VIDEO:
				this.sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				this.sampleType  = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				this.sampleType  = SAMPLE_AMF0;
				break;
		}
		
		this.ctts = new QTWriterContextTrackCTTS(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stts = new QTWriterContextTrackSTTS(this);
	}
	
	/**
	 * Sums item counts across configs rather than counting the configs themselves.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		for(QTWriterTrackCodecConfig c : this.codecConfigs)
			count += c.getItemCount();
		return count;
	}
	
	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
		codecConfigs.addAll(this.codecConfigs);
		return codecConfigs;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs)
	{
		// Stores the given list itself, so later changes to it by the caller affect this track.
		this.codecConfigs = codecConfigs;
	}

	public void addCodecConfig(QTWriterTrackCodecConfig c)
	{
		addCodecConfig(c, true);
	}

	/**
	 * Only the most recent config is compared: adding A, B, A keeps three entries, while A, A
	 * keeps one.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig c, boolean dedupe)
	{
		boolean isUnique = true;
		int idx = this.codecConfigs.size() - 1;
		if (idx >= 0 && dedupe && this.codecConfigs.get(idx).equals(c))
			isUnique = false;
		
		if (isUnique)
			this.codecConfigs.add(c);
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return this.ctts;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return this.stco;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return this.stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return this.stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return this.stsz;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return this.stts;
	}

	public boolean isVideo()
	{
		return this.trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return this.trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return this.trackType == TRACK_DATA;
	}
	
	public int getTrackType()
	{
		return this.trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return this.context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}
	
	/**
	 * Serializes a list holding a name item and an object with timeFrac; returns null after
	 * logging if serialization throws.
	 */
	public byte[] getOnTimeCoordInfoPacket(double timeFrac)
	{
		byte[] res = null;
		try
		{
			AMFDataObj cuePointObj = new AMFDataObj();
			cuePointObj.put(Base64.subSequence(3477, ""), new AMFDataItem(timeFrac));
			
			AMFDataList packetData = new AMFDataList();
			packetData.add(new AMFDataItem(Base64.subSequence(89, "")));
			packetData.add(cuePointObj);
			res = packetData.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.subSequence(2109, "") + this.context.getOutPath() + Base64.subSequence(19, "") + e.toString());
		}
		
		return res;
	}
	
	public void addPacket(RandomAccessFile out, byte[] buf, int offset, int size, boolean isKeyFrame, long timestamp)
	{
		addPacket(out,buf,offset,size,isKeyFrame,timestamp,0L);
	}

	public void addPacket(RandomAccessFile out, byte[] buf, int offset, int size, boolean isKeyFrame, long timestamp, long compositionTimeOffset)
	{
		packets.add(new PacketHolder(buf, offset, size));

		//get the timestamp into terms that the context wants so that flushing can happen correctly
		long timestamp2 = (timestamp * this.context.getTimescale()) / this.timescale;
		this.context.addPacket(out, size, timestamp2);

		// Sync sample numbers are 1-based and continue after appended samples: with 10 appended
		// samples, the first new keyframe is recorded as 11.
		if (isKeyFrame)
			this.stss.addSyncSample(this.appendSampleCount + this.sampleCount + 1L);

		this.stsz.addSize(size);
		this.ctts.addOffset(compositionTimeOffset);

		// Each delta is the duration of the previous sample, so the table lags one sample until
		// flush with finished true adds the last one.
		if (this.lastTimestamp != -1)
		{
			this.pendingSttsDelta = timestamp - this.lastTimestamp;
			this.stts.addDuration(this.pendingSttsDelta);
		}
		this.lastTimestamp = timestamp;
		// Holds the start of the latest sample; its own duration is added only when the track is
		// finished.
		this.durationSoFar = this.lastTimestamp;
		this.sampleCount++;
	}
	
	public void flush(RandomAccessFile out, boolean finished)
	{
		if (packets.size() > 0)
		{
			long offset = 0;
			try
			{
				// If the position cannot be read, the offset stays 0 and is still recorded for the
				// chunk.
				offset = out.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.lastIndexOf("", -83) + this.context.getOutPath() + JSON.lastIndexOf("", 385) + e.toString());
			}

			this.stco.addOffset(offset);
			// Chunk numbers are 1-based and continue after appended chunks; every packet queued
			// since the last flush belongs to this chunk.
			this.stsc.addChunk(this.appendChunkCount + this.chunkCount + 1, this.packets.size(), this.codecConfigs.size());
			for(PacketHolder b : packets)
			{
				try
				{
					// A failed write is logged and the loop goes on, so the chunk's recorded
					// offset and sample count stay as written above.
					out.write(b.buffer, b.offset, b.size);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.subSequence(95, "") + this.context.getOutPath() + Base64.subSequence(0x19, "") + e.toString());
				}
			}
			this.chunkCount++;
			// Drops the held references so the caller's buffers are no longer needed.
			packets.clear();
		}

		if (finished)
		{
			// Example: timestamps 0, 3000, 6000 give deltas 3000, 3000, and finishing adds 3000
			// more, so durationSoFar becomes 9000; with one sample or none the delta is still -1
			// and a 0 duration is added.
			if (this.pendingSttsDelta != -1)
			{
				this.stts.addDuration(this.pendingSttsDelta);
				this.durationSoFar += this.pendingSttsDelta;
			}
			else
				this.stts.addDuration(0L);
			
			this.ctts.flush();
			this.stco.flush();
			this.stsc.flush();
			this.stss.flush();
			this.stsz.flush();
			this.stts.flush();
		}
	}
	
	public long getDuration()
	{
		// Converts the context's append duration into this track's timescale and adds new time:
		// 90000 at 90000 becomes 44100 at a 44100 track timescale.
		return ((this.context.getAppendDuration() * this.timescale) / this.context.getTimescale()) + durationSoFar;
	}
	
	public long getDuration(long timescale)
	{
		// Example: 44100 ticks at a 44100 track timescale become 90000 when asked for 90000.
		return (getDuration() * timescale) / this.timescale;
	}
	
	public long getTimescale()
	{
		return this.timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long millisToTimecode(long millis)
	{
		// Example: 1500 ms at timescale 90000 gives 135000.
		return (millis * this.timescale) / 1000L;
	}

	public long getTotalSampleCount()
	{
		return this.appendSampleCount + this.sampleCount;
	}

	public long getSampleCount()
	{
		return this.sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getWidth()
	{
		// An explicit width of 0 or more wins; otherwise the first video codec config with a
		// nonnegative width is used, and 0 if none has one.
		int w = 0;
		if (this.width >= 0)
			w = this.width;
		else
		{
			for(QTWriterTrackCodecConfig c : this.codecConfigs)
			{
				if (c instanceof QTWriterTrackCodecConfigVideo && ((QTWriterTrackCodecConfigVideo)c).getVideoWidth() >= 0)
				{
					w = ((QTWriterTrackCodecConfigVideo)c).getVideoWidth();
					break;
				}
			}
		}
		return w;
	}

	public int getHeight()
	{
		// Same rule as getWidth, using the explicit height first and then the first video config
		// with a nonnegative height.
		int h = 0;
		if (this.height >= 0)
			h = this.height;
		else
		{
			for(QTWriterTrackCodecConfig c : this.codecConfigs)
			{
				if (c instanceof QTWriterTrackCodecConfigVideo && ((QTWriterTrackCodecConfigVideo)c).getVideoHeight() >= 0)
				{
					h = ((QTWriterTrackCodecConfigVideo)c).getVideoHeight();
					break;
				}
			}
		}
		return h;
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Sets the final sample's duration so the track ends at baseTC: a last timestamp of 6000 and
	 * baseTC 7000 give 1000; ignored before the first packet or when baseTC is not positive.
	 */
	public void setLastSTTSAdded(long baseTC)
	{
		if (baseTC > 0 && this.lastTimestamp != -1)
		{
			this.pendingSttsDelta = baseTC - this.lastTimestamp;
		}
	}
	
}
