/*
 * Keeps live renditions in a map keyed by bitrate string and a list holding those keys in
 * insertion order, where each entry's index is its position in the list. Every method that touches
 * the map and the list holds the object lock, so the two stay in step. getBitrates hands out a
 * copy. The audio name and bitrate sit beside them, and the four entry-level numbers are read and
 * written without the lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate playlist: the video renditions keyed (and ordered) by bitrate
 * string, the audio stream, and the bitrates of the first media list rendition.
 */
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private List<String> bitrates = new ArrayList<String>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	/**
	 * Replacing a bitrate keeps its list position. For example, put("300"), put("800") and then
	 * put("300") leaves the order 300, 800, with the new 300 entry at index 0.
	 */
	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		if (!entries.containsKey(bitrate))
			bitrates.add(bitrate);
		entries.put(bitrate, entry);
		entry.setIndex(bitrates.indexOf(bitrate));
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	/**
	 * Index is a position in insertion order; an index out of range gives null rather than an
	 * exception.
	 */
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= bitrates.size())
			return null;
		return entries.get(bitrates.get(index));
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(bitrates);
	}

	/**
	 * @return the stream names of the video renditions and the audio stream
	 */
	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		// Every listed bitrate has a map entry, so the lookup is not null. Names come out in
		// bitrate order with duplicates dropped, and the audio name goes last unless a video entry
		// already uses it.
		for(String bitrate : bitrates)
		{
			String streamName = entries.get(bitrate).getStreamName();
			if (streamName != null && !streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	/**
	 * Re-keys the renditions: each old bitrate key of the map is replaced by its new value,
	 * keeping the order.
	 */
	public synchronized void remapBitrates(Map<String, String> remappedBitrates)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		List<String> newBitrates = new ArrayList<String>();
		// Walks the old order so renditions keep their relative positions; a key absent from the
		// remap keeps its value.
		for(String bitrate : bitrates)
		{
			SmoothStreamingLivePlaylistEntry entry = entries.get(bitrate);
			String newBitrate = remappedBitrates.get(bitrate);
			if (newBitrate == null)
				newBitrate = bitrate;
			// On a clash the first entry wins. Remapping 300 to 400 over the keys 300 and 400
			// keeps the former 300 entry as 400 at index 0 and drops the old 400 entry.
			if (newEntries.containsKey(newBitrate))
				continue;
			// Kept entries are updated in place, so each one's own bitrate and index match its new
			// key and position.
			entry.setBitrate(newBitrate);
			entry.setIndex(newBitrates.size());
			newBitrates.add(newBitrate);
			newEntries.put(newBitrate, entry);
		}
		// Both the map and the list are replaced within the same locked call, so other locked
		// methods never see them out of step.
		entries = newEntries;
		bitrates = newBitrates;
	}

	public synchronized String getAudioStreamName()
	{
		return audioStreamName;
	}

	public synchronized void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public synchronized String getAudioBitrate()
	{
		return audioBitrate;
	}

	public synchronized void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
