/*
 * Splits a stream name into a file name and a lower-cased extension, and stores the given size and
 * length unchanged.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		// A null stream name is handled as empty, giving name "" and extension "".
		String name = streamName == null ? "" : streamName;
		String ext = null;

		// a "ext:name" prefix names the extension explicitly
		int pos = name.indexOf(':');
		if (pos > 0 && name.indexOf('/') != pos + 1)
		{
			ext = name.substring(0, pos);
			name = name.substring(pos + 1);
		}

		// Drops any directory part, using whichever of '/' or '\' appears last.
		pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (pos >= 0)
			name = name.substring(pos + 1);

		if (ext == null)
		{
			pos = name.lastIndexOf('.');
			// An explicit prefix wins over the dot; a name with no dot gets extension "".
			ext = pos >= 0 ? name.substring(pos + 1) : "";
		}

		this.fileName = name;
		this.fileExt = ext.toLowerCase();
		this.fileSize = fileSize;
		this.fileLength = fileLength;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
