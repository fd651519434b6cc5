package com.lanteza.wms.client;

/**
 * Counting state of one licensed use (a transcoded, packetized or recorded stream): counted once,
 * as accepted or rejected, and released once. isValid tells whether the license was accepted.
 */
public class LicenseHolder
{
	private boolean counted = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	/**
	 * Only the first grab after a release succeeds and fixes whether the license is accepted.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		// Release resets the holder, so isValid is false afterwards.
		boolean[] result = new boolean[] { counted, counted && accepted };
		counted = false;
		accepted = false;
		return result;
	}

	public synchronized boolean isValid()
	{
		return counted && accepted;
	}
}
