/*
 * Declares what a DVR stream store offers for one stream: a recording lifecycle (init, start,
 * pause, resume, stop, reset, shutdown) and lookups of chunks and manifest entries by index or by
 * time, with an int type choosing what is looked up. It also gives access to the stream's chunker,
 * file system, manifest, purge controller, manager and properties. Flags for playing, recording,
 * encryption and present tracks can be read, and three of them can be set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import java.util.List;

public interface IDvrStreamStore
{
	public void addManifestEntries(List<DvrManifestEntry> entries);
	public boolean canPlay();
	public boolean canRecord();
	public IApplicationInstance getAppInstance();
	public IDvrChunker getChunker();
	public long getClosestStartTime(int type, long timecode);
	public String getContextStr();
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrChunk getDvrChunkNearTime(int type, long time, long proximity);
	public IDvrStreamManager getDvrManager();
	public int getDvrStorageWindowSeconds();
	public IDvrFileSystem getFileSystem();
	public IDvrManifest getManifest();
	public WMSProperties getProperties();
	public IDvrPurgeController getPurgeController();
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int limit);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTime(int type, long timestamp);
	public String getStreamName();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasEncryption();
	public boolean hasVideo();
	public void init();
	public boolean isLive();
	public boolean isLoaded();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean pauseRecording();
	public void purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	public void reset();
	public boolean resumeRecording();
	public void setCanPlay(boolean canPlay);
	public void setCanRecord(boolean canRecord);
	public void setHasEncryption(boolean hasEncryption);
	public void shutdown();
	public boolean startRecording();
	public boolean stopRecording();
	/**
	 * Takes one duration and packet-holder pair per track, in v, a, d order, and returns a
	 * DvrChunkStorageInfo; the interceptor delegate takes its pairs in audio, video, data order
	 * instead.
	 */
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vPacketHolder, int aDuration, DvrPacketHolder aPacketHolder, int dDuration, DvrPacketHolder dPacketHolder);
	public boolean storeOnMetadata(long tc, long rawTc, AMFPacket amfPacket);
}
