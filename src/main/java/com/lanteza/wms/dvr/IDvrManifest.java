/*
 * The entry index of a stream store, kept per channel type, with a time map between time scales,
 * counters for the next indexes, lookups of recorded and live entries by index, time or count, and
 * byte serialization. DvrPlayerAdapterBase reads entries through getManifestChannel, and
 * DvrTimeScaleUtils converts requests through getTimeMap.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void addToManifest(List<DvrManifestEntry> entries);
	public void importManifest(IDvrManifest manifest, boolean deep);
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	/**
	 * DvrPurgeControllerBase passes the time at the start of the dvr window and purges only a
	 * non-null, non-empty group.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long time);
	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();
	public long getDvrTime(int type);
	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int limit);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int limit);
	public int getNumberLiveEntries(int type, long timecode);
	public long getRecordedDuration(int type);
	public long getClosestStartTime(int type, long timecode);
	public DvrManifestCodecEntry getCodecEntryForTime(long timecode);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long timecode);
	public byte[] serialize(boolean excludeEntries);
	public void deserialize(byte[] data);
}
