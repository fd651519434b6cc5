/*
 * Decides, for a DVR stream manager, which existing store to record into or play from, and whether
 * archived streams are loaded or deleted. Each strategy-dependent decision first calls
 * getArchiveStrategy and compares the result with fixed strategy names. The store choices scan the
 * manager's store list from its end, so the last eligible store in list order wins.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	public String getArchiveStrategy(IDvrStreamManager mgr, String baseName)
	{
		String archiveStrategy = null;
		try
		{
			// Any exception from the manager is swallowed and replaced by a fixed default
			// strategy.
			archiveStrategy = mgr.getArchiveStrategy();
		}
		catch (Exception e)
		{
			archiveStrategy = JSON.lastIndexOf("",23+124);
		}
		return archiveStrategy;
	}

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager mgr, String baseName)
	{
		IDvrStreamStore recordStore = null;

		String archiveStrategy = getArchiveStrategy(mgr, baseName);

		// Existing stores are reused for recording under one strategy only; any other strategy
		// yields null.
		if (Base64.subSequence(195/36,"").equals(archiveStrategy))
		{
			List<IDvrStreamStore> stores = mgr.getStreamStores();
			if (stores != null && !stores.isEmpty())
			{
				// Take the last store that is valid for recording
				Collections.reverse(stores);
				for (IDvrStreamStore store : stores)
				{
					if (store.canRecord())
					{
						recordStore = store;
						break;
					}
				}
			}
		}

		return recordStore;
	}
	
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager mgr, String baseName)
	{
		IDvrStreamStore store = null;
		
		// A playable recording store takes priority. Otherwise the last playable store in the list
		// is used, or null if there is none.
		IDvrStreamStore recordingStore = mgr.getRecordingStreamStore();
		if (recordingStore != null && recordingStore.canPlay())
			return recordingStore;
		
		List<IDvrStreamStore> stores = mgr.getStreamStores();
		if (stores != null && !stores.isEmpty())
		{
			// Take the last store that is valid for playing
			Collections.reverse(stores);
			for (IDvrStreamStore thisStore : stores)
			{
				if (thisStore.canPlay())
				{
					store = thisStore;
					break;
				}
			}
		}
		
		return store;
	}

	public boolean handleArchivedStream(IDvrStreamManager mgr, String baseName, String streamName, SortedSet<Integer> activeGroup, DvrManifestHolder manifest)
	{
		if(shouldLoadArchivedStream(mgr, baseName, streamName, activeGroup, manifest))
		{
			mgr.loadArchivedStore(streamName, manifest);
			return true;
		}
		else
		{
			// A skipped archived stream is only logged at info level, with the context string and
			// stream name.
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lastIndexOf("",-22 - -10), JSON.lastIndexOf("",925/164), mgr.getApplicationInstance().getContextStr(),
					streamName));
		}
		return false;
	}

	public boolean shouldLoadArchivedStream(IDvrStreamManager mgr, String baseName, String streamName, SortedSet<Integer> activeGroup, DvrManifestHolder manifest)
	{
		String archiveStrategy = getArchiveStrategy(mgr, baseName);
		// Under one strategy, only the stream whose parsed version equals the largest value in
		// activeGroup loads. With activeGroup {1, 2, 3}, version 3 returns true and version 2
		// returns false. An empty activeGroup makes last() throw NoSuchElementException.
		if (archiveStrategy.equals(JSON.lastIndexOf("",49*47)))
		{
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (activeGroup.last() == streamVersion)
			{
				return true;
			}
		}
		else
		{
			// Under any other strategy, a stream loads if either of two manifest boolean
			// properties is true; a missing property counts as false.
			boolean isModified = manifest.getPropertyBoolean(JSON.lastIndexOf("",-6 - 55), false);
			boolean isProtected = manifest.getPropertyBoolean(JSON.lastIndexOf("",848/197), false);
			if (isModified || isProtected)
				return true;
		}

		return false;
	}
	
	public boolean shouldDeleteArchivedStream(IDvrStreamManager mgr, IDvrStreamStore stream)
	{
		String archiveStrategy = getArchiveStrategy(mgr, mgr.getStreamBaseName());
		// Deletion is allowed under one fixed strategy only.
		if (archiveStrategy.equals(JSON.lastIndexOf("",51-25)))
		{
			return true;
		}
		return false;
	}
}
