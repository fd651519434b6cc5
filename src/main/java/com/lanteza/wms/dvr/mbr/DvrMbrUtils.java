/*
 * Chooses the time scale for aligning stores: packet time when each store's time mappings have
 * non-decreasing packet times, UTC time otherwise.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * True when the packet times of a store only grow from one time mapping to the next.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null)
			return true;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return true;

		List<DvrManifestEntry> entries = manifest.getRecordedEntries(998);
		if (entries == null)
			return true;

		// Starting at Long.MIN_VALUE lets the first mapping pass; only a strict drop fails, so
		// equal times in a row count as increasing, and other entry kinds are skipped.
		long lastPacketTime = Long.MIN_VALUE;
		for (DvrManifestEntry entry : entries)
		{
			if (!(entry instanceof DvrManifestTimeMapEntry))
				continue;
			TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			long packetTime = (record != null) ? record.packetTimecode : entry.getPacketStartTime();
			if (packetTime < lastPacketTime)
				return false;
			lastPacketTime = packetTime;
		}
		return true;
	}

	/**
	 * Packet time when every store has increasing packet times, else utc time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		if (stores == null)
			return timeScale;

		for (IDvrStreamStore store : stores)
		{
			// Null stores are skipped and a null list keeps packet time; a store with packet times
			// 10, 20, 15 gives UTC time.
			if (store != null && !arePacketTimesIncreasing(store))
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return timeScale;
	}
}
