/*
 * Rebuilds encryption info from its serialized form: a version byte, a type byte, 16-bit flags
 * when the version is 2 or more, then type-specific fields. Variable fields carry a 16-bit length
 * prefix. Type 1 yields CupertinoEncInfo, and type 2 yields PlayReadyKeyInfo. Version 2 and later
 * of type 1 may embed a nested record, parsed by recursing into the same method. Any other type,
 * or any exception while reading, gives null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> logClass = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		return deserialize(ByteBuffer.wrap(data));
	}

	/**
	 * Reads from the buffer's current position in its byte order, big-endian for a freshly wrapped
	 * array. Lengths are signed shorts, so 0 or a negative value means the field is absent and
	 * stays null.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		try{
			int eiLength;

			int version = bb.get();
			int encType = bb.get();
			
			int ei_flags = 0;
			if(version >= 2)
				ei_flags = bb.getShort();
			
			IDvrEncryptionInfo edi = null;

			byte[] encIvBytes=null;

			switch(encType)
			{
			case 1:
			{
				String liveEncKeyDirFileURL = null;
				int dirFileURL_len = bb.getShort();
				if (dirFileURL_len > 0)
				{
					byte[] dirFileURLBytes = new byte[dirFileURL_len];
					bb.get(dirFileURLBytes, 0, dirFileURL_len);
					// Strings are decoded with the platform default charset.
					liveEncKeyDirFileURL = new String(dirFileURLBytes);
				}
				
				String encKeyFileName = null;
				int keyFile_len = bb.getShort();
				if (keyFile_len > 0)
				{
					byte[] keyFileBytes = new byte[keyFile_len];
					bb.get(keyFileBytes, 0, keyFile_len);
					encKeyFileName = new String(keyFileBytes);
				}
				
				int encAlgBytesLen=0;
				byte[] encAlgBytes=null;
				encAlgBytesLen = (int)bb.getShort();
				if (encAlgBytesLen > 0)
				{
					encAlgBytes = new byte[encAlgBytesLen];
					bb.get(encAlgBytes, 0, encAlgBytesLen);
				}
				
				// For versions below 2, the record ends after the algorithm bytes.
				if(version < 2)
				{
					edi = new CupertinoEncInfo(liveEncKeyDirFileURL, encAlgBytes, encKeyFileName);
				}
				else
				{
					// Bit 0 of the flags sets encKeyReplacedByDir.
					boolean encKeyReplacedByDir = (ei_flags & 1) == 1;

					int keysize = bb.getShort();

					int encA_len = bb.getShort();
					String encA_hex = null;
					if (encA_len > 0)
					{
						byte[] encA_bytes = new byte[encA_len];
						bb.get(encA_bytes, 0, encA_len);
						encA_hex = new String(encA_bytes);
					}
					
					int encB_len = bb.getShort();
					String encB_hex = null;
					if (encB_len > 0)
					{
						byte[] encB_bytes = new byte[encB_len];
						bb.get(encB_bytes, 0, encB_len);
						encB_hex = new String(encB_bytes);
					}
					
					int encIv_len = bb.getShort();
					encIvBytes = null;
					if (encIv_len > 0)
					{
						encIvBytes = new byte[encIv_len];
						bb.get(encIvBytes, 0, encIv_len);
					}
					
					// A nested record is parsed recursively. It is attached only when it is a
					// PlayReadyKeyInfo, and the result is then replaced by the new
					// CupertinoEncInfo.
					int drminfo_length = bb.getShort();
					IDvrEncryptionInfo drmEI = null;
					if (drminfo_length > 0)
					{
						byte[] drminfo_bytes = new byte[drminfo_length];
						bb.get(drminfo_bytes, 0, drminfo_length);
						edi = deserialize(drminfo_bytes);
						if(edi != null && edi instanceof PlayReadyKeyInfo)
							drmEI = (PlayReadyKeyInfo)edi;
					}
					
					CupertinoEncInfo cei = new CupertinoEncInfo(keysize, liveEncKeyDirFileURL, encAlgBytes, encKeyFileName, encA_hex, encB_hex, encKeyReplacedByDir);
					if(drmEI != null)
						cei.setPlayReadyKeyInfo((PlayReadyKeyInfo)drmEI);

					// The IV is set only when its length is positive.
					if(encIv_len > 0)
						cei.setEncIVBytes(encIvBytes);
					
			
					edi = cei;
				}
			}
			break;

			case 2:
			{
				PlayReadyKeyInfo prki = new PlayReadyKeyInfo();
				// Layout: 4-byte algorithm id, 4-byte IV length, then length-prefixed key id,
				// seed, content key, checksum and license URL. An empty field becomes null.
				prki.setAlgorithmId(bb.getInt());
				prki.setIvLen(bb.getInt());
				
				byte[] bkid;
				eiLength = bb.getShort();
				if (eiLength > 0)
				{
					bkid = new byte[eiLength];
					bb.get(bkid, 0, eiLength);
				}
				else
					bkid = null;
				prki.setKeyId(bkid);
				
				byte[] bseed;
				eiLength = bb.getShort();
				if (eiLength > 0)
				{
					bseed = new byte[eiLength];
					bb.get(bseed, 0, eiLength);
				}
				else
					bseed = null;
				prki.setSeed(bseed);
				
				byte[] bck;
				eiLength = bb.getShort();
				if (eiLength > 0)
				{
					bck = new byte[eiLength];
					bb.get(bck, 0, eiLength);
				}
				else
					bck = null;
				prki.setContentKey(bck);
				
				byte[] bchecksum;
				eiLength = bb.getShort();
				if (eiLength > 0)
				{
					bchecksum = new byte[eiLength];
					bb.get(bchecksum, 0, eiLength);
				}
				else
					bchecksum = null;
				prki.setChecksum(bchecksum);
				
				String licenseURL = null;
				eiLength = bb.getShort();
				if (eiLength > 0)
				{
					byte[] licenseURLBytes = new byte[eiLength];
					bb.get(licenseURLBytes, 0, eiLength);
					licenseURL = new String(licenseURLBytes);
				}
				prki.setLicenseURL(licenseURL);
				edi = prki;
			}
			break;

			// Unknown types consume nothing further and return null.
			default:
				break;
			}
			
			return edi;
		}
		catch(Exception e)
		{
			// Buffer underflow or any other failure is logged with its message and stack trace,
			// and the method returns null.
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", -50 - -52)+e.toString());
			e.printStackTrace();
		}
				
		return null;
	}
}
