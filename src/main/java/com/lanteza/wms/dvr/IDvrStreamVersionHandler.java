/*
 * Picks the existing store to record into for a base name and decides whether an archived store is
 * deleted.
 */
package com.lanteza.wms.dvr;

public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager mgr, String baseName);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager mgr, IDvrStreamStore stream);
}
