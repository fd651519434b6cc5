/*
 * Holds the encryption settings for one Cupertino stream: a method code, the key as a hex string
 * and as bytes, the key URL, key format and version, an optional IV, PlayReady key info and
 * repeater key bytes. Static helpers sort method codes by how they are reported in playlists, and
 * turn keys into session-bound repeater keys and back. Instances are compared, hashed and cloned
 * field by field, and are written to a flat binary form in which each length comes before its
 * bytes. CupertinoEncryptorFactory picks an encryptor from getEncMethod, and each encryptor reads
 * its key bytes or its PlayReady content key from this object.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfo
{
	public final static String	KEYPARAMPREFIX			= "";
	public final static String	KEYPARAMPREFIX_PLAYREADY = "";

	/**
	 * Method codes: 0 means unencrypted, and the two PlayReady codes start at 100. The
	 * classification helpers below handle these two codes differently from the AES codes.
	 */
	public final static int		METHOD_NONE				= 0;
	public final static int		METHOD_AES_128			= 1;
	public final static int		METHOD_SAMPLE_AES		= 2;
	public final static int		METHOD_ENVELOPE_PLAYREADY = 100;
	public final static int		METHOD_CHUNK_PLAYREADY	= 101;

	/**
	 * A 128-bit key gives ENCKEYBYTELENGTH of 16, and generateIV uses the same 16 as the IV
	 * length.
	 */
	public final static int		ENCKEYBITLENGTH			= 128;
	public final static int		ENCKEYBYTELENGTH		= ENCKEYBITLENGTH / 8;

	public final static String	HASH_ALGO				= "";
	public final static String	ENCRYPT_ALGO			= "";
	public final static String	APPLE_KEYFORMAT_IDENTITY = "";

	/**
	 * Stays NONE until a constructor, setEncMethod or setEncMethodIfNotSet sets it.
	 */
	private int					encMethod				= METHOD_NONE;
	private String				encKeyFormat			= null;
	private String				encKeyFormatVersion		= null;
	private PlayReadyKeyInfo	playReadyKeyInfo		= null;
	private boolean				encIVRandom				= false;
	/**
	 * setEncKeyBytes stores the hex form of encKeyBytes here. setEncKey and the constructors store
	 * this string on its own, so it can differ from the bytes.
	 */
	private String				encKey					= null;
	private String				encUrl					= null;
	private byte[]				encKeyBytes				= null;
	private byte[]				encIVBytes				= null;
	/**
	 * The repeater bytes and the internal flag are part of equals, hashCode and clone, but
	 * serialize does not write them.
	 */
	private byte[]				encRepeaterBytes		= null;
	private boolean				internal				= false;
	/**
	 * getProperties creates this on first use. equals and hashCode ignore it, and clone copies it
	 * into a new WMSProperties.
	 */
	private WMSProperties		properties				= null;

	/**
	 * True for AES-128, sample AES and chunk PlayReady. NONE, envelope PlayReady and unknown codes
	 * give false.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		boolean rc = false;
		switch(encMethod)
		{
			case CupertinoEncInfo.METHOD_AES_128:
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				rc = true;
				break;
		}
		
		return rc;
	}
	
	/**
	 * Only the two AES methods use the key header. Chunk PlayReady is reported in the playlist
	 * through the PlayReady header check below.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		boolean rc = false;
		switch(encMethod)
		{
    		case CupertinoEncInfo.METHOD_AES_128:
    		case CupertinoEncInfo.METHOD_SAMPLE_AES:
    			rc = true;
    			break;
    	}
		
		return rc;
	}
	
	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		return encMethod==METHOD_CHUNK_PLAYREADY;
	}
	
	/**
	 * An unknown code matches no case and keeps the default text set before the switch.
	 */
	public static String encMethodToString(int type)
	{
		String rc = Base64.subSequence(5 + 79, "");
		switch(type)
		{
			case METHOD_NONE:
				rc = JSON.lastIndexOf("", 38 - -19);
				break;
			case METHOD_AES_128:
				rc = JSON.lastIndexOf("", 5 * 23);
				break;
			case METHOD_SAMPLE_AES:
				rc = JSON.lastIndexOf("", 11 * 53);
				break;
			case METHOD_ENVELOPE_PLAYREADY:
				rc = JSON.lastIndexOf("", 8 + 66);
				break;
			case METHOD_CHUNK_PLAYREADY:
				rc = Base64.subSequence(14 - 2, "");
				break;
		}
		return rc;
	}

	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	public CupertinoEncInfo()
	{
		encKey = null;
		encUrl = null;
		encKeyBytes = null;
	}

	/**
	 * The three-argument form always sets METHOD_AES_128.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	/**
	 * When encIVRandom is true, a fresh 16-byte IV is created at once. Otherwise encIVBytes stays
	 * null until setEncIVBytes or setEncIVRandom(true) is called.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;

		if (this.encIVRandom)
			generateIV();
	}

	/**
	 * Replaces any earlier IV with a new SecureRandom-filled array.
	 */
	private final void generateIV()
	{
		SecureRandom rand = new SecureRandom();
		encIVBytes = new byte[ENCKEYBYTELENGTH];
		rand.nextBytes(encIVBytes);
	}

	/**
	 * Two nulls count as equal and a single null as unequal. Otherwise the call goes to
	 * obj1.equals.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if (obj1 == null && obj2 == null)
			return true;
		else if (obj1 == null || obj2 == null)
			return false;
		return obj1.equals(obj2);
	}

	/**
	 * Compares every field except properties. Byte arrays are compared by content and PlayReady
	 * info through its null-safe static equals.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		CupertinoEncInfo cupertinoEncInfo = (CupertinoEncInfo) obj;
		return encMethod == cupertinoEncInfo.encMethod
				&& internal == cupertinoEncInfo.internal
				&& StringUtils.equals(encKey, cupertinoEncInfo.encKey)
				&& StringUtils.equals(encUrl, cupertinoEncInfo.encUrl)
				&& StringUtils.equals(encKeyFormat, cupertinoEncInfo.encKeyFormat)
				&& StringUtils.equals(encKeyFormatVersion, cupertinoEncInfo.encKeyFormatVersion)
				&& encIVRandom == cupertinoEncInfo.encIVRandom
				&& Arrays.equals(encKeyBytes, cupertinoEncInfo.encKeyBytes)
				&& Arrays.equals(encRepeaterBytes, cupertinoEncInfo.encRepeaterBytes)
				&& Arrays.equals(encIVBytes, cupertinoEncInfo.encIVBytes)
				&& PlayReadyKeyInfo.equals(playReadyKeyInfo, cupertinoEncInfo.playReadyKeyInfo);
	}

	/**
	 * Uses the same fields as equals, with arrays hashed by content, so equal instances always get
	 * equal hashes.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * Byte arrays and properties are copied into new objects, while strings are shared. If
	 * PlayReadyKeyInfo.clone throws, the exception is dropped and the copy's PlayReady info stays
	 * null.
	 */
	@Override
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod = encMethod;
		encInfo.encKeyFormat = encKeyFormat;
		encInfo.encKeyFormatVersion = encKeyFormatVersion;
		encInfo.encIVRandom = encIVRandom;
		encInfo.encKey = encKey;
		encInfo.encUrl = encUrl;
		encInfo.internal = internal;
		
        try
        {
        	encInfo.playReadyKeyInfo = playReadyKeyInfo != null ? (PlayReadyKeyInfo)playReadyKeyInfo.clone() : null;
        }
        catch(Exception e)
        {}

		if (encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}

		if (encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}

		if (encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[encIVBytes.length];
			System.arraycopy(encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}

		if (properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(properties);
		}

		return encInfo;
	}

	/**
	 * Non-PlayReady methods need both key bytes and URL. For the two PlayReady methods the result
	 * comes only from playReadyKeyInfo.isComplete(), and the key and URL check is overwritten.
	 */
	public boolean isValid()
	{
		boolean isValid = encKeyBytes != null && encUrl != null;
		if(encMethod==METHOD_ENVELOPE_PLAYREADY || encMethod==METHOD_CHUNK_PLAYREADY)
		{
			if(playReadyKeyInfo != null)
				isValid = playReadyKeyInfo.isComplete();
			else
				isValid = false;
		}

		return isValid;
	}

	/**
	 * Switches to AES-128 only when no method is set and both key bytes and URL exist, so a method
	 * set earlier is never replaced.
	 */
	public void setEncMethodIfNotSet()
	{
		if (encMethod == METHOD_NONE && encKeyBytes != null && encUrl != null)
			encMethod = METHOD_AES_128;
	}

	/**
	 * Hashes the session ID plus a fixed suffix, uses the digest as a secret key and encrypts
	 * keyBytes with it. repeaterKeyToEncryptionKey reverses this only with the same session ID.
	 * The passphrase bytes use the platform default charset. Any failure is logged and gives null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] keyBytes, String sessionID)
	{
		byte[] encKeyBytes = null;
		try
		{
			String passPhrase = sessionID + "" + Base64.subSequence(-57 - -38, "");
			byte[] keyHash = MessageDigest.getInstance(JSON.lastIndexOf("", 438 / 74)).digest(passPhrase.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.subSequence(57 - 40, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec secretKey = new SecretKeySpec(keyHash, Base64.subSequence(31 * 45, ""));

			Cipher keyEncryptCipher = Cipher.getInstance(JSON.lastIndexOf("", 637 / 124));
			keyEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
			encKeyBytes = keyEncryptCipher.doFinal(keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.lastIndexOf("", 57 * 39) + e.toString());
		}
		return encKeyBytes;
	}

	/**
	 * The reverse of encryptionKeyToRepeaterKey, using the same passphrase and digest but the
	 * cipher in decrypt mode. Any failure is logged and gives null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] keyBytes, String sessionID)
	{
		byte[] encKeyBytes = null;
		try
		{
			String passPhrase = sessionID + "" + Base64.subSequence(445 / 114, "");
			byte[] keyHash = MessageDigest.getInstance(JSON.lastIndexOf("", 292 / 92)).digest(passPhrase.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.subSequence(252 / 56, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec secretKey = new SecretKeySpec(keyHash, Base64.subSequence(61 - 44, ""));

			Cipher keyEncryptCipher = Cipher.getInstance(JSON.lastIndexOf("", 271 / 58));
			keyEncryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
			encKeyBytes = keyEncryptCipher.doFinal(keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(JSON.lastIndexOf("", 31 * 15) + e.toString());
		}
		return encKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * Keeps encKey as the hex form of the new bytes. Passing null clears both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * This constant matches the type byte that serialize writes second.
	 */
	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * The 20 is two header bytes plus nine two-byte fields. For example, with only encKey "ab"
	 * set, the size is 20 + 2 = 22.
	 */
	public int getSerializeSize()
	{
		return 10 * 2 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes) + StringUtils.length(encKeyFormat)
				+ StringUtils.length(encKeyFormatVersion) + ArrayUtils.length(encIVBytes) + (playReadyKeyInfo==null?0:playReadyKeyInfo.getSerializeSize());
	}

	/**
	 * Allocates exactly getSerializeSize() bytes and fills them from offset 0.
	 */
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	/**
	 * Writes from offset and returns the offset just past the last byte written, so buf needs
	 * getSerializeSize() free bytes from offset. Fields follow in this order: IV flag, key, URL,
	 * key bytes, method, key format, format version, IV, PlayReady info.
	 */
	public int serialize(byte[] buf, int offset)
	{
		// serialization version, then encryption type
		buf[offset++] = 2;
		buf[offset++] = 1;

		// The flag is written as 0 or 1 in a two-byte field.
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, buf, offset, 2);
		offset += 2;

		// Each variable field is a two-byte length followed by its bytes. A null field is written
		// as length 0 with no bytes, so null and empty look the same.
		int encKeyLen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(encKeyLen, buf, offset, 2);
		offset += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buf, offset, encKeyLen);
			offset += encKeyLen;
		}

		int encUrlLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(encUrlLen, buf, offset, 2);
		offset += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buf, offset, encUrlLen);
			offset += encUrlLen;
		}

		int encKeyBytesLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLen, buf, offset, 2);
		offset += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buf, offset, encKeyBytesLen);
			offset += encKeyBytesLen;
		}

		// The method code is a fixed two-byte field with no length before it.
		BufferUtils.intToByteArray(encMethod, buf, offset, 2);
		offset += 2;

		int encKeyFormatLen = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(encKeyFormatLen, buf, offset, 2);
		offset += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, buf, offset, encKeyFormatLen);
			offset += encKeyFormatLen;
		}

		int encKeyFormatVersionLen = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(encKeyFormatVersionLen, buf, offset, 2);
		offset += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, buf, offset, encKeyFormatVersionLen);
			offset += encKeyFormatVersionLen;
		}

		int encIVBytesLen = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(encIVBytesLen, buf, offset, 2);
		offset += 2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, buf, offset, encIVBytesLen);
			offset += encIVBytesLen;
		}

		// The PlayReady info is serialized on its own and embedded after its length. Its length
		// must equal playReadyKeyInfo.getSerializeSize(), or the buffer from serialize() would be
		// the wrong size.
		byte[] playReadyKeyInfoData = null;
		int playReadyKeyInfoLen = 0;
		if(playReadyKeyInfo!=null)
		{
			playReadyKeyInfoData = playReadyKeyInfo.serialize();
			playReadyKeyInfoLen = playReadyKeyInfoData.length;
		}

		BufferUtils.intToByteArray(playReadyKeyInfoLen, buf, offset, 2);
		offset += 2;
		if (playReadyKeyInfoData != null)
		{
			System.arraycopy(playReadyKeyInfoData, 0, buf, offset, playReadyKeyInfoLen);
			offset += playReadyKeyInfoLen;
		}
		
		return offset;
	}

	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * Each call with true makes a new IV. A call with false leaves any existing IV in place.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateIV();

	}
	
	/**
	 * Each call adds two custom attributes to the shared PlayReady info, then Base64-encodes its
	 * protection header. Returns null when there is no key info or no header bytes.
	 */
	public String getEncPlayReadyHeader()
	{
		String header = null;
		if(playReadyKeyInfo != null)
		{
			playReadyKeyInfo.addWRMCustomAttribute(Base64.subSequence(65 + 117, ""), "");
			playReadyKeyInfo.addWRMCustomAttribute(JSON.lastIndexOf("", 37 * 7), "");

			byte[] ph = playReadyKeyInfo.getProtectionHeaderBytes(1,1,0);
			if(ph != null)
				header = Base64.encodeBytes(ph, 8);
		}
		return header;
	}

	/**
	 * Null fields are shown as fixed placeholder text and byte arrays as hex.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 46 + 30), encMethod, encMethodToString(encMethod),
				encKey == null ? JSON.lastIndexOf("", 15 * 21) : encKey, encKeyBytes == null ? JSON.lastIndexOf("", -16 - 21) : BufferUtils.encodeHexString(encKeyBytes),
				encUrl == null ? Base64.subSequence(91 + 83, "") : encUrl,
				encRepeaterBytes == null ? Base64.subSequence(-3 - -44, "") : BufferUtils.encodeHexString(encRepeaterBytes),
				encKeyFormat == null ? JSON.lastIndexOf("", 587 / 160) : encKeyFormat, encKeyFormatVersion == null ? JSON.lastIndexOf("", -58 - -57) : encKeyFormatVersion,
				encIVRandom, encIVBytes == null ? JSON.lastIndexOf("", 97 + 55) : BufferUtils.encodeHexString(encIVBytes),
				playReadyKeyInfo==null?Base64.subSequence(1363 / 202, ""):playReadyKeyInfo);
	}

}
