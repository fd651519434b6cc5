package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	/**
	 * Store that was requested at the respective playlist index
	 */
	public IDvrStreamStore requestedStore;
	
	/**
	 * Playlist index
	 */
	public Object requestedPlaylistIndex;
	
	/**
	 * Store selected by the alignment. This may be the same as requestedStore.
	 */
	public IDvrStreamStore actualStore;
	
	/**
	 * Index in the actual store.
	 */
	public long actualStoreIndex;
	
	/**
	 * The difference between the requested index and the actual store index.
	 */
	public long delta;
	
	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedDvrIndex, IDvrStreamStore selectedStore, long selectedStoreIndex, long deltaValue)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedDvrIndex;
		this.actualStore = selectedStore;
		this.actualStoreIndex = selectedStoreIndex;
		this.delta = deltaValue;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence(54 - -14, ""),
				requestedStore != null ? requestedStore.getStreamName() : Base64.subSequence(-3 - 59, ""),
				requestedPlaylistIndex,
				actualStore != null ? actualStore.getStreamName() : Base64.subSequence(62 - 16, ""),
				actualStoreIndex,
				delta);
	}

}
