/*
 * Holds an ordered list of IDvrEncryptionInfo objects and converts it to and from a
 * length-prefixed binary form, and also reads it from Base64 text. serialize writes a version
 * byte, an item count, and then each item's bytes behind a 4-byte length. deserialize reads that
 * layout back, rebuilds each item through DvrEncryptionInfoFactory and appends it to the list.
 * DvrManifestChunkEntry embeds these bytes inside its own record, and DvrManifestEntryFactory
 * passes them back through deserialize. Errors in either direction are logged and swallowed, so
 * callers get partial output or a partly filled list rather than an exception.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;

	/**
	 * Starts as an empty list; setEncrypts replaces it, while addEncryption, addEncryptions and
	 * deserialize append to it.
	 */
	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();

	public int size()
	{
		return CollectionUtils.size(encryptionInfos);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptionInfos);
	}
	
	/**
	 * Scans the list in order and returns the first element whose type matches, so a later element
	 * of the same type is never returned. Returns null when nothing matches or the list is empty.
	 */
	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		IDvrEncryptionInfo encryptionInfo = null;
		if(encryptionInfos != null)
		{
			int size = size();
			if(size > 0)
			{
				for(IDvrEncryptionInfo ei : encryptionInfos)
				{
					if(ei.getEncryptionType() == encryptionType)
					{
						encryptionInfo = ei;
						break;
					}
				}
			}
		}
		return encryptionInfo;
	}

	public void setEncrypts(List<IDvrEncryptionInfo> encryptions)
	{
		// Copies the given elements into a fresh list, so later changes to the caller's list do
		// not reach this holder. A null argument makes addAll throw.
		encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		encryptionInfos.addAll(encryptions);
	}

	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		encryptionInfos.add(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		encryptionInfos.addAll(encryptions);
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter what serialize writes.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return this.encryptionInfos;
	}

	/**
	 * Adds 1 version byte and 4 count bytes, then 4 length bytes plus the item's own size for each
	 * element. For example, items of 10 and 20 bytes give 5 + 14 + 24 = 43. Returns 0 for an empty
	 * list.
	 */
	public int getSerializeSize()
	{
		int size = 0;
		if (CollectionUtils.size(encryptionInfos) > 0)
		{
			// version, sizeOfEncrypts
			size += 1 + 4;
			for (IDvrEncryptionInfo encryption : encryptionInfos)
			{
				// sizeOfEncryption
				size += 4;
				size += encryption.getSerializeSize();
			}
		}
		return size;
	}

	public void serialize(DataOutputStream outs)
	{
		try
		{
			byte version = 1;
			outs.writeByte(version);

			int sizeOfEncryptInfos = CollectionUtils.size(encryptionInfos);
			outs.writeInt(sizeOfEncryptInfos);
			if (sizeOfEncryptInfos > 0)
			{
				for (IDvrEncryptionInfo encryption : encryptionInfos)
				{
					byte[] encryptionBytes = encryption.serialize();
					// A null result from an item is written as length 0, which keeps one length
					// field per counted item; deserialize skips such zero-length slots.
					if (encryptionBytes != null)
					{
						outs.writeInt(encryptionBytes.length);
						outs.write(encryptionBytes);
					}
					else
					{
						outs.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 33 * 51) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Collects the stream form into a byte array; after an error, the array holds whatever was
	 * written before the failure.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	/**
	 * Does nothing for a null or empty string or an empty decode result; decode failures are
	 * logged.
	 */
	public void deserializeBase64(String base64)
	{
		try
		{
			if (StringUtils.isEmpty(base64))
				return;

			byte[] bytes = Base64.decode(base64);
			if (ArrayUtils.isEmpty(bytes))
				return;

			deserialize(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(245 / 41, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void deserialize(byte[] bytes)
	{
		ByteBuffer bis = ByteBuffer.wrap(bytes);
		deserialize(bis);
	}

	/**
	 * Appends to the existing list, so call this on a fresh holder to avoid mixing old and new
	 * elements. The version byte is read to move past it; the layout that follows does not depend
	 * on it.
	 */
	public void deserialize(ByteBuffer bis)
	{
		try
		{
			byte version = bis.get();

			{
				int sizeOfEncryptInfos = bis.getInt();
				if (sizeOfEncryptInfos > 0)
				{
					byte[] encryptionBytes;
					for (int i = 0; i < sizeOfEncryptInfos; ++i)
					{
						int sizeOfEncryptionBytes = bis.getInt();
						// Zero-length slots yield no element, so the final size can be lower than
						// the stored count.
						if (sizeOfEncryptionBytes > 0)
						{
							encryptionBytes = new byte[sizeOfEncryptionBytes];
							// ByteBuffer.get throws BufferUnderflowException when fewer bytes
							// remain; it is caught below, and items added before the failure stay
							// in the list.
							bis.get(encryptionBytes, 0, sizeOfEncryptionBytes);
							IDvrEncryptionInfo encryption = DvrEncryptionInfoFactory.deserialize(encryptionBytes);
							addEncryption(encryption);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(123 + 60, "") + bis.capacity() + "" + bis.position() + Base64.subSequence(89 + 30, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public String toString()
	{	
		return String.format(Base64.subSequence(55 * 61, ""), Base64.subSequence(767 / 240, ""), CollectionUtils.size(encryptionInfos), encryptionInfos);
	}
}
