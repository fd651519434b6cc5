/*
 * Holds the encryption settings for one DASH stream: content key, key id, IV, license URL, system
 * UUID and algorithm, set either through the constructor or from PlayReady key info. Keys and key
 * ids are held both as hex strings and as byte arrays. The setters keep the two forms in step, so
 * change these fields through setKeyString, setKID and setAlgorithm. getCPElement turns the
 * settings into protection markup for a manifest, adding a base64 PlayReady protection header when
 * key info is present. The factory reads the algorithm to choose an encryptor, and the encryptor
 * takes its key from getEncKeyBytes.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public class MPEGDashEncInfo implements IEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIXPLAYREADY = "";

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR  = 1;	
	public static final int ALGORITHMID_CBC  = 2;
	
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Rounds the bit length up to whole bytes: (128 + 7) / 8 = 16, while a 129-bit key would give
	 * 17.
	 */
	public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH + 7)/8;						// 1 to 7 bits will round up to 1 byte
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
		
	private String url = null;
	private String uuid = null;
    private String keyString = null;			// encryption key as a byte[] encoded as a Hex string
    private byte[] encKeyBytes = null;			// if encryption is enabled, this will have the encryption key bytes
    private String kid = null;					// default key id, encoded as a Hex string 
    private byte[] kidBytes = null;
    private int algorithm = ALGORITHMID_NONE;
    private String algorithmUri = "";
    /**
     * Set only through setIVBytes, which stores the caller's array without copying it.
     */
    private byte[] ivBytes = null;				
    
    private PlayReadyKeyInfo playReadyKeyInfo = null;
    
	public MPEGDashEncInfo()
	{
	}
	
	/**
	 * setKeyString and setKID both dereference their arguments, so a null key string or key id
	 * throws NullPointerException; setKID already refreshes kidBytes, so the final updateKidBytes
	 * call repeats that work.
	 */
	public MPEGDashEncInfo(String keyString, String url, String uuid, String kid, int algorithm)
	{
    	setKeyString(keyString);
    	setKID(kid);
    	setURL(url);
    	setUUID(uuid);
    	setAlgorithm(algorithm);
		updateKidBytes();
	}
	
	/**
	 * Builds the copy with the default constructor instead of super.clone. kidBytes is derived
	 * again from kid, which must not be null. The key and IV arrays are copied, so later changes
	 * to one instance's arrays do not reach the other.
	 */
	@Override
	public MPEGDashEncInfo clone() 
	{
		MPEGDashEncInfo cloneEncInfo = new MPEGDashEncInfo();
	    cloneEncInfo.keyString = this.keyString;
	    cloneEncInfo.url = this.url;
	    cloneEncInfo.uuid = this.uuid;
	    cloneEncInfo.kid = this.kid;
	    cloneEncInfo.updateKidBytes();
	    cloneEncInfo.setAlgorithm(this.algorithm);

	    if (this.encKeyBytes != null)
	    {
	    	cloneEncInfo.encKeyBytes = new byte[this.encKeyBytes.length];
	    	System.arraycopy(this.encKeyBytes, 0, cloneEncInfo.encKeyBytes, 0, cloneEncInfo.encKeyBytes.length);
	    }
	    
	    if (this.ivBytes != null)
	    {
	    	cloneEncInfo.ivBytes = new byte[this.ivBytes.length];
	    	System.arraycopy(this.ivBytes, 0, cloneEncInfo.ivBytes, 0, cloneEncInfo.ivBytes.length);
	    }
	    
	    // The PlayReady key info is shared, not copied, so changes made through either instance's
	    // key info are seen by both.
	    if (this.playReadyKeyInfo != null)
	    {
	    	cloneEncInfo.playReadyKeyInfo = this.playReadyKeyInfo;
	    }
	    
	    return cloneEncInfo;
	}

    public String getEncryptionKey()
    {
    	return keyString;
    }
    
    // strips a two character prefix when present and converts the key to bytes
    private final void setKeyString(String keyString)
    {
    	this.keyString = keyString;
    	if (this.keyString.startsWith(JSON.lastIndexOf("", 30)) || this.keyString.startsWith(JSON.lastIndexOf("", 40)))
    		this.keyString = this.keyString.substring(2);
    	// The conversion runs on the string after the prefix is removed, and the resulting bytes
    	// are what getEncKeyBytes hands to the encryptor.
    	encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(this.keyString);
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this object's key.
     */
    public byte[] getEncKeyBytes()
    {
    	return encKeyBytes;
    }
    
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String url)
	{
		this.url = url;
	}

    public void setIVBytes(byte[] ivBytes)
    {
    	this.ivBytes = ivBytes;
    }

    public byte[] getEncIVBytes()
    {
    	return ivBytes;
    }
	
    // take key id, algorithm, content key and license URL from the PlayReady key info
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		// Passing null only clears the key info; the key, key id, algorithm and URL keep their
		// earlier values.
		if(this.playReadyKeyInfo != null)
		{
			// This sets a value on the caller's key info object itself, so the change is visible
			// outside this instance.
			playReadyKeyInfo.setWRMDSID(JSON.lastIndexOf("", 1767));
			setKID(playReadyKeyInfo.getKeyIdAsString());
			setAlgorithm(this.playReadyKeyInfo.getAlgorithmId());
			encKeyBytes = this.playReadyKeyInfo.getContentKey();	// we'll keep the content key in the encInfo for convenience
			// The hex string is rebuilt from the content key without going through setKeyString,
			// so no prefix is removed and getEncryptionKey matches the key bytes.
			keyString = BufferUtils.encodeHexString(encKeyBytes);
			setURL(this.playReadyKeyInfo.getLicenseURL());
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	/**
	 * Returns an empty string when no algorithm is set. Otherwise it builds two indented lines,
	 * one with algorithmUri and one with the uuid, and then, only if a protection header can be
	 * built, a nested line carrying that header in base64.
	 */
	public String getCPElement(String indent)
	{
		if (algorithm == ALGORITHMID_NONE)
			return "";	
		
		if(indent == null)
			indent = "";
		// Computed on each call, and each call adds the custom attributes to the key info again.
		String protHeaderBase64 = getProtectionHeaderBase64();
		return indent + JSON.lastIndexOf("", 121) + JSON.lastIndexOf("", 20) + algorithmUri + JSON.lastIndexOf("", 101) + "\n" +
						indent + Base64.subSequence(65, "") + JSON.lastIndexOf("", 48) + uuid + ((protHeaderBase64 == null)?Base64.subSequence(160, ""):(Base64.subSequence(-62, "")+indent+Base64.subSequence(183, "")+protHeaderBase64+JSON.lastIndexOf("", 3)+"\n"+indent+Base64.subSequence(5, "")));
	}
	
	
	/**
	 * Returns null without PlayReady key info, or when the key info builds no header bytes; it
	 * asks for the header with version 1, encryption algorithm 1 and a third argument of 0.
	 */
	private final String getProtectionHeaderBase64()
	{
		String protectionHeaderBase64 = null;
		if (playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(Base64.subSequence(125, ""), "");
			playReadyKeyInfo.addWRMCustomAttribute(Base64.subSequence(146, ""), "");
			final int version = 1;
			final int encAlgorithm = 1;
			final byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes(version, encAlgorithm, 0);
			if (protectionHeaderBytes != null)
				protectionHeaderBase64 = Base64.encodeBytes(protectionHeaderBytes, 8);
		}
		
		return protectionHeaderBase64;
	}
	
	public void setKID(String kid)
	{
		this.kid = kid;
		updateKidBytes();
	}

	public String getKID()
	{
	    return kid;
	}

	public byte[] getKIDBytes()
	{
		return kidBytes;
	}
	
	/**
	 * Decodes the hex key id into kidBytes; a null kid throws NullPointerException.
	 */
	private final void updateKidBytes()
	{
			kidBytes = BufferUtils.decodeHexString(kid.replace("", ""));		
	}		

	public String getUUID()
	{
	    return uuid;
	}

	public void setUUID(String uuid)
	{
		this.uuid = uuid;
	}

	public int getAlgorithm()
	{
	    return algorithm;
	}

	/**
	 * The URI is chosen from the algorithm: one value for CBC, another for CTR, and an empty
	 * string for ALGORITHMID_NONE or any other value.
	 */
	public void setAlgorithm(int algorithm)
	{
		this.algorithm = algorithm;
		if (this.algorithm == ALGORITHMID_CBC)
			algorithmUri = Base64.subSequence(945, "");
		else if (this.algorithm == ALGORITHMID_CTR)
			algorithmUri = Base64.subSequence(168, "");
		else
			algorithmUri = "";
	}	
		
	
	
	/**
	 * True only when PlayReady key info is attached and reports itself complete; settings given
	 * only through the constructor are never valid.
	 */
	public boolean isValid()
	{
		boolean valid = false;
		
		if (playReadyKeyInfo != null)
			valid = playReadyKeyInfo.isComplete();
		
		return valid;
	}
	
	@Override
	public String toString()
	{
		// When no IV is set, a fixed text is shown in its place instead of hex.
		return String.format(
            JSON.lastIndexOf("", 38),
		     keyString,
		     url,
		     ((ivBytes == null)?Base64.subSequence(67, ""):BufferUtils.encodeHexString(ivBytes))
		);
	}
	
}
