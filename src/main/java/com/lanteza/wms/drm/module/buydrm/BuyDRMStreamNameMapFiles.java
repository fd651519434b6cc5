package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Process wide cache of the loaded stream name map files (one per file path) and the delimiter between pattern and alias in them
 */
public class BuyDRMStreamNameMapFiles
{
	/**
	 * Used until setNameDelimeter is given a non-empty value.
	 */
	public static final String DEFAULT_NAMEDELIMETER = "=";

	private static BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	private static String nameDelimeter = DEFAULT_NAMEDELIMETER;

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static synchronized String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static synchronized void setNameDelimeter(String delimeter)
	{
		// A null or empty value is ignored and the current delimiter is kept. It is process wide,
		// and map files already loaded only pick up a change on their next reload.
		if (delimeter != null && delimeter.length() > 0)
			nameDelimeter = delimeter;
	}

	/**
	 * the loaded map file of the path, loaded on first use (it reloads itself when the file changes)
	 */
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		if (file == null)
			return null;

		// Keyed by absolute path, so relative and absolute forms of one file share a single
		// instance.
		String key = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(key);
		if (mapFile == null)
		{
			// Created and first read while holding this lock.
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(key, mapFile);
		}
		return mapFile;
	}
}
