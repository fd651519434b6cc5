/*
 * A live stream packetizer that also manages dvr stream stores. It records, pauses, resumes and
 * stops recording, stores chunks and onMetadata, and exposes stores by name along with a default
 * one. It also feeds repeaters with items and manifests. DvrStreamManagerUtils finds one as the
 * application's packetizer and keeps it only when it implements this interface.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import java.util.List;

public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public void addManifestEntries(String streamName, List<DvrManifestEntry> items);
	public void addRepeaterHeartBeatItem();
	public IApplicationInstance getApplicationInstance();
	public String getArchiveStrategy();
	/**
	 * DvrPlayerAdapterBase falls back to this store's name when a requested versioned name is
	 * missing or has no store.
	 */
	public IDvrStreamStore getDefaultStreamingStore();
	public String getDvrFileSystemClass();
	public String getDvrStorageDir();
	public int getDvrStorageWindowSeconds();
	public String getEncryptionRepeaterSharedSecret();
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterItems);
	public IDvrStreamStore getRecordingStreamStore();
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long sequenceStart);
	public String getStreamBaseName();
	/**
	 * Looked up by full versioned name, e.g. "live.2", by getDvrStore and determineStreamVersion.
	 */
	public IDvrStreamStore getStreamStore(String streamName);
	public List<IDvrStreamStore> getStreamStores();
	public void initialAttributes(String streamName, int windowSeconds);
	public void initialManifest(String streamName, IDvrManifest manifest);
	public void initialManifestEnd(String streamName);
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder attributes);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean status);
	public void notifyTimeReset(IDvrStreamStore manager, long newBaseTs, long previousTs, TimeMapRecord mapRecord);
	public IDvrStreamStore pauseRecording();
	/**
	 * DvrPurgeControllerBase purges through this call when the store has a manager, and on the
	 * store directly otherwise.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup group);
	public void removeStreamStore(String streamName);
	public void resetStream();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore startRecording();
	public void stateChange(String storeName, DvrStreamStoreState state);
	public IDvrStreamStore stopRecording();
	public DvrChunkStorageInfo storeChunks(int localChunkDuration, DvrPacketHolder videoData, int localAudioDuration, DvrPacketHolder audioData, int holdTimeMilliseconds, DvrPacketHolder metadata);
	public boolean storeOnMetadata(long frameNumber, long timeValue, AMFPacket metaData);
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	public void addDvrStoreListener(IDvrStoreListener listener);
	public int getMinimumAvailableChunks();
}
