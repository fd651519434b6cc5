/*
 * Keeps one channel manifest per entry type in a TreeMap whose monitor guards all access. Added
 * entries go to the channel of their type, and the next free index is tracked per kind: types 8, 9
 * and 18 share the chunk index, while metadata, time map and codec each have their own. Lookups
 * delegate to the channel of the asked type and fall back to -1, 0, null or an empty list when no
 * such channel exists. serialize and deserialize move the channels as length-prefixed blobs and
 * rebuild the index counters from the restored entries. The nested time-map channel converts
 * packet or utc times to dvr time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A dvr manifest: one channel manifest per entry type (0 onMetadata, 8 audio, 9 video, 18 data, 998 time map, 999 codec).
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * Types built by initialize and the only types importManifest copies.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	/**
	 * Keyed by type, so serialize, toString and purge walk the channels in ascending type order.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	/**
	 * These three values are passed to each channel when it is created, so later changes reach
	 * only channels made afterwards.
	 */
	protected boolean supportsPlaylistShorter = false;
	protected int retainCount = 10;
	protected int playlistTrimCount = 2;

	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	/**
	 * Only stored and reported here; refreshManifest does nothing in this class.
	 */
	protected boolean manifestRefreshDisabled = false;
	protected String contextStr = "";

	/**
	 * The channel manifest of the time map entries: maps packet and utc time to dvr time.
	 */
	public static class DvrTimeMapChannelManifest extends DvrChannelManifest implements IDvrTimeMap
	{
		public DvrTimeMapChannelManifest(boolean supportsPlaylistShorter, int retainCount, int playlistTrimCount)
		{
			super(998, supportsPlaylistShorter, retainCount, playlistTrimCount);
		}

		/**
		 * For a time-map entry the time comes from its TimeMapRecord; any other entry, or one
		 * without a record, uses its own packet, utc or start timecode. DVR_TIME falls to the
		 * default branch.
		 */
		private static long scaleTime(DvrManifestEntry entry, IDvrConstants.DvrTimeScale timeScale)
		{
			TimeMapRecord record = (entry instanceof DvrManifestTimeMapEntry) ? ((DvrManifestTimeMapEntry)entry).getTimeMapping() : null;
			switch (timeScale)
			{
				case PACKET_TIME:
					return (record != null) ? record.packetTimecode : entry.getPacketStartTime();
				case UTC_TIME:
					return (record != null) ? record.utcTimecode : entry.getUtcStartTime();
				default:
					return (record != null) ? record.dvrTime : entry.getStartTimecode();
			}
		}

		// the mapping in effect for the given time: the last one starting at or before it, with the one after it
		private DvrManifestEntry[] findMapping(long timecode, IDvrConstants.DvrTimeScale timeScale)
		{
			// Scans linearly. Among mappings with the same time, the later one in list order wins.
			// The next mapping is picked by the smallest greater index, not by time.
			DvrManifestEntry found = null;
			DvrManifestEntry next = null;
			List<DvrManifestEntry> entries = getRecordedEntries();
			for (DvrManifestEntry entry : entries)
			{
				if (scaleTime(entry, timeScale) <= timecode)
				{
					if (found == null || scaleTime(entry, timeScale) >= scaleTime(found, timeScale))
						found = entry;
				}
			}
			if (found != null)
			{
				for (DvrManifestEntry entry : entries)
				{
					if (entry.getIndex() > found.getIndex() && (next == null || entry.getIndex() < next.getIndex()))
						next = entry;
				}
			}
			return new DvrManifestEntry[] {found, next};
		}

		/**
		 * Before the first mapping this gives false, and after the last one true. Otherwise the
		 * time is moved into dvr time and must fall before the next mapping's dvr start. For
		 * example, with a mapping of packet 1000 to dvr 0 and the next at dvr 5000, packet 4000
		 * (dvr 3000) is inside and packet 7000 (dvr 6000) is not.
		 */
		public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timeScale)
		{
			DvrManifestEntry[] mapping = findMapping(timecode, timeScale);
			if (mapping[0] == null)
				return false;
			if (mapping[1] == null)
				return true;

			long dvrTime = scaleTime(mapping[0], IDvrConstants.DvrTimeScale.DVR_TIME) + (timecode - scaleTime(mapping[0], timeScale));
			return dvrTime < scaleTime(mapping[1], IDvrConstants.DvrTimeScale.DVR_TIME);
		}

		/**
		 * The result is the mapping's dvr time plus the offset from its own time. For example,
		 * packet 1500 against a mapping of packet 1000 to dvr 200 gives 700. Before the first
		 * mapping the offset goes negative: packet 900 gives 100.
		 */
		public long toDvr(long timecode, IDvrConstants.DvrTimeScale timeScale)
		{
			if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return timecode;

			DvrManifestEntry[] mapping = findMapping(timecode, timeScale);
			if (mapping[0] == null)
			{
				// before the first mapping: map against the first one
				DvrManifestEntry first = getFirstEntry();
				if (first == null)
					return timecode;
				mapping[0] = first;
			}
			return scaleTime(mapping[0], IDvrConstants.DvrTimeScale.DVR_TIME) + (timecode - scaleTime(mapping[0], timeScale));
		}
	}

	public DvrManifestBase()
	{
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel = null;
		if (type == 998)
			channel = new DvrTimeMapChannelManifest(supportsPlaylistShorter, retainCount, playlistTrimCount);
		else
			channel = new DvrChannelManifest(type, supportsPlaylistShorter, retainCount, playlistTrimCount);
		channel.setContextStr(contextStr);
		return channel;
	}

	/**
	 * Drops every existing channel with its entries and restarts all index counters at 0.
	 */
	public void initialize()
	{
		synchronized (channels)
		{
			channels.clear();
			for (int type : CHANNEL_TYPES)
				channels.put(type, createChannel(type));

			nextChunkIndex = 0;
			nextCodecIndex = 0;
			nextMetadataIndex = 0;
			nextTimeMapIndex = 0;
		}
	}

	/**
	 * The string is kept for channels created later and is pushed to the existing ones.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(contextStr);
		}
	}

	public void disableManifestRefresh(boolean disable)
	{
		this.manifestRefreshDisabled = disable;
	}

	public boolean isManifestRefreshDisabled()
	{
		return manifestRefreshDisabled;
	}

	public void refreshManifest()
	{
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (channels)
		{
			return channels.get(type);
		}
	}

	/**
	 * Types outside CHANNEL_TYPES get a channel here on first use. The lock is reentrant, so calls
	 * made while addEntries holds it are fine.
	 */
	private DvrChannelManifest getOrCreateChannel(int type)
	{
		synchronized (channels)
		{
			DvrChannelManifest channel = channels.get(type);
			if (channel == null)
			{
				channel = createChannel(type);
				channels.put(type, channel);
			}
			return channel;
		}
	}

	/**
	 * Counters only grow: adding index 4 and then index 2 leaves next at 5. Types other than the
	 * six listed are ignored.
	 */
	private void updateNextIndex(DvrManifestEntry entry)
	{
		int next = entry.getIndex() + 1;
		switch (entry.getType())
		{
			case 8:
			case 9:
			case 18:
				nextChunkIndex = Math.max(nextChunkIndex, next);
				break;
			case 0:
				nextMetadataIndex = Math.max(nextMetadataIndex, next);
				break;
			case 998:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
				break;
			case 999:
				nextCodecIndex = Math.max(nextCodecIndex, next);
				break;
		}
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
	}

	protected void addEntries(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;

		synchronized (channels)
		{
			for (DvrManifestEntry entry : entries)
			{
				if (entry == null)
					continue;
				// A null entry is skipped.
				getOrCreateChannel(entry.getType()).addToManifest(entry);
				updateNextIndex(entry);
			}
		}
	}

	/**
	 * Copies the entries of the given manifest into this one; a shallow import only fills the memory manifest.
	 */
	public void importManifest(IDvrManifest manifest, boolean deep)
	{
		if (manifest == null)
			return;

		// Entries of types outside CHANNEL_TYPES in the source manifest are not copied.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
		{
			List<DvrManifestEntry> channelEntries = manifest.getRecordedEntries(type);
			if (channelEntries != null)
				entries.addAll(channelEntries);
		}

		// In this class both paths call addEntries; they differ only if a subclass overrides
		// addToManifest.
		if (deep)
			addToManifest(entries);
		else
			addEntries(entries);
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null)
			return removed;

		synchronized (channels)
		{
			for (DvrManifestEntryRange range : rangeGroup.ranges)
			{
				DvrChannelManifest channel = channels.get(range.getType());
				// Ranges for a type with no channel, and empty ranges, are skipped; the returned
				// list holds only entries the channels actually removed.
				if (channel == null || range.isEmpty())
					continue;
				removed.addAll(channel.remove(range));
			}
		}
		return removed;
	}

	public DvrManifestEntryRangeGroup getEntriesToPurge(long time)
	{
		DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				// onMetadata, time map and codec entries stay in effect until the next one: keep the last of them
				boolean keepLast = (channel.getType() == 0 || channel.getType() == 998 || channel.getType() == 999);
				DvrManifestEntryRange range = keepLast ? channel.getLiveRangeEndingBeforeTime(time, true) : channel.getLiveRangeEndingBeforeTime(time);
				if (range != null && !range.isEmpty())
					rangeGroup.addRange(range);
			}
		}
		return rangeGroup;
	}

	public IDvrTimeMap getTimeMap()
	{
		// Creates the 998 channel if it is missing; with this class's createChannel the result is
		// therefore never null.
		DvrChannelManifest channel = getOrCreateChannel(998);
		return (channel instanceof IDvrTimeMap) ? (IDvrTimeMap)channel : null;
	}

	private boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel != null && !channel.isEmpty());
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	/**
	 * Only reads the counter, while the codec, metadata and time-map getters below hand out the
	 * value and then increment it under the lock. For example, nextCodecIndex 3 returns 3 and
	 * leaves 4.
	 */
	public int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public int getNextCodecIndex()
	{
		synchronized (channels)
		{
			return nextCodecIndex++;
		}
	}

	public int getNextMetadataIndex()
	{
		synchronized (channels)
		{
			return nextMetadataIndex++;
		}
	}

	public int getNextTimeMapIndex()
	{
		synchronized (channels)
		{
			return nextTimeMapIndex++;
		}
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? -1 : channel.getDvrTime();
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;

		// Only an entry that starts exactly at the given time is returned; a nearer earlier one
		// gives null.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(timecode, true);
		if (entry != null && entry.getStartTimecode() == timecode)
			return entry;
		return null;
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(timecode, limit);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(timecode, limit);
	}

	public int getNumberLiveEntries(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? 0 : channel.getNumberLiveEntries(timecode);
	}

	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? 0 : channel.getRecordedDuration();
	}

	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel == null) ? -1 : channel.getClosestStartTime(timecode);
	}

	// the entry in effect at the given time: the last one starting at or before it, else the first one
	private DvrManifestEntry getEntryForTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;

		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(timecode, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long timecode)
	{
		DvrManifestEntry entry = getEntryForTime(999, timecode);
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long timecode)
	{
		DvrManifestEntry entry = getEntryForTime(0, timecode);
		return (entry instanceof DvrManifestOnMetadataEntry) ? (DvrManifestOnMetadataEntry)entry : null;
	}

	/**
	 * Format: version byte 1, channel count, then for each channel its length and bytes. If a
	 * write fails, the bytes written so far are still returned.
	 */
	public byte[] serialize(boolean excludeEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			dos.writeByte(1);
			synchronized (channels)
			{
				dos.writeInt(channels.size());
				for (DvrChannelManifest channel : channels.values())
				{
					byte[] data = channel.serialize(excludeEntries);
					dos.writeInt(data.length);
					dos.write(data);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.serialize: " + e.toString());
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// The version byte is skipped unchecked.
			bb.get();
			int count = bb.getInt();
			synchronized (channels)
			{
				for (int i = 0; i < count; i++)
				{
					int len = bb.getInt();
					byte[] channelData = new byte[len];
					bb.get(channelData);

					// the channel type follows the version byte
					int type = ByteBuffer.wrap(channelData, 1, 4).getInt();
					DvrChannelManifest channel = createChannel(type);
					channel.deserialize(channelData);
					// A restored channel replaces the one of its type, and channels of other types
					// are kept. If parsing fails partway, the channels restored before the failure
					// remain.
					channels.put(type, channel);

					for (DvrManifestEntry entry : channel.getRecordedEntries())
						updateNextIndex(entry);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrManifestBase.deserialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer ret = new StringBuffer();
		synchronized (channels)
		{
			for (Map.Entry<Integer, DvrChannelManifest> entry : channels.entrySet())
			{
				if (ret.length() > 0)
					ret.append(", ");
				// Gives, for example, DvrManifest{0:1, 8:10, 9:10}, each number being the count of
				// recorded entries of that type.
				ret.append(entry.getKey() + ":" + entry.getValue().getRecordedEntries().size());
			}
		}
		return "DvrManifest{" + ret + "}";
	}
}
