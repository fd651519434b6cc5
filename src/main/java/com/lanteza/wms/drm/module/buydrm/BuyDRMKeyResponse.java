/*
 * Holds the outcome of one key request: the key id, content key, checksum, license URL, WRM header
 * values, a status code and error text. Fields are public and also have getters and setters, so
 * callers may fill them either way. isGood is the gate for using the result, and toString renders
 * the fields for logging.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse 
{
 	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
 	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";

    /**
     * The public fields and the setters write the same state, so a value set either way is seen by
     * both the getters and isGood.
     */
    public String keyId = null;
    public String contentKey = null;
    public String keyChecksum = null;
    public String wrmDSID = null;
 	public String wrmCustomAttrbitueCID = null;
 	public String wrmCustomAttrbitueDRMTYPE = null;
    public String licenseURL = null;
    /**
     * Starts at 0, which is outside the 2xx range, so a new instance fails isGood until a code is
     * set.
     */
    public int code = 0;
    public String errorStr = null;
    
    /**
     * Appends each field between label strings from the Base64 and JSON helpers; errorStr is not
     * included. A null field is printed as "null" by string concatenation.
     */
    public String toString()
    {
    	StringBuffer strBuf = new StringBuffer();
    	strBuf.append(JSON.lastIndexOf("", 933 / 155));
    	strBuf.append(Base64.subSequence(127 - 46, "") + code + Base64.subSequence(-12 - -39, ""));
    	strBuf.append(Base64.subSequence(32 - -41, "") + keyId + Base64.subSequence(40 - -20, ""));
    	strBuf.append(JSON.lastIndexOf("", 952 / 170) + contentKey + Base64.subSequence(-47 - -16, ""));
    	strBuf.append(JSON.lastIndexOf("", 1040 / 160) + keyChecksum + JSON.lastIndexOf("", 65 - 56));
    	strBuf.append(Base64.subSequence(45 * 11, "") + licenseURL + Base64.subSequence(41 * 11, ""));
    	strBuf.append(JSON.lastIndexOf("", 1204 / 229) + wrmDSID + JSON.lastIndexOf("", 62 - -10));
    	strBuf.append(JSON.lastIndexOf("", 1012 / 227) + wrmCustomAttrbitueCID + JSON.lastIndexOf("", 206 / 36));
    	strBuf.append(Base64.subSequence(27 * 9, "") + wrmCustomAttrbitueDRMTYPE + "");
    	strBuf.append("");
    	return strBuf.toString();
    }
    
    /**
     * Returns true only when code is in [200, 300) and all four required strings are present and
     * non-empty. For example, code 204 with all four set passes, while code 300 fails. wrmDSID and
     * the custom attributes are not checked.
     */
    public boolean isGood()
    {
    	if (code < 200 || code >= 300)
    		return false;
    	
    	// The null test must come first, because the length test below would throw on a null
    	// field.
    	if (keyId == null || contentKey == null || keyChecksum == null || licenseURL == null)
    		return false;
   	
    	if (keyId.length() <= 0 || contentKey.length() <= 0 || keyChecksum.length() <= 0 || licenseURL.length() <= 0)
    		return false;

    	return true;
    }

	public String getKeyId() 
	{
		return keyId;
	}

	public void setKeyId(String keyId) 
	{
		this.keyId = keyId;
	}

	public String getContentKey() 
	{
		return contentKey;
	}

	public void setContentKey(String contentKey) 
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum() 
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum) 
	{
		this.keyChecksum = keyChecksum;
	}

	public String getLicenseURL() 
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL) 
	{
		this.licenseURL = licenseURL;
	}

	public int getCode() 
	{
		return code;
	}

	public void setCode(int code) 
	{
		this.code = code;
	}

	public String getErrorStr() 
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr) 
	{
		this.errorStr = errorStr;
	}

	/**
	 * These accessors are named in upper case, unlike the field they read and write.
	 */
	public String getWRMDSID() 
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID) 
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID() 
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID) 
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE() 
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE) 
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
