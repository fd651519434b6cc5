/*
 * Implements a DVR stream store that both records and plays, with storage kept under a container
 * path built from the application context and the normalised stream name. init reads an optional
 * chunk-interceptor class from the store's properties; when one is configured, storeChunks asks it
 * first and skips the base store when it refuses. initializeStorageSystem creates the file system
 * and manifest writer once, and createManifest then builds a persisted manifest on that writer.
 * removeArtifacts deletes each chunk file listed in the given manifest entries, then asks the
 * manifest writer to purge the manifests of every distinct container those chunks lived in.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
    private static final Class<DvrRecordableStreamStore> selfClass = DvrRecordableStreamStore.class;

    /** The storage system initialized. */
    protected boolean storageSystemInitialized;

    /** The stream container: application context string plus normalized stream name. */
    protected String streamContainer;

    /**
     * Stays null unless init finds a non-empty interceptor class name in the properties.
     */
    private IDvrChunkInterceptorDelegate chunkInterceptor = null;

    /**
     * Instantiates a new dvr recordable stream store.
     * 
     * @param dvrStreamManager the dvr stream manager
     * @param streamName the stream name
     */
    public DvrRecordableStreamStore(IDvrStreamManager dvrStreamManager, String streamName)
    {
        super(dvrStreamManager, streamName);
        super.canRecord = true;
        super.canPlay = true;
        // initStreamContainer is called from the constructor, so an override runs before any
        // subclass fields have been initialised.
        streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
    }

    @Override
    public DvrChunkStorageInfo storeChunks(int audioSequence, DvrPacketHolder audioHolder, int videoSequence, DvrPacketHolder videoHolder, int dataSequence, DvrPacketHolder dataHolder)
    {
        if (this.chunkInterceptor != null)
        {
            // When the interceptor refuses, the base store is not called and the result carries
            // -1.
            if (!this.chunkInterceptor.shouldStoreChunk(audioSequence, audioHolder, videoSequence, videoHolder, dataSequence, dataHolder))
            {
                DvrChunkStorageInfo rslt = new DvrChunkStorageInfo(
                        -1L);
                return (rslt);
            }
        }

        return (super.storeChunks(audioSequence, audioHolder, videoSequence, videoHolder, dataSequence, dataHolder));
    }

    @Override
    public void init()
    {
        super.init();


        // An empty string is the default, and it means no interceptor is created.
        String chunkDelegate =
                super.properties.getPropertyStr(
                        Base64.subSequence(1393 / 232, ""), "");
        if (!StringUtils.isEmpty(chunkDelegate))
        {
            this.chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, chunkDelegate);
        }
    }

    protected void initializeStorageSystem()
    {
        // The flag makes repeated calls return at once; it is set even when creating storage
        // fails, so a failed creation is not retried.
        if (storageSystemInitialized)
        {
            return;
        }

        IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();

        super.fileSystem =
                DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(),
                        super.dvrManager.getDvrStorageDir(), this.streamContainer);
        super.manifestWriter =
                DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass,
                        super.fileSystem, this);

        // Storage is only created when it does not exist yet; a failed creation is logged but does
        // not stop initialisation.
        if (!super.fileSystem.doesFileSystemExist())
        {
            boolean storageBucketCreated = super.fileSystem.createFileSystem();

            if (! storageBucketCreated)
            {
                String errString = String.format(
                        JSON.lastIndexOf("", 996 / 161),
                        Base64.subSequence(119 - 76, ""), getContextStr(), this.fileSystem);
                WMSLoggerFactory.getLogger(selfClass).error(errString);
            }
        }

        storageSystemInitialized = true;
    }

    protected void stopIfMaximumRecordingReached()
    {
        // 8 = audio, 9 = video
        int mediaType = 8;

        // The recorded length is measured on the video track when one exists, otherwise on audio.
        if (hasVideo())
        {
            mediaType = 9;
        }

        if (super.manifest == null)
        {
            return;
        }

        long recordedLength = super.manifest.getRecordedDuration(mediaType);

        // The stop fires only past 10% over the limit, e.g. a 3600-second maximum stops recording
        // after 3,960,000 ms; a maximum of zero or less disables the check.
        if (super.maxRecordingLengthSeconds > 0 && recordedLength > super.maxRecordingLengthSeconds * 1000 * 1.1)
        {
            String stopRecordingErr = String.format(
                    Base64.subSequence(801 / 235, ""),
                    getContextStr(), super.maxRecordingLengthSeconds);
            WMSLoggerFactory.getLogger(selfClass).warn(stopRecordingErr);
            stopRecording();
        }
    }

    protected void initPurgeController()
    {
        super.purgeController =
                DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
    }

    /**
     * Inits the stream container.
     * 
     * @param ai the application instance
     * @param streamName the stream name
     * @return the stream container
     */
    protected String initStreamContainer(IApplicationInstance ai, String streamName)
    {
        String streamContainer = normalizeStreamName(streamName);
        // The container is the context string, the file-system separator and the normalised stream
        // name, joined in that order.
        return (ai.getContextStr() + IDvrFileSystem.separator + streamContainer);
    }

    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
    {
        DvrChunkArtifact dvrArtifact = chunkEntry.getDvrArtifact();
        return
                DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(),
                        dvrArtifact.getPath());
    }

    public void createManifest()
    {
        // The manifest is built on the current manifestWriter, which initializeStorageSystem sets,
        // so storage should be initialised before this call.
        super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
        super.manifest.initialize();
        super.isManifestLoaded = true;
    }

    /**
     * Gets the unique container set.
     * 
     * @param streamContainers the stream containers list to be populated
     * @param dvrEntries the dvr entries
     */
    protected void getUniqueContainerSet(SortedSet<String> streamContainers, Collection<DvrManifestEntry> dvrEntries)
    {
        if (dvrEntries == null)
        {
            return;
        }

        for (DvrManifestEntry e: dvrEntries)
        {
            addUniqueContainer(streamContainers, e);
        }
    }

    /**
     * Adds the unique container.
     * 
     * @param streamContainers the stream containers
     * @param e the manifest entry
     */
    protected void addUniqueContainer(SortedSet<String> streamContainers, DvrManifestEntry e)
    {
        // Only chunk entries carry an artifact; any other entry kind is ignored.
        if (e == null || !(e instanceof DvrManifestChunkEntry))
        {
            return;
        }

        DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) e;
        DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();

        if (artifact != null)
        {
            // The sorted set drops duplicate containers, so each container is listed once however
            // many chunks it holds.
            streamContainers.add(artifact.container);;
        }
    }

    protected void removeArtifacts(Collection<DvrManifestEntry> dvrEntries)
    {
        if (dvrEntries == null || dvrEntries.isEmpty() || super.fileSystem == null)
        {
            return;
        }

        // Containers are collected before the deletes so that the manifest purge below covers
        // every container touched.
        SortedSet<String> ss = new TreeSet<String>();
        getUniqueContainerSet(ss, dvrEntries);

        for (DvrManifestEntry e: dvrEntries)
        {
            if (e == null || !(e instanceof DvrManifestChunkEntry))
            {
                continue;
            }

            DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) e;
            DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
            super.fileSystem.delete(artifact.getPath());
        }

        // Manifests are purged once per distinct container, after all chunk files have been
        // deleted.
        super.manifestWriter.purgeIndividualManifests(ss);
    }
}
