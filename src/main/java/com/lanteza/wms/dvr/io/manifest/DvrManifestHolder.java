package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The properties read from the main manifest of a stored dvr stream.
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; stays null when the caller passes null.
	 */
	private String version = null;

	public DvrManifestHolder(String version)
	{
		this.version = version;
	}

	public String getVersion()
	{
		return version;
	}
}
