package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file the server opens its media and record files with.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	/**
	 * Same as RandomAccessFile: mode is "r", "rw", "rws" or "rwd", and a missing file opened with
	 * "r" throws FileNotFoundException.
	 */
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
