/*
 * Holds the mutable play state of a file player for its current playlist item as plain fields with
 * getters and setters. reset() clears the per-send progress: last timecodes, forced video
 * timecode, sequence count, buffer time, key-frame wait, delayed fill, seek start position, packet
 * counts and sample descriptions. It keeps the node, range, seek settings, codec configs and the
 * other flags. The write control and write results objects are created once and reused on every
 * pass.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Play position of a file player inside its playlist: the current node, the
 * timecodes sent so far, the pending seek and the flags that steer the next
 * write pass. A reader loop is interrupted (isBreakLoop) when setInterruptPlay
 * is called while a reader is writing (between enterReader and leaveReader).
 */
public class PlaylistCursor
{
	private PlaylistNode node = null;
	private long startTC = 0;
	/**
	 * Starts at -1, while startTC starts at 0; reset() changes neither.
	 */
	private long endTC = -1;
	private long startTCOffset = 0;
	/**
	 * Floor used by getLastTCAdj; reset() does not clear it, so it carries over until set again.
	 */
	private long realStartTC = 0;
	private long realStartTime = 0;
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * -1 is both the initial value and the value reset() restores.
	 */
	private long forceVideoTC = -1;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	/**
	 * Both sample descriptions start at -1, and resetSampleDesc, also called from reset(), puts
	 * them back to -1.
	 */
	private int audioSampleDesc = -1;
	private int videoSampleDesc = -1;
	/**
	 * Written only through setters here; reset() keeps them.
	 */
	private AMFPacket lastAudioCodecConfig = null;
	private AMFPacket lastVideoCodecConfig = null;
	private int seekType = 0;
	/**
	 * Start at 1 and 3; reset() does not restore them, so only their setters change them.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private boolean firstStream = false;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	private boolean seeking = false;
	private boolean sendAbsAudioTC = false;
	private boolean sendAbsVideoTC = false;
	private boolean sendAbsBroadcastTC = false;
	private boolean lastAudioWasZero = false;
	/**
	 * Null until set; reset() keeps it.
	 */
	private FastPlaySettings fastPlaySettings = null;
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * breakLoop can only become true while inReader is set, and enterReader and leaveReader both
	 * clear it. An interrupt requested when no reader is running is therefore dropped rather than
	 * saved for the next pass.
	 */
	private boolean inReader = false;
	private boolean breakLoop = false;
	/**
	 * Seek types are appended in call order with duplicates kept, until clearSeekTypes; reset()
	 * leaves them.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * Handed out by reference, so settings made on it stay in force across passes until changed.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public void reset()
	{
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		sendSeqCount = 0;
		lastSendBufferTime = 0;
		waitForKeyFrame = false;
		delayedFillBuffer = false;
		seekStartStreamPos = null;
		resetPacketCounts();
		resetSampleDesc();
	}

	public void enterReader()
	{
		inReader = true;
		breakLoop = false;
	}

	public void leaveReader()
	{
		inReader = false;
		breakLoop = false;
	}

	public void setInterruptPlay()
	{
		// Outside a reader pass this does nothing.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		return breakLoop;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Results of the next write pass (cleared on each call).
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// The same object is cleared and returned on every call, so callers must read a pass's
		// results before calling this again.
		writeResults.reset();
		return writeResults;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	/**
	 * Last timecode sent, never before the timecode playback really started at.
	 */
	public long getLastTCAdj()
	{
		// Example: realStartTC 5000 and lastTC 3000 give 5000; lastTC 7000 gives 7000.
		return lastTC < realStartTC ? realStartTC : lastTC;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		// Each call appends a boxed value; nothing removes an entry except clearSeekTypes.
		seekTypes.add(Integer.valueOf(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void setAudioSampleDesc(int audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public void setVideoSampleDesc(int videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setLastAudioCodecConfig(AMFPacket lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(AMFPacket lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
}
