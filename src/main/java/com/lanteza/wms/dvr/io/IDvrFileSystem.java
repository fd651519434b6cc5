/*
 * Declares the storage DVR data lives in, with a base path and stream container: creating,
 * checking and deleting the file system, and creating, listing, sizing, renaming and deleting
 * containers and artifacts, optionally under a parent directory.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Path separator of this abstraction, a forward slash.
	 */
	public static final String separator = "/";

	public boolean createContainer(String containerArtifact);
	public boolean createFileSystem();
	public boolean delete(String containerArtifact);
	public boolean delete(String parentDirectory, String containerArtifact);
	public boolean deleteFileSystem();
	public boolean doesFileSystemExist();
	public boolean exists(String containerArtifact);
	public boolean exists(String parentDirectory, String containerArtifact);
	public String getBasePath();
	public long getSize(String containerArtifact);
	public String getStreamContainer();
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public String[] listContainerArtifacts(String parentDirectory);
	public String[] listContainers();
	public boolean rename(String containerArtifact, String newContainerArtifact);
}
