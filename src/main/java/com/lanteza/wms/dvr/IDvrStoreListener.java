/*
 * Notified when a store is created, initialized or destroyed, or when its storage is loaded or
 * deleted; deletion passes the file system and an overwrite flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem fs, boolean overwrite);
	public void dvrStreamStorageLoaded(IDvrStreamManager dvrManager, IDvrStreamStore store);
	public void dvrStreamStoreCreate(IDvrStreamStore store);
	public void dvrStreamStoreDestroy(IDvrStreamStore store);
	public void dvrStreamStoreInit(IDvrStreamStore store);
}
