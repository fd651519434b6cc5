/*
 * Builds and parses framed messages that carry DVR stream updates: a full manifest, added entries,
 * removed entry ranges, store state, a DVR window size or a text message. serialize writes an
 * inner body (type byte, timecode, sequence, stream name, then a payload chosen by type),
 * transforms it when a repeater key is given, and wraps it in an outer frame of a two-byte body
 * length, a version byte and a flag byte. deserialize reads that frame back with the same key, so
 * sender and receiver must agree on the key. sniffForEncryption reads only the flag byte, and
 * addEntriesToRepeaterHolders splits long entry lists across several holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance carries one message. repeaterType decides which payload field is filled; the other
 * payload fields keep their defaults.
 */
public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Type codes are written as one byte in the body and pick the payload branch in both serialize
	 * and deserialize. The largest code, 100, still fits in a signed byte, so readByte returns it
	 * unchanged.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_RESET = 3;
	public static final int REPEATER_INITIAL_MANIFEST = 4;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public static final int REPEATER_STATE_INFO = 7;
	public static final int REPEATER_INITIAL_MANIFEST_END = 8;
	public static final int REPEATER_DVR_STORE_INITIAL_ATTRIBUTES = 9;
	public static final int REPEATER_REMOVE_DVR_STORE = 10;
	public static final int REPEATER_MSG = 100;

	public static final String PING_MSG = "";

	/**
	 * No setter is shown, so this stays 0 unless deserialize fills it. It is written into the body
	 * and copied into the serialized holder.
	 */
	private long timecode = 0;
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	/**
	 * This must not be null when serialize runs. writeUTF throws on null, and serialize would then
	 * return a holder with no header.
	 */
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	private int dvrWindow = 0;
	
	/**
	 * Used by deserialize and createRepeaterMessage, which fill the fields afterwards.
	 */
	public DvrRepeaterHolder()
	{		
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String strmName)
	{		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = strmName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String strmName, IDvrManifest manifest)
	{		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = strmName;
		this.manifest = manifest;
	}

	/**
	 * The list is kept by reference. addEntriesToRepeaterHolders passes subList views, so the
	 * source list must not be structurally changed before serialize runs.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String strmName, List<DvrManifestEntry> entries)
	{		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = strmName;
		this.manifestEntries = entries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String strmName, DvrManifestEntryRangeGroup entryRanges)
	{		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = strmName;
		this.entryRanges = entryRanges;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String strmName, DvrStreamStoreState state)
	{		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = strmName;
		this.state = state;
	}

	/**
	 * Pairs with REPEATER_DVR_STORE_INITIAL_ATTRIBUTES, the only type whose serialize branch
	 * writes dvrWindow.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String strmName, int dvrWindow)
	{		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = strmName;
		this.dvrWindow = dvrWindow;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Offset 3 skips the two length bytes and the version byte, landing on the flag byte, and bit
	 * 0 of that byte is the answer. Returns false for buffers shorter than 4 bytes or on any
	 * exception, such as an out-of-range offset.
	 */
	public static boolean sniffForEncryption(byte[] buff, int off, int len)
	{
		boolean encryptionEnabled = false;
		
		try
		{
			if (len >= 4)
			{
				int pos = 3;
								
				int encryptionFlag = buff[off + pos];
				
				encryptionEnabled = (encryptionFlag & 0x01) == 0x01;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(48 - -62, "")+e.toString());
			e.printStackTrace();
			encryptionEnabled = false;
		}
		
		return encryptionEnabled;
	}	
	
	/**
	 * Reverses serialize. Returns an empty holder with type 0 when len is under 4 or the declared
	 * body length exceeds what remains. Returns null when any exception occurs while parsing.
	 * Whether the body is transformed depends only on repeaterKey being non-empty.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buff, int off, int len, String repeaterKey)
	{
		DvrRepeaterHolder msg = new DvrRepeaterHolder();
		
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				
				// headerLen is the body length that serialize wrote with writeShort. For example,
				// a 300-byte body makes a 304-byte frame; after pos becomes 2, 300 is not greater
				// than 302, so parsing goes on.
				int headerLen = BufferUtils.byteArrayToInt(buff, off+pos, 2);	
				pos+=2;
				if(headerLen > (len-pos))
				{
					WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 59 * 63)+headerLen+""+len);				
				}
				else
				{
					int hdrVers = BufferUtils.byteArrayToInt(buff, off+pos, 1);
					pos+=1;
					int encryptionFlag = buff[off+pos];
					pos+=1;
									
					boolean encryptionEnabled = (encryptionFlag & 0x01) == 0x01;

					// The body is copied out on its own so the key transform sees only the bytes
					// that encrypt produced.
					byte buffDat[] = new byte[headerLen];
					System.arraycopy(buff, off+pos, buffDat, 0, headerLen);				
					
					buffDat = decrypt(buffDat,repeaterKey);
					
					ByteArrayInputStream bais = new ByteArrayInputStream(buffDat);
					DataInputStream dis = new DataInputStream(bais);
					// These reads must follow the order of serialize's writes exactly: type byte,
					// timecode, sequence, then the name.
					msg.repeaterType = dis.readByte();
					msg.timecode = dis.readLong();
					msg.sequence = dis.readLong();
					msg.versionedStreamName = dis.readUTF();
					
					switch(msg.repeaterType)
					{
					case REPEATER_INITIAL_MANIFEST:
					{
						int size = dis.readInt();
						
						if(size > 0)
						{
							// The declared size is checked against the remaining bytes before
							// allocating. A corrupt size then raises EOFException, which makes the
							// method return null, instead of allocating an oversized array.
							checkBlockSize(dis, size);
							buffDat = new byte[size];
							dis.read(buffDat);
							 
							msg.manifest = new DvrInternalManifest();
							msg.manifest.deserialize(buffDat);
						}
						break;
					}
					case REPEATER_ADD_MANIFEST_ENTRIES:
					{
						int cnt = dis.readInt();
						
						if(cnt > 0)
						{
							List<DvrManifestEntry> maniEntryList = new ArrayList<DvrManifestEntry>();
							// Entries whose length is 0 are skipped, so the list can hold fewer
							// than cnt items. A cnt of 0 leaves manifestEntries null.
							for(int i = 0; i < cnt; i++)
							{
								int entryDataLen= dis.readInt();
								if(entryDataLen > 0)
								{
									checkBlockSize(dis, entryDataLen);
									byte[] entryData = new byte[entryDataLen];
									dis.read(entryData);
									DvrManifestEntry cme = DvrManifestEntryFactory.deserialize(entryData);
									
									maniEntryList.add(cme);
								}
							}
							msg.manifestEntries = maniEntryList;
						}

						break;
					}
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
					{			
						int size = dis.readInt();					
						if(size > 0)
						{
							checkBlockSize(dis, size);
							buffDat = new byte[size];
							dis.read(buffDat);
							 
							msg.entryRanges = new DvrManifestEntryRangeGroup();
							msg.entryRanges.deserialize(buffDat);
						}
						break;
					}
					case REPEATER_STATE_INFO:
					{
						int size = dis.readInt();					
						if(size > 0)
						{
							checkBlockSize(dis, size);
							buffDat = new byte[size];
							dis.read(buffDat);
							 
							msg.state = DvrStreamStoreState.deserialize(buffDat);
						}
						break;
					}
					// Types not listed here (start, end, reset, manifest end, remove store) have
					// no payload beyond the common fields.
					case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
						msg.dvrWindow = dis.readInt();
						break;
					case REPEATER_MSG:
						msg.repeaterMessage = dis.readUTF();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 13 + 120)+e.toString());
			msg = null;
		}
		
		return msg;
	}


	/**
	 * The result has sequence 0 and an empty stream name unless the caller sets them.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder msg = new DvrRepeaterHolder();
		msg.setRepeaterType(REPEATER_MSG);
		msg.setRepeaterMessage(repeaterMessage);
		return msg;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String repeaterMessage)
	{
		DvrRepeaterHolder msg = createRepeaterMessage(repeaterMessage);
		msg.sequence=sequence;
		return msg;
	}

	/**
	 * Splits entries into holders of at most 100 entries, all sharing the same sequence. For
	 * example, 250 entries give three holders covering [0,100), [100,200) and [200,250). Nothing
	 * is added when entries is null or empty.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> holders, List<DvrManifestEntry> entries)
	{
		if(entries != null && !entries.isEmpty())
		{
			int numEntries = entries.size();
			int entryStep = 100;

			for(int si=0; si < numEntries; si+=entryStep)
			{
				int ei = Math.min(si+entryStep,numEntries);
				holders.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES,sequence,versionedStreamName,entries.subList(si, ei)));
			}
		}
	}


	/**
	 * For every type listed in the switch, hobj.type becomes
	 * REPEATER_DVR_STORE_INITIAL_ATTRIBUTES; any other type, such as REPEATER_RESET, keeps its own
	 * value. On an exception the returned object has its timecode and type set but no header.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey) 
	{
		DvrRepeaterHolderSerialized hobj = new DvrRepeaterHolderSerialized();
		hobj.timecode = timecode;
		hobj.type = repeaterType;
		
		try
		{
			// The flag is set exactly when encrypt transforms the body, since both test the key
			// the same way.
			boolean encryptEnable = !StringUtils.isEmpty(repeaterKey);
			byte encryptionFlag = (byte)(encryptEnable?0x01:0x00);
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// The common fields come first in the same order deserialize reads them; the payload
			// written by the switch follows.
			dos.writeByte(repeaterType);			
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			
			switch(repeaterType)
			{
			case REPEATER_START:
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				break;
			case REPEATER_END:
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				break;
			case REPEATER_INITIAL_MANIFEST:
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				if(manifest == null)
					dos.writeInt(0);
				else
				{
					byte[] tmpBuff = manifest.serialize(true);
					dos.writeInt(tmpBuff.length);
					dos.write(tmpBuff);
				}
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				if(entryRanges == null)
					dos.writeInt(0);
				else
				{
					byte[] tmpBuff = entryRanges.serialize();
					dos.writeInt(tmpBuff.length);
					dos.write(tmpBuff);
				}
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES: 
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				if(manifestEntries == null || manifestEntries.isEmpty())
					dos.writeInt(0);
				else
				{
					byte[] tmpBuff;
					// The payload is a count followed by one length-prefixed blob per entry, which
					// deserialize's loop reads back.
					dos.writeInt(manifestEntries.size());
					for(DvrManifestEntry entry : manifestEntries)
					{
						tmpBuff = entry.serialize();
						dos.writeInt(tmpBuff.length);
						dos.write(tmpBuff);
					}
				}
				break;
			case REPEATER_STATE_INFO:	
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				if(state != null)
				{
					byte[] tmpBuff = state.serialize();
					dos.writeInt(tmpBuff.length);
					dos.write(tmpBuff);
				}
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				break;
			case REPEATER_MSG:
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				dos.writeUTF(repeaterMessage);
				break;
			case REPEATER_REMOVE_DVR_STORE:
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				break;
			case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
				hobj.type = REPEATER_DVR_STORE_INITIAL_ATTRIBUTES;
				dos.writeInt(dvrWindow);
				break;
			}

			// The transform runs only after the whole body is written, so the length prefix below
			// counts the transformed bytes.
			byte[] tmpBuff = encrypt(baos, repeaterKey);			
			
			ByteArrayOutputStream baosOuter = new ByteArrayOutputStream();
			DataOutputStream dosOuter = new DataOutputStream(baosOuter);
			
			// Frame layout: two-byte body length, version byte 1, flag byte, then the body. A
			// 50-byte body gives a 54-byte header and an hlen of 54.
			dosOuter.writeShort(tmpBuff.length);
			dosOuter.writeByte(1);	//hdr version
			dosOuter.writeByte(encryptionFlag);
			dosOuter.write(tmpBuff);
			
			byte[] header = baosOuter.toByteArray();				
			int headerLen = header.length;
			
			hobj.header=header;
			hobj.hoffset=0;
			hobj.hlen=headerLen;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(27 - 43, "")+e.toString());
			e.printStackTrace();
		}
		
		return hobj;
	}	
	
	/**
	 * For a stream over a byte array, available() equals the bytes left, so this test is exact.
	 */
	private static void checkBlockSize(DataInputStream dis, int size) throws IOException
	{
		if (size > dis.available())
			throw new EOFException();
	}

	/**
	 * With an empty key the raw body bytes are returned untouched.
	 */
	private static byte[] encrypt(ByteArrayOutputStream baos, String repeaterKey)
	{
		byte[] transformedData = null;
		if(!StringUtils.isEmpty(repeaterKey))
		{
			byte[] cleaData = baos.toByteArray(); 
			transformedData = CupertinoEncInfo.repeaterKeyToEncryptionKey(cleaData, repeaterKey);
		}
		else
		{
			transformedData = baos.toByteArray();
		}
		return transformedData;
	}

	/**
	 * Mirrors encrypt. With an empty key the same array is returned.
	 */
	private static byte[] decrypt(byte[] buffDat, String repeaterKey) 
	{		
		byte[] transformedData = null;
		if(!StringUtils.isEmpty(repeaterKey))
		{
			transformedData = CupertinoEncInfo.encryptionKeyToRepeaterKey(buffDat, repeaterKey);
		}
		else
		{
			transformedData = buffDat;
		}
		return transformedData;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	public int getDVRWindow()
	{
		return dvrWindow;
	}
	
	/**
	 * Unknown type codes return the default label assigned first.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String typeStr = JSON.lastIndexOf("", 113 + 89);
		
		switch(repeaterType)
		{
		case REPEATER_START:
			typeStr = Base64.subSequence(1026 / 160, "");
			break;
		case REPEATER_INITIAL_MANIFEST:
			typeStr = Base64.subSequence(47 - 6, "");
			break;
		case REPEATER_ADD_MANIFEST_ENTRIES:
			typeStr = JSON.lastIndexOf("", -28 - -50);
			break;
		case REPEATER_END:
			typeStr = Base64.subSequence(511 / 112, "");
			break;
		case REPEATER_MSG:
			typeStr = JSON.lastIndexOf("", 16 - 7);
			break;
		case REPEATER_REMOVE_MANIFEST_ENTRIES:
			typeStr = Base64.subSequence(443 / 104, "");
			break;
		case REPEATER_RESET:
			typeStr = Base64.subSequence(25 * 33, "");
			break;
		case REPEATER_STATE_INFO:
			typeStr = Base64.subSequence(6 - 9, "");
			break;
		case REPEATER_INITIAL_MANIFEST_END:
			typeStr = Base64.subSequence(575 / 143, "");
			break;
		case REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
			typeStr = Base64.subSequence(-34 - -35, "");
			break;		
		case REPEATER_REMOVE_DVR_STORE:
			typeStr = Base64.subSequence(712 / 116, "");
			break;		
		}		
		
		return typeStr;
	}
	
	/**
	 * The entry count is reported as 0 when manifestEntries is null.
	 */
	public String toString()
	{
		return String.format(Base64.subSequence(43 * 11, ""), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, manifestEntries==null?0:manifestEntries.size(), dvrWindow);
	}
}
