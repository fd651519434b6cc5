package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The manifest of a repeater stream store: filled from the entries the origin sends, kept in memory only.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	protected IDvrStreamStore store = null;

	/**
	 * Copies the store's context string; a null store leaves it unset.
	 */
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		this.store = store;
		if (store != null)
			setContextStr(store.getContextStr());
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}
}
