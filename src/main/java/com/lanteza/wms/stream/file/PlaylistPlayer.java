/*
 * Plays a playlist of stored media files into one outgoing stream, one node at a time. A caller
 * invokes play() repeatedly. Each call opens the current node's media reader if needed. When the
 * cursor asks for a start, the call sends the start, seek or unpause notice and a first buffer of
 * packets. Otherwise it writes only as far ahead as the wall clock and the client's acknowledged
 * trackers allow. seek, pause, startPlay and reset only record positions and flags in the shared
 * PlaylistCursor under the stream's lock, and the next play() acts on them. PlaylistTracker
 * records chained from trackerHead and attached to the client's pending tracker let later calls
 * measure client lag, while advanceNode moves to the next node or marks the playlist's end.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PlaylistPlayer
{	
	/**
	 * Seek kinds stored in the cursor by seekTo and startPlay. play() switches on them to choose
	 * which notice it sends before the first buffer.
	 */
	public final static int SEEKTYPE_NONE = 0;
	public final static int SEEKTYPE_SEEK = 1;
	public final static int SEEKTYPE_UNPAUSE = 2;
	
	/**
	 * One record per play() call that wrote bytes, linked backwards through previous to older
	 * records with trackerHead as the newest. Ids come from the player's trackerCounter, so they
	 * rise in creation order. countSeekTrackers and the throttle loop in play() rely on that
	 * ordering to stop at the client's last acknowledged record.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTimecode = -1;
		/**
		 * The first and last timecodes of the write results for that call. The throttle
		 * interpolates between them to estimate where the client is.
		 */
		long lastTimecode = -1;
		long trackerId = 0;
		boolean seekMarker = false; // used for counting trackers after seek
		/**
		 * The client buffer time in force when the record was made. The throttle subtracts the
		 * largest of these values, from the head back to the acknowledged record, from the
		 * backlog.
		 */
		int sendBufferTime = 0;
		PlaylistTracker previous = null;
		
		public PlaylistTracker()
		{
			// Pre-increment makes the first id 1, which is above the initial lastTrackerId of -1
			// and the foundId of -1 used when nothing has been acknowledged.
			trackerId = ++trackerCounter;
		}
	}

	/**
	 * Holds a stream switch requested through switchName until the next play() call takes it.
	 * play() reads the name and streamExt from it.
	 */
	class PlaylistSwitch
	{
		String name = null;
		String path = null;
		String streamExt = null;
		String query = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String path, String streamExt, String query, double playStart, double playLen, int playReset)
		{
			this.name = name;
			this.path = path;
			this.streamExt = streamExt;
			this.query = query;
			
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}
		
		@Override
		public String toString()
		{
			// Wraps the name between two fixed text fragments.
			return Base64.subSequence(25 * 61, "") + name + Base64.subSequence(94 - 4, "");
		}
	}
	
	private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * Shared playback state: positions, seek request, start and fill flags, write control and
	 * results. seekTo, pause, startPlay, reset and interruptPlay change it under the stream lock,
	 * and play() consumes it.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
    private IMediaStream stream = null;
	/**
	 * Index of the node being played. advanceNode moves it forward and clamps it to the last node
	 * at the end, and seekTo may jump it to any node.
	 */
	private int playlistIndex = 0;
	/**
	 * Set once the last node has ended or a zero-length play finished. advanceNode then does
	 * nothing, and play() skips the timed send branch until reset() or a new start clears it.
	 */
	private boolean reachedEnd = false;
	/**
	 * Scratch buffer passed to directOutput. ensureChunkBuffer grows it to the client's send chunk
	 * size, and it is reused across calls.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused header for each directly written packet. Slot 0 holds a type value, slot 1 the
	 * payload length and slot 2 the timecode masked to its low 32 bits.
	 */
	private int[] packetHeader = null;
	/**
	 * Separate lock for bufferTime, so setBufferTime from another thread waits only for the short
	 * buffer-time sections, not for the stream lock.
	 */
	private Object bufferTimeLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared only by shutdown(). The locked sections of play(), length(), size() and
	 * updateLoggingValues check it and stop.
	 */
	private boolean running = true;
	/**
	 * Refreshed from the stream's player in startPlay(). When false, play() skips the timing
	 * checks and sends sendBufferWindow worth of packets each call.
	 */
	private boolean throttled = true;
	/**
	 * True once a start, seek or unpause notice has gone out without a matching stop. The code
	 * that ends a node or begins a new start sends a stop only when this is set, then clears it.
	 */
	private boolean pendingPlayStop = false;
	private boolean skipVideoThrottle = false;
	/**
	 * Backlog limits that choose the audio and video filters in play(). They are compared with
	 * timecode differences, the same units as System.currentTimeMillis differences in the throttle
	 * arithmetic.
	 */
	private int thresholdMin = 1000, thresholdLow = 2000, thresholdHigh = 3000, thresholdMax = 3000;
	/**
	 * Number of sends after a start before filtering may begin. Below it, play() forces video
	 * filter 7 and no audio filter.
	 */
	private int minSendSeqCount = 2;
	private int defaultBufferTime = 2000;
	private int defaultSendBufferTime = 2000;
	private int defaultWindowTime = 1000;
	/**
	 * Working windows that play() resets from the defaults on each start. When the client buffer
	 * time is zero or less, they drop to 1000, 1000 and 500.
	 */
	private int bufferWindow = 0;
	private int sendBufferWindow = 0;
	private int sendWindow = 0;
	/**
	 * Caps the maxTC of the first buffer and the throttled tcOffset of later sends.
	 */
	private int maxTimecode = 8000;
	private long trackerCounter = 0;
	/**
	 * Id of the tracker created at the latest start. The throttle ignores acknowledgements of any
	 * older record.
	 */
	private long lastTrackerId = -1;
	/**
	 * Newest tracker. Older ones hang off its previous chain, which the throttle trims at the
	 * client's acknowledged record.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Last video filter chosen by the throttle. It is used to log a change and is set back to 7 by
	 * a playlist reset.
	 */
	private int videoFilterState = 7;
	private long lastSeekTime = 0;
	/**
	 * seekTo refuses a seek or unpause when more seek-marked trackers than this are still
	 * unacknowledged. Zero or less turns the check off.
	 */
	private int maxConcurrentSeeks = 4;
	/**
	 * Latest requested switch. switchName overwrites it, and play() takes and clears it
	 * atomically, so only the newest request is acted on.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	/**
	 * burstChecked makes the first play() that reaches the write stage test the client once, and
	 * only if burstEnabled. burstCapable then decides whether sendBurstStart and sendBurstEnd
	 * write anything.
	 */
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean burstChecked = true;
	
	/**
	 * Builds the player for one stream. Tuning values come from the stream's properties, with the
	 * field initialisers as defaults, and are debug-logged.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		packetHeader = new int[5];
		bufferTimeLock = new Object();
		// Initial cursor state is set under the stream lock, the same lock every other method uses
		// for cursor changes.
		synchronized(this.stream)
		{
			this.playlistIndex = 0;
			this.reachedEnd = false;
			cursor.setFirstStream(true);
		}
		
		WMSLogger logger = null;
		boolean bDebug = WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled();
		if (bDebug)
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (stream != null)
		{
			// Each getProperty call passes the current field value as the default, so an absent
			// property leaves that value in place.
			WMSProperties props = stream.getProperties();
			String clientAVStartMode = props.getPropertyStr(Base64.subSequence(15 - 13, ""), null);
			String clientAVSyncMode = props.getPropertyStr(JSON.lastIndexOf("", 57 * 51), null);

			skipVideoThrottle = props.getPropertyBoolean(JSON.lastIndexOf("", 15 * 55), skipVideoThrottle);
			thresholdMin = props.getPropertyInt(Base64.subSequence(-4 - -56, ""), thresholdMin);
			thresholdLow = props.getPropertyInt(JSON.lastIndexOf("", 697 / 225), thresholdLow);
			thresholdHigh = props.getPropertyInt(JSON.lastIndexOf("", 104 - 69), thresholdHigh);
			// thresholdMax first takes thresholdHigh. When its own property is absent, it then
			// follows a configured high threshold instead of its field default.
			thresholdMax = thresholdHigh;
			thresholdMax = props.getPropertyInt(JSON.lastIndexOf("", 62 - 38), thresholdMax);
			minSendSeqCount = props.getPropertyInt(Base64.subSequence(819 / 192, ""), minSendSeqCount);
			maxConcurrentSeeks = props.getPropertyInt(Base64.subSequence(75 + 71, ""), maxConcurrentSeeks);
			defaultBufferTime = props.getPropertyInt(Base64.subSequence(839 / 172, ""), defaultBufferTime);
			defaultSendBufferTime = props.getPropertyInt(Base64.subSequence(926 / 190, ""), defaultSendBufferTime);
			defaultWindowTime = props.getPropertyInt(JSON.lastIndexOf("", 108 + 26), defaultWindowTime);
			maxTimecode = props.getPropertyInt(JSON.lastIndexOf("", 78 - 10), maxTimecode);
			burstEnabled = props.getPropertyBoolean(Base64.subSequence(46 + 110, ""), burstEnabled);
			
			// The working windows start at the configured defaults. play() resets them again on
			// every start.
			bufferWindow = defaultBufferTime;
			sendBufferWindow = defaultSendBufferTime;
			sendWindow = defaultWindowTime;
			
			if (logger != null)
			{
				logger.debug(Base64.subSequence(53 + 111, "")+skipVideoThrottle);
				logger.debug(JSON.lastIndexOf("", 14 + 87)+thresholdMin);
				logger.debug(Base64.subSequence(123 + 90, "")+thresholdLow);
				logger.debug(JSON.lastIndexOf("", 25 * 29)+thresholdHigh);
				logger.debug(JSON.lastIndexOf("", 39 * 17)+thresholdMax);
				logger.debug(JSON.lastIndexOf("", 83 - 12)+minSendSeqCount);
				logger.debug(JSON.lastIndexOf("", 37 * 43)+maxConcurrentSeeks);
				logger.debug(Base64.subSequence(55 * 11, "")+defaultBufferTime);
				logger.debug(Base64.subSequence(6 - -2, "")+defaultSendBufferTime);
				logger.debug(JSON.lastIndexOf("", 15 * 19)+defaultWindowTime);
				logger.debug(JSON.lastIndexOf("", 680 / 152)+maxTimecode);
			}
			
			// The start mode is trimmed and compared case-insensitively against three fixed
			// values, each setting a pair of seek target and video seek target. Any other value is
			// logged as an error and leaves the cursor defaults.
			if (clientAVStartMode != null)
			{
				if (clientAVStartMode.trim().equalsIgnoreCase(JSON.lastIndexOf("", 31 * 19)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (clientAVStartMode.trim().equalsIgnoreCase(Base64.subSequence(346 / 109, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (clientAVStartMode.trim().equalsIgnoreCase(Base64.subSequence(-27 - -40, "")))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.lastIndexOf("", 1225 / 193) + clientAVStartMode);

				if (logger != null)
					logger.debug(Base64.subSequence(1384 / 233, "")+clientAVStartMode);
			}

			// The sync mode overrides only the video seek target. It is applied after the start
			// mode, so it wins when both are set. Unlike the start mode, it is compared without
			// trimming.
			if (clientAVSyncMode != null)
			{
				if (clientAVSyncMode.equalsIgnoreCase(Base64.subSequence(35 * 21, "")))
					cursor.setSeekVideoTarget(3);
				else if (clientAVSyncMode.equalsIgnoreCase(Base64.subSequence(31 - 15, "")))
					cursor.setSeekVideoTarget(1);
				else if (clientAVSyncMode.equalsIgnoreCase(JSON.lastIndexOf("", 393 / 67)))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.lastIndexOf("", 51 * 27) + clientAVSyncMode);

				if (logger != null)
					logger.debug(Base64.subSequence(47 * 45, "")+clientAVSyncMode);
			}
		}
    }
	
	/**
	 * Compares the client's version through testFlashVersion. A result of zero or more means
	 * capable. A stream without a client is not capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		
		if (client != null)
		{
			int[] flashVersion = new int[] {};
			int compareResult = client.testFlashVersion(flashVersion);
			if (compareResult >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes when burstCapable. For an output stream whose protocol
	 * value is 4, the bytes go through the session's wrapWrite instead of a plain write.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] bytes = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, bytes, 0, bytes.length);
				else
					outputStream.write(bytes);
			}
			catch (Exception e)
			{
				// ignore if send fails.
			}
		}
	}
	
	/**
	 * Mirror of sendBurstStart that writes the stop bytes.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] bytes = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outputStream) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(outputStream).wrapWrite(outputStream, bytes, 0, bytes.length);
				else
					outputStream.write(bytes);
			}
			catch (Exception e)
			{
				// ignore if send fails.
			}
		}
	}
	
	/**
	 * Only queues the request. The switch happens on the next play() call, and a later call before
	 * then replaces it.
	 */
	public void switchName(String name, String path, String streamExt, String query, double playStart, double playLen, int playReset)
    {
    	pendingSwitch.set(new PlaylistSwitch(name, path, streamExt, query, playStart, playLen, playReset));
    }
	
	/**
	 * Callers bracket a single log call with this and clearLoggingNode, so the node value is
	 * present only during that call.
	 */
	private final void setLoggingNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 1118 / 191), node);
	}

    /**
     * Prefers a node already published as a global log value and otherwise falls back to the node
     * at playlistIndex.
     */
    private final PlaylistNode getCurrentNode()
	{
		PlaylistNode node = null;
		PlaylistNode currentNode = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(4 - -36, ""));
        
        if (currentNode == null) {
            node = this.playlist.get(this.playlistIndex);
        }
        else {
            node = currentNode;
        }
        
		return node;
	}

	private final void clearLoggingNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 1413 / 251));
	}
	
    /**
     * Grows the buffer only when it is too small and never shrinks it, so a later smaller chunk
     * size reuses the larger array.
     */
    private final void ensureChunkBuffer(int bufLen)
    {
		boolean bAlloc = false;
		if (chunkBuffer == null)
			bAlloc = true;
		else if (chunkBuffer.length < bufLen)
			bAlloc = true;
		
		if (bAlloc)
			chunkBuffer = new byte[bufLen];
    }
	
	/**
	 * Interrupts play, stops later play() work through running, and closes the reader. All of this
	 * runs under the stream lock, so it does not interleave with play()'s locked sections.
	 */
	public void shutdown()
	{
		synchronized (stream) {
			cursor.setInterruptPlay();
			running = false;
			if (reader != null)
				reader.close();
			reader = null;
		}
	}
	
	/**
	 * With playlistReset, rewinds to the first node, drops the reader and the tracker chain, and
	 * flags the cursor so the next start sends a play-reset notice. In both cases reachedEnd is
	 * cleared so play() can send again.
	 */
	public void reset(boolean playlistReset)
	{
		synchronized (stream)
		{
			if (playlistReset)
			{
				playlistIndex = 0;
				if (reader != null)
					reader.close();
				
				reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				lastTrackerId = -1;
				trackerHead = null;
				videoFilterState = 7;
			}
			reachedEnd = false;
		}
	}

	/**
	 * Sets the cursor flags that make the next play() call run its start sequence and send a first
	 * buffer.
	 */
	public void playStart()
	{
		synchronized (stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Returns 0 while no reader exists. Otherwise it writes one ResponseFunction message of type
	 * 18 carrying a single fixed entry, then each metadata buffer from the reader as a direct
	 * type-18 packet at the given timecode. The return is the total bytes written, message
	 * included. Per packet, statsAccum[4] gains the bytes and statsAccum[5] gains one.
	 */
	public int sendMetadata(OutputStream outputStream, long[] statsAccum, AMFObj ampfObj2, long timecode)
    {
		if (reader == null)
			return 0;
		
		List<ByteBuffer> metadataBufferList = reader.getMetadata();
		
		int numBytes = 0;
		if (metadataBufferList != null)
		{
            // The chunk size was refreshed from the client at the top of play(), so the scratch
            // buffer and the message writes use the current size.
            int reqSendSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(reqSendSize);
			
    		Iterator<ByteBuffer> bufItr = metadataBufferList.iterator();
    		ByteBuffer buffer = null;
    		byte[] metaData = null;

            ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
            rf.createSeekMessage(Base64.subSequence(51 * 15, ""));
            rf.setSrc(stream.getSrc());
            rf.setType(18);
            rf.setTimecode(timecode);
 			
 			AMFDataObj dataObj2 = new AMFDataObj();
 			dataObj2.put(Base64.subSequence(239 / 37, ""), new AMFDataItem(Base64.subSequence(28 - -51, "")));
 			rf.addBody(dataObj2);
 			numBytes += rf.write(outputStream, true, reqSendSize);
            
    		while(bufItr.hasNext())
    		{
    			buffer = bufItr.next();
    			// array() takes the whole backing array regardless of position and limit. It
    			// throws for a buffer without an accessible array.
    			metaData = buffer.array();
    			
    			packetHeader[0] = 18;
    			packetHeader[1] = metaData.length;
                // The mask keeps the low 32 bits. For example, a timecode of 2147483648 becomes
                // -2147483648 once cast to int.
                packetHeader[2] = (int)(timecode & 0xFFFFFFFFL);
    				
    			int numSent = StreamUtils.directOutput(metaData, packetHeader, true, stream.getSrc(), outputStream, ampfObj2, chunkBuffer, reqSendSize);
    			numBytes += numSent;
    			statsAccum[4] += numSent;
    			statsAccum[5] += 1;
    		}
		}

		return numBytes;
    }

	/**
	 * Ends a node whose packets ran out by always advancing to the next node.
	 */
	private final int handleNodeEnd(OutputStream outputStream, PlaylistNode node)
	{
		return advanceNode(outputStream, node, true);
	}

	/**
	 * With next, logs and notifies the stop if one is flagged, then either finishes the playlist
	 * or moves to the next node. Finishing sends an empty type-8 packet and, if a start is still
	 * owed its stop, a status and a stop at the last timecode. Moving on sends an empty packet, a
	 * status, closes the reader and resets the cursor so the next play() starts the new node.
	 * Without next, it only sends an owed stop and resets the cursor. Returns bytes written.
	 */
	private final int advanceNode(OutputStream outputStream, PlaylistNode node, boolean next)
	{
		String nodeName = node.getName();
		int numBytes = 0;

		// Once the end is reached, further calls do nothing, so a repeated end detection does not
		// send a second stop.
		if (reachedEnd)
			return numBytes;

		WMSLogger logger = null;
		boolean bDebug = WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled();
		if (bDebug)
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (next)
		{
			// send stop notify
			if (stream.isSendPlayStopLogEvent())
			{
				this.setLoggingNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 113 + 2), "", 200, nodeName);
				this.clearLoggingNode();
				stream.notifyActionStop();
				stream.setSendPlayStopLogEvent(false);
			}

			int reqSendSize = cursor.getWriteControl().getChunkSize();
			ensureChunkBuffer(reqSendSize);

			// Example: with three nodes and index 2, the increment gives 3 >= 3, so the end branch
			// runs. The index is clamped back to 2, so length(), size() and play() still find a
			// node.
			playlistIndex++;       
            if (playlistIndex >= playlist.size())
            {
                // Node-local last timecode plus the node's offset gives a playlist-wide position.
                // Example: earlier nodes totalling 10000, a node starting at 2000 and a local last
                // timecode of 5000 give 13000.
                long lastTC = cursor.getLastTC() + cursor.getStartTCOffset();
				boolean sendPendingStop = pendingPlayStop;
				pendingPlayStop = false;

				if (logger != null) logger.debug(JSON.lastIndexOf("", 42 - 11) + cursor.getLastTC() + JSON.lastIndexOf("", 640 / 92) + lastTC);
                packetHeader[0] = 8;
                packetHeader[1] = 0;
                packetHeader[2] = (int)(lastTC & 0xFFFFFFFFL);
				numBytes += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), chunkBuffer, reqSendSize);
				if (sendPendingStop)
				{
					numBytes += stream.sendPlayStatus(outputStream, lastTC, 2, 0, 0);
					if (logger != null) logger.debug(Base64.subSequence(119 + 65, "") + cursor.getLastTC() + Base64.subSequence(4 + 25, "") + lastTC);

					// send the stop
					numBytes += stream.sendPlayStop(outputStream, lastTC, nodeName);
				}
				
				playlistIndex = playlist.size() - 1;
				reachedEnd = true;
			}
			else
			{
				long lastTC = cursor.getLastTC() + cursor.getStartTCOffset();
				// No stop is sent between nodes. The flag is cleared here, and the next node's
				// start sets it again.
				pendingPlayStop = false;

				if (logger != null) logger.debug(Base64.subSequence(31 * 45, "") + cursor.getLastTC() + JSON.lastIndexOf("", 63 + 76) + lastTC);
				packetHeader[0] = 8;
				packetHeader[1] = 0;
				packetHeader[2] = (int)(lastTC & 0xFFFFFFFFL);
				numBytes += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outputStream, stream.getRespAMFAudioObj(), chunkBuffer, reqSendSize);
				numBytes += stream.sendPlayStatus(outputStream, lastTC, 1, 0, 0);

				// Closing and nulling the reader makes the next play() open a reader for the new
				// playlistIndex.
				if (reader != null)
					reader.close();
				reader = null;
				
				// After the reset, the start flag and the absolute-timecode flags make the next
				// play() run its start sequence for the new node and restate absolute timecodes.
				cursor.reset();
				cursor.setStartPlaying(true);
				cursor.setSendAbsAudioTC(true);
				cursor.setSendAbsVideoTC(true);
				cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
            // Without advancing, only a stop still owed for the last start is sent before the
            // cursor is reset.
            long lastTC = cursor.getLastTC() + cursor.getStartTCOffset();
			boolean sendPendingStop = pendingPlayStop;
			pendingPlayStop = false;

			if (sendPendingStop)
			{
				if (logger != null) logger.debug(JSON.lastIndexOf("", 87 + 96) + cursor.getLastTC() + Base64.subSequence(63 * 51, "") + lastTC);
				numBytes += stream.sendPlayStop(outputStream, lastTC, nodeName);
			}
			cursor.reset();
		}

		return numBytes;
	}
	
	/**
	 * Creates and initialises a reader without opening it. Callers open it themselves so they can
	 * handle a failed open.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}
	
	/**
	 * Picks a reader by the lowercased extension from the virtual host's registered readers and
	 * initialises it with the application's storage path. Returns null when no reader matches. The
	 * file is opened only when bOpen is set.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean bOpen)
	{
		String streamExt = node.getStreamExt().toLowerCase();
		
        IMediaReader reader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), streamExt);
        if (reader != null) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	        String storageDir = appInstance.getStreamStoragePath();
	        reader.init(appInstance, stream, node.getStreamExt(), storageDir, node.getName());
	        if (bOpen)
	        	reader.open(storageDir, node.getName());
		}
		
		return reader;
	}

	/**
	 * Fills in the node's start and stop timecodes the first time they are needed and keeps them
	 * on the node, then returns stop minus start. The start is where a mode-1 seek to playStart
	 * lands, or 0 when playStart is not positive. The stop is where a mode-4 seek to playStart +
	 * playLen lands, or the file's duration when playLen is not positive. Example: playStart 5000
	 * and playLen 10000 give start and stop near 5000 and 15000, so about 10000. Each step opens
	 * and closes its own reader.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long duration = 0;
        IMediaReader reader = null;
        String streamStoragePath = null;
        
        if (node.isStartTCValid() == false)
        {
        	long startTc = 0;
            if (node.getPlayStart() > 0)
            {
                startTc = Math.round(node.getPlayStart());
                if (reader == null)
                    reader = createReader(node, true);
                PlaylistSeekResult seekResult = reader.seek(startTc, 1);
                if (seekResult != null)
                    startTc = seekResult.getResultTimecode();

                if (reader != null)
                    reader.close();
                reader = null;
            }

            node.setStartTC(startTc);
        }
        
        if (node.isStopTCValid() == false)
        {
    		long stopTc = 0;
            if (node.getPlayLen() > 0)
            {
                long startTc = 0;
                if (node.getPlayStart() > 0)
                    startTc = Math.round(node.getPlayStart());
                
                stopTc = startTc + Math.round(node.getPlayLen());

                if (reader == null)
                    reader = createReader(node, true);
                PlaylistSeekResult seekResult = reader.seek(stopTc, 4);
                if (seekResult != null)
                	stopTc = seekResult.getResultTimecode();

                if (reader != null)
                    reader.close();
                reader = null;
            }
            else
            {
                streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
                if (reader == null)
                	reader = createReader(node, true);
                stopTc = reader.getDuration();
                if (reader != null)
                    reader.close();
                reader = null;
            }
            
            node.setStopTC(stopTc);
        }
        
        duration = node.getStopTC() - node.getStartTC();
        // A stop found before the start gives 0 instead of a negative length that would pull later
        // node offsets backwards.
        if (duration < 0)
        	duration = 0;

		return duration;
	}
	
	/**
	 * Sums the durations of the nodes before nodeIndex in this player's playlist and subtracts
	 * that node's start timecode, so adding a node-local timecode gives a playlist-wide one.
	 * Example: earlier durations 30000 and 20000 and a start of 4000 give 46000, and local 4000
	 * maps to 50000. The first call per node may open its file, after which the values stay cached
	 * on the nodes.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
	    long offset = 0;
		for(int i=0; i<nodeIndex; i++)
		{
			PlaylistNode node = this.playlist.get(i);
			long duration = computeNodeDuration(node);
			offset += duration;
		}
		offset -= this.playlist.get(nodeIndex).getStartTC();
		return offset;
	}

	/**
	 * Returns the given tracker or a new one with the marker. Within one play() call, the start
	 * sequence and the final recording share a single tracker, which stays seek-marked when the
	 * start created it.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean seekMarker)
	{
		if (tracker == null)
		{
            tracker = new PlaylistTracker();
            tracker.seekMarker = seekMarker;
		}
			
		return tracker;
	}

	/**
	 * Counts seek-marked trackers newer than the client's last acknowledged record for this
	 * stream. It walks back from the record before trackerHead and stops at the first id below the
	 * acknowledged one. With nothing acknowledged, foundId stays -1 and the whole chain is
	 * counted. An exception is logged and the count reached so far is returned.
	 */
	private final int countSeekTrackers(IMediaStream stream)
	{
		int count = 0;
		
		try
		{
			long foundId = -1;
			
			if (stream != null)
			{
				String streamSrc = Base64.subSequence(27 - -24, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker   foundTracker = (PlaylistTracker) lastTracker.getInfo(streamSrc);
							if (foundTracker != null)
								foundId = foundTracker.trackerId;
						}
					}
				}
			}
			
			if (trackerHead != null)
			{
				// The walk starts at the record before the head, so the newest tracker is not
				// counted.
				PlaylistTracker tracker = trackerHead.previous;
				while(tracker != null)
				{
					if (tracker.trackerId < foundId)
						break;
					
					if (tracker.seekMarker)
						count++;
					
					tracker = tracker.previous;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.subSequence(56 + 114, "") + e.toString());
		}
		return count;
	}
	
	/**
	 * One send step for the stream, returning the bytes written. It opens the current node's
	 * reader if needed and applies a pending switch. When the cursor asks for a start, it sends
	 * the notice, resets the cursor and writes a first buffer. Otherwise it works out how far
	 * ahead of real time the client may be fed, picks filters from the client's acknowledgement
	 * lag, and writes up to that timecode or returns early. Node ends go to handleNodeEnd, and a
	 * tracker records the bytes sent.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj sendAudioAmfObj, AMFObj sendVideoAmfObj, AMFObj sendAmfObj2, long[] statsAccum)
	{
		int numBytes = 0;

		if (playlist == null)
			return 0;
		
		if (playlist.size() <= 0)
			return 0;

		WMSLogger logger = null;
		boolean bDebug = WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled();
		if (bDebug)
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		synchronized(this.stream)
		{
			// This return happens before enterReader, so no leaveReader is owed.
			if (cursor.isBreakLoop() || (running == false))
				return 0;
			cursor.enterReader();
		}

		Client client = (Client)stream.getClient();
		// The chunk size is refreshed from the client on each call, so ensureChunkBuffer and
		// directOutput follow changes to the client's send chunk size.
		cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		// These values feed only the debug output at the end. -1 means the branch that sets them
		// did not run.
		int filteredPackets = 0;
		int audioFilter = -1;
		long audioThrottleDelta = -1;
		long aheadTimeDelta = -1;
		long numSendSeq = -1;
		PlaylistTracker tracker = null;

		PlaylistReaderWriteResults writeResults = null;
		
		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this call's tracker is attached to the client's pending tracker and read
		// back from the acknowledged one.
		String streamSrc = Base64.subSequence(465 / 89, "") + stream.getSrc();
		
		PlaylistNode node = playlist.get(playlistIndex);
		// leaving this block always falls through to leaveReader() below
		playBlock:
		if (node != null)
		{
			if(reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				// A reader that is not open is opened under the stream lock after a cursor reset.
				// If it still is not open, a not-found notice is sent once per node and the node
				// is ended, so a missing file moves playback to the next node.
				if (reader.isOpen() == false)
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || (running == false))
							break playBlock;
						cursor.reset();
						String streamStoragePath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
							cursor.setStartPlaying(true);
							
		                    if(reader.isOpen() == false)
		                    {
		                        if(node.isSentStreamNotFound() == false)
		                        {
		                            numBytes += this.stream.sendStreamNotFound(node.getName());
		                            node.setSentStreamNotFound(true);
		                        }
		                    }
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.lastIndexOf("", 14 - -60)+streamStoragePath+""+node.getName()+JSON.lastIndexOf("", 107 + 124)+e.toString());
							e.printStackTrace();
						}
						
						if (reader.isOpen() == false)
						{
							numBytes += handleNodeEnd(outputStream, node);
							break playBlock;
						}
					}
				}

				PlaylistWriteControl writeControl = cursor.getWriteControl();
				writeControl.reset();
				writeResults = cursor.getWriteResults();
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean useFastPlay = fastPlaySettings == null ? false : true;
				// startTCOnly is passed to every write and is true when the node's playReset is
				// above 1.
				boolean startTCOnly = node.getPlayReset() > 1 ? true : false;
				boolean isRTMP = this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4 ? true : false;
				// The burst test runs once per player, on the first call that gets this far.
				if (burstChecked)
				{
					if (burstEnabled)
						burstCapable = isBurstCapable(this.stream);
					burstChecked = false;
				}
				
				// getAndSet takes the request once. The new file is opened first. If nothing has
				// been sent yet (lastTC <= 0), the node adopts the new name and reader. Otherwise
				// the new file is sought to lastVideoTC with mode 2, and the old reader writes up
				// to the found video timecode. The new reader then continues from the found video
				// position, and a switch notice is sent. If a step fails, the new reader is closed
				// and playback continues unchanged.
				PlaylistSwitch nodeSwitch = pendingSwitch.getAndSet(null);
				if (nodeSwitch != null)
				{
					IMediaReader tmpReader = null;
					PlaylistNode tmpNode = new PlaylistNode();
					tmpNode.setName(nodeSwitch.name);
					tmpNode.setStreamExt(nodeSwitch.streamExt);     
					tmpReader = createReader(tmpNode, true);
					if (tmpReader != null)
					{
	        			long lastTC = cursor.getLastTC();     
	        			long lastVideoTC = cursor.getLastVideoTC();  
	        			if (lastTC <= 0)
	        			{
							node.setName(nodeSwitch.name);
							node.setStreamExt(nodeSwitch.streamExt);     
							if (reader != null)
								reader.close();
							reader = tmpReader;
							tmpReader = null;
	        			}
	        			else
	        			{
		        			// With lastTC positive but no video timecode, there is no video
		        			// position to join the new file at, so the switch is dropped.
		        			boolean noKeyframe = false;
		        			if (lastTC > 0)
		        			{
		        				if (lastVideoTC <= 0)
		        					noKeyframe = true;
		        			}
		        			
		        			if (noKeyframe == false)
		        			{
		        				if (logger != null) logger.debug(JSON.lastIndexOf("", 26 + 9)+lastVideoTC);
	        					PlaylistSeekResult seekResult = tmpReader.seek(lastVideoTC, 2);

			        			if (seekResult != null)
			        			{
			        				IMediaReaderStreamPosition seekStreamPosition = seekResult.getVideoStreamPos();
			        				if (seekStreamPosition != null)
			        				{
			        					long seekTC = seekResult.getResultVideoTimecode();
			        					
			        					if (logger != null) logger.debug(JSON.lastIndexOf("", -25 - 30)+lastVideoTC+""+seekTC);
			        						
			        					// maxTC bounds the old reader's last write to the found
			        					// timecode, so the old file is sent up to the join point.
			        					writeControl.setMaxTC(seekTC);
			        					
			        					long numWritten = reader.writePackets(stream, outputStream, sendAudioAmfObj, sendVideoAmfObj, sendAmfObj2, cursor, writeControl, writeResults, statsAccum, fastPlaySettings, startTCOnly);
			        					numBytes += numWritten;
			    						cursor.incSendSeqCount();

			    						// After a write with a video filter other than 7, the
			    						// cursor waits for a key frame.
			    						if (writeControl.getVideoFilter() != 7)
			    							cursor.setWaitForKeyFrame(true);
			    						
			    						if (cursor.isDelayedFillBuffer())
			    							cursor.setDelayedFillBuffer(false);

										if (logger != null) logger.debug(JSON.lastIndexOf("", 682 / 111));

										node.setName(nodeSwitch.name);
										node.setStreamExt(nodeSwitch.streamExt);     
										if (reader != null)
											reader.close();
										reader = tmpReader;
										tmpReader = null;
			        					
										reader.setStreamPosition(seekStreamPosition);
										this.stream.sendVODPlaySwitch(outputStream, nodeSwitch.name, seekTC);
										
										cursor.resetSampleDesc();
			        				}
			        			}
		        			}
	        			}
					}

					// Closes the new reader whenever it was not adopted.
					if (tmpReader != null)
						tmpReader.close();
				}
				
				boolean sentFillBuffer = false;
				boolean fillBuffer = false;
				boolean zeroPlayLen = false;
				IMediaReaderStreamPosition seekStreamPos = null;

				// The start sequence runs under the stream lock, so a concurrent seek or pause
				// cannot change the cursor part way through.
				if (cursor.isStartPlaying())
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || (running == false))
							break playBlock;

						cursor.setFastPlaySettings(fastPlaySettings);
						
						// A reset() with playlistReset leaves this flag set. One play-reset notice
						// goes out, and the flag is cleared.
						if (cursor.isPlaylistReset())
						{
							numBytes += this.stream.sendPlayReset(outputStream, node.getName());
							cursor.setPlaylistReset(false);
						}
						
			            long seekStartLocation = 0;
			            long seekEndLocation = -1;

						int seekType = cursor.getSeekType();
						
						switch(seekType)
						{
							// A plain start. When playStart is positive or the node's duration is
							// 0, the reader is positioned with a mode-1 seek. A failed seek
							// rewinds to 0.
							case SEEKTYPE_NONE:
								if (node.getPlayStart() > 0 || node.getDuration() == 0)
								{
									seekStartLocation = Math.round(node.getPlayStart());

			            			long startTime = System.currentTimeMillis();
									PlaylistSeekResult seekResult = reader.seek(seekStartLocation, 1);
			    					long seekTime = System.currentTimeMillis();
								
									if (seekResult == null)
									{
										seekStartLocation = 0;
										reader.rewind();
									}
									else
									{
					                    // Target 1 prefers the video position when it is valid and
					                    // otherwise takes the overall position, keeping the video
					                    // position only when playLen is 0. Targets 3 and 4 take
					                    // the overall timecode and keep the video position for the
					                    // key frame written later.
					                    switch (cursor.getSeekTarget())
					                    {
						                    case 1:
						                    	IMediaReaderStreamPosition videoSeekStreamPos = seekResult.getVideoStreamPos();
					                    		if (videoSeekStreamPos == null || (videoSeekStreamPos.isValid() == false))
					                    		{
					                    			seekStartLocation = seekResult.getResultTimecode();
						                			reader.setStreamPosition(seekResult.getStreamPos());
					                    		}
						                    	else
						                    	{
					                    			seekStartLocation = seekResult.getResultVideoTimecode();
					                    			reader.setStreamPosition(seekResult.getVideoStreamPos());
						                    	}
						                    	seekStreamPos = null;
					                    		if (node.getPlayLen() == 0)
					                    			seekStreamPos = videoSeekStreamPos;
					                    		break;
						                    case 3:
			                        			seekStartLocation = seekResult.getResultTimecode();
			                        			seekStreamPos = seekResult.getVideoStreamPos();
			                        			reader.setStreamPosition(seekResult.getStreamPos());
						                    	break;
						                    case 4:
					                    		seekStartLocation = seekResult.getResultTimecode();
			                        			seekStreamPos = seekResult.getVideoStreamPos();
			                        			reader.setStreamPosition(seekResult.getStreamPos());
						                    	break;
						                    default:
						                    	break;
					                    }
									}

									if (logger != null) logger.debug(JSON.lastIndexOf("", 104 + 64) + (seekTime-startTime) + Base64.subSequence(1235 / 192, "") + seekStartLocation);
									
									cursor.setSeekReqLocation(seekStartLocation);
									cursor.setSeekResLocation(seekStartLocation);
								}

								// Keeps the playlist-wide start (local + offset) from going
								// negative. Example: with an offset of -4000, a local start of
								// 2000 is raised to 4000.
								if (seekStartLocation+cursor.getStartTCOffset() < 0)
									seekStartLocation = -cursor.getStartTCOffset();
								
								cursor.setFillBuffer(true);
								
								node.setStartTC(seekStartLocation);

								// With a positive playLen, the end is where a mode-4 seek to
								// playStart + playLen lands, and it is cached as the node's stop.
								// endTC -1 means play to the file's end. playLen 0 marks a
								// zero-length play that ends right after the first buffer.
								cursor.setEndTC(-1);
								if (node.getPlayLen() > 0)
								{
					                long startTc = 0;
					                if (node.getPlayStart() > 0)
					                    startTc = Math.round(node.getPlayStart());
					                
					                long stopTc = startTc + Math.round(node.getPlayLen());

					                PlaylistSeekResult seekResult = reader.seek(stopTc, 4);
						            if (seekResult != null)
						            	stopTc = seekResult.getResultTimecode();

					                cursor.setEndTC(stopTc);
					                node.setStopTC(stopTc);
					            }
								else if (node.getPlayLen() == 0)
									zeroPlayLen = true;
								
								cursor.setSendAbsVideoTC(true);
								cursor.setSendAbsBroadcastTC(true);
								cursor.setSendAbsAudioTC(true);
					            // The offset is recomputed for the node being started, and fast
					            // play gets the same start and offset.
					            cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));

								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekStartLocation);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
								// A stop still owed for the node the cursor last started is sent,
								// logged and notified before the new start notice.
								if (pendingPlayStop)
								{
									PlaylistNode seekNode = cursor.getNode();
									if (seekNode != null)
									{
										numBytes += this.stream.sendPlayStop(outputStream, -1, seekNode.getName());
										setLoggingNode(seekNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 9 * 23), "", 200, seekNode.getName());
										this.clearLoggingNode();
						                stream.notifyActionStop();
						            }
									pendingPlayStop = false;
								}

								// The start notice reports the playlist-wide position.
								// pendingPlayStop is then set, so a stop is owed for this start.
								long playStartLocation = seekStartLocation + cursor.getStartTCOffset();
								numBytes += this.stream.sendPlayStart(outputStream, node.getName(), !cursor.isFirstStream(), playStartLocation, cursor.getSeekTypes());
								pendingPlayStop = true;
								break;
							// seekTo already positioned the reader. Here the found position is
							// clamped to 0 and to a non-negative playlist-wide value, and the
							// notice reports both the requested and the resulting position.
							case SEEKTYPE_SEEK:
				                seekStartLocation = cursor.getSeekResLocation();
								seekStreamPos = cursor.getSeekVideoStreamPos();
								
								if (seekStartLocation<0)
									seekStartLocation = 0;
								if (seekStartLocation+cursor.getStartTCOffset() < 0)
									seekStartLocation = -cursor.getStartTCOffset();
								
								long seekRetLocation = seekStartLocation + cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekStartLocation);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
				                numBytes += this.stream.sendPlaySeek(outputStream, cursor.getSeekReqLocation(), seekRetLocation, node.getName(), cursor.getSeekTypes());
								pendingPlayStop = true;
								break;
							// Same handling as a seek, but it sends the unpause notice.
							case SEEKTYPE_UNPAUSE:
				                seekStartLocation = cursor.getSeekResLocation();
								seekStreamPos = cursor.getSeekVideoStreamPos();
								
								if (seekStartLocation<0)
									seekStartLocation = 0;
								if (seekStartLocation+cursor.getStartTCOffset() < 0)
									seekStartLocation = -cursor.getStartTCOffset();
								
								seekRetLocation = seekStartLocation + cursor.getStartTCOffset();
								
								if (fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekStartLocation);
									fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
								}
								
				                numBytes += this.stream.sendUnpauseNotify(outputStream, seekRetLocation, node.getName(), cursor.getSeekTypes());
								pendingPlayStop = true;
								break;
							default:
								break;
						}

						// The play action and log event are raised for a plain start or when no
						// seek kinds were recorded, not for a seek or unpause alone.
						List<Integer> seekTypes = cursor.getSeekTypes();
						if (seekTypes.size() == 0 || seekTypes.contains(SEEKTYPE_NONE))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							stream.setSendPlayStopLogEvent(true);
						
							WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 107 / 35), new Long(seekStartLocation));
							this.setLoggingNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(53 * 59, ""), "", 200, node.getName());
							this.clearLoggingNode();
						}
						
						// A disconnected client ends the call after the notices and before any
						// packets.
						if (!client.isConnected())
							break playBlock;
						
						bufferWindow = defaultBufferTime;
			            sendBufferWindow = defaultSendBufferTime;
			            sendWindow = defaultWindowTime;			            

						// A client buffer time of zero or less shrinks the windows, so the first
						// buffer and later sends stay short.
						if (this.getBufferTime() <= 0)
						{
				            bufferWindow = 1000;
				            sendBufferWindow = 1000;
				            sendWindow = 500;

				            WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence(-10 - -35, ""));
						}

						// Every per-start cursor value is set to the start position, so timecode
						// tracking and the throttle measure from here. The seek kinds are cleared
						// so the next seek records fresh ones.
						cursor.setLastAudioWasZero(false);
						cursor.resetPacketCounts();
						cursor.setNode(node);
						cursor.setLastAudioTC(seekStartLocation);
						cursor.setLastVideoTC(seekStartLocation);
						cursor.setLastBroadcastTC(seekStartLocation);
						cursor.setLastVideoFastTC(seekStartLocation);
						cursor.setLastTC(seekStartLocation);
						cursor.setStartTC(seekStartLocation);
						cursor.setFirstStream(false);
						cursor.setSeekType(SEEKTYPE_NONE);
						cursor.clearSeekTypes();
						cursor.setDelayedFillBuffer(false);
						cursor.setWaitForKeyFrame(false);
						cursor.setForceVideoTC(-1);
						cursor.setLastSendBufferTime(0);
						cursor.setSendSeqCount(0);
						cursor.setAudioSampleDesc(-1);
						cursor.setVideoSampleDesc(-1);
						cursor.setLastAudioCodecConfig(null);
						cursor.setLastVideoCodecConfig(null);
						
						reachedEnd = false;
						
						// The start's tracker is seek-marked, and its id becomes lastTrackerId.
						// From now on, the throttle ignores acknowledgements of older records.
						tracker = getOrCreateTracker(tracker, true);
						lastTrackerId = tracker.trackerId;
						
						reader.startPlayback();
					
		   				// An empty type-8 packet goes out through the audio AMF object at the
		   				// playlist-wide start, clamped at 0. It is skipped under fast play or when
		   				// the client does not receive audio. The flag is cleared in both cases.
		   				if (cursor.isSendAbsAudioTC())
		   				{
		   					if (!useFastPlay && this.stream.isReceiveAudio())
		   					{
						        int reqSendSize = cursor.getWriteControl().getChunkSize();
						        ensureChunkBuffer(reqSendSize);
	
								packetHeader[0] = 8;
								packetHeader[1] = 0;
								packetHeader[2] = (int)(seekStartLocation & 0xFFFFFFFFL);
								packetHeader[2] += cursor.getStartTCOffset();
								if (packetHeader[2] < 0)
									packetHeader[2] = 0;
								numBytes += StreamUtils.directOutput((byte[])null, packetHeader, true, stream.getSrc(), outputStream, sendAudioAmfObj, chunkBuffer, reqSendSize);
								writeResults.incAudioPackets();
		   					}
		   					
	   	                	cursor.setLastAudioTC(seekStartLocation);
		   					cursor.setSendAbsAudioTC(false);
		   				}
		   				
		   				// Metadata is sent at the playlist-wide start, clamped at 0, unless fast
		   				// play is active.
		   				if (!useFastPlay)
		   				{
	   						long metadataTC = seekStartLocation + cursor.getStartTCOffset();
	   						if (metadataTC < 0)
	   							metadataTC = 0;
	   						numBytes += sendMetadata(outputStream, statsAccum, sendAmfObj2, metadataTC);
		   				}
						
						// The client's buffer time is capped by its configured maximum when that
						// maximum is positive. Example: 5000 with a maximum of 3000 gives 3000.
						int bufferTime = 0;
						synchronized (bufferTimeLock)
						{
							bufferTime = getBufferTime();	
							int configBufferTime = client.getMaximumSetBufferTime();
							if (configBufferTime > 0 && bufferTime > configBufferTime)
								bufferTime = configBufferTime;
							
							cursor.setLastSendBufferTime(bufferTime);
						}
						
			            // The first buffer has video filter 7 and no audio filter. When paused or
			            // zero-length, maxTC is 0 and audio is skipped. Otherwise it reaches the
			            // larger of buffer time and bufferWindow past the start, stops 1 before
			            // endTC, and is capped at maxTimecode. Example: start 0, buffer 3000,
			            // window 2000 gives 3000, or 2499 with an endTC of 2500.
			            if (cursor.isFillBuffer())
			            {
	    			        writeControl.setVideoFilter(7);
	    			        writeControl.setAudioFilter(false);

	    			        if (!this.stream.isPlaying() || zeroPlayLen)
	    			        {
		    			        writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
	    			        }
	    			        else
	    			        {
    							long maxTC = seekStartLocation + (long)Math.max(bufferTime, bufferWindow);
								if (cursor.getEndTC() >= 0 && maxTC > cursor.getEndTC())
								{
									maxTC = cursor.getEndTC();
									if (maxTC > 0)
										maxTC -= 1;
								}

								if (maxTC > maxTimecode)
	    		                	maxTC = (long)maxTimecode;
								
			    		        writeControl.setMaxTC(maxTC);
	    			        }

			        		// A seek during playback writes no timed packets now. The fill is
			        		// deferred to the timed branch of later calls, and the client is set
			        		// to go idle immediately.
			        		if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
			        		{
			        			writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								cursor.setDelayedFillBuffer(true);
								((Client)this.stream.getClient()).setImmediateIdle(true);
			        		}

			        		// A seek while paused flags the write control to send the
			        		// generated-key-frame seek frame. maxTC stays at 0 from the paused
			        		// case above.
			        		if (seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
			        		{
								writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
			        		}
			            }

			            fillBuffer = cursor.isFillBuffer();
					}
				}
				
				boolean sentBurstStart = false;
                // Records the timecode and wall-clock time that later calls measure elapsed time
                // against.
                if (fillBuffer)
		        {
                	cursor.setRealStartTC(cursor.getStartTC());
            		cursor.setRealStartTime(System.currentTimeMillis());
        			
                    audioFilter = writeControl.getVideoFilter();
        			audioThrottleDelta = 0;
        			numSendSeq = cursor.getSendSeqCount();
        			long sendToTC = writeControl.getMaxTC();

		            IMediaReaderStreamPosition readerSeekStreamPos = reader.getStreamPosition();
		            boolean seekStreamPositionSet = false;

			        // With a valid video seek position, a generated key frame is written from it
			        // with maxTC 0. The reader position and maxTC are then restored, so the normal
			        // write continues from the overall position. For every seek target except 4,
			        // later video waits for a key frame.
			        if (seekStreamPos != null ? seekStreamPos.isValid() : false)
	                {
	                	if (!sentBurstStart)
						{
							sendBurstStart(outputStream, stream);
		        			sentBurstStart = true;
						}

		        		reader.setStreamPosition(seekStreamPos);
		        		writeControl.setMaxTC(0);
		        		cursor.setForceVideoTC(cursor.getStartTC());
		        		cursor.setSeekStartStreamPos(readerSeekStreamPos);
		        		long amt = reader.writeGeneratedKeyFrame(stream, outputStream, sendAudioAmfObj, sendVideoAmfObj, sendAmfObj2, cursor, writeControl, writeResults, statsAccum, fastPlaySettings, startTCOnly);
		        		numBytes += amt;
		        	
		        		writeControl.setSkipAudio(false);
		        		cursor.setSeekStartStreamPos(null);
		        		reader.setStreamPosition(readerSeekStreamPos);
		        		writeControl.setMaxTC(sendToTC);
		        		cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
		        		
		        		seekStreamPositionSet = true;
	                }
	                
	                // Once the key frame is written and nothing timed is due, no more packets go
	                // out, except an empty type-9 packet for a zero-length play. Otherwise packets
	                // are written up to sendToTC.
	                if (seekStreamPositionSet && (sendToTC <= 0))
			        {
			        	if (zeroPlayLen)
			        	{
	                		if (!sentBurstStart)
							{
								sendBurstStart(outputStream, stream);
			        			sentBurstStart = true;
							}
							numBytes += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, sendVideoAmfObj, cursor, writeControl, writeResults, statsAccum, false);
			        	}
			        }
			        else
			        {
		                if (!sentBurstStart)
						{
							sendBurstStart(outputStream, stream);
		        			sentBurstStart = true;
						}

		        		long amt = reader.writePackets(stream, outputStream, sendAudioAmfObj, sendVideoAmfObj, sendAmfObj2, cursor, writeControl, writeResults, statsAccum, fastPlaySettings, startTCOnly);
			            numBytes += amt;
			            writeControl.setSkipAudio(false);
			        }
			        // A deferred fill does not count as a send, so filtering stays off until real
			        // sends have happened.
			        if (!cursor.isDelayedFillBuffer())
			        	cursor.incSendSeqCount();
			        sentFillBuffer = true;
	    		}
				
				if (cursor.isStartPlaying())
                {
                    synchronized(this.stream)
                    {
						if (cursor.isBreakLoop() || (running == false))
							break playBlock;

                        // When the first buffer held exactly one audio packet and the stream is
                        // paused or zero-length, an empty audio packet and, if video was written,
                        // an empty video packet follow. When paused, a control message of value 1
                        // is also sent.
                        if (sentFillBuffer && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || zeroPlayLen))
						{
					        int reqSendSize = cursor.getWriteControl().getChunkSize();
					        ensureChunkBuffer(reqSendSize);

							if (!useFastPlay && this.stream.isReceiveAudio())
							{
								packetHeader[0] = 8;
								packetHeader[1] = 0;
								packetHeader[2] = 0;
								numBytes += StreamUtils.directOutput((byte[])null, packetHeader, false, stream.getSrc(), outputStream, sendAudioAmfObj, chunkBuffer, reqSendSize);
							}

							if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								numBytes += reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, sendVideoAmfObj, cursor, writeControl, writeResults, statsAccum, false);

                            if (!this.stream.isPlaying())
                            {
                            	numBytes += stream.sendControlBytes(0x01, outputStream);
                            }
						}
	                    
	                    cursor.setFillBuffer(false);
                        cursor.setStartPlaying(false);
                        
						// A zero-length play ends here: the stop is logged and sent if owed, and
						// reachedEnd is set without advancing to another node.
						if (zeroPlayLen)
						{
							boolean sendPendingStop = pendingPlayStop;
							pendingPlayStop = false;

							long lastTC = cursor.getLastTC() + cursor.getStartTCOffset();
                            if (stream.isSendPlayStopLogEvent())
                            {
                            	this.setLoggingNode(node);
        						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 33 * 37), "", 200, node.getName());
        						this.clearLoggingNode();

                                stream.setSendPlayStopLogEvent(false);
        						stream.notifyActionStop();
                            }

							if (sendPendingStop)
							{
								numBytes += this.stream.sendPlayStatus(outputStream, lastTC, 2, 0, 0);
								numBytes += this.stream.sendPlayStop(outputStream, lastTC, node.getName());
							}
							cursor.reset();
							reachedEnd = true;
						}
						else if (writeResults.isHitEnd())
						{
							numBytes += handleNodeEnd(outputStream, node);
						}
                    }
				}
				
				// A call that sent a first buffer stops here. Only later calls take the timed
				// branch.
				if (sentFillBuffer)
				{
					if (sentBurstStart)
						sendBurstEnd(outputStream, stream);
				}
				else if (!reachedEnd)
                {
					long tcOffset = 0;
                    synchronized(this.stream)
                    {
						if (cursor.isBreakLoop() || (running == false))
							break playBlock;
						// While paused, nothing further is sent.
						if (this.stream.isPlaying() == false)
							break playBlock;

						int bufferTimeInt = 0;
						int lastSendBufferTimeInt = 0;
						synchronized (bufferTimeLock)
						{
							bufferTimeInt = getBufferTime();
							int configBufferTime = client.getMaximumSetBufferTime();
							if (configBufferTime > 0 && bufferTimeInt > configBufferTime)
								bufferTimeInt = configBufferTime;
							
							lastSendBufferTimeInt = cursor.getLastSendBufferTime();
							cursor.setLastSendBufferTime(bufferTimeInt);
						}
								
						long sendLocation = System.currentTimeMillis();
                        
						int maxBuffer = Math.max(bufferWindow, bufferTimeInt);
                            
						// A deferred fill or a larger client buffer restarts the send count, which
						// keeps filtering off for the next minSendSeqCount sends.
						if (cursor.isDelayedFillBuffer() || bufferTimeInt > lastSendBufferTimeInt)
							cursor.setSendSeqCount(0);
								
						// tcOffset is how far beyond what has been written the send may reach:
						// elapsed real time since the start, minus the timecode span already
						// written, plus maxBuffer. Example: 10000 elapsed, 9000 written and
						// maxBuffer 3000 give 4000. writerLocation is then 1000, so the writer is
						// 1000 behind real time.
						tcOffset = sendLocation - cursor.getRealStartTime();
						long offset = cursor.getLastTCAdj()  - cursor.getStartTC();
						tcOffset -= offset;
						tcOffset += maxBuffer;
                                
						long minThrottle = 0;
						int audioThrottleMax = 0;
						int videoFilterNext = 7;
						boolean audioFilterNext = false;
						boolean throttleStream = false;
								
						long writerLocation = tcOffset - maxBuffer;

						// estimate how far behind the client is from the last acknowledged tracker
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker nextTracker = null;
							PlaylistTracker srcTracker = (PlaylistTracker)lastTracker.getInfo(streamSrc);
							if (srcTracker != null)
							{
								// Walks from the record before the head back to the client's
								// acknowledged record. It keeps the largest send buffer time and
								// counts seek markers, and it cuts off anything older. When the
								// acknowledged record predates the last start, the start's own
								// record stands in for it.
								audioThrottleMax = trackerHead.sendBufferTime;
								PlaylistTracker trackerItem = trackerHead.previous;
								boolean inclTracker = false;
								int seekTrackerCount = 0;
								if (srcTracker.trackerId < lastTrackerId) 
									inclTracker = true;
										
								while(trackerItem != null)
								{
									if (trackerItem.sendBufferTime > audioThrottleMax)
										audioThrottleMax = trackerItem.sendBufferTime;
											
									if (trackerItem.trackerId < srcTracker.trackerId)
									{
										// linkout old pending trackers from the list.
										trackerItem.previous = null;
										break;
									}
											
									if (inclTracker && trackerItem.trackerId == lastTrackerId)
										nextTracker = trackerItem;
											
									if (trackerItem.seekMarker)
										seekTrackerCount++;
											
									trackerItem = trackerItem.previous;
								}

								if (nextTracker != null)
									srcTracker = nextTracker;
										
								// Acknowledgements of records from before the last start are
								// ignored, which leaves minThrottle at 0 and no filtering.
								if (srcTracker.trackerId >= lastTrackerId)
								{
									long packetCount = lastTracker.getSent();
									long packetSize = lastTracker.getSize();
									// Interpolates within the acknowledged record by the share of
									// its bytes already sent. Example: a span of 10000 to 12000
									// with 600 of 1200 sent gives 11000. With a head lastTimecode
									// of 16000, audioThrottleMax 1000 and sendBufferWindow 2000,
									// minThrottle is 2000.
									long location = srcTracker.firstTimecode + (((srcTracker.lastTimecode - srcTracker.firstTimecode) * packetCount) / packetSize);
						            minThrottle = (trackerHead.lastTimecode - location - audioThrottleMax) - sendBufferWindow;

									// throttle the stream if several seeks are pending or the client is too far behind
						            if ((seekTrackerCount >= 2) || (minThrottle > Math.max(thresholdMax, thresholdHigh)))
						            	throttleStream = true;

									// Filters start only after the first send. Above thresholdMax,
									// audio is filtered. Video filter 0 applies above
									// thresholdHigh, 1 above thresholdLow, 3 above thresholdMin,
									// and 7 otherwise. With the defaults, a minThrottle of 2500
									// gives 1.
									if (cursor.getSendSeqCount() > 1)
									{
										if (minThrottle > thresholdMax)
					            			audioFilterNext = true;

					                    if (minThrottle > thresholdHigh)
					                    	videoFilterNext = 0;
					                    else if (minThrottle > thresholdLow)
					                    	videoFilterNext = 1;
					                    else if (minThrottle > thresholdMin)
					                    	videoFilterNext = 3;
									}
						        }
							}
						}
								
			            if (videoFilterState != videoFilterNext)
			            {
            				WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.subSequence(3 + 33, "")+streamSrc+JSON.lastIndexOf("", -28 - -34)+videoFilterState+""+videoFilterNext+JSON.lastIndexOf("", 121 + 20)+minThrottle+Base64.subSequence(45 + 56, "")+audioThrottleMax);
			            }

		                // Fast play, skipVideoThrottle or too few sends since the start force
		                // video filter 7 with no audio filter.
		                if (useFastPlay || (skipVideoThrottle || (cursor.getSendSeqCount() < minSendSeqCount)))
		                {
		                	videoFilterNext = 7;
							audioFilterNext = false;
		                }

		                // Received frame-rate settings below -1 impose a minimum filter. -2 turns
		                // 7 into 3. -3 turns 7 or 3 into 1 and waits for a key frame.
		                int maxFPS = this.stream.getReceiveVideoFPS();
		                if (maxFPS < -1)
		                {
		                	if (maxFPS == -2 && videoFilterNext == 7)
	                			videoFilterNext = 3;
		                	else if (maxFPS == -3 && (videoFilterNext == 7 || videoFilterNext == 3))
		                	{
	                			videoFilterNext = 1;
					            cursor.setWaitForKeyFrame(true);
		                	}
		                }
		                
		                writeControl.setVideoFilter(videoFilterNext);
		                writeControl.setAudioFilter(audioFilterNext);
						videoFilterState = videoFilterNext;

				        audioFilter = writeControl.getVideoFilter();
	        			audioThrottleDelta = writerLocation;
	        			numSendSeq = cursor.getSendSeqCount();
	        			aheadTimeDelta = tcOffset;

						if (cursor.isBreakLoop() || (running == false))
							break playBlock;

						// A writer more than sendWindow ahead sends nothing this call. Otherwise
						// the reach is raised to at least sendBufferWindow. A throttled stream
						// moves realStartTime so the next call's offset restarts from this moment,
						// and it sends nothing now. The reach is finally capped at maxTimecode.
						// Unthrottled streams use sendBufferWindow.
						if (throttled)
						{
							if (tcOffset < -sendWindow)
								break playBlock;
							if (tcOffset < sendBufferWindow)
								tcOffset = sendBufferWindow;
							
							if (throttleStream)
							{
								cursor.setRealStartTime(sendLocation - offset + maxBuffer);
								break playBlock;
							}
							
							if (tcOffset > maxTimecode)
								tcOffset = maxTimecode;
						}
						else
							tcOffset = sendBufferWindow;
                    }

					boolean hitEnd = false;
					// The write reaches tcOffset past the last adjusted timecode. Past endTC it
					// stops 1 before the end and marks hitEnd.
					long tcOffsetAdj = cursor.getLastTCAdj() + tcOffset;
					if (cursor.getEndTC() >= 0 && tcOffsetAdj > cursor.getEndTC())
					{
						hitEnd = true;
						tcOffsetAdj = cursor.getEndTC();
						if (tcOffsetAdj > 0)
							tcOffsetAdj -= 1;
					}

					writeControl.setMaxTC(tcOffsetAdj);

					// read more frames from file
					if (!sentBurstStart)
					{
						sendBurstStart(outputStream, stream);
	        			sentBurstStart = true;
					}
    				long numWritten = reader.writePackets(stream, outputStream, sendAudioAmfObj, sendVideoAmfObj, sendAmfObj2, cursor, writeControl, writeResults, statsAccum, fastPlaySettings, startTCOnly);
					sendBurstEnd(outputStream, stream);
		            numBytes += numWritten;
	    			cursor.incSendSeqCount();

					if (writeControl.getVideoFilter() != 7)
						cursor.setWaitForKeyFrame(true);
						
					if (cursor.isDelayedFillBuffer())
						cursor.setDelayedFillBuffer(false);
					
	        		synchronized(this.stream)
                    {
						if (cursor.isBreakLoop() || (running == false))
							break playBlock;

        				if (hitEnd)
        					writeResults.setHitEnd(true);
        				
						// At the end of a node, a still-unknown stop timecode is taken from the
						// last timecode when maxTC is nonzero, then the playlist advances.
						if ( writeResults.isHitEnd())
						{
							if (writeControl.getMaxTC() != 0)
							{
								if (!node.isStopTCValid())
									node.setStopTC(cursor.getLastTC());
							}
	
							numBytes += handleNodeEnd(outputStream, node);
						}
                    }
                }
			}
		}

		synchronized(this.stream)
		{
			cursor.leaveReader();
		}
		
		if (bDebug)
		{
			if (numBytes > 0)
			{
				String debugStr = ""+Base64.subSequence(20 - -36, "")+audioFilter;
				debugStr = debugStr + Base64.subSequence(949 / 155, "")+aheadTimeDelta;
				debugStr = debugStr + JSON.lastIndexOf("", 316 / 70)+audioThrottleDelta+""+thresholdMin+""+thresholdLow+""+thresholdHigh+""+thresholdMax+"";
				debugStr = debugStr + Base64.subSequence(681 / 115, "") + numSendSeq + "" + minSendSeqCount + "";
				logger.debug(Base64.subSequence(41 * 13, "") + numBytes + JSON.lastIndexOf("", 490 / 73) + cursor.getLastTC() + Base64.subSequence(-64 - -29, "") + (cursor.getLastTC() + cursor.getStartTCOffset()));
				logger.debug(debugStr);
			}
		}
		
        // A call that wrote bytes pushes a tracker onto the head of the chain, reusing the start's
        // seek-marked tracker when one was made. The tracker is attached to the client's pending
        // tracker under streamSrc, so its acknowledgement can be matched later.
        if (writeResults != null && numBytes > 0)
        {
        	tracker = getOrCreateTracker(tracker, false);
        	tracker.packetCount = numBytes;
        	tracker.firstTimecode = writeResults.getFirstTC();
        	tracker.lastTimecode = writeResults.getLastTC();
        	tracker.sendBufferTime = cursor.getLastSendBufferTime();
        	tracker.previous = trackerHead;
        	trackerHead = tracker;
    		ClientWriteListener outputStreamListener = writeListener;
    		outputStreamListener.getPendingTracker().putInfo(streamSrc, tracker);	
        }

		return numBytes;
	}
	
	/**
	 * Records a seek or unpause for the next play() call. It refuses when too many seek-marked
	 * trackers are unacknowledged. Otherwise it maps a playlist-wide timecode to a node and a
	 * local time and opens that node's reader. It then seeks with the cursor's video seek target
	 * and stores the requested and found positions, the video position and the end timecode in the
	 * cursor, setting the start and fill flags. Nothing is sent here.
	 */
	private final void seekTo(long timecode, int seekType)
	{
		long seekLocation = 0;
		PlaylistNode node = null;
		
		if (playlist == null)
			return;

		if (playlist.size() <= 0)
			return;
		
        node = playlist.get(playlistIndex);

		if (node != null)
		{
			synchronized(this.stream)
			{
				if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
				{
					if (maxConcurrentSeeks > 0)
					{
						int countSeeks = countSeekTrackers(stream);
						if (countSeeks > maxConcurrentSeeks)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(55 + 50, "") + countSeeks + "" + maxConcurrentSeeks + "", stream, Base64.subSequence(1331 / 228, ""), "", 500, node.getName());
							return;
						}
					}
				}

				// Example: with durations 30000 and 20000 and a timecode of 35000, the first node
				// fails (35000 > 30000) and the second holds (35000 <= 50000), giving index 1 and
				// local time 5000. A timecode past the total lands in the last node. A single node
				// uses the timecode as given.
				int playlistDuration = playlist.size();
	            if (playlistDuration > 1)
	            {
	                PlaylistNode n = null;
	                long startTC = 0;
	                int nodeIndex = -1;
	                
	                for(int i=0; i<playlist.size(); i++)
	                {
	                	n = playlist.get(i);
	                	long len = computeNodeDuration(n);
	                	if (timecode <= (startTC + len) || i == playlist.size()-1)
	                	{
	                		timecode -= startTC;
	                		nodeIndex = i;
	                		break;
	                	}
	                	startTC += len;
	                }
	                
	                // Changing node drops the old reader, so the new node's file is opened below.
	                if (playlistIndex != nodeIndex)
	                {
	                    if (reader != null)
	                        reader.close();
	                    reader = null;

	                    playlistIndex = nodeIndex;
	                    node = playlist.get(playlistIndex);
	                }
	            }

				if(reader == null)
					reader = openReader(node);

				if (reader != null)
				{
					if (reader.isOpen() == false)
					{
    					String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
							cursor.setStartPlaying(true);
						}
						catch(Exception e)
						{
    						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.lastIndexOf("", 45 * 51)+streamStoragePath+""+node.getName()+JSON.lastIndexOf("", 713 / 149)+e.toString());
						}
					}

					if (reader.isOpen())
					{
						// Marks the cursor as seeking and interrupts a play in progress before the
						// reader is moved.
						cursor.setSeeking(true);
						cursor.setInterruptPlay();

						if (node.isStartTCValid() == false)
							computeNodeDuration(node);
						
						// Local time counts from the node's start, so the node's start timecode is
						// added to get a file position. Example: start 4000 and local 5000 give
						// 9000.
						seekLocation = timecode + node.getStartTC();
						long seekResultLocation = seekLocation;
		                IMediaReaderStreamPosition seekStreamPos = null;
		                
		    			long startTime = System.currentTimeMillis();
		    			// With seek target 1, an unpause seeks with mode 1 regardless of the
		    			// configured video seek target.
		    			int videoSeekType = cursor.getSeekVideoTarget();
		    			if (cursor.getSeekTarget() == 1)
		    				if (seekType == SEEKTYPE_UNPAUSE)
		    					videoSeekType = 1;
		    			
			            PlaylistSeekResult seekResult = reader.seek(seekLocation, videoSeekType);
						long seekTime = System.currentTimeMillis();

						if (seekResult == null)
						{
							seekResultLocation = 0;
							reader.rewind();
						}
						else
						{
		                    switch (cursor.getSeekTarget())
		                    {
		                    case 1:
		                    	boolean validVideoPos = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
		                    	seekStreamPos = null;
	                		    if (!validVideoPos)
	                		    {
	                		    	seekResultLocation = seekResult.getResultTimecode();
	                		    	reader.setStreamPosition(seekResult.getStreamPos());
	                		    }
		                	    else
		                	    {
	                	    		seekResultLocation = seekResult.getResultVideoTimecode();
	                	    		reader.setStreamPosition(seekResult.getVideoStreamPos());
	                	    		seekStreamPos = seekResult.getVideoStreamPos();
		                	    }
	                		    break;
		                    case 3:
	                			seekResultLocation = seekResult.getResultTimecode();
	                			seekStreamPos = seekResult.getVideoStreamPos();
	                			reader.setStreamPosition(seekResult.getStreamPos());
		                    	break;
		                    case 4:
	                		    seekResultLocation = seekResult.getResultTimecode();
	                		    seekStreamPos = seekResult.getVideoStreamPos();
	                		    reader.setStreamPosition(seekResult.getStreamPos());
		                    	break;
		                    default:
		                    	break;
		                    }
						}
						
						// seekType drives the next start. The added kind accumulates in the list
						// that the notices and the play-event check read until play() clears it.
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seekLocation);
						cursor.setSeekResLocation(seekResultLocation);
						cursor.setSeekVideoStreamPos(seekStreamPos);
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
						
						// Reuses a cached stop timecode, or computes it once with a mode-4 seek
						// when it is -1. Without a positive playLen, endTC stays -1.
						long endTC = -1;
						if (node.getPlayLen() > 0)
						{
							if (node.getStopTC() == -1)
							{
				                long startTc = 0;
				                if (node.getPlayStart() > 0)
				                    startTc = Math.round(node.getPlayStart());
				                
				                endTC = startTc + Math.round(node.getPlayLen());

				                PlaylistSeekResult endResult = reader.seek(endTC, 4);
					            if (endResult != null)
					            	endTC = endResult.getResultTimecode();
					            
					            node.setStopTC(endTC);
							}
							else
								endTC = node.getStopTC();
						}

						cursor.setEndTC(endTC);
			            cursor.setStartTCOffset(getNodeOffset(playlist, playlistIndex));
			            cursor.setSeeking(false);
			            
						// The found position is published for the log call that follows.
						WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 23 * 47), new Long(seekResultLocation));
						if (seekType == SEEKTYPE_UNPAUSE)
						{
							stream.setSendPlayStopLogEvent(true);
							this.setLoggingNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", -29 - 18), "", 200, node.getName());
							this.clearLoggingNode();
						}
						else
						{
							this.setLoggingNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.lastIndexOf("", 55 * 55), "", 200, node.getName());
							this.clearLoggingNode();
						}
					}
				}
			}
		}
	}
	
    public void seek(long timecode) 
    {
    	this.seekTo(timecode, SEEKTYPE_SEEK);
    }
    
    public void pauseRaw(int paused, long position)
    {
    	
    }

    /**
     * paused -1 toggles the current playing state, 1 pauses, and other values resume. Pausing
     * sends a pause notice and logs it. Resuming calls seekTo with SEEKTYPE_UNPAUSE at the given
     * position, so the next play() restarts from there.
     */
    public void pause(int paused, long position)
    {
    	synchronized (this.stream)
    	{
            boolean isPaused = false;
            
            if (paused == -1)
            	isPaused = stream.isPlaying();
            else if (paused == 1)
            	isPaused = true;
            
            stream.setIsPlaying(!isPaused);
            if(isPaused)
    		{
    			PlaylistNode node = playlist.get(playlistIndex);
    			stream.sendPauseNotify(position, node == null ? stream.getName() : node.getName());
				if (node != null)
					setLoggingNode(node);
    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence(35 * 43, ""), "", 200, node == null ? stream.getName() : node.getName());
				if (node != null)
					this.clearLoggingNode();
    		}
    		else
    		{
    			seekTo(position, SEEKTYPE_UNPAUSE);
    		}
    	}
    }
    
    /**
     * Reports only whether the playlist has any nodes.
     */
    public boolean play() 
    {
    	return playlist.size() > 0;
    }
    
	/**
	 * play() reads this under the same lock and caps it by the client's configured maximum.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (bufferTimeLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}
	
	/**
	 * Reads the value under bufferTimeLock, so a concurrent setBufferTime is seen whole.
	 */
	public int getBufferTime(boolean bLockedCall)
	{
		int bufferTime = 0;
		
		synchronized (bufferTimeLock)
		{
			bufferTime = this.bufferTime;
		}
		
		return bufferTime;
	}

    public void interruptPlay()
    {
    	synchronized(this.stream)
        {
    		this.cursor.setInterruptPlay();
        }
    }

    /**
     * Requests a plain start on the next play() call. It also refreshes throttled from the
     * stream's player, which the cast requires to be a MediaStreamFilePlay.
     */
    public void startPlay()
    {
    	synchronized (this.stream)
    	{
    		cursor.setSeekType(SEEKTYPE_NONE);
    		cursor.addSeekType(SEEKTYPE_NONE);

    		cursor.setStartPlaying(true);
    		cursor.setFillBuffer(true);

    		throttled = ((MediaStreamFilePlay)stream.getPlayer()).isThrottled();
    	}
    }
    
	public void switchPlay()
	{
	}

    /**
     * Opens the current node's reader if needed and returns its duration divided by 1000. It
     * returns 0 when there is no node or reader, after shutdown, or when the file cannot be
     * opened; open errors are ignored.
     */
    public double length()
    {
        double fileDuration = 0;
        PlaylistNode node = playlist.get(playlistIndex);
        if (node != null)
        {
            if(reader == null)
                reader = openReader(node);

            if (reader != null)
            {
                if (reader.isOpen() == false)
                {
                	synchronized(this.stream)
                	{
						if (cursor.isBreakLoop() || (running == false))
							return fileDuration;
	                    String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
	                    try
	                    {
	                        reader.open(streamStoragePath, node.getName());
	                    }
	                    catch (Exception ignore) { }
                	}
                }

                if (reader.isOpen())
                {
                	String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
                    fileDuration = reader.getDuration() / 1000.0;
                }
            }
        }
        return fileDuration;
    }

    /**
     * Same opening steps as length(). Returns the reader's length, or 0 in the same cases.
     */
    public long size()
    {
        long fileSize = 0;
        PlaylistNode node = playlist.get(playlistIndex);
        if (node != null)
        {
            if(reader == null)
                reader = openReader(node);

            if (reader != null)
            {
                if (reader.isOpen() == false)
                {
                	synchronized(this.stream)
                	{
						if (cursor.isBreakLoop() || (running == false))
							return fileSize;
	                    String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
	                    try
	                    {
	                        reader.open(streamStoragePath, node.getName());
	                    }
	                    catch (Exception ignore) { }
                	}
                }

                if (reader.isOpen())
                {
                	String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
                    fileSize = reader.getLength();
                }
            }
        }
        return fileSize;
    }
	
	/**
	 * Publishes the current node's file details as global log values: path, extension, length and
	 * duration divided by 1000. It also publishes the node name, the last timecode when not
	 * already set, and the client URI joined with the node name.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getCurrentNode();
		
		if (node != null)
		{
			if(reader == null)
				reader = openReader(node);

			if (reader != null)
			{
				if (reader.isOpen() == false)
				{
					synchronized(this.stream)
					{
						if (cursor.isBreakLoop() || (running == false))
							return;
						String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamStoragePath, node.getName());
						}
						catch(Exception e) {}
					}
				}

				if (reader.isOpen())
				{
					String streamStoragePath = stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(8 - 62, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(-25 - 38, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 96 + 106), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(89 + 51, ""), new Double(reader.getDuration() / 1000.0));

					WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 43 * 35), node.getName());
					if (WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(23 * 19, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(120 - 33, ""), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 35 * 63), node.getName());
					
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.subSequence(57 * 7, "")))
						WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 49 - -19), new Long(cursor.getLastTC()));

					String streamName = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(46 - 57, ""), streamName);
					
					String queryString = node.getQueryStr();
					// A non-empty query string is published and appended to the stream name. An
					// empty one removes the query values instead.
					if (queryString.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(673 / 149, ""), queryString);
						WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 108 + 41), queryString);
						streamName = streamName + "" + queryString;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(694 / 132, ""));
						WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", -2 - 20));
					}
					
					WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 27 * 19), streamName);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return cursor.getSeekTarget();
	}
    
    /**
     * Closes a reader still held when the player is finalized. Close errors are ignored, and the
     * superclass finalizer still runs.
     */
    @Override
    protected void finalize() throws Throwable
    {
    	try {
	        if (reader != null)
	            reader.close();
	        reader = null;
		} catch (Exception e) {
		}
    	
    	super.finalize();
    }
}
