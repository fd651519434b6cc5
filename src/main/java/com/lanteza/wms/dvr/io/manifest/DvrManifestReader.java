/*
 * Rebuilds the in-memory DVR manifest from storage. loadManifestFromFileSystem first reads the
 * primary manifest. It then parses each listed container's manifest and turns every DvrEntryHolder
 * into a typed manifest entry by its type code, optionally skipping entries whose artifact file is
 * missing. After all containers are added it may purge the range the manifest selects for the
 * recorded UTC start time. The results are read afterwards through getManifest and
 * getMainManifestInfo.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader {
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
	
	private IDvrFileSystem fileSystem = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Replaced by a fresh instance on every load, so a reference taken from getManifest before a
	 * reload keeps the old contents.
	 */
	private IDvrManifest manifest = new DvrInternalManifest();
	private DvrManifestHolder mainManifest = null;
	/**
	 * When true, chunk and onMetadata entries are created only if their artifact exists in the
	 * file system.
	 */
	private boolean verifyArtifactOnLoad = true;
	
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance) {
		super();
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest() {
		return (this.manifest);
	}
	
	public DvrManifestHolder getMainManifestInfo() {
		return (this.mainManifest);
	}
	
	public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifact) {
		this.verifyArtifactOnLoad = verifyArtifact;
	}
	
	/**
	 * Returns true once the primary manifest is found and all containers are processed. Returns
	 * false if that manifest is absent or any exception escapes. Earlier state is discarded first,
	 * so each call starts empty.
	 */
	public boolean loadManifestFromFileSystem() {
		boolean success = false;
		this.manifest = new DvrInternalManifest();
		this.mainManifest = null;
		
		try {
			// Without a primary manifest nothing else is read and the result stays false.
			this.mainManifest = new DvrPrimaryManifestParser(this.appInstance, this.fileSystem).retrieveManifest();
			if (this.mainManifest != null) {
				DvrManifestContainerParser containerReader = new DvrManifestContainerParser(this.appInstance, this.fileSystem);
				
				String[] containers = this.fileSystem.listContainers();
				if (containers != null && containers.length > 0) {
					for (int i =0; i < containers.length; i++) {
						String container = containers[i];
						List<DvrEntryHolder> dvrEntryHolders = null;
						
						DvrChunkArtifact dvrArtifact = null;
						
						// fetch the container manifest XML (if it exists), and parse
						dvrEntryHolders = containerReader.retrieveContainerManifest(container);
						// Null means the container's manifest text could not be read; only that
						// container is skipped and the loop goes on.
						if (dvrEntryHolders != null) {
							
							// add the container entries to the master manifest
							List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
							for (DvrEntryHolder chunk : dvrEntryHolders) {
								DvrManifestEntry entry = null;
								
								//
								// If we want to verify the artifact existence (default=true): check to see if the
								// artifact exists before creating the chunk entry in the master manifest.
								//
								switch(chunk.type) {
								
									// chunk entries (audio, video, data)
									case 8:
									case 9:
									case 18:
									{
										// With verification on, a chunk whose file is missing gets
										// no entry and so is left out of the manifest without a
										// log message.
										if (!this.verifyArtifactOnLoad || this.doesArtifactExist(container, chunk.path)) {										
											dvrArtifact = new DvrChunkArtifact(container, chunk.path, chunk.size);
										
											entry = new DvrManifestChunkEntry(chunk.type, chunk.index, chunk.start, chunk.stop, chunk.packetTime, chunk.utcTime, dvrArtifact);
											// Encryption info is attached only when the container
											// entry carried it.
											if (chunk.encBase64 != null) {
												DvrEncryptionInfoHolder dvrEncInfo = new DvrEncryptionInfoHolder();
												dvrEncInfo.deserializeBase64(chunk.encBase64);
												((DvrManifestChunkEntry)entry).setEncryptions(dvrEncInfo);
											}
										}
									}
									break;
									
									// codec entry
									case 999:
									{
										byte[] bAudio = Base64.decode(chunk.audioCodec);
										MediaCodecInfoAudio audioCodec = null;
										// Only a non-empty decoded array yields a codec object, so
										// a codec entry may hold a null audio or video codec.
										if (bAudio != null && bAudio.length > 0) {
											audioCodec = new MediaCodecInfoAudio();
											audioCodec.deserialize(bAudio, 0, bAudio.length);
										}
										
										byte[] bVideo = Base64.decode(chunk.videoCodec);
										MediaCodecInfoVideo videoCodec = null;
										if (bVideo != null && bVideo.length > 0) {
											videoCodec = new MediaCodecInfoVideo();
											videoCodec.deserialize(bVideo, 0, bVideo.length);
										}

										entry = new DvrManifestCodecEntry(chunk.index, chunk.start, chunk.packetTime, chunk.utcTime, audioCodec, videoCodec);
									}
									break;
									
									// onMetadata entry
									case 0:
									{
										if (!this.verifyArtifactOnLoad || this.doesArtifactExist(container, chunk.path)) {										
											dvrArtifact = new DvrChunkArtifact(container, chunk.path, chunk.size);
											byte[] bOnMetadata = Base64.decode(chunk.metadata);								
											entry = new DvrManifestOnMetadataEntry(chunk.index, chunk.start, chunk.packetTime, chunk.utcTime, dvrArtifact, bOnMetadata);
										}
									}
									break;
									
									// time map entry
									case 998:
									{							
										// chunkIndex and dvrTime are used only for this type.
										TimeMapRecord tmr = new TimeMapRecord(chunk.dvrTime, chunk.packetTime, chunk.utcTime, chunk.name);

										entry = new DvrManifestTimeMapEntry(chunk.index, chunk.chunkIndex, chunk.start, chunk.packetTime, chunk.utcTime, tmr);
									}
									break;
									
									default:
									{
										// Unknown type codes are logged with the whole holder and
										// produce no entry.
										WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(65 - 34, "") + chunk);
									}
								} // switch
								
								if (entry != null)
									entries.add(entry);
							}
							
							// Entries of one container are added in a single call, in the order
							// they appeared in that container's manifest.
							this.manifest.addToManifest(entries);
						}
					}
				}
				
				long startTimeUTC = this.mainManifest.getPropertyLong(JSON.lastIndexOf("", -6 - -27), 0);
				if (startTimeUTC > 0) {
					long startTimeCurrent = this.mainManifest.getPropertyLong(Base64.subSequence(13 * 55, ""), 0);
					// Purges only when both looked-up properties are positive and differ by more
					// than 10000. For example, 1000000 against 1012000 differ by 12000 and purge,
					// while 1000000 against 1005000 do not.
					if (startTimeCurrent > 0 && Math.abs(startTimeCurrent - startTimeUTC) > 10 * 1000) {
						DvrManifestEntryRangeGroup rangeGroup = this.manifest.getEntriesToPurge(startTimeUTC);
						this.manifest.purgeEntries(rangeGroup);
					}
				}
				
				success = true;
			}
		}
		catch(Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 553 / 134), Base64.subSequence(710 / 147, "")), ex);
			ex.printStackTrace();
		}

		return (success);
	}
	
	/**
	 * Returns false when no file system is set.
	 */
	protected boolean doesArtifactExist(String container, String path) {
		boolean exists = false;
		if (this.fileSystem != null) 
			exists = this.fileSystem.exists(container, path);
		
		return exists;
	}
	

}
