/*
 * Encodes and decodes one repeater item, a step in a live Smooth Streaming fragment's life cycle:
 * start, media packet, header, end, clear, PlayReady key info or text message. serialize writes a
 * length-prefixed header block. Its fixed part is version, type, repeaterType, sequence,
 * fragmentId and startTime, followed by fields chosen by repeaterType. Any bulk bytes (the media
 * payload or the fragment header data) are returned separately. deserialize expects that header
 * block immediately followed by those bulk bytes in the same buffer, and rebuilds the holder on
 * the receiving side.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder
{
	/**
	 * Values of repeaterType; each one selects which extra fields follow the fixed header in both
	 * serialize and deserialize.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEARFRAGMENT = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	
	/**
	 * Carries only a text message in repeaterMessage.
	 */
	public static final int REPEATER_MSG = 100;
	
	private int type = 0;
	private int repeaterType = 0;
	/**
	 * Stays -1 until SmoothStreamingRepeaterList.addRepeaterItem assigns the next consecutive
	 * number.
	 */
	private long sequence = -1;
	private long fragmentId = -1;
	/**
	 * Start timestamp of the fragment this item belongs to; getTimecode divides it by 10000, and
	 * the list treats it in 100 ns units.
	 */
	private long startTime = 0;
	private String repeaterMessage = null;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Builds a REPEATER_MSG holder; sequence and the other fields keep their defaults until the
	 * holder is added to a list.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String message)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(message);
		return holder;
	}
	
	/**
	 * Rebuilds a holder from len bytes at offset. On short or inconsistent input, or if a read
	 * throws, it returns the holder with whatever fields were set so far, so callers get a
	 * non-null object rather than an exception. A default repeaterType of 0 matches no case.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingRepeaterHolder packet = new SmoothStreamingRepeaterHolder();
		
		try
		{
			// Fewer than 4 bytes cannot hold the length prefix.
			if (len < 4)
				return packet;
	
			int bptr = 0;
			int packetLen = BufferUtils.byteArrayToInt(buffer, offset + bptr, 4);
			bptr+=4;
			
			// The prefix counts only the header block; that block must fit in the remaining bytes,
			// which may also hold the payload after it.
			if (packetLen> (len - bptr))
			{
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.subSequence(17 - 12, "")+packetLen+ ""+len);
				return packet;
			}
			
			// The stream is limited to the header block, so typed reads cannot run into the
			// payload; bptr now points at the first payload byte.
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer, offset + bptr, packetLen); 
			DataInputStream dis = new DataInputStream(bais);
			bptr+=packetLen;
			
			// The fixed part is 1+1+1+8+8+8 = 27 bytes; the version byte is read only to advance
			// the stream.
			@SuppressWarnings("unused")
			int version = dis.readByte();
			packet.type = dis.readByte();
			packet.repeaterType = dis.readByte();
			packet.sequence = dis.readLong();
			packet.fragmentId = dis.readLong();
			packet.startTime = dis.readLong();
				
			switch(packet.repeaterType)
			{
				case REPEATER_STARTFRAGMENT:
					break;
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					packet.mediaPacket = new SmoothStreamingMediaPacket();
					packet.mediaPacket.setTimecode(dis.readLong());
					packet.mediaPacket.setFrameType(dis.readByte());
					packet.mediaPacket.setType(dis.readByte());
					// The payload is every byte after the header block. For example, a media
					// item's block is 27 + 8 + 1 + 1 = 37 bytes, so bptr is 41, and len 1041
					// leaves a 1000-byte payload.
					packet.mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(buffer, offset+bptr, len - bptr));
					break;
				case REPEATER_SETFRAGMENTHEADER:
		    		// A zero or negative length leaves the audio info null; serialize writes 0
		    		// when the info is absent.
		    		int udtaLen = dis.readShort();
		    		if (udtaLen > 0)
		    		{
		    			byte[] bb = new byte[udtaLen];
		    			dis.read(bb);
		    			packet.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(bb, 0, bb.length);
		    		}
		    		else
		    		{
		    			packet.mediaInfoAudio = null;
		    		}
		    		udtaLen = dis.readShort();
		    		if (udtaLen > 0)
		    		{
		    			byte[] bb = new byte[udtaLen];
		    			dis.read(bb);
		    			packet.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(bb, 0, bb.length);;
		    		}
		    		else
		    		{
		    			packet.mediaInfoVideo = null;
		    		}
		    		packet.fragmentHeader = new SmoothStreamingFragmentHeader();
		    		// The bytes after the header block are the fragment header data and may be
		    		// empty.
		    		PacketFragment bb = new PacketFragment(buffer, offset+bptr, len - bptr);
		    		packet.fragmentHeader.setHeaderData(bb);
					break;
				case REPEATER_ENDFRAGMENT:
					packet.endTime = dis.readLong();
					break;
				case REPEATER_CLEARFRAGMENT:
					break;
				case REPEATER_PLAYREADYKEYINFO:
					String licenseURL = null;
					byte[] keyId = null;
					byte[] checksum = null ;
		    		// A failure here is logged, and the key info is still built from the parts
		    		// read so far, leaving later fields null.
		    		try
					{
		    			licenseURL = dis.readUTF();
		    			// An empty URL becomes null again, matching serialize, which writes null
		    			// as an empty string.
		    			if(licenseURL != null && licenseURL.length()<=0)
		    			{
		    				licenseURL = null;
		    			}
		    			int buffLen = dis.readShort();
		    			if (buffLen > 0)
		    			{
		    				keyId = new byte[buffLen];
		    				dis.read(keyId);				
		    			}
		    			buffLen = dis.readShort();
		    			if (buffLen > 0)
		    			{
		    				checksum = new byte[buffLen];
		    				dis.read(checksum);				
		    			}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.subSequence(114 + 45, "")+ ex.toString());
					}
					packet.playReadyKeyInfo=new PlayReadyKeyInfo();
					packet.playReadyKeyInfo.setLicenseURL(licenseURL);
					packet.playReadyKeyInfo.setKeyId(keyId);
					packet.playReadyKeyInfo.setChecksum(checksum);
					break;
				case REPEATER_MSG:
					packet.repeaterMessage = dis.readUTF();
					break;
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.lastIndexOf("", 428 / 68)+ ex.toString());
		}
		
		return packet;
	}

	
	/**
	 * Puts the header block in header/hoffset/hlen and, for media packets and fragment headers,
	 * the payload in data/doffset/dlen. The timecode comes from getTimecode and the record type is
	 * fixed at 9. The block is a 4-byte prefix holding hlen - 4, followed by the fields
	 * deserialize reads, in the same order.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized holderSerialized = new SmoothStreamingRepeaterHolderSerialized();
		
		holderSerialized.timecode = getTimecode();
		holderSerialized.type = 9;
		
		try
		{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);
    		// set the size as 0, we will go back and add the real length when we are done
    		byte[] keyId = null;
			byte[] checksum = null ;
    		dos.writeInt(0);
    		// repeater packet version, always 1
    		dos.writeByte(1);
    		dos.writeByte(type);
    		dos.writeByte(repeaterType);
    		dos.writeLong(sequence);
    		dos.writeLong(fragmentId);
    		dos.writeLong(startTime);
			switch(repeaterType)
			{ 
				case REPEATER_STARTFRAGMENT:
					break;
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeByte(mediaPacket.getFrameType());
					dos.writeByte(mediaPacket.getType());
					
					PacketFragmentList fl = mediaPacket.getFragmentList();
					List<IPacketFragment> pf = fl.getFragments();
					
					// A single fragment is handed out as it is. Several fragments are joined into
					// one new array sized by the list's size() and filled fragment after fragment.
					// An empty list leaves data unset.
					if (pf.size() == 1)
					{
						IPacketFragment f = pf.get(0);
						holderSerialized.data = f.getBuffer();
						holderSerialized.doffset = f.getOffset();
						holderSerialized.dlen = f.getLen();
					}
					else if (pf.size() > 1)
					{
						byte[] d2 = new byte[fl.size()];
						int pidx = 0;
						for (IPacketFragment f : pf)
						{
							System.arraycopy(f.getBuffer(), f.getOffset(), d2, pidx, f.getLen());
							pidx += f.getLen();
						}
						holderSerialized.data = d2;
						holderSerialized.doffset = 0;
						holderSerialized.dlen = d2.length;
					}
					break;
				case REPEATER_SETFRAGMENTHEADER:
					byte[] udtaBufferAudio = null;
					if (mediaInfoAudio != null)
					{
						udtaBufferAudio = mediaInfoAudio.serialize();
					}
					byte[] udtaBufferVideo = null;
					if (mediaInfoVideo != null)
					{
						udtaBufferVideo = mediaInfoVideo.serialize();
					}
					// Each info block is a short length followed by its bytes; 0 marks an absent
					// block, which deserialize maps to null.
					if (udtaBufferAudio != null)
					{
						dos.writeShort(udtaBufferAudio.length);
						dos.write(udtaBufferAudio);
					}
					else
						dos.writeShort(0);
					if (udtaBufferVideo != null)
					{
						dos.writeShort(udtaBufferVideo.length);
						dos.write(udtaBufferVideo);
					}
					else
						dos.writeShort(0);
					// Header data is not written into the header block; it travels as the payload,
					// where deserialize finds it after the block.
					PacketFragment p = fragmentHeader.getHeaderData();
					if (p.getLen() > 0)
					{
						holderSerialized.data = p.getBuffer();
						holderSerialized.doffset = p.getOffset();
						holderSerialized.dlen = p.getLen();
					}
					break;
				case REPEATER_ENDFRAGMENT:
					dos.writeLong(endTime);
					break;
				case REPEATER_CLEARFRAGMENT:
					break;
				case REPEATER_PLAYREADYKEYINFO:
					String licenseURL = null;
					if (playReadyKeyInfo != null)
					{
						licenseURL = playReadyKeyInfo.getLicenseURL();
						keyId = playReadyKeyInfo.getKeyId();
						checksum = playReadyKeyInfo.getChecksum();
					}
					// A null URL is written as empty because writeUTF needs a string; key id and
					// checksum use the same short-length-then-bytes layout as the media info.
					if (licenseURL == null)
						licenseURL = "";
					dos.writeUTF(licenseURL);
					if (keyId != null)
					{
						dos.writeShort(keyId.length);
						dos.write(keyId);
					}
					else
						dos.writeShort(0);
					if (checksum != null)
					{
						dos.writeShort(checksum.length);
						dos.write(checksum);
					}
					else
						dos.writeShort(0);
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}
			// Patches the placeholder. For example, an END item gives 4 + 27 + 8 = 39 bytes, so 35
			// is written at offset 0.
			byte[] b = baos.toByteArray();
			int hlen = b.length;
			BufferUtils.intToByteArray(hlen-4,b,0,4);
    		holderSerialized.header=b;
    		holderSerialized.hoffset=0;
    		holderSerialized.hlen=hlen;			
							
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(JSON.lastIndexOf("", -18 - 23)+ ex.toString());
			ex.printStackTrace();
		}
		
		return holderSerialized;
	}

	public int getRepeaterType() 
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * For example, 25,000,000 gives 2500, which is milliseconds when startTime is in 100 ns units.
	 */
	public long getTimecode() {
		return startTime / 10000L;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long timecode) {
		this.startTime = timecode;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket() {
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket) {
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader() {
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader) {
		this.fragmentHeader = fragmentHeader;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getFragmentId() {
		return fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
}
