/*
 * Holds the rolling window of MPEG-DASH chunks for three tracks: video, audio and combined media.
 * Each track has a map from index to chunk and a map from timecode to index, so a chunk can be
 * fetched by ID or by nearest time. The put methods fill both maps of a track together, and trim
 * removes from both, which keeps each pair in step. Init segments and MIME types are kept per
 * track beside the chunks. The lock object is only stored and returned here; no method of this
 * class synchronizes on it, and setLock can replace it with another object.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.SortedMap;
import java.util.TreeMap;

public class MPEGDashChunkSet
{
	protected static final Class<MPEGDashChunkSet> CLASS = MPEGDashChunkSet.class;
	protected static final String CLASSNAME = "";

	/**
	 * These maps are sorted by chunk index, so firstKey is the lowest index that is still held and
	 * lastKey is the highest.
	 */
	private TreeMap<Long, MPEGDashDashChunk> videoChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> audioChunks = new TreeMap<Long, MPEGDashDashChunk>();
	private TreeMap<Long, MPEGDashDashChunk> mediaChunks = new TreeMap<Long, MPEGDashDashChunk>();

	/**
	 * These map a chunk's timecode back to its index, so a time search can be turned into a chunk
	 * lookup.
	 */
	protected TreeMap<Long, Long> videoTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> audioTimeToIndex = new TreeMap<Long, Long>();
	protected TreeMap<Long, Long> mediaTimeToIndex = new TreeMap<Long, Long>();
	protected MPEGDashDashChunk videoInit = null;
	protected MPEGDashDashChunk audioInit = null;
	protected MPEGDashDashChunk mediaInit = null;

	protected Object lock = new Object();
	/**
	 * These defaults stay in place until the matching setter is called.
	 */
	protected String videoMimeType = Base64.subSequence(-28 - 33, "");
	protected String audioMimeType = Base64.subSequence(-30 - 20, "");
	protected String mediaMimeType = Base64.subSequence(640 / 145, "");

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void putVideoChunk(Long index, MPEGDashDashChunk chunk)
	{
		// If a second chunk has the same timecode, the time map keeps only the later index for
		// that timecode.
		Long timecode = new Long(chunk.getTimecode());
		videoChunks.put(index, chunk);
		videoTimeToIndex.put(timecode, index);
	}

	public void putAudioChunk(Long index, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());
		audioChunks.put(index, chunk);
		audioTimeToIndex.put(timecode, index);
	}

	public void putMediaChunk(Long index, MPEGDashDashChunk chunk)
	{
		Long timecode = new Long(chunk.getTimecode());
		mediaChunks.put(index, chunk);
		mediaTimeToIndex.put(timecode, index);
	}

	public MPEGDashDashChunk getVideoInit()
	{
		return videoInit;
	}

	public void setVideoInit(MPEGDashDashChunk videoInit)
	{
		this.videoInit = videoInit;
	}

	public MPEGDashDashChunk getAudioInit()
	{
		return audioInit;
	}

	public void setAudioInit(MPEGDashDashChunk audioInit)
	{
		this.audioInit = audioInit;
	}

	public MPEGDashDashChunk getMediaInit()
	{
		return mediaInit;
	}

	public void setMediaInit(MPEGDashDashChunk mediaInit)
	{
		this.mediaInit = mediaInit;
	}

	/**
	 * Keeps only the chunkCount highest indexes in each track. For example, with chunkCount 3 and
	 * indexes 5 to 9, it removes 5 and 6. A chunkCount of 0 empties every track.
	 */
	protected void trim(int chunkCount)
	{
		Long first;
		MPEGDashDashChunk chunk;

		while (videoChunks.size() > chunkCount)
		{
			first = videoChunks.firstKey();
			chunk = videoChunks.get(first);
			if (chunk != null)
			{
				// The time entry is removed by the chunk's own timecode, so a later time search
				// cannot resolve to an index that is gone.
				Long timecode = new Long(chunk.getTimecode());
				videoTimeToIndex.remove(timecode);
				videoChunks.remove(first);
			}
		}

		while (audioChunks.size() > chunkCount)
		{
			first = audioChunks.firstKey();
			chunk = audioChunks.get(first);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				audioTimeToIndex.remove(timecode);
				audioChunks.remove(first);
			}
		}

		while (mediaChunks.size() > chunkCount)
		{
			first = mediaChunks.firstKey();
			chunk = mediaChunks.get(first);
			if (chunk != null)
			{
				Long timecode = new Long(chunk.getTimecode());
				mediaTimeToIndex.remove(timecode);
				mediaChunks.remove(first);
			}
		}
	}

	/**
	 * Returns the chunk whose timecode is nearest to the requested one, or null when the track is
	 * empty. With chunks at 0, 10000 and 20000: a request for 14000 compares 4000 with 6000 and
	 * returns the 10000 chunk; a request for 10000 returns that chunk exactly; 25000 returns the
	 * 20000 chunk; -5 returns the 0 chunk.
	 */
	private final MPEGDashDashChunk findNearestChunk(String type, TreeMap<Long, Long> timeToIndex, TreeMap<Long, MPEGDashDashChunk> chunks, long timecode)
	{
		long firstAfterTimeDiff;
		long firstBeforeTimeDiff;
		MPEGDashDashChunk dashChunk = null;

		int chunkCount = chunks.size();

		if (chunkCount > 0)
		{
			// With only one chunk, that chunk is returned whatever timecode was asked for.
			if (chunkCount == 1)
				dashChunk = chunks.get(chunks.firstKey());
			else
			{
				Long longTimecode = new Long(timecode);
				// tailMap includes a key equal to the timecode, while headMap holds only strictly
				// earlier keys.
				SortedMap<Long, Long> sMapAfterTime = timeToIndex.tailMap(longTimecode);
				SortedMap<Long, Long> sMapBeforeTime = timeToIndex.headMap(longTimecode);

				if (!sMapAfterTime.isEmpty())
				{
					Long firstAfterTime = sMapAfterTime.firstKey();
					// If the time matches exactly or nothing comes before it, the first chunk at
					// or after the time is used without comparing distances.
					if (firstAfterTime != timecode && !sMapBeforeTime.isEmpty())
					{
						Long lastBeforeTime = sMapBeforeTime.lastKey();

						firstBeforeTimeDiff = Math.abs(timecode - lastBeforeTime);
						firstAfterTimeDiff = Math.abs(timecode - firstAfterTime);

						WMSLoggerFactory.getLogger(CLASS).info(JSON.lastIndexOf("", 25 * 57) + type + "" + timecode + JSON.lastIndexOf("", 71 + 110) + firstBeforeTimeDiff + "" + firstAfterTimeDiff);
						// When both distances are equal, the earlier chunk is chosen.
						if (firstBeforeTimeDiff <= firstAfterTimeDiff)
						{
							dashChunk = chunks.get(timeToIndex.get(lastBeforeTime));
						}
						else
						{
							dashChunk = chunks.get(timeToIndex.get(firstAfterTime));
						}
					}
					else
					{
						dashChunk = chunks.get(timeToIndex.get(firstAfterTime));
					}
				}
				else if (!sMapBeforeTime.isEmpty())
				{
					Long lastBeforeTime = sMapBeforeTime.lastKey();
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(-19 - 33, "") + type + "" + timecode + Base64.subSequence(31 * 37, "") + lastBeforeTime.longValue() + "" + timecode);
					dashChunk = chunks.get(timeToIndex.get(lastBeforeTime));
				}
			}
		}
		// The outcome is logged on every call, including when no chunk is found.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(591 / 119, "") + type + "" + timecode + JSON.lastIndexOf("", 52 + 15) + (dashChunk == null ? Base64.subSequence(33 - -60, "") : Long.valueOf(dashChunk.getTimecode())));
		return dashChunk;
	}

	public MPEGDashDashChunk getAudioChunkByTime(long timecode)
	{
		return findNearestChunk(Base64.subSequence(-17 - 49, ""), audioTimeToIndex, audioChunks, timecode);
	}

	public MPEGDashDashChunk getVideoChunkByTime(long timecode)
	{
		return findNearestChunk(JSON.lastIndexOf("", 36 + 96), videoTimeToIndex, videoChunks, timecode);
	}

	public MPEGDashDashChunk getMediaChunkByTime(long timecode)
	{
		return findNearestChunk(JSON.lastIndexOf("", 1310 / 251), mediaTimeToIndex, mediaChunks, timecode);
	}

	public MPEGDashDashChunk getAudioChunk(long chunkID)
	{
		// Exact lookup by ID. Returns null for an ID that was never put or has already been
		// trimmed.
		return audioChunks.get(new Long(chunkID));
	}

	public MPEGDashDashChunk getVideoChunk(long chunkID)
	{
		return videoChunks.get(new Long(chunkID));
	}

	public MPEGDashDashChunk getMediaChunk(long chunkID)
	{
		return mediaChunks.get(new Long(chunkID));
	}

	public long getVideoChunkIDFirst()
	{
		// Returns -1 when the track holds no chunks. The same holds for the other first and last
		// ID getters.
		if (videoChunks.size() > 0)
			return videoChunks.firstKey();

		return -1;
	}

	public long getVideoChunkIDLast()
	{
		if (videoChunks.size() > 0)
			return videoChunks.lastKey();

		return -1;
	}

	public long getMediaChunkIDFirst()
	{
		if (mediaChunks.size() > 0)
			return mediaChunks.firstKey();

		return -1;
	}

	public long getMediaChunkIDLast()
	{
		if (mediaChunks.size() > 0)
			return mediaChunks.lastKey();

		return -1;
	}

	public long getAudioChunkIDFirst()
	{
		if (audioChunks.size() > 0)
			return audioChunks.firstKey();

		return -1;
	}

	public long getAudioChunkIDLast()
	{
		if (audioChunks.size() > 0)
			return audioChunks.lastKey();

		return -1;
	}

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getAudioMimeType()
	{
		return audioMimeType;
	}

	public void setAudioMimeType(String audioMimeType)
	{
		this.audioMimeType = audioMimeType;
	}

	public String getMediaMimeType()
	{
		return mediaMimeType;
	}

	public void setMediaMimeType(String mediaMimeType)
	{
		this.mediaMimeType = mediaMimeType;
	}
}
