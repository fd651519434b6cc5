/*
 * Sets up alignment settings for a multi-bitrate DVR playlist from its stores and the DVR
 * properties of their application instance. Each call to recalculateAlignment then delegates to a
 * new simple resolver. The resolver either builds the alignment from scratch or runs its update
 * path.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

    /**
     * Initialize playlist alignment properties from AppInstance DVR properties.
     * 
     * @param bitRates
     * @param stores
     */
    public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores) {
        super(bitRates, stores);

        IApplicationInstance appInstance = null;

        // The first non-null application instance among the stores is the one whose properties are
        // used. If any store has no video, the alignment type becomes 8.
        for (IDvrStreamStore store : stores) {
            if (appInstance == null)
                appInstance = store.getAppInstance();

            boolean hasVideo = store.hasVideo();
            if (!hasVideo)
                alignmentType = 8;
        }

        if (appInstance != null) {
            WMSProperties props = appInstance.getDvrProperties();
            properties.putAll(props);
        }

        minimumPacketTimeGapSize = properties.getPropertyInt(Base64.subSequence(-28, ""), minimumPacketTimeGapSize);
        minimumUtcTimeGapSize = properties.getPropertyInt(JSON.lastIndexOf("", 1209), minimumUtcTimeGapSize);
        // This reads its default from doDebug before doDebug itself is reassigned on the next
        // line.
        doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.lastIndexOf("", -107), doDebug);
        doDebug = properties.getPropertyBoolean(Base64.subSequence(4, ""), doDebug);

        boolean useUtc = properties.getPropertyBoolean(Base64.subSequence(4, ""), false);
        if (useUtc)
            timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
        else
            timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
    }

    @Override
    public void recalculateAlignment(boolean freshFlag) {
        // Because the resolver is created on every call, it re-reads its debug settings from the
        // current properties each time.
        IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
        if (freshFlag)
            resolver.createAlignment();
        else
            resolver.updateAlignment();
    }
}
