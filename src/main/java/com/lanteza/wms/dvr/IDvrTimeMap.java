/*
 * Declares conversion of a timecode in a given time scale to DVR time, a check that it is covered,
 * and lookups of recorded manifest entries.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrTimeMap
{
	public boolean containsTime(long timecode, IDvrConstants.DvrTimeScale timeScale);
	public long toDvr(long timecode, IDvrConstants.DvrTimeScale timeScale);
	public DvrManifestEntry getLastRecordedEntry();
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);
}
