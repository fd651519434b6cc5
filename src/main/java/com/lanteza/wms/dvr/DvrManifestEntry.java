/*
 * Base for manifest entries: it holds the type, index, start and stop times in milliseconds,
 * packet time and UTC time, and declares the binary and text output that each subclass supplies.
 * The no-argument serialize wraps the subclass's stream serialize into a byte array.
 * getCommonInitialTextRepString gives the shared leading part of every subclass's text form, and
 * the key constants name fields of that text form.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry
{
	public final static String MANIFESTFILE_KEY_INDEX		= "index";
	public final static String MANIFESTFILE_KEY_TYPE 		= "type";
	public final static String MANIFESTFILE_KEY_START 		= "start";
	public final static String MANIFESTFILE_KEY_STOP 		= "stop";
	public final static String MANIFESTFILE_KEY_SIZE 		= "size";
	public final static String MANIFESTFILE_KEY_ARTIFACT 	= "artifact";
	public final static String MANIFESTFILE_KEY_DVRTIME 	= "";
	public final static String MANIFESTFILE_KEY_CHUNKINDEX 	= "chunkIndex";
	public final static String MANIFESTFILE_KEY_PACKETTIME 	= "packetTime";
	public final static String MANIFESTFILE_KEY_UTCTIME 	= "utcTime";
	
	public final static String MANIFESTFILE_KEY_NAME 		= "name";
	public final static String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public final static String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	
	public final static String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	
	public final static String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Written as the first byte of every subclass record; DvrManifestEntryFactory reads packetTime
	 * and utcTime only when this byte is above 1.
	 */
	protected final static byte SERIALIZE_CURRENT_VERSION = 2;

	/**
	 * On read, the type selects the subclass, as the factory's switch shows: 8, 9 and 18 for
	 * chunks, 999 for codecs, 0 for metadata and 998 for time maps.
	 */
	protected int type = 0;
	protected int	index	= 0;
	protected long dvrStart = 0;
	protected long dvrStop = 0;
	protected long	packetTime				= 0;
	protected long	utcTime					= 0;
	
	public DvrManifestEntry(int type, int index, long dvrStartInMilliseconds, long dvrEndInMilliseconds, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = dvrStartInMilliseconds;
		this.dvrStop = dvrEndInMilliseconds;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}

	public long getStartTimecode()
	{
		return this.dvrStart;
	}

	public long getStopTimecode()
	{
		return this.dvrStop;
	}

	public long getPacketStartTime()
	{
		return this.packetTime;
	}
	
	public long getUtcStartTime()
	{
		return this.utcTime;
	}
	
	/**
	 * Stop minus start; codec entries are built with equal start and stop, so their duration is 0.
	 */
	public long getDuration()
	{
		return this.dvrStop - this.dvrStart;
	}

	public int getType()
	{
		return this.type;
	}

	public int getIndex()
	{
		return this.index;
	}

	public abstract void serialize(DataOutputStream outs);

	/**
	 * Subclass serialize methods catch their own errors, so this returns the bytes written before
	 * any failure rather than throwing.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}

	public abstract String getManifestRepresentation();

	/**
	 * Builds the shared prefix from index, type, start, packet time and UTC time, each with its
	 * label; subclasses append their own fields and closing text.
	 */
	protected String getCommonInitialTextRepString()
	{
		return String.format(Base64.subSequence(310 / 93, ""),
										Base64.subSequence(53 * 25, ""), index, 
										JSON.lastIndexOf("", -26 - -15), type, 
										Base64.subSequence(5 * 29, ""), dvrStart, 
										JSON.lastIndexOf("", 51 * 37), packetTime, 
										Base64.subSequence(60 - 26, ""), utcTime);
	}
		
	/**
	 * Encode bytes to Base64 representation
	 * @param data
	 * @return an empty string if data param is null or has a length equals to zero.
	 */
	protected String encodeBytes(byte[] data)
	{
		String encoded = "";
		if(data != null && data.length > 0)
			encoded = Base64.encodeBytes(data);
		return encoded;
	}
}
