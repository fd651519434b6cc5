package com.lanteza.wms.drm.module.ezdrm;

/**
 * Answer of the key service: content key and key checksum (base64), key id (GUID hex) and license URL
 */
public class EZDRMKeyResponse
{
	/**
	 * HTTP status of the request. keyRequest returns a response only when this is 200; otherwise
	 * it returns null.
	 */
	public int code = 0;
	public String contentKey = null;
	public String keyId = null;
	public String keyChecksum = null;
	public String licenseURL = null;

	public EZDRMKeyResponse()
	{
	}

	public String toString()
	{
		return "{EZDRMKeyResponse: code:" + code + ", keyId:" + keyId + ", licenseURL:" + licenseURL + "}";
	}
}
