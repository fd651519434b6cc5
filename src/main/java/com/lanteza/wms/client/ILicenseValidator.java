/*
 * Check that a LicenseCounter runs on a LicenseHolder with given bytes, returning a boolean
 * verdict.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] checkBytes);
}
