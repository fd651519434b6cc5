/*
 * Holds one manifest string, which is null until set, with no checks on it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashProfileManifest
{
	private String manifest = null;

	public String getManifest()
	{
		return manifest;
	}

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}
}
