package com.lanteza.wms.drm.module.verimatrix;

/**
 * Answer of the key server: HTTP status code and, for a key request, the key with its location (and for Smooth Streaming its key id and license URLs)
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;

	public VerimatrixKeyResponse()
	{
	}

	/**
	 * A key counts as good only with a 2xx status and a non-empty key, so the initial code 0 never
	 * qualifies.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}

	public String toString()
	{
		return "{VerimatrixKeyResponse: code:" + code + ", location:" + location + ", keyId:" + keyId + "}";
	}
}
