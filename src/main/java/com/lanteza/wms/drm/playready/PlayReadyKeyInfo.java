/*
 * Holds the data for one DRM content key: key id, seed, content key, checksum, license URL,
 * algorithm id, IV length and the WRM header settings, and turns them into the forms other code
 * consumes. generateChecksum derives an 8-byte checksum from contentKey and keyId. getWRMHeaderStr
 * puts that checksum, a byte-reordered key id and the custom attributes into a header string.
 * getProtectionHeaderBytes wraps the string in a length-prefixed record, and
 * getProtectionEnvelopeBytes embeds that record in a larger envelope. serialize writes a compact
 * length-prefixed binary form whose size getSerializeSize predicts.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";

	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	/**
	 * Defaults to the CTR id. isComplete rejects ALGORITHMID_NONE, and getWRMHeaderStr renders the
	 * id through PlayReadyUtils.algorithmIdToString.
	 */
	private int algorithmId = ALGORITHMID_CTR;

	private byte[]	keyId = null;
	private byte[]	seed = null;
	private byte[]	contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;

	/**
	 * IV length in bytes. It is compared in equals and written as a 4-byte field by serialize, but
	 * header generation here does not read it.
	 */
	private int ivLen = 16;

	/**
	 * Each key holds one value, so re-adding a key replaces it. getWRMHeaderStr emits one element
	 * pair per entry in HashMap iteration order, which is not insertion order.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	/**
	 * Default namespace and version, replaceable through the setters; getWRMHeaderStr inserts both
	 * verbatim.
	 */
	private String wrmHeaderXMLNS = JSON.lastIndexOf("", 11 * 21);
	private String wrmHeaderVersion = JSON.lastIndexOf("", 51 * 61);
	/**
	 * When null, getWRMHeaderStr emits no DSID fragment at all.
	 */
	private String wrmDSID = null;

	/**
	 * Null-aware equality: two nulls are equal, a single null is not, and otherwise a.equals(b)
	 * decides.
	 */
	public static boolean equals(Object a,Object b)
	{
		return (
				(a==null && b==null) ||
				((a!=null) && (b!=null) && (a.equals(b)))
				);
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;
		if (obj != null && obj instanceof PlayReadyKeyInfo)
		{
			PlayReadyKeyInfo kinfo = (PlayReadyKeyInfo)obj;

			// Arrays.equals compares the byte arrays by content. The custom attribute map is not
			// part of the comparison, and hashCode folds the same fields, so equal objects hash
			// equally.
			ret = (
					algorithmId == kinfo.algorithmId &&
					ivLen == kinfo.ivLen &&
					StringUtils.equals(licenseURL, kinfo.licenseURL) &&
					StringUtils.equals(wrmCustomAttributeXMLNS, kinfo.wrmCustomAttributeXMLNS) &&
					StringUtils.equals(wrmHeaderXMLNS, kinfo.wrmHeaderXMLNS) &&
					StringUtils.equals(wrmHeaderVersion, kinfo.wrmHeaderVersion) &&
					StringUtils.equals(wrmDSID, kinfo.wrmDSID) &&
					Arrays.equals(keyId, kinfo.keyId) &&
					Arrays.equals(seed, kinfo.seed) &&
					Arrays.equals(contentKey, kinfo.contentKey) &&
					Arrays.equals(checksum, kinfo.checksum)
					);
		}
		return ret;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Folds each field with the usual 31 multiplier; a null field contributes 0, and
		// Arrays.hashCode hashes arrays by content.
		int result = 0;
		result = prime * result + algorithmId;
		result = prime * result + ivLen;
		result = prime * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
		result = prime * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
		result = prime * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
		result = prime * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
		result = prime * result + ((wrmDSID == null) ? 0 : wrmDSID.hashCode());
		result = prime * result + ((keyId == null) ? 0 : Arrays.hashCode(keyId));
		result = prime * result + ((seed == null) ? 0 : Arrays.hashCode(seed));
		result = prime * result + ((contentKey == null) ? 0 : Arrays.hashCode(contentKey));
		result = prime * result + ((checksum == null) ? 0 : Arrays.hashCode(checksum));
		return result;
	}

	@Override
	public String toString()
	{
		// Builds a debug description with the key id in grouped hex, content key and checksum each
		// in both hex and Base64, then license URL, algorithm id and seed hex. A null array prints
		// a fixed placeholder.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(68 + 56, ""));
		sb.append(JSON.lastIndexOf("", 47 * 45) + getKeyIdAsString() + Base64.subSequence(10 - 3, ""));
		sb.append(JSON.lastIndexOf("", 29 * 17) + (contentKey == null ? JSON.lastIndexOf("", 41 * 3) : BufferUtils.encodeHexString(contentKey)) + JSON.lastIndexOf("", -20 + 88));
		sb.append(JSON.lastIndexOf("", 3 - 34) + (contentKey == null ? Base64.subSequence(-52 - -39, "") : Base64.encodeBytes(contentKey)) + JSON.lastIndexOf("", 61 - -20));
		sb.append(JSON.lastIndexOf("", 420 / 66) + (checksum == null ? Base64.subSequence(20 - -51, "") : BufferUtils.encodeHexString(checksum)) + JSON.lastIndexOf("", 3 * 13));
		sb.append(JSON.lastIndexOf("", 104 + 12) + (checksum == null ? Base64.subSequence(47 - -37, "") : Base64.encodeBytes(checksum)) + JSON.lastIndexOf("", 296 / 50));
		sb.append(Base64.subSequence(188 / 42, "") + licenseURL + Base64.subSequence(63 - 35, ""));
		sb.append(JSON.lastIndexOf("", 107 + 67) + algorithmId + JSON.lastIndexOf("", -61 - -63));
		sb.append(Base64.subSequence(91 - 35, "") + (seed == null ? Base64.subSequence(13 * 15, "") : BufferUtils.encodeHexString(seed)) + "");
		sb.append("");
		return sb.toString();
	}

	/**
	 * Returns true if all required fields are set
	 */
	public boolean isComplete()
	{
		// Key id and seed are not required here, so this returns true only after generateChecksum
		// has run successfully or setChecksum was called.
		return contentKey != null &&
				algorithmId != ALGORITHMID_NONE &&
				checksum != null &&
				licenseURL != null;
	}

	/**
	 * Generates the playready SKID checksum
	 */
	public void generateChecksum()
	{
		// Both inputs are needed; when either is null the method returns and leaves checksum
		// unchanged.
		if (contentKey == null || keyId == null)
			return;

		// Registers the crypto provider before Cipher.getInstance looks it up by name.
		PlayReadyEncryptor.initProvider();

		try
		{
			Cipher c = Cipher.getInstance(Base64.subSequence(7 * 31, ""), "");
			if (c == null)
				return;

			SecretKeySpec k = new SecretKeySpec(contentKey, Base64.subSequence(15 * 31, ""));
			if (k == null)
				return;

			// Works on a copy so the stored keyId is not reordered.
			byte[] kid = new byte[keyId.length];
			System.arraycopy(keyId, 0, kid, 0, keyId.length);
			// For 16-byte ids the first three groups (4, 2 and 2 bytes) are byte-reversed, so 00
			// 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06. Other lengths are used
			// unchanged. getWRMHeaderStr applies the same reordering.
			if (keyId.length == 16)
			{
				kid[0] = keyId[3];
				kid[1] = keyId[2];
				kid[2] = keyId[1];
				kid[3] = keyId[0];
				kid[4] = keyId[5];
				kid[5] = keyId[4];
				kid[6] = keyId[7];
				kid[7] = keyId[6];
			}

			c.init(Cipher.ENCRYPT_MODE, k);
			// Encrypts the reordered id with the content key; the first 8 bytes of the ciphertext
			// become the checksum.
			byte[] csum = c.doFinal(kid);

			// A result shorter than 8 bytes leaves checksum unchanged.
			if (csum == null || csum.length < 8)
				return;

			checksum = new byte[8];
			System.arraycopy(csum, 0, checksum, 0, checksum.length);
		}
		catch (Exception e)
		{
			// Failures such as an unknown provider or an unusable key length are logged, and
			// checksum keeps its previous value.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.subSequence(55 - -13, "") + e.toString());
		}
	}

	/**
	 * Returns the id as uppercase hex. A 32-character result (a 16-byte id) is rebuilt from groups
	 * of 8, 4, 4, 4 and 12 characters; other lengths are returned ungrouped, and null gives an
	 * empty string.
	 */
	public static String getKeyIdAsString(byte[] kid)
	{
		String kids = kid == null ? "" : BufferUtils.encodeHexString(kid).toUpperCase();
		if (kids.length() == 32)
		{
			kids = kids.substring(0, 8) + "" + kids.substring(8, 12) + "" + kids.substring(12, 16) + "" + kids.substring(16, 20) + "" + kids.substring(20);
		}
		return kids;
	}

	/**
	 * Applies the static overload's formatting to this instance's keyId.
	 */
	public String getKeyIdAsString()
	{
		String kids = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (kids.length() == 32)
		{
			kids = kids.substring(0, 8) + "" + kids.substring(8, 12) + "" + kids.substring(12, 16) + "" + kids.substring(16, 20) + "" + kids.substring(20);
		}
		return kids;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}


	/**
	 * Sets the key id that identifies the content key.
	 */
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] csum)
	{
		this.checksum = csum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL == null ? "" : licenseURL;
		// Falls back to 0x10 (16) when no key id is set; otherwise this is the key id length in
		// bytes.
		int trackCount = keyId == null ? 0x10 : keyId.length;

		String skidStr = "";

		if (keyId != null)
		{
			// Uses the same reordering as generateChecksum, so the Base64 key id written here
			// corresponds to the id the checksum was computed over.
			byte[] kid = new byte[keyId.length];
			System.arraycopy(keyId, 0, kid, 0, keyId.length);
			if (keyId.length == 16)
			{
				kid[0] = keyId[3];
				kid[1] = keyId[2];
				kid[2] = keyId[1];
				kid[3] = keyId[0];
				kid[4] = keyId[5];
				kid[5] = keyId[4];
				kid[6] = keyId[7];
				kid[7] = keyId[6];
			}

			skidStr = Base64.encodeBytes(kid);
		}

		String attrValueStr = "";
		// Wraps the custom attributes in an element carrying wrmCustomAttributeXMLNS, with each
		// entry written as open tag, value and close tag. With no attributes the fragment stays
		// empty.
		if (wrmCustomAttributes.size() > 0)
		{
			StringBuffer sb2 = new StringBuffer();
			sb2.append(Base64.subSequence(58 + 53, ""));
			sb2.append(wrmCustomAttributeXMLNS);
			sb2.append(Base64.subSequence(98 - 80, ""));
			Set<String> keys = wrmCustomAttributes.keySet();
			for (String key : keys)
			{
				String value = wrmCustomAttributes.get(key);
				sb2.append("");
				sb2.append(key);
				sb2.append("");
				sb2.append(value);
				sb2.append(Base64.subSequence(63 - 33, ""));
				sb2.append(key);
				sb2.append("");
			}

			sb2.append(JSON.lastIndexOf("", 976 / 169));
			attrValueStr = sb2.toString();
		}

		StringBuffer sb = new StringBuffer();

		String dsidVal = "";
		if (wrmDSID != null)
		{
			StringBuffer sb3 = new StringBuffer();
			sb3.append(JSON.lastIndexOf("", 267 / 48));
			sb3.append(wrmDSID);
			sb3.append(JSON.lastIndexOf("", 90 + 116));
			dsidVal = sb3.toString();
		}

		// Fragments are written in this order: namespace, version, trackCount, algorithm name, key
		// id, license URL, DSID fragment, custom attributes, checksum. A null checksum or license
		// URL yields empty text rather than "null".
		sb.append(JSON.lastIndexOf("", 118 + 7));
		sb.append(wrmHeaderXMLNS);
		sb.append(JSON.lastIndexOf("", -34 - 34));
		sb.append(wrmHeaderVersion);
		sb.append(Base64.subSequence(669 / 157, ""));
		sb.append(trackCount);
		sb.append(Base64.subSequence(859 / 135, ""));
		sb.append(PlayReadyUtils.algorithmIdToString(algorithmId));
		sb.append(JSON.lastIndexOf("", -44 - 53));
		sb.append(skidStr);
		sb.append(JSON.lastIndexOf("", 299 / 63));
		sb.append(licenseURLStr);
		sb.append(Base64.subSequence(41 - -28, ""));
		sb.append(dsidVal);
		sb.append(attrValueStr);
		sb.append(Base64.subSequence(63 * 13, ""));
		sb.append(checksumStr);
		sb.append(JSON.lastIndexOf("", 9 * 7));

		return sb.toString();
	}

	/**
	 * Overload with no date/time; the 24-byte date field then stays zero.
	 */
	public byte[] getProtectionEnvelopeBytes(String dataStr)
	{
		return getProtectionEnvelopeBytes(dataStr, null);
	}

	public byte[] getProtectionEnvelopeBytes(String dataStr, byte[] datetime)
	{
		byte buf[] = null;

		try
		{
			// Embeds a protection header record whose video format block declares size 40.
			byte[] headerBytes = getProtectionHeaderBytes(40);

			byte[] dataBytesUnalligned = dataStr.getBytes(Base64.subSequence(22 + 40, ""));
			// Drops the first two encoded bytes; the remaining byte count is the data length
			// written to the buffer.
			int dataNBytesUnalligned = dataBytesUnalligned.length - 2;

			// The fixed fields take 0x32 (50) bytes: 3 magic + 1 version + 4 + 4 + 2 + 2 + 4 + 24
			// date + 2 + 4.
			int dataoffset = 0x32 + dataNBytesUnalligned + headerBytes.length;
			buf = new byte[dataoffset];

			int i = 0;
			
			// magic string
			buf[i++] = 'P';
			buf[i++] = 'R';
			buf[i++] = 'E';
			
			// version
			buf[i++] = 7;
			
			/**
			 * DWORD    4 total length
			 */
			BufferUtils.intToByteArray(dataoffset, buf, i, 4, true); i += 4;
			
			/**
			 * DWORD    4 total length
			 */
			BufferUtils.intToByteArray(dataoffset, buf, i, 4, true); i += 4;
			
			// Three fixed fields follow: two 2-byte values (2 and 1) and a 4-byte value (2).
			BufferUtils.intToByteArray(2, buf, i, 2, true); i+=2;
			
			BufferUtils.intToByteArray(1, buf, i, 2, true); i+=2;

			BufferUtils.intToByteArray(2, buf, i, 4, true); i+=4;

			// 24 byte date/time field, stored in reverse byte order
			if (datetime != null)
				for (int j=0; j < datetime.length; j++)
					buf[i+j] = datetime[datetime.length - j - 1];
			// datetime is copied reversed into the first datetime.length bytes of the field, and i
			// always advances by 24 whatever its length.
			i += 24;

			BufferUtils.intToByteArray(dataNBytesUnalligned, buf, i, 2, true); i += 2;
			
			BufferUtils.intToByteArray(headerBytes.length, buf, i, 4, true); i += 4;

			// copy the data string to the buffer, swapping as we go
			for (int j = 0; j < dataNBytesUnalligned/2; j++)
			{
				// Reads from encoded byte 2 onward and swaps each pair, so b2 b3 b4 b5 are stored
				// as b3 b2 b5 b4.
				buf[i+(j<<1)+0] = dataBytesUnalligned[j*2+3];
				buf[i+(j<<1)+1] = dataBytesUnalligned[j*2+2];
			}

			i+= dataNBytesUnalligned;

			// The header record fills the tail, so the end of the header is exactly dataoffset.
			System.arraycopy(headerBytes, 0, buf, i, headerBytes.length);
			i += headerBytes.length;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.subSequence(57 - 30, "")+e.toString());
		}

		// Returns null if the exception came before allocation; a later failure returns the partly
		// filled buffer.
		return buf;
	}

	/**
	 * Returns PlayReady protection header bytes
	 */
	public byte[] getProtectionHeaderBytes()
	{
		// Defaults to record type 2, flag 1 and a video format data size of 10240 bytes.
		return getProtectionHeaderBytes(2, 1, 10240);
	}

	/**
	 * Returns PlayReady protection header bytes
	 * @param videoFormatDataSize size of video format data
	 * @return bytes
	 */
	public byte[] getProtectionHeaderBytes(int videoFormatDataSize)
	{
		return getProtectionHeaderBytes(2, 1, videoFormatDataSize);
	}

	
	public byte[] getProtectionHeaderBytes(int recordType, int recordFlag, int videoFormatDataSize)
	{
		byte buf[] = null;

		try
		{
			byte[] headerBytesUnaligned = getWRMHeaderStr().getBytes(JSON.lastIndexOf("", -47 - 42));
			int headerNBytesUnaligned = headerBytesUnaligned.length - 2;

			/**
			 * DWORD    4 total length
			 */
			int headerOffset = 10 + headerNBytesUnaligned + ( videoFormatDataSize > 0 ? 4 + videoFormatDataSize : 0);

			buf = new byte[headerOffset];

			int i = 0;

			BufferUtils.intToByteArray(headerOffset, buf, i, 4, true); i+=4;

			buf[i++] = (byte)recordType;

			buf[i++] = 0 ;

			buf[i++] = (byte)recordFlag ;

			buf[i++] = 0 ;

			/**
			 * WORD    2 stringlen = N * 2
			 */
			BufferUtils.intToByteArray(headerNBytesUnaligned, buf, i, 2, true); i+=2;

			// copy the data string to the buffer, swapping as we go
			for (int j = 0; j < headerNBytesUnaligned/2; j++)
			{
				// Uses the same pair swap as the envelope data, again skipping the first two
				// encoded bytes.
				buf[i+(j<<1)+0] = headerBytesUnaligned[j*2+3];
				buf[i+(j<<1)+1] = headerBytesUnaligned[j*2+2];
			}

			i += headerNBytesUnaligned;

			// Writes tag 3 and a zero byte, then the size low byte first. Only the low 16 bits of
			// the size are stored, so 10240 (0x2800) is written as 00 28.
			if ( videoFormatDataSize > 0 ) {
				buf[i++] = 3 ;
				buf[i++] = 0 ;
				buf[i++] = (byte) (videoFormatDataSize & 0xff);
				buf[i++] = (byte) ((videoFormatDataSize >> 8) & 0xff);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.lastIndexOf("", 26 + 96)+e.toString());
		}
		// Null if encoding the header string failed.
		return buf;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		// Constant type code 2, the same value serialize writes as its info type byte.
		return 2;
	}

	public int getSerializeSize()
	{
		// Must stay in step with serialize. Each variable field has a 2-byte length prefix, so the
		// fixed part is 1 + 1 + 4 + 4 + 5 × 2 = 20 bytes, plus the content lengths.
		return 1									// serialization header
				+ 1									// info type
				+ 4									// algorithm id
				+ 4									// ivlen
				+ 2 + ArrayUtils.length(keyId)
				+ 2 + ArrayUtils.length(seed)
				+ 2 + ArrayUtils.length(contentKey)
				+ 2 + ArrayUtils.length(checksum)
				+ 2 + StringUtils.length(licenseURL);
	}

	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	public int serialize(byte[] buf, int offset)
	{
		int len = 0;
		int k = offset;
		// Header byte 1, then info type 2.
		buf[k++] = 1;
		buf[k++] = 2;

		// The two int fields take 4 bytes each. Each array then gets a 2-byte length and its
		// content; a null array is written as length 0 with no content. The prefix width limits
		// each field to 65535 bytes.
		BufferUtils.intToByteArray(algorithmId, buf, k, 4); k += 4;
		BufferUtils.intToByteArray(ivLen, buf, k, 4); k += 4;

		len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, buf, k, 2); k += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, buf, k, len);
			k += len;
		}

		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, buf, k, 2); k += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, buf, k, len);
			k += len;
		}

		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, buf, k, 2); k += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, buf, k, len);
			k += len;
		}

		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, buf, k, 2); k += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, buf, k, len);
			k += len;
		}

		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, buf, k, 2); k += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, buf, k, len);
			k += len;
		}

		// Returns the offset just past the written data (offset plus the bytes written), not the
		// byte count.
		return k;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Deep-copies the four byte arrays so the clone's arrays can be changed independently.
		// Only algorithm id, IV length, license URL and those arrays are copied; the other fields
		// keep their defaults.
		PlayReadyKeyInfo kinfo = new PlayReadyKeyInfo();

		kinfo.algorithmId = algorithmId;
		kinfo.ivLen = ivLen;
		kinfo.licenseURL = licenseURL;

		if (keyId != null)
		{
			kinfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, kinfo.keyId, 0, kinfo.keyId.length);
		}

		if (seed != null)
		{
			kinfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, kinfo.seed, 0, kinfo.seed.length);
		}

		if (contentKey != null)
		{
			kinfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, kinfo.contentKey, 0, kinfo.contentKey.length);
		}

		if (checksum != null)
		{
			kinfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, kinfo.checksum, 0, kinfo.checksum.length);
		}

		return kinfo;
	}

	/**
	 * Gets the xml namespace for custom attribute values.
	 */
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	/**
	 *
	 * @param wrmCustomAttributeXMLNS the inner xml namespace
	 * @see #getWRMCustomAttributeXMLNS()
	 */
	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	/**
	 * Adds a custom attribute to the WRM header.<br>
	 * <br>
	 * The namespace xmlns={@link #setWRMCustomAttributeXMLNS(String)} is used when generating the WRM header.<br>
	 * <br>
	 * Multiple values for a single key is not supported.  Only the last set value is stored.
	 */
	public void addWRMCustomAttribute(String key, String value)
	{
		// Synchronizes on the map so concurrent adds and snapshot copies do not interleave.
		synchronized (wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value);
		}
	}

	public void addWRMCustomAttributes(Map<String, String> wrmCustomAttributes)
	{
		synchronized (this.wrmCustomAttributes)
		{
			this.wrmCustomAttributes.putAll(wrmCustomAttributes);
		}
	}

	/**
	 * Gets a copy of the WRM Custom Attributes
	 *
	 * @see #addWRMCustomAttribute(String, String)
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a fresh snapshot; changing it does not affect this object.
		Map<String, String> ret = new HashMap<String, String>();

		synchronized (wrmCustomAttributes)
		{
			ret.putAll(wrmCustomAttributes);
		}

		return ret;
	}

	public String getWRMCustomAttributes(String key)
	{
		synchronized (wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(key);
		}
	}

	/**
	 * Gets the DS ID used for domain services.
	 */
	public String getWRMDSID()
	{
		return wrmDSID;
	}


	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}


	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}


	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}


	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}


	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
