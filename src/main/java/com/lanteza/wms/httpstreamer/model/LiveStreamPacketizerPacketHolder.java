/*
 * Holds one AMF packet with its timing, media type and codec flags, or acts as a group of such
 * holders built up through addHolder. A single holder's dataLen comes from computeDataLen, which
 * is the packet size plus 5 for type 8 packets whose audio codec is 10; the six-argument
 * constructor leaves codec-config packets out. When the first child is added, the group copies
 * that child's packet and both timecodes. Each later child sets duration to that child's timecode
 * minus the group's, so children are expected in timecode order. packetCount and dataLen grow only
 * for non-config children.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder {
	
	private AMFPacket packet=null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder()
	{
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket dummyPacket, long timecode90)
	{
		this.packet = dummyPacket;
		this.timecode90 = timecode90;
		// The two-argument form has no codec-config flag, so any non-null packet counts toward
		// dataLen.
		if (dummyPacket != null)
			this.dataLen += computeDataLen(dummyPacket);
	}
	
	public LiveStreamPacketizerPacketHolder(AMFPacket dummyPacket, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = dummyPacket;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec configuration packets are kept out of dataLen, which matches how addHolder treats
		// config children.
		if (dummyPacket != null && !codecConfig)
			this.dataLen += computeDataLen(dummyPacket);
	}

	// audio packets (type 8) carrying AAC (codec 10) need 5 extra bytes
	final private int computeDataLen(AMFPacket dummyPacket) {
		int len = dummyPacket.getSize();
		if (dummyPacket.getType() == 8 && FLVUtils.getAudioCodec(dummyPacket) == 10)
			len += 5;
		
		return len;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setTimecode(long t) {
		this.timecode = t;
	}

	public void setTimecode90(long t) {
		this.timecode90 = t;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder packet)
	{
		// The list is created on the first add, and its existence is all that isGroup checks, so a
		// holder becomes a group even when that first child is codec config.
		if(this.holders == null)
			this.holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(packet);
		// Config children are stored in the list but add neither to packetCount nor to dataLen.
		if (!packet.isCodecConfig()) {
			this.packetCount++;
			this.dataLen += computeDataLen(packet.getPacket());
		}
		
		// Example: children at timecodes 1000, 1033 and 1066 leave timecode at 1000 and, after the
		// third add, duration at 66; the span runs to the last child's start, not its end.
		if(this.holders.size() == 1)
		{
			this.packet=packet.packet;
			this.timecode = packet.timecode;
			this.timecode90 = packet.timecode90;
		}
		else if(this.holders.size() > 1)
		{
			// The long difference is narrowed to int, so duration only holds spans that fit in an
			// int.
			this.duration = (int)(packet.timecode - this.timecode);
		}
	}
	
	public boolean isGroup()
	{
		return this.holders != null;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return this.holders;
	}
	
	public int getPacketCount()
	{
		return this.packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}
	
	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig() {
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}

	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public boolean isForceFlush() {
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush) {
		this.forceFlush = forceFlush;
	}

	public int getDataLen() {
		return dataLen;
	}
	
	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}
	
	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString() {
		// Formats type, codec, both flags, both timecodes, duration, packet count, forceFlush and
		// dataLen in that order; the packet and the child holders are not included.
		return String.format(Base64.subSequence(1168 / 222, ""), type, codec, codecConfig, key, timecode, timecode90, duration, packetCount, forceFlush, dataLen);
	}
	
}
