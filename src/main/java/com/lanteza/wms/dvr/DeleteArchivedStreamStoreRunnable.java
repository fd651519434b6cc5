/*
 * Deletes a DVR store's file system when run, logs the outcome and then reports it to the manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;
	private IDvrStreamManager manager = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager manager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.manager = manager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	public void run()
	{
		boolean deleteSuccess = false;
		try
		{
			// Any exception is logged and leaves deleteSuccess false, so the warning branch below
			// also runs.
			deleteSuccess = this.fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(
					String.format(JSON.lastIndexOf("",318/86), JSON.lastIndexOf("",37-34), manager.getContextStr(),
							fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (deleteSuccess)
		{
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(JSON.lastIndexOf("",23*21), Base64.subSequence(37*41,""), manager.getContextStr(),
							fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(
					String.format(JSON.lastIndexOf("",23+97), Base64.subSequence(507/84,""), manager.getContextStr(),
							fileSystem.getBasePath()));
		}

		// The manager is notified in every case, after logging, with the same success flag.
		manager.notifyDvrStreamStorageDeleted(store, fileSystem, deleteSuccess);
	}

}
