package com.lanteza.util;

import java.io.File;

/**
 * Called by FileUtils.traverseDirectory for every file and folder found.
 */
public interface IFileProcess
{
	/**
	 * Folders are passed here as well as files, so check f.isDirectory() where it matters.
	 */
	public void onFile(File f);
}
