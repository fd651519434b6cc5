/*
 * Declares a manifest persister bound by init to a file system and store, able to purge named
 * individual manifests.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import java.util.SortedSet;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void purgeIndividualManifests(SortedSet<String> purgableArtifacts);
}
