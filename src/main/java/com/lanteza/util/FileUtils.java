package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File system helpers: copying, versioning, deleting and walking files and folders.
 */
public class FileUtils
{
	private static final int COPY_BUFFER_SIZE = 64 * 1024;

	/**
	 * Closes closeable (if not null), ignoring any error.
	 */
	public static void closeQuietly(Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (Exception e)
		{
			// closing quietly
		}
	}

	/**
	 * Copies the content of source to dest (dest is created or overwritten).
	 */
	public static void copyFile2(File source, File dest) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int len;
			// read returns -1 at end of file, which ends the loop.
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			out.flush();
		}
		finally
		{
			// Both are closed even when copying fails; either may still be null if opening failed.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Deletes dir with everything in it.
	 * 
	 * @return true if dir does not exist anymore
	 */
	public static boolean deleteDirectory(File dir)
	{
		deleteFolder(dir);
		// The result comes from checking existence, since deleteFolder only logs failures.
		return !dir.exists();
	}

	/**
	 * Deletes folder (or file) with everything in it.
	 */
	public static void deleteFolder(File folder)
	{
		if (folder == null || !folder.exists())
			return;

		// listFiles gives null for a plain file or on an I/O error; then only the item itself is
		// deleted.
		File[] children = folder.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				// A failed delete is logged and the walk goes on, so one stuck file does not stop
				// the rest.
				if (child.isDirectory())
					deleteFolder(child);
				else if (!child.delete())
					WMSLoggerFactory.getLogger(FileUtils.class).warn("FileUtils.deleteFolder: could not delete: " + child.getPath());
			}
		}
		if (!folder.delete())
			WMSLoggerFactory.getLogger(FileUtils.class).warn("FileUtils.deleteFolder: could not delete: " + folder.getPath());
	}

	/**
	 * name with the characters that are not allowed in file names (\ / : * ? " < > | and control
	 * characters) replaced by '_'.
	 */
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;

		StringBuilder result = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Below 0x20 are the control characters: "a:b?c" becomes "a_b_c".
			if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0)
				result.append('_');
			else
				result.append(c);
		}
		return result.toString();
	}

	/**
	 * Calls fileProcess.onFile for every file and folder below dir (depth first).
	 */
	public static void traverseDirectory(File dir, IFileProcess fileProcess)
	{
		File[] children = dir.listFiles();
		if (children == null)
			return;

		for (File child : children)
		{
			// onFile sees each folder before the files in it.
			fileProcess.onFile(child);
			if (child.isDirectory())
				traverseDirectory(child, fileProcess);
		}
	}

	/**
	 * Moves an existing file out of the way by renaming it to the first free name
	 * [name]_[n].[extension] (n = 0, 1, 2, ...), so file can be written anew.
	 */
	public static void versionFile(File file)
	{
		if (file == null || !file.exists())
			return;

		// Absolute, so a relative name still has a parent folder.
		File parent = file.getAbsoluteFile().getParentFile();
		String name = file.getName();
		String extension = "";
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the name: ".cfg" becomes ".cfg_0", "log.txt" becomes
		// "log_0.txt".
		if (dot > 0)
		{
			extension = name.substring(dot);
			name = name.substring(0, dot);
		}

		for (int version = 0; ; version++)
		{
			File versionedFile = new File(parent, name + "_" + version + extension);
			if (!versionedFile.exists())
			{
				// The first free name is taken; a failed rename is only logged and not retried.
				if (!file.renameTo(versionedFile))
					WMSLoggerFactory.getLogger(FileUtils.class).warn("FileUtils.versionFile: could not rename " + file.getPath() + " to " + versionedFile.getPath());
				break;
			}
		}
	}
}
