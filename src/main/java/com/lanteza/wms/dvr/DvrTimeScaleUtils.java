/*
 * A request already in dvr time, one with no time scale, and one with no store, manifest or time
 * map are each returned as they are. Any other request is rebuilt as a new dvr-time request
 * through the manifest's time map.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or utc time to dvr time.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;

		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null)
			return request;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), timeScale));
		// Only a specified end goes through the time map; otherwise the end value is copied
		// unchanged.
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), timeScale));
		else
			dvrRequest.setPlaylistEnd(request.getPlaylistEnd());

		return dvrRequest;
	}
}
