/*
 * Persists DVR manifest data through an IDvrFileSystem, writing with text writers of the
 * configured type from DvrTextWriterFactory. init must run first because every other method uses
 * the file system, app instance and store it sets. persistMainManifest writes a single summary
 * file from the store's flags and its optional chunker and purge controller. persistManifestRecord
 * appends each entry to a manifest inside its chunk-group container, creating the container when
 * needed. purgeIndividualManifests removes containers that hold nothing but their own manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{

	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;

	/**
	 * This is the default writer type; init replaces it with the store's property when that is
	 * set, and otherwise keeps this value.
	 */
	private String textWriterType = Base64.subSequence(1021 / 215, "");

	public DvrManifestPersister() {

	}

	@Override
	public void init(IApplicationInstance appInstance,
			IDvrFileSystem fileSystem, IDvrStreamStore store) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// The store must be non-null at init because its properties are read here.
		this.textWriterType = store.getProperties().getPropertyStr(
				JSON.lastIndexOf("", 322 / 75), textWriterType);
	}

	@Override
	public void purgeIndividualManifests(SortedSet<String> purgableArtifacts) {
		String[] manArray;
		for (String containerName : purgableArtifacts) {
			manArray = fileSystem.listContainerArtifacts(containerName);
			String chunkManifestName = DvrManifestUtils
					.createContainerManifestName(containerName);

			if (manArray != null)
			{
				// A container is removed only if it is empty or holds exactly its own chunk
				// manifest, which is deleted before the container. A null listing skips the
				// container, and any other artifact keeps it.
				if (manArray.length == 0
						|| (manArray.length == 1 && manArray[0]
								.equals(chunkManifestName))) {
					fileSystem.delete(containerName, chunkManifestName);
					fileSystem.delete(containerName);
				}
			}
		}
	}

	public void persistMainManifest(boolean canOverwrite) {
		String manifestName = JSON.lastIndexOf("",877 / 213);
		boolean alreadyExists = fileSystem.exists(manifestName);
		// Without canOverwrite, an existing manifest is left untouched. If deleting it fails, a
		// warning is logged and the write still goes ahead, relying on the writer opening with
		// append off.
		if (alreadyExists && !canOverwrite) {
			return;
		} else if (alreadyExists
				&& !fileSystem.delete(manifestName)) {
			WMSLoggerFactory.getLogger(logClass).warn(
					Base64.subSequence(121
							+ 32, "") + manifestName);
		}

		try {
			IDvrTextWriter dvrTextWriter = DvrTextWriterFactory.createInstance(
					appInstance, null, textWriterType, fileSystem, manifestName);
			dvrTextWriter.setAppend(false);
			dvrTextWriter.open();
			
			if (store == null)
			{
				return;
			}

			StringBuffer bufferedManifest = new StringBuffer(); // Thread Safe
			bufferedManifest.append(JSON.lastIndexOf(
					"",
					9 * 33));
			
			this.appendField(bufferedManifest, 
					Base64
						.subSequence(969 / 248,
						""), store.canRecord());
			this.appendField(bufferedManifest,
					JSON.lastIndexOf(
							"",
							47 - 52), store.canPlay());
			this.appendField(bufferedManifest, 
					Base64
						.subSequence(55 * 33,
									""), store.hasEncryption());
			
			// The chunk group duration and the purge times are optional fields, written only when
			// the store supplies a chunker or purge controller.
			IDvrChunker chunker = store.getChunker();
			if (chunker != null)
			{
				this.appendField(bufferedManifest, 
						JSON.lastIndexOf(
								"",
								415 / 66), chunker.getChunkGroupDuration());
			}
			IDvrPurgeController purger = store.getPurgeController();
			if (purger != null)
			{
				this.appendField(bufferedManifest, 
						Base64
							.subSequence(1074 / 183,
									""), purger.getLastPurgeTime());
				this.appendField(bufferedManifest, 
						Base64.subSequence(64 + 6, ""), purger.getCurrentTime());
			}

			bufferedManifest.append(Base64
					.subSequence(28 - -36,
							""));
			// The whole manifest is assembled in memory first and written with a single write
			// call.
			dvrTextWriter.write(bufferedManifest.toString());

			dvrTextWriter.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(
					JSON.lastIndexOf(
							"",
							429 / 127)
							+ manifestName, e);
		}
	}
	
	/**
	 * Each field is formatted with its label on both sides of the value. A null value makes
	 * toString throw, and that field, or any field whose formatting fails, is dropped silently
	 * rather than aborting the manifest.
	 */
	private final void appendField(StringBuffer buffer, String label, Object obj)
	{
		String formattedLine = null;
		try
		{
			formattedLine = String.format(Base64.subSequence(11 * 41, ""), label, obj.toString(), label);
		}
		catch (Exception ignore)
		{
		}
		
		if (formattedLine != null)
		{
			buffer.append(formattedLine);
		}
	}

	/**
	 * A null or empty list does nothing. Each record is written separately, so a write failure for
	 * one record is logged and the remaining records are still processed.
	 */
	public void persistManifestRecord(List<DvrManifestEntry> manifestRecords) {
		if (manifestRecords == null || manifestRecords.isEmpty())
		{
			return;
		}
		
		for(DvrManifestEntry record : manifestRecords)
		{
			persistManifestRecord(record);
		}
	}

	protected void persistManifestRecord(DvrManifestEntry manifestRecord) {

		long startTimecode = manifestRecord.getStartTimecode();
		// Unlike persistMainManifest, this path calls methods on the chunker directly, so the
		// store must have a chunker here. The record's start timecode decides which container it
		// belongs to.
		String chunkGroupIdentifier = store.getChunker()
				.determineChunkGroupIdentifier(startTimecode);
		if (!fileSystem.exists(chunkGroupIdentifier)) 
		{
			// If the container cannot be created, an error is logged and this record is dropped
			// without any write attempt.
			if (!fileSystem.createContainer(chunkGroupIdentifier))
			{
				String errMsg = String.format(JSON.lastIndexOf("", -3 - -34)
						, JSON.lastIndexOf(
							"",
							-52 - -8), chunkGroupIdentifier);
				WMSLoggerFactory.getLogger(logClass).error(errMsg);

				return;
			}
		}

		String manifestRecordFileName = DvrManifestUtils
				.createContainerManifestName(chunkGroupIdentifier);
		String manifestRecordPath = chunkGroupIdentifier
				+ IDvrFileSystem.separator + manifestRecordFileName;
		
		try 
		{
			IDvrTextWriter dvrTextWriter = DvrTextWriterFactory.createInstance(
					appInstance, null, textWriterType, fileSystem, manifestRecordPath);
			// Append mode lets records accumulate in the container manifest, one
			// newline-terminated representation per record.
			dvrTextWriter.setAppend(true);
			dvrTextWriter.open();
			
			String representation = JSON.lastIndexOf("",484 / 118)
					+ manifestRecord.getManifestRepresentation();
			dvrTextWriter.write(representation + "\n");
			dvrTextWriter.close();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory
					.getLogger(logClass)
					.error(
							Base64
									.subSequence(30
											+ 72,
											"") + manifestRecordPath, e);
		}
	}
}
