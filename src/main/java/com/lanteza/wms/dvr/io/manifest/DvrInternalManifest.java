package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest held in memory only: one read from storage or received from a repeater.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	/**
	 * Calls initialize here, so the manifest needs no separate setup step after construction.
	 */
	public DvrInternalManifest()
	{
		initialize();
	}
}
