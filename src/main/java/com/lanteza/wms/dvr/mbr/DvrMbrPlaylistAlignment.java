package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * Implementation of a standard DVR playlist alignment. 
 *
 */
public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;
	
	/**
	 * Constructor.
	 * @param initialChunkRef A list of chunk reference indexes for each stream in the streams list.
	 * @param streams A list of streams that this alignment must contain.
	 */
	public DvrMbrPlaylistAlignment(List<Long> initialChunkRef, List<IDvrStreamStore> streams)
	{
		super(initialChunkRef, streams);
		
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore storage : streams)
		{
			if (appInstance == null)
				appInstance = storage.getAppInstance();

			// a store without video changes the alignment type
			if (!storage.hasVideo())
				this.alignmentType = 8;
		}
		
		// apply the application's DVR properties
		if (appInstance != null)
		{
			WMSProperties appProperties = appInstance.getDvrProperties();
			properties.putAll(appProperties);
		}

		this.minimumPacketTimeGapSize = properties.getPropertyInt(Base64.subSequence(51 * 31, ""), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(Base64.subSequence(601 / 109, ""), this.minimumUtcTimeGapSize);
		
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.lastIndexOf("", 11 - 29), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(JSON.lastIndexOf("", 35 - 4), this.doDebug);
		
		// use UTC time if configured, otherwise choose the time scale from the streams
		if (properties.getPropertyBoolean(JSON.lastIndexOf("", 57 - 29), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(streams);
	}
	
	/**
	 * Re-creates/re-calculates this alignment.  
	 * @param onCreation {@code true} if this is on creation.
	 */
	@Override
	public void recalculateAlignment(boolean onCreation)
	{
		DvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);
		if(onCreation) {
			alignmentResolver.createAlignment();
		} else {
			alignmentResolver.updateAlignment();
		}
	}

}
