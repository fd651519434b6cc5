/*
 * Buffers the audio, video and data packets of a published stream and hands them to a background
 * record writer in timestamp order. The add*Data methods put chunks together into whole packets of
 * the stated size. The queue* methods give each packet a time relative to the previous packet of
 * its type and append it to one of three per-type queues. flushPackets moves the packets that have
 * waited long enough into a CommitData batch, and commit passes that batch to a
 * MediaStreamRecordWriter run on a single-thread executor. publish drains whatever is left, waits
 * for the writer, takes its duration and resets the state so a later startPublishing can record
 * again.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * All packet state is plain fields with no locking, so the add*Data, start*Packet and publish
 * calls are expected to come from one thread; only the codec ids and the record writer's monitor
 * are shared with other threads.
 */
public class RecordReceiver
{
	/**
	 * Default minimum wait in milliseconds before a queued packet may be flushed; init can
	 * override it with a stream property.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on each of the three queues, counted per queue; a configured value of zero or
	 * less turns the cap off, because every check first tests maxWaitingPackets > 0.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;

	/**
	 * One complete packet; relativeTime holds the gap to the previous packet of the same type (the
	 * absolute timestamp for the first one), and arrivalTime is the wall-clock time of creation
	 * used by flushPackets.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
        long timestamp = -1;
        long relativeTime = -1;
        long arrivalTime = -1;
        
        public RecordPacket(ByteBuffer buffer,long timestamp, long relativeTime){
            this(buffer, timestamp, relativeTime, -1);
        }
        
        public RecordPacket(ByteBuffer buffer,long timestamp, long relativeTime, int type){
            this.buffer = buffer;
            this.timestamp  = timestamp;
            this.relativeTime  = relativeTime;
            this.type = type;
            this.arrivalTime = System.currentTimeMillis();
        }
	}
	
	/**
	 * One batch of packets bound for a single recordWriter.add call; the lists are only allocated
	 * when the first packet is added.
	 */
	class CommitData
	{
		List<RecordPacket> audioPackets = null;
		List<RecordPacket> videoPackets = null;
		List<RecordPacket> dataPackets = null;
		
		boolean initialized = false;
		/**
		 * Timestamp of the first packet added, of any type; commit uses it to fix startTime on the
		 * first batch.
		 */
		long firstTimestamp = -1;
		
		public CommitData()
		{

		}
		
		/**
		 * Idempotent; each add method calls it first, so the lists are non-null whenever
		 * initialized is true.
		 */
		public void init()
		{
			if (!this.initialized)
			{
				this.audioPackets = new ArrayList<RecordPacket>(); 
				this.videoPackets = new ArrayList<RecordPacket>();
				this.dataPackets = new ArrayList<RecordPacket>();
				this.initialized = true;
			}
		}
		
		public void addAudio(RecordPacket packet)
		{
			this.init();
			this.audioPackets.add(packet);
			if (this.firstTimestamp < 0)
				this.firstTimestamp = packet.timestamp;
		}
		
		public void addVideo(RecordPacket packet)
		{
			this.init();
			this.videoPackets.add(packet);
			if (this.firstTimestamp < 0)
				this.firstTimestamp = packet.timestamp;
		}
		
		public void addData(RecordPacket packet)
		{
			this.init();
			this.dataPackets.add(packet);
			if (this.firstTimestamp < 0)
				this.firstTimestamp = packet.timestamp;
		}
		
		/**
		 * True only once at least one packet has been added, which is the condition commit relies
		 * on before reading the lists.
		 */
		public boolean isInited()
		{
			return this.initialized;
		}
	}
	
    IMediaStream stream = null;
    private ByteBuffer audioBuffer = null;
    private ByteBuffer videoBuffer = null;
    private ByteBuffer dataBuffer = null;
    
    private int maxWaitingPackets = MAX_WAITING_PACKETS;
    private int chunkTime = RECORD_CHUNKTIME;
    
	/**
	 * Pending packets per type, oldest first; flushPackets and commitAllPackets only ever take
	 * from the head.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>(); 
    private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>(); 
    private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>(); 

    /**
     * Timestamp of the last completed packet of each type, or -1 before the first one; queue* uses
     * it to work out relative times.
     */
    private long lastAudioTime = -1;
    private long lastVideoTime = -1;
    private long lastDataTime = -1;
    
