package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recordable stream store: added entries are also written to storage through the manifest persister.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected IDvrStreamStore store = null;
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.store = store;
		this.persister = persister;
		if (store != null)
			setContextStr(store.getContextStr());
	}

	/**
	 * Also writes the main manifest when the store has none yet.
	 */
	public void initialize()
	{
		super.initialize();

		// Only a DvrManifestPersister can write the main manifest; with any other persister,
		// including null, initialization writes nothing to storage.
		if (persister instanceof DvrManifestPersister)
			((DvrManifestPersister)persister).persistMainManifest(false);
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// The in-memory manifest is updated first, so the record written next matches entries the
		// manifest already holds.
		super.addToManifest(entries);

		if (persister instanceof DvrManifestPersister)
			((DvrManifestPersister)persister).persistManifestRecord(entries);
	}

	/**
	 * Rewrites the main manifest, unless refresh is disabled (while a stored manifest is being loaded).
	 */
	public void refreshManifest()
	{
		if (isManifestRefreshDisabled())
			return;

		if (persister instanceof DvrManifestPersister)
			((DvrManifestPersister)persister).persistMainManifest(true);
	}
}
