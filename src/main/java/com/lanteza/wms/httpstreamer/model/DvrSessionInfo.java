/*
 * Holds the DVR state of one streaming session: the application instance, a DVR manager id, a map
 * from DVR manager name to stream version name, an optional playlist request, a playlist alignment
 * id and a first chunk index. All constructors chain to the five-argument form, which copies any
 * supplied mapping instead of keeping the caller's map. getStreamVersionName reads the map and,
 * when asked, falls back to the stream name of the manager's default streaming store. It then
 * caches that name in the map, so later lookups for the same manager skip the manager search.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{

    protected IApplicationInstance appInstance;
    private String dvrManagerId;
    /**
     * Keys are DVR manager names and values are version names. Entries added by the lookup
     * fallback are store stream names, so hasStreamVersion can also match those.
     */
    protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
    protected DvrPlaylistRequest playlistRequest;
    protected String playlistAlignmentId;
    private long firstChunkIndex = 0;

    public void setPlaylistAlignmentId(String playlistAlignmentId)
    {
        this.playlistAlignmentId = playlistAlignmentId;
    }

    public DvrPlaylistRequest getPlaylistRequest()
    {
        return playlistRequest;
    }

    public String getPlaylistAlignmentId()
    {
        return playlistAlignmentId;
    }

    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
    {
        this(appInstance, dvrManagerId, null);
    }

    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping)
    {
        this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
    }

    /**
     * publishedStreamName is kept as the playlist alignment id. A null mapping leaves the map
     * empty.
     */
    public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest playlistRequest, String publishedStreamName)
    {
        this.appInstance = appInstance;
        this.dvrManagerId = dvrManagerId;

        // putAll copies the entries, so later changes to the caller's map do not reach this
        // session.
        if (baseToVersionMapping != null)
            this.baseToVersionMapping.putAll(baseToVersionMapping);

        this.playlistRequest = playlistRequest;
        this.playlistAlignmentId = publishedStreamName;
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

    /**
     * Searches the values, not the keys, so the cost grows with the number of entries.
     */
    public boolean hasStreamVersion(String version)
    {
        return baseToVersionMapping.containsValue(version);
    }

    public String getDvrManagerId()
    {
        return dvrManagerId;
    }

    public void putStreamVersionMapping(String dvrManagerName, String versionName)
    {
        baseToVersionMapping.put(dvrManagerName, versionName);

    }

    public String getStreamVersionName(String dvrManagerName, boolean returnContainerIfNoVersion)
    {
        String version = baseToVersionMapping.get(dvrManagerName);
        // The store is consulted only when the caller allows it and nothing is mapped yet. If no
        // store is found, null is returned and nothing is cached.
        if (returnContainerIfNoVersion && version == null)
        {
            IDvrStreamStore store = getStreamStore(dvrManagerName);
            if (store != null)
            {
                version = store.getStreamName();
                putStreamVersionMapping(dvrManagerName, version);
            }
        }
        return version;
    }

    private final IDvrStreamStore getStreamStore(String dvrManagerName)
    {
        // The lookup combines this session's dvrManagerId with the requested manager name. A
        // missing manager gives a null store.
        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, dvrManagerName, false);

        if (streamManager == null)
            return null;

        return streamManager.getDefaultStreamingStore();
    }

    public void setFirstChunkIndex(long firstChunkIdx)
    {
        firstChunkIndex = firstChunkIdx;
    }

    public long getFirstChunkIndex()
    {
        return firstChunkIndex;
    }
    
    @Override
    public String toString()
    {
        // Arguments are passed in this order: manager id, playlist request, alignment id, mapping,
        // first chunk index.
        return String.format(Base64.subSequence(-43, ""),
                dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
    }
}