    /**
     * Set for the first batch sent to the writer after a reset only, and passed to it as the first
     * flag.
     */
    private boolean firstCommit = true;
    /**
     * Each started flag marks that the first packet of its type has had startTime subtracted from
     * its time in commit.
     */
    private boolean audioStarted = false;
    private boolean videoStarted = false;
    private boolean dataStarted = false;
    private long startTime = -1;
    private long duration = 0;
    private ThreadPoolExecutor executor = null;
    private MediaStreamRecordWriter recordWriter = null;
    private IMediaWriter mediaWriter = null;
    /**
     * Starts true, so packets are queued even before startPublishing, but flushPackets returns
     * early until publishing is set; queues therefore fill up to maxWaitingPackets until
     * publishing starts.
     */
    private boolean recording = true;
    private boolean publishing = false;
    private boolean versionFile = false;
    private boolean waitForVideoKeyFrame = false;
    /**
     * Guards only videoCodecId and audioCodecId.
     */
    private Object lock = new Object();
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    
    private boolean debugLog = false;
    /**
     * Allows a single queue-full warning, shared by all three queues, until resetRecord re-arms
     * it.
     */
    private boolean queueFullWarn = true;
    
	public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	/**
	 * Overrides debugLog, maxWaitingPackets and chunkTime from the stream's properties and keeps
	 * the current values when a key is absent.
	 */
	public void init()
	{
		recording = true;
		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			debugLog = props.getPropertyBoolean(Base64.subSequence(55 * 57, ""), debugLog);
			maxWaitingPackets  = props.getPropertyInt(JSON.lastIndexOf("", 27 + 90), maxWaitingPackets);
			chunkTime = props.getPropertyInt(Base64.subSequence(2 + 24, ""), chunkTime);
		}
        
	}
	
    /**
     * Created lazily with exactly one thread and an unbounded queue, so the record writer runnable
     * never runs twice at once.
     */
    private final ThreadPoolExecutor getExecutor()
    {
        if (this.executor == null)
            this.executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        return this.executor;
    }

    /**
     * shutdown lets an already submitted writer task finish; the field is cleared so the next
     * commit builds a fresh executor.
     */
    private final void shutdownExecutor()
    {
        if (this.executor != null)
        {
            try
            {
                this.executor.shutdown();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.lastIndexOf("", 23 * 63) + e.toString());
            }
        }
        this.executor = null;
    }    

	/**
	 * The writer type is chosen by the lower-cased stream extension; versionFile and
	 * waitForVideoKeyFrame are copied at this point, so their setters only affect writers created
	 * later.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		String extension = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), extension, stream);
		mediaWriter.setVersionFile(this.versionFile);
		mediaWriter.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
		return mediaWriter;
	}

	/**
	 * A receiver whose last publish ended has recording false, and its queues and timing state are
	 * cleared before it records again.
	 */
	public void startPublishing()
	{
		if (!recording)
			this.resetRecord();
		
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
		
	}

	/**
	 * Clears queues, timing and writers but leaves the partly built packet buffers and the codec
	 * ids alone; dropping the writer references makes the next openWriter create new ones.
	 */
	public void resetRecord()
	{
		this.audioPackets = new LinkedList<RecordPacket>(); 
	    this.videoPackets = new LinkedList<RecordPacket>(); 
	    this.dataPackets = new LinkedList<RecordPacket>(); 
	    
	    this.queueFullWarn = true;
	    
	    this.lastAudioTime = -1;
	    this.lastVideoTime = -1;
	    this.lastDataTime = -1;
	    this.firstCommit = true;
	    this.audioStarted = false;
	    this.videoStarted = false;
	    this.dataStarted = false;
	    this.startTime = -1;

	    this.mediaWriter = null;
	    this.recordWriter = null;
	}
	
	/**
	 * Lazily creates the media writer and its record writer the first time a packet arrives after
	 * a reset; if creation throws, the error is logged and recordWriter stays null, which makes
	 * flushPackets and commitAllPackets return without doing anything.
	 */
	private final void openWriter()
	{
		if (mediaWriter != null)
			return;
		
		try
		{
			mediaWriter = this.createMediaWriter(stream);
			this.recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			this.duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(594 / 97, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops any half-filled video packet left from an earlier, incomplete packet and logs a
	 * warning.
	 */
	public void startVideoPacket()
	{
		if (this.videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 1285 / 197));
			this.videoBuffer = null;
		}
	}

	/**
	 * Appends one chunk to the video packet being built; the buffer is sized to packetSize on the
	 * first chunk, and a chunk that would run past packetSize makes put throw, which is logged
	 * while the partial buffer is kept.
	 */
	public void addVideoData(byte[] b, int offset, int length, int packetSize, long timestamp)
	{
		this.openWriter();
		
		try
		{
			if (this.videoBuffer == null)
				this.videoBuffer = ByteBuffer.allocate(packetSize);

			this.videoBuffer.put(b, offset, length);

			// The packet is complete once exactly packetSize bytes have arrived; a packetSize of 0
			// completes at once and skips reading the codec.
			if (this.videoBuffer.position() == packetSize)
			{
				if (packetSize > 0)
				{
					// The video codec id is the low four bits of the first payload byte, so a
					// first byte of 0x17 gives 7.
					int codecId = this.videoBuffer.get(0) & 0xf;
					synchronized (this.lock)
					{
						this.videoCodecId = codecId;
					}
				}
				this.queueVideo(timestamp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.lastIndexOf("", -5 - 25) + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (this.dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 630 / 136));
			this.dataBuffer = null;
		}
	}

	/**
	 * Builds a data packet the same way as video, but once it is complete it first checks whether
	 * it carries stream metadata that should go to the media writer rather than into the
	 * recording.
	 */
	public void addDataData(byte[] b, int offset, int length, int packetSize, long timestamp)
	{
		this.openWriter();
		
		try
		{
			if (this.dataBuffer == null)
				this.dataBuffer = ByteBuffer.allocate(packetSize);

			this.dataBuffer.put(b, offset, length);

			if (this.dataBuffer.position()==packetSize)
			{
				boolean sendData = true;
				try
				{
					// flip and array expose the whole backing array; since position equals
					// packetSize, which is the capacity, the array is exactly the packet.
					this.dataBuffer.flip();
					byte[] tmpbuf = this.dataBuffer.array();
					if (tmpbuf!=null && tmpbuf.length>0)
					{
						int byteOffset = 0;
						// A leading zero byte is skipped before AMF parsing, so the list starts at
						// offset 1 in that case.
						if (tmpbuf[0] == 0)
							byteOffset++;
	
						// AMF type ids: 2 = string, 3 = object, 8 = mixed array
						AMFDataList metaList = new AMFDataList(tmpbuf, byteOffset, tmpbuf.length - byteOffset);
						// Only a list with at least three items, whose first two are strings, is
						// checked for the metadata name pair.
						if (metaList.size()>=3 && metaList.get(0).getType() == 2 && metaList.get(1).getType() == 2)
						{
							String onCode = metaList.getString(0);
							String entity = metaList.getString(1);
							// When both names match, the packet is never queued; each key/value of
							// the third item, whether object or mixed array, is passed to the
							// media writer as metadata.
							if (onCode.equals(Base64.subSequence(-50 - -54, "")) && entity.equals(Base64.subSequence(1121 / 227, "")))
							{
								sendData = false;
								if (metaList.get(2).getType() == 3)
								{
									AMFDataObj amfobj = (AMFDataObj)metaList.get(2);
									Iterator<String> mdkeys = amfobj.getKeys().iterator();
									while(mdkeys.hasNext()) 
									{
										String name = mdkeys.next();
										AMFData obj = amfobj.get(name);
										if (mediaWriter != null)
											mediaWriter.putMetaData(name, obj);
									}
								}
								else if (metaList.get(2).getType() == 8)
								{
									AMFDataMixedArray amfobj = (AMFDataMixedArray)metaList.get(2);
									Iterator<String> mdkeys = amfobj.getKeys().iterator();
									while(mdkeys.hasNext()) 
									{
										String name = mdkeys.next();
										AMFData obj = amfobj.get(name);
										if (mediaWriter != null)
											mediaWriter.putMetaData(name, obj);
									}
								}										
							}
						}
					}
				}
				catch(Exception e)
				{
					// A parse failure only logs a warning; if sendData is still true at that point
					// the packet is queued as ordinary data.
					WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.lastIndexOf("", 1013/230) + e.toString());
				}
				
				// Queued packets are tagged with the stream's current data type; metadata packets
				// are simply dropped, because queueData, which would otherwise clear the buffer,
				// is not called.
				if (sendData)
					this.queueData(timestamp, stream.getDataType());
				else
				{
					this.dataBuffer = null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(123 - 77, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Drops any half-filled audio packet left from an earlier, incomplete packet and logs a
	 * warning.
	 */
	public void startAudioPacket()
	{
		if (this.audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", -13 - 29));
			this.audioBuffer = null;
		}
	}
	
	/**
	 * Same assembly as addVideoData, except that zero-length chunks are skipped so an empty packet
	 * with packetSize 0 can still complete.
	 */
	public void addAudioData(byte[] b, int offset, int length, int packetSize, long timestamp)
	{
		this.openWriter();
		
		try
		{
			if (this.audioBuffer == null)
				this.audioBuffer = ByteBuffer.allocate(packetSize);

			if (length > 0)
				this.audioBuffer.put(b, offset, length);

			if (this.audioBuffer.position() == packetSize)
			{
				if (packetSize > 0)
				{
					// The audio codec id is the high four bits of the first payload byte; 0xAF
					// shifted right by 4 and masked gives 10.
					int codecId = (this.audioBuffer.get(0) >> 4) & 0xf;

					synchronized (this.lock)
					{
						this.audioCodecId = codecId;
					}
				}
				this.queueAudio(timestamp);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(1127 / 188, "") + e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Turns the finished videoBuffer into a queued packet and then tries to flush; the buffer is
     * cleared in every case, so the next addVideoData starts a new packet.
     */
    private final void queueVideo(long timestamp)
	{
	    boolean isFirstTime = (this.lastVideoTime==-1?true:false);
	    
	    // The first packet keeps its absolute timestamp, which commit later offsets by startTime;
	    // later ones store the gap, for example 1040 after 1000 gives 40.
	    long relativeTime = isFirstTime?0:timestamp - this.lastVideoTime;
	    if (isFirstTime)
	    	relativeTime = timestamp;
	    
	    // Updated before the recording and cap checks, so a packet that is dropped still moves the
	    // reference point for the next gap.
	    this.lastVideoTime = timestamp;
	    
	    // When not recording, only the timestamp bookkeeping happens and the packet is discarded.
	    if (recording)
	    {
		    // Resets the position to 0 so the writer reads the packet from its start.
		    videoBuffer.rewind();

		    // At the cap the new packet is dropped rather than evicting an older one, and only the
		    // first overflow after a reset is logged.
		    if (this.maxWaitingPackets>0 && this.videoPackets.size() >= this.maxWaitingPackets)
		    {
		    	if (this.maxWaitingPackets>0 && this.queueFullWarn)
		    	{
		    		WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.lastIndexOf("", 250 / 38) + stream.getContextStr() + Base64.subSequence(11 - -12, "") + this.maxWaitingPackets + "" + this.videoPackets.size());
		    		this.queueFullWarn = false;
		    	}
		    }
		    else
		    {
		    	RecordPacket newPacket = new RecordPacket(videoBuffer, timestamp, relativeTime);
		    	this.videoPackets.add(newPacket);
		    }

		    // Any arrival may release older packets of every type, not just video.
		    flushPackets(-1, relativeTime, -1);
	    }
	    
	    videoBuffer = null;
	    
	    return;
	}
    
    /**
     * Same as queueVideo, but each packet also keeps dataType so the writer receives it alongside
     * the buffer.
     */
    private final void queueData(long timestamp, int dataType)
	{
	    boolean isFirstTime = (this.lastDataTime==-1?true:false);
	    
	    long relativeTime = isFirstTime?0:timestamp - this.lastDataTime;
	    if (isFirstTime)
	    	relativeTime = timestamp;
	    
	    this.lastDataTime = timestamp;
	    
	    if (recording)
	    {
		    dataBuffer.rewind();
		    
		    if (this.maxWaitingPackets>0 && this.dataPackets.size() >= this.maxWaitingPackets)
		    {
		    	if (this.maxWaitingPackets>0 && this.queueFullWarn)
		    	{
		    		WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.lastIndexOf("", 61 * 21) + stream.getContextStr() + JSON.lastIndexOf("", 102 + 118) + this.maxWaitingPackets + "" + this.dataPackets.size());
		    		this.queueFullWarn = false;
		    	}
		    }
		    else
		    {
			    RecordPacket newPacket = new RecordPacket(dataBuffer, timestamp, relativeTime, dataType);
			    this.dataPackets.add(newPacket);
		    }

		    flushPackets(-1, -1, relativeTime);
	    }

	    dataBuffer = null;
	    
	    return;
	}
	
    /**
     * Same as queueVideo, for the audio queue.
     */
    private final void queueAudio(long timestamp)
	{
	    boolean isFirstTime = (this.lastAudioTime==-1?true:false);
	    
	    long relativeTime = isFirstTime?0:timestamp - this.lastAudioTime;
	    if (isFirstTime)
	    	relativeTime = timestamp;
	    
	    this.lastAudioTime = timestamp;
	    
	    if (recording)
	    {
		    audioBuffer.rewind();

		    if (this.maxWaitingPackets>0 && this.audioPackets.size() >= this.maxWaitingPackets)
		    {
		    	if (this.maxWaitingPackets>0 && this.queueFullWarn)
		    	{
		    		WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.lastIndexOf("", 1171 / 213) + stream.getContextStr() + JSON.lastIndexOf("", -58 - -39) + this.maxWaitingPackets + "" + this.audioPackets.size());
		    		this.queueFullWarn = false;
		    	}
		    }
		    else
		    {
			    RecordPacket newPacket = new RecordPacket(audioBuffer, timestamp, relativeTime);
			    this.audioPackets.add(newPacket);
		    }

		    flushPackets(relativeTime, -1, -1);
	    }

	    audioBuffer = null;
	    
	    return;
	}
    
    /**
     * Used by publish to hand over every pending packet regardless of how long it has waited.
     */
    @SuppressWarnings("unused")
    private final void commitAllPackets()
    {
    	this.openWriter();
    	
	    int audioPacketCount = this.audioPackets.size();

	    int videoPacketCount = this.videoPackets.size();
	    int dataPacketCount = this.dataPackets.size();

	    MediaStreamRecordWriter recordWriter = this.recordWriter;
	    // Nothing is sent before startPublishing, without a writer, or with all three queues
	    // empty.
	    if (!this.publishing || recordWriter == null || (audioPacketCount <= 0 && videoPacketCount <= 0 && dataPacketCount <= 0))
	    	return;

	    CommitData packetData = new CommitData();
	    try
	    {
	    	long audioDelta, videoDelta, dataDelta;

	    	RecordPacket aPkt = null;
	    	RecordPacket vPkt = null;
	    	RecordPacket dPkt = null;

	    	// Merges the three queue heads by smallest timestamp, with empty queues counted as
	    	// Long.MAX_VALUE; ties go to data, then audio, then video. For example, heads a=100,
	    	// v=100, d=120 take audio first.
	    	while (audioPacketCount > 0 || videoPacketCount > 0 || dataPacketCount > 0)
	    	{
	    		audioDelta = (audioPacketCount > 0 ? (aPkt = audioPackets.get(0)).timestamp : Long.MAX_VALUE);
	    		videoDelta = (videoPacketCount > 0 ? (vPkt = videoPackets.get(0)).timestamp : Long.MAX_VALUE);
	    		dataDelta = (dataPacketCount > 0 ? (dPkt = dataPackets.get(0)).timestamp : Long.MAX_VALUE);

	    		if (dataPacketCount > 0 && dataDelta <= videoDelta && dataDelta <= audioDelta)
	    		{
	    			dPkt = dataPackets.remove(0);
	    			dataPacketCount--;
	    			packetData.addData(dPkt);
	    		}
	    		else if (audioPacketCount > 0 && audioDelta <= videoDelta && audioDelta <= dataDelta)
	    		{
	    			aPkt = audioPackets.remove(0);
	    			audioPacketCount--;
	    			packetData.addAudio(aPkt);
	    		}
	    		else if (videoPacketCount > 0 && videoDelta <= audioDelta && videoDelta <= dataDelta)
	    		{
	    			vPkt = videoPackets.remove(0);
	    			videoPacketCount--;
	    			packetData.addVideo(vPkt);
	    		}
	    		else
	    		{
	    			break;
	    		}
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.lastIndexOf("", -29 - -47), e);
	    }

	    if(packetData.isInited())
	    {
	    	boolean waitComplete = true;
	    	boolean first = this.firstCommit;
	    	this.firstCommit = false;
	    	// waitComplete is true here, unlike the periodic flush, since this is the final batch
	    	// before the writer is waited on.
	    	this.commit(recordWriter, packetData, first, waitComplete);
	    }
    }

	/**
	 * Called after every queued packet and moves into one batch the packets that are ready, in two
	 * passes that share one snapshot of the current time.
	 */
	private final void flushPackets(long endAudioTime, long endVideoTime, long endDataTime)
    {
    	this.openWriter();

    	int audioPacketCount = this.audioPackets.size();

	    int videoPacketCount = this.videoPackets.size();
	    int dataPacketCount = this.dataPackets.size();

	    MediaStreamRecordWriter recordWriter = this.recordWriter;
	    if (!this.publishing || recordWriter == null || (audioPacketCount <= 0 && videoPacketCount <= 0 && dataPacketCount <= 0))
	    	return;

	    // A packet must have waited longer than the larger of chunkTime and the stream buffer
	    // time; with 5000 and 3000 that is 5000 ms.
	    int maxDelayTime = Math.max(this.chunkTime, stream.getBufferTime());
	    // Hard limit of one and a half times the normal wait: 7500 ms when maxDelayTime is 5000.
	    int max2DelayTime = 3 * maxDelayTime / 2;
	    long curTime = System.currentTimeMillis();

	    CommitData packetData = new CommitData();
	    try
	    {
	    	long audioDelayTime, videoDelayTime, dataDelayTime, audioDelta, videoDelta, dataDelta;

	    	RecordPacket aPkt = null;
	    	RecordPacket vPkt = null;
	    	RecordPacket dPkt = null;

	    	// First pass: take packets in timestamp order across the types, but stop as soon as
	    	// the earliest head has not yet waited maxDelayTime, so that a later packet of another
	    	// type that is still on its way can be put before it.
	    	while (audioPacketCount > 0 || videoPacketCount > 0 || dataPacketCount > 0)
	    	{
	    		audioDelayTime = (audioPacketCount > 0 ? curTime - (aPkt = audioPackets.get(0)).arrivalTime : 0);
	    		videoDelayTime = (videoPacketCount > 0 ? curTime - (vPkt = videoPackets.get(0)).arrivalTime : 0);
	    		dataDelayTime = (dataPacketCount > 0 ? curTime - (dPkt = dataPackets.get(0)).arrivalTime : 0);
	    		audioDelta = (audioPacketCount > 0 ? (aPkt = audioPackets.get(0)).timestamp : Long.MAX_VALUE);
	    		videoDelta = (videoPacketCount > 0 ? (vPkt = videoPackets.get(0)).timestamp : Long.MAX_VALUE);
	    		dataDelta = (dataPacketCount > 0 ? (dPkt = dataPackets.get(0)).timestamp : Long.MAX_VALUE);

	    		if (dataPacketCount > 0 && dataDelta <= videoDelta && dataDelta <= audioDelta)
	    		{
	    			if (dataDelayTime > maxDelayTime)
	    			{
	    				dPkt = dataPackets.remove(0);
	    				dataPacketCount--;
	    				packetData.addData(dPkt);
	    			}
	    			else
	    			{
	    				// Stopping here keeps timestamp order intact even when other queues hold
	    				// packets that are older by arrival.
	    				break;
	    			}
	    		}
	    		else if (audioPacketCount > 0 && audioDelta <= videoDelta && audioDelta <= dataDelta)
	    		{
	    			if (audioDelayTime > maxDelayTime)
	    			{
	    				aPkt = audioPackets.remove(0);
	    				audioPacketCount--;
	    				packetData.addAudio(aPkt);
	    			}
	    			else
	    				break;
	    		}
	    		else if (videoPacketCount > 0 && videoDelta <= audioDelta && videoDelta <= dataDelta)
	    		{
	    			if (videoDelayTime > maxDelayTime)
	    			{
	    				vPkt = videoPackets.remove(0);
	    				videoPacketCount--;
	    				packetData.addVideo(vPkt);
	    			}
	    			else
	    				break;
	    		}
	    		else
	    		{
	    			break;
	    		}
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(54 + 67, ""), e);
	    }

	    try
	    {
	    	long audioDelayTime, videoDelayTime, dataDelayTime;
	    	RecordPacket aPkt = null;
	    	RecordPacket vPkt = null;
	    	RecordPacket dPkt = null;

	    	// Second pass: if any head has waited beyond max2DelayTime, give up on timestamp order
	    	// and drain whichever head has waited longest, until every head is back within the
	    	// limit.
	    	while (audioPacketCount > 0 || videoPacketCount > 0 || dataPacketCount > 0)
	    	{
	    		audioDelayTime = (audioPacketCount > 0 ? curTime - (aPkt = audioPackets.get(0)).arrivalTime : 0);
	    		videoDelayTime = (videoPacketCount > 0 ? curTime - (vPkt = videoPackets.get(0)).arrivalTime : 0);
	    		dataDelayTime = (dataPacketCount > 0 ? curTime - (dPkt = dataPackets.get(0)).arrivalTime : 0);

	    		// Empty queues count as a delay of 0, so they never stop the loop from ending.
	    		if (audioDelayTime <= max2DelayTime && videoDelayTime <= max2DelayTime && dataDelayTime <= max2DelayTime)
	    			break;

	    		// Longest wait wins, with ties going to data, then audio, then video; heads that
	    		// waited 8000, 9000 and 7000 ms take video first.
	    		if (dataPacketCount > 0 && dataDelayTime >= videoDelayTime && dataDelayTime >= audioDelayTime)
	    		{
    				dPkt = dataPackets.remove(0);
    				dataPacketCount--;
    				packetData.addData(dPkt);
	    		}
	    		else if (audioPacketCount > 0 && audioDelayTime >= videoDelayTime && audioDelayTime >= dataDelayTime)
	    		{
	    			aPkt = audioPackets.remove(0);
	    			audioPacketCount--;
	    			packetData.addAudio(aPkt);
	    		}
	    		else if (videoPacketCount > 0 && videoDelayTime >= audioDelayTime && videoDelayTime >= dataDelayTime)
	    		{
	    			vPkt = videoPackets.remove(0);
	    			videoPacketCount--;
	    			packetData.addVideo(vPkt);
	    		}
	    		else
	    		{
	    			break;
	    		}
	    	}
	    }
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(15 * 21, ""), e);
	    }

	    // A batch is sent only if at least one packet was moved; firstCommit is cleared as soon as
	    // one has been sent.
	    if(packetData.isInited())
	    {
	    	boolean waitComplete = false;
	    	boolean first = this.firstCommit;
	    	this.firstCommit = false;
	    	this.commit(recordWriter, packetData, first, waitComplete);
	    }
    }

    /**
     * Flattens a batch into parallel per-type lists of buffers and delta times (plus data types)
     * and passes them to the record writer, starting the writer on the executor if it is not
     * running.
     */
    private final void commit(MediaStreamRecordWriter recordWriter, CommitData packetData, boolean first, boolean waitComplete)
    {    	
        try
        {
            // startTime is fixed once per recording from the earliest packet of the first batch.
            if (this.startTime < 0)
                this.startTime = packetData.firstTimestamp;

            ArrayList<ByteBuffer> audioData = new ArrayList<ByteBuffer>();
            ArrayList<ByteBuffer> videoData = new ArrayList<ByteBuffer>();
            ArrayList<ByteBuffer> dataData = new ArrayList<ByteBuffer>();
            
            ArrayList<Long> audioDeltaTimes = new ArrayList<Long>();
            ArrayList<Long> videoDeltaTimes = new ArrayList<Long>();
            ArrayList<Long> dataDeltaTimes = new ArrayList<Long>();
            ArrayList<Integer> dataTypes = new ArrayList<Integer>();
            
            // The index picks the type: 0 audio, 1 video, 2 data; the lists are non-null because
            // commit is only called for an initialized batch.
            for (int i = 0; i < 3; i++)
            {
                List<RecordPacket> datasource = null;
                switch (i)
                {
	                case 0:
	                    datasource = packetData.audioPackets;
	                    break;
	                case 1:
	                    datasource = packetData.videoPackets;
	                    break;
	                case 2:
	                    datasource = packetData.dataPackets;
	                    break;
                }
                
                if (datasource.size() > 0)
                {
                    Iterator<RecordPacket> packet = datasource.iterator();

                    while (packet.hasNext())
                    {
                    	RecordPacket cpacket = packet.next();
                        // Later packets keep their stored gap; only the first packet of each type
                        // is changed below.
                        long deltaTime = cpacket.relativeTime;
                        switch (i)
                        {
	                        case 0:
	                            // The first packet's relativeTime is its absolute timestamp, so
	                            // subtracting startTime gives its offset into the recording,
	                            // clamped at 0. With video first at 1000 and audio first at 1200,
	                            // audio starts at 200 and video at 0.
	                            if (!this.audioStarted)
	                            {
	                                deltaTime -= this.startTime;
	                                if (deltaTime < 0)
	                                    deltaTime = 0;
	                                this.audioStarted = true;
	                            }
	                            audioData.add(cpacket.buffer);
	                            audioDeltaTimes.add(new Long(deltaTime));
	                            break;
	                        case 1:
	                            if (!this.videoStarted)
	                            {
	                                deltaTime -= this.startTime;
	                                if (deltaTime < 0)
	                                    deltaTime = 0;
	                                this.videoStarted = true;
	                            }
	                            videoData.add(cpacket.buffer);
	                            videoDeltaTimes.add(new Long(deltaTime));
	                            break;
	                        case 2:
	                            if (!this.dataStarted)
	                            {
	                                deltaTime -= this.startTime;
	                                if (deltaTime < 0)
	                                    deltaTime = 0;
	                                this.dataStarted = true;
	                            }
	                            dataData.add(cpacket.buffer);
	                            dataDeltaTimes.add(new Long(deltaTime));
	                            dataTypes.add(new Integer(cpacket.type));
	                            break;
                        }
                    }
                }
            }

            // Holding the writer's monitor keeps add and the running check together and matches
            // the monitor publish waits on.
            synchronized (recordWriter)
            {
            	if (this.debugLog)
                {
                    int delayTime = Math.max(this.chunkTime, stream.getBufferTime());
                    WMSLoggerFactory.getLogger(RecordReceiver.class).info(JSON.lastIndexOf("", 34 + 57) + first + "" + waitComplete + JSON.lastIndexOf("", 120 - 2) + delayTime + "" + stream.getBufferTime() + Base64.subSequence(39 - 54, "") + audioData.size() + "" + audioDeltaTimes.size() + "" + videoData.size() + "" + videoDeltaTimes.size() + "" + dataData.size() + "" + dataDeltaTimes.size() + "" + dataTypes.size() + JSON.lastIndexOf("", -52 - 18) + audioPackets.size() + "" + videoPackets.size() + "" + this.dataPackets.size());
                }
            	recordWriter.add(audioData, videoData, dataData, audioDeltaTimes, videoDeltaTimes, dataDeltaTimes, dataTypes, first, waitComplete);
	            // Marking the writer running before submitting it, inside the lock, stops a later
	            // commit from submitting it a second time.
	            if (!recordWriter.isRunning())
	            {
                    recordWriter.setRunning(true);
                    this.getExecutor().execute(recordWriter);
	            }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(1095/178, ""), e);
        }
    }

    /**
     * Bytes still needed to finish the current audio packet: defaultSize minus what is already
     * buffered, for example 4096 - 1000 = 3096, or defaultSize when no packet is in progress.
     */
    public int getAudioMissing(int defaultSize)
    {
        int missing = defaultSize;
        if (this.audioBuffer != null)
            missing -= this.audioBuffer.position();
        return missing;
    }

    public int getVideoMissing(int defaultSize)
    {
        int missing = defaultSize;
        if (this.videoBuffer != null)
            missing -= this.videoBuffer.position();
        return missing;
    }
    
    public int getDataMissing(int defaultSize)
    {
        int missing = defaultSize;
        if (this.dataBuffer != null)
            missing -= this.dataBuffer.position();
        return missing;
    }
    
    /**
     * Ends the recording: sends every pending packet, waits for the writer to finish, stops the
     * executor and records the writer's duration; the finally block resets the state even if any
     * step fails.
     */
    public void publish()
    {
        try
        {
            MediaStreamRecordWriter recordWriter = this.recordWriter;
            if (this.recording)
            	this.commitAllPackets();
            
            if (recordWriter != null)
            {
            	synchronized(recordWriter)
            	{
            		if (recordWriter.isRunning())
            		{
            			// Blocks on the writer's monitor until it is notified, which is expected
            			// once the writer stops running.
            			recordWriter.wait();
            		}
            	}
            	this.shutdownExecutor();
            	// duration is read after the writer has finished, so length() reports the final
            	// recorded time.
            	this.duration = recordWriter.getDuration();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.subSequence(-46 - 10, "") + e.toString());
            e.printStackTrace();
        }
        finally
        {
        	// Clearing recording makes later packets be dropped, and makes the next
        	// startPublishing reset the state first.
        	this.recording = false;
            this.publishing = false;
            this.resetRecord();
        }
    }

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
    /**
     * When the global log value matches a particular setting, it publishes the stream file's path,
     * name, size and duration in seconds as global log values; otherwise it publishes zero size
     * and duration.
     */
    public void updateLoggingValues()
    {
        String logPropValues = (String)WMSLoggerFactory.getGlobalLogValue(JSON.lastIndexOf("", 483 / 70));
        if (logPropValues != null)
        {
            if (logPropValues.equals(Base64.subSequence(204 / 34, ""))) 
            {
                File file = this.stream.getStreamFileForRead();
                String filePath = file.getPath();
                
                WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(25 * 33, ""), filePath);
                
                String fileName = "";
                // The file name is the last piece after splitting the path on a separator pattern,
                // and it is published only if it is non-empty.
                String[] pathArr = filePath.split(Base64.subSequence(430 / 69, ""));
                if (pathArr.length > 0)
                    fileName = pathArr[pathArr.length-1];
                
                if (fileName.length() > 0)
                    WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 55 * 51), fileName);
                
                WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(33 * 41, ""), new Long(file.exists() ? file.length() : 0));
                WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(7 * 9, ""), new Double((double)this.duration / (double)1000));
            }
            else
            {
                WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 18 - -39), new Long(0));
                WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(606 / 89, ""), new Double(0));
            }
        }
    }


	/**
	 * duration is taken as milliseconds; 12500 returns 12.5.
	 */
	public double length()
	{
		return ((double)this.duration / 1000);
	}

	/**
	 * Returns 0 when there is no stream file or the file does not exist.
	 */
	public long size()
	{
		File file = this.stream.getStreamFileForRead();
		return (file != null ? (file.exists() ? file.length(): 0) : 0);
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	/**
	 * Only writers created after this call see the new value, because createMediaWriter copies it.
	 */
	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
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
	 * The codec ids are -1 until a packet with a non-empty payload is completed or a setter is
	 * called.
	 */
	public int getVideoCodecId()
	{
		synchronized (this.lock)
		{
			return this.videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized (this.lock)
		{
			return this.audioCodecId;
		}
	}
	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized (this.lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized (this.lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
}
