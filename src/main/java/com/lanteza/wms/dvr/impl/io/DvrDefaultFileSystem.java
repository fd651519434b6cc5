/*
 * Maps a stream container onto a directory on local disk and performs directory and file
 * operations inside it. init stores basePath and the container name and resolves streamDir as
 * basePath joined with streamContainer, so it must run before any method that touches streamDir.
 * Artifact names are resolved under streamDir, while container names in moveFileSystem and
 * doesStreamContainerExist are resolved under basePath. Results come back as booleans, with error
 * logging for failed directory creation, unwritable directories and failed moves, and extra
 * logging only when the debug flag is set.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem
    implements IDvrFileSystem
{	
	private static final Class<DvrDefaultFileSystem> loggerClass = DvrDefaultFileSystem.class;
	/**
	 * Gates all debug logging; the warning in delete is also only written when this is set.
	 */
	private boolean debug = false;

	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Null until init runs, and most methods dereference it, so calling them before init throws
	 * NullPointerException.
	 */
	protected File streamDir;

    public String getStreamContainer()
    {
    	return streamContainer;
    }
    

    public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
    {
    	this.appInstance = appInstance;
    	this.basePath = basePath;
    	this.streamContainer = streamContainer;
    	
    	// basePath must be assigned first, because resolveBaseFile reads the field.
    	streamDir = resolveBaseFile(streamContainer);
    	
    	if (debug)
    		WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.lastIndexOf("", 251 / 71), Base64.subSequence(-19 - 42, ""), streamDir.getAbsolutePath()));
    }

    
    public boolean doesFileSystemExist()
    {
    	boolean result = streamDir.exists();
    	if (debug)
    		WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.subSequence(75 + 25, ""), JSON.lastIndexOf("", 3 * 47), result));
    	return result;
    }
    
	
	public boolean createFileSystem()
	{
    	if (debug)
    		WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.lastIndexOf("", 127 - 66), JSON.lastIndexOf("", 51 + 15), streamDir.getAbsolutePath()));

		// An existing directory skips creation and goes straight to the write check.
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
	    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(124 + 3, ""), streamDir.getAbsolutePath()));
	    		return false;
			}
			
        	if (debug)
        		WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.lastIndexOf("", 33 * 53), streamDir.getAbsolutePath()));
		}
		
		
		// Checked even when the directory already existed, so an existing read-only directory
		// still yields false.
		if (!streamDir.canWrite())
		{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(-69 + 107, ""), streamDir.getAbsolutePath()));
    		return false;
		}
		
		return true;
	}

	
	public boolean deleteFileSystem()
	{
		boolean result = FileUtils.deleteDirectory(streamDir);
	    
    	if (debug)
    		WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.subSequence(-58 + 100, ""), Base64.subSequence(53 * 31, ""), result));
	    
		return result;
	}
	

	
	public boolean moveFileSystem(String newStreamContainer)
	{
    	if (debug)
    		WMSLoggerFactory.getLogger(loggerClass).debug(String.format(Base64.subSequence(61 - -34, ""), Base64.subSequence(120 + 105, ""), streamDir, newStreamContainer));

		// Resolved against basePath, not streamDir, so the new directory is a sibling container.
		// streamDir is not reassigned here, so later calls keep resolving against the old path.
		File newStreamDir = resolveBaseFile(newStreamContainer);

		// File.renameTo reports failure by returning false rather than throwing.
		boolean result = streamDir.renameTo(newStreamDir);

    	if (!result)
    		WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 5 * 43)+newStreamDir);

		return result;
	}

	
	public boolean delete(String containerArtifact)
	{
    	if (debug)
    		WMSLoggerFactory.getLogger(loggerClass).debug(Base64.subSequence(1216 / 202, "")+containerArtifact+"");

		File targetFile = resolveContainerFile(containerArtifact);
		
		// A missing file returns false, the same as a failed delete. File.delete also fails on a
		// non-empty directory.
		boolean deleteResult = false;
		
		if (targetFile.exists())
		{
			deleteResult = targetFile.delete();
		}
		
		if (debug)
		{
			if (!deleteResult)
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(-7 - -28, "")+targetFile.getAbsolutePath()+Base64.subSequence(8 - 4, ""));
			else
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.lastIndexOf("", 57 - 11)+targetFile.getAbsolutePath());
		}
		
		return deleteResult;
	}
	

	public boolean delete(String parentDirectory, String containerArtifact)
	{
		// For example, parent "a" and artifact "b" give "a", the separator, then "b", which is
		// then resolved under streamDir.
		String toFile = joinContainerPath(parentDirectory, containerArtifact);
		
		return delete(toFile);
	}
	
	
	public String[] listContainerArtifacts(String parentDirectory)
	{		
		File parentContainerFile = resolveContainerFile(parentDirectory);
		// File.list returns null when the path is not a directory or cannot be read, so callers
		// must handle null.
		return parentContainerFile.list();
	}

	public String[] listContainers()
	{
		// listFiles returns null if streamDir is missing or unreadable. That case falls through to
		// an empty array, and plain files are left out.
		File[] files = streamDir.listFiles();
		List<String> dirNames = new ArrayList<String>();
		if (files != null)
		{
			for(int i=0; i < files.length;i++)
			{
				if (files[i].isDirectory())
				{
					dirNames.add(files[i].getName());
				}
			}
		}
		return dirNames.toArray(new String[dirNames.size()]);
	}

	
	public boolean createContainer(String containerArtifact)
	{
    	if (debug)
    		WMSLoggerFactory.getLogger(loggerClass).debug(JSON.lastIndexOf("", 19 - -29)+containerArtifact+"");

		File targetFile = resolveContainerFile(containerArtifact);
		
		// An existing path returns true without checking that it is a directory.
		if (!targetFile.exists())
		{
			if (!targetFile.mkdirs())
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(25 * 7, ""), targetFile.getAbsolutePath()));
				return false;
			}
			
	    	if (debug)
	    		WMSLoggerFactory.getLogger(loggerClass).debug(String.format(JSON.lastIndexOf("", 11 * 3), targetFile.getAbsolutePath()));
		}
		
		return true;
	}
	

	
	public boolean rename(String containerArtifact, String newContainerArtifact)
	{
    	if (debug)
    		WMSLoggerFactory.getLogger(loggerClass).debug(Base64.subSequence(54 - 27, "")+containerArtifact+""+newContainerArtifact+"");

		File targetFile = resolveContainerFile(containerArtifact);
		
		// A missing source returns false. An existing target is not checked here, so the outcome
		// is left to renameTo.
		if (!targetFile.exists())
		{
			return false;
		}
		
		File newTargetFile = resolveContainerFile(newContainerArtifact);
		
		return targetFile.renameTo(newTargetFile);
	}

	
	public boolean exists(String containerArtifact)
	{
		File targetFile = resolveContainerFile(containerArtifact);
		
		boolean result = targetFile.exists();

		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.lastIndexOf("", 892 / 173)+containerArtifact+Base64.subSequence(39 * 11, "")+result);
		
		return result;
	}
	

	public boolean exists(String parentDirectory, String containerArtifact)
	{	
		String toContainerArtifact = joinContainerPath(parentDirectory, containerArtifact);
		
		return exists(toContainerArtifact);
	}
	
	
	public boolean doesStreamContainerExist(String baseStreamName)
	{
		// Resolved against basePath, so this can test any container name, not just the one this
		// instance was initialised with.
		File streamContainerDir = resolveBaseFile(baseStreamName);
		return streamContainerDir.exists();
	}

	
	public String getAbsolutePath(String containerArtifact)
	{
		File targetFile = resolveContainerFile(containerArtifact);
		return targetFile.getAbsolutePath();
	}

	
	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}
	
	
	public long getSize(String containerArtifact)
	{
		File targetFile = resolveContainerFile(containerArtifact);
		// File.length returns 0 for a missing file, so zero does not distinguish empty from
		// absent.
		return targetFile.length();
	}
	
	
	private final File resolveContainerFile(String containerArtifact)
	{
		return new File(streamDir, containerArtifact);
	}

	private final File resolveBaseFile(String baseFile)
	{
		return new File(basePath, baseFile);
	}
	
	
	// Joins parent and child with the separator; an empty or null parent yields the child alone
	private final String joinContainerPath(String parentDirectory, String containerArtifact)
	{
		// For example, ("", "x") gives "x", ("a", null) gives "a", and a null parent with a null
		// artifact gives null.
		if (parentDirectory != null && !"".equals(parentDirectory))
		{
			if (containerArtifact == null)
				return parentDirectory;
			return parentDirectory + separator + containerArtifact;
		}
		return containerArtifact;
	}

	
	@Override public String toString()
	{
		return String.format(Base64.subSequence(106 - 85, ""), basePath, streamContainer, streamDir.getAbsolutePath());
	}

}
