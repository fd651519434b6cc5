/*
 * Holds the state shared by one QuickTime-style movie write: brand values, the per-type track
 * objects, a stack of atom start positions, the movie timescale and creation time, and the offsets
 * read back when appending to an existing file. Tracks are created on demand by getTrack and kept
 * both in a type-keyed map and in an insertion-ordered list. Each track reports its packets
 * through addPacket, which flushes every track's buffered media to the output once timestamps have
 * advanced by flushIntervalTicks. flush(out) passes finished as true, which also closes each
 * track's sample tables.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext 
{
	/**
	 * Equals 2^32 (1 + 2147483647 + 2147483648), one more than the largest unsigned 32-bit value;
	 * the long casts keep the sum from overflowing int.
	 */
	public static final long MAXVERSIONZERO_VALUE = 1L + (long)Integer.MAX_VALUE - (long)Integer.MIN_VALUE;
	
	/**
	 * Returned by getWorkBuffer without copying, so every caller shares these same 64 bytes.
	 */
	private byte[] workBuffer = new byte[64];
	private String majorBrand = JSON.lastIndexOf("", 51);
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = new String[]{JSON.lastIndexOf("", 4), Base64.subSequence(2107, ""), JSON.lastIndexOf("", 47)};
	private Map<Integer,QTWriterContextTrack> tracksByType = new HashMap<Integer,QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Atom writers push a start offset and pop it later, so nested start offsets come back in
	 * reverse order of pushing.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	/**
	 * Movie timescale in ticks per second; track durations are converted into it by getDuration.
	 */
	private long timescale = 90000L;
	private long time = 0L;
	/**
	 * -1 means the mdat position has not been set.
	 */
	private long mdatLocation = -1L;
	/**
	 * -1 until the first packet arrives; afterwards it holds the timestamp of the last periodic
	 * flush.
	 */
	private long lastPacketTimestamp = -1;
	/**
	 * Copied from timescale when the object is built, so it means one second at 90000; a later
	 * setTimescale does not change it.
	 */
	private long flushIntervalTicks = timescale;
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * -1 until an existing file's mdat offset is loaded; isAppendLoaded and isMoovAboveMDat test
	 * it.
	 */
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	private boolean debugLog = false;
	private String outPath = "";
	private int highestAtomVersion = 0;

	public QTWriterContext()
	{
		this.debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		this.time = new Date().getTime();
		// Turns wall-clock milliseconds into whole seconds and adds 2082844800, the seconds
		// between 1904 and the Unix epoch.
		this.time = (int)(this.time / 1000) + 2082844800L; // seconds since 1904
	}
	
	/**
	 * Keeps the largest version seen, so a lower value passed later never lowers it.
	 */
	public void updateHighestAtomVersion(int version)
	{
		if (version > this.highestAtomVersion)
			this.highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean v)
	{
		this.append = v;
	}
	
	public boolean isAppend()
	{
		return this.append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return this.tmpOut;
	}
	
	public long getTime()
	{
		return this.time;
	}
	
	public byte[] getWorkBuffer()
	{
		return this.workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return this.compatibleBrands;
	}
	
	public String getMajorBrand()
	{
		return this.majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return this.majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	/**
	 * Returns a copy, so adding to the result does not register a track.
	 */
	public List<QTWriterContextTrack> getTracks()
	{
		return new ArrayList<QTWriterContextTrack>(tracks);
	}

	/**
	 * A second track of the same type replaces the first in the map, yet both stay in the list, so
	 * getTracks can return more entries than getTrack reaches.
	 */
	public void addTrack(QTWriterContextTrack c)
	{
		Integer trackType = new Integer(c.getTrackType());
		this.tracksByType.put(trackType, c);
		this.tracks.add(c);
	}
	
	/**
	 * Creates and registers a track for a type the first time it is asked for, so getVideoTrack
	 * and the other getters never return null.
	 */
	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeInt = new Integer(trackType);
		QTWriterContextTrack track = this.tracksByType.get(trackTypeInt);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			this.tracksByType.put(trackTypeInt, track);
			this.tracks.add(track);
		}
		return track;
	}
	
	/**
	 * Example with the 90000-tick interval: the first packet at 0 sets the baseline, a packet at
	 * 89999 does nothing, and one at 90000 flushes all tracks without finishing and moves the
	 * baseline to 90000.
	 */
	public void addPacket(RandomAccessFile out, long size, long timestamp)
	{
		if (lastPacketTimestamp < 0)
			lastPacketTimestamp = timestamp;
		
		if ((timestamp - lastPacketTimestamp) >= flushIntervalTicks)
		{
			flush(out, false);	//commit mdat to disk every 1 sec. or more, keep stbl in memory
			lastPacketTimestamp = timestamp;
		}
	}

	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}
	
	/**
	 * Iterates the type-keyed map, so only the track currently registered for each type is
	 * flushed.
	 */
	public void flush(RandomAccessFile out, boolean finished)
	{
		for(QTWriterContextTrack c : this.tracksByType.values())
			c.flush(out,finished);
	}
	
	public void pushStartLoc(long startPos)
	{
		this.startLocStack.push(startPos);
	}
	
	/**
	 * Throws EmptyStackException if called more often than pushStartLoc.
	 */
	public long popStartLoc()
	{
		return this.startLocStack.pop();
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	/**
	 * Returns the longest track duration in the movie timescale, or 0 when there are no tracks.
	 */
	public long getDuration()
	{
		long res = 0;
		for(QTWriterContextTrack c : this.tracksByType.values())
		{
			long dur = c.getDuration(timescale);
			if (dur > res)
				res = dur;
		}
		return res;
	}
	
	/**
	 * Counts registered types, so with video and audio tracks present this returns 3.
	 */
	public int getNextTrackId()
	{
		return this.tracksByType.size() + 1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		// Append data counts as loaded only when both the moov and mdat offsets have been set.
		return moovAppendOffset != -1 && mdatAppendOffset != -1;
	}
	
	public boolean isMoovAboveMDat()
	{
		return moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Example: appendDuration 180000 at timescale 90000 gives 2000 ms; a zero timescale yields
		// 0 instead of dividing by zero.
		if (timescale != 0)
			return (appendDuration * 1000) / timescale;
		return 0;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
	
}
