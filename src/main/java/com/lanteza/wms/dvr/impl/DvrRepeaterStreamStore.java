/*
 * A DVR stream store that can play but never records: its storage, purge and artifact-removal
 * hooks do nothing, chunk retrieval returns null, and each recording control logs a warning with
 * the store's context and returns false. Its manifest is a DvrRepeaterManifest built over this
 * store, and setIsLive is the only method here that changes a flag after construction.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager dvrStreamMgr, String streamName)
	{
		super(dvrStreamMgr, streamName);
		// The flags are set after the super call, so these values replace whatever the base
		// constructor set; the store starts out not live.
		this.canRecord = false;
		this.canPlay = true;
		this.isRecording = false;
		this.isLive = false;
		this.isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
	}

	protected void initPurgeController()
	{

	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry)
	{
		return null;
	}

	public void createManifest()
	{
		// The manifest is given this store and initialized at once, so createManifest must run
		// before anything reads this.manifest.
		this.manifest = new DvrRepeaterManifest(this);
		this.manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> removedManifestEntries)
	{

	}

	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}

	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-66-28, ""), JSON.lastIndexOf("",55*39), getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(382/59, ""), Base64.subSequence(1235/233, ""), getContextStr()));
		return false;
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(-4- -51, ""), Base64.subSequence(59*29, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence(13*39, ""), JSON.lastIndexOf("",53*3), getContextStr()));
		return false;
	}
}
