/*
 * Holds one DVR media chunk: its start times on several clocks, duration, bitrate, optional audio
 * and video codec info, encryption entries, and the raw payload bytes. serialize and deserialize
 * convert it to and from a versioned big-endian binary layout: a version byte, the time fields,
 * then four length-prefixed blocks (audio info, video info, encryption info, data) in that fixed
 * order, where length 0 marks an empty block. deepCopy duplicates another chunk without sharing
 * its arrays or codec objects. equals and hashCode compare every field, including payload content.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk {
	private static final Class<DvrChunk> logClass = DvrChunk.class;
	
	//DEFAULT VALUES
	private long dvrStart = -1;
	/**
	 * -1 marks a start time that has not been set; deserialize overwrites all time fields and the
	 * duration from the stream.
	 */
	private long utcStart = -1;
	
	/**
	 * The packet start in its own units and, separately, in a 90000 time scale; both are stored
	 * and serialized independently, and neither is derived from the other here.
	 */
	private long packetStart = -1;
	private long packetStart90 = -1;
	
	private int duration = 0;
	
	/**
	 * Bitrate is not part of the serialized layout, so deserialize leaves it unchanged.
	 */
	private int bitrate = 0;
	
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	
	/**
	 * A null and an empty payload both serialize as length 0.
	 */
	private byte[] data = null;
	
	/**
	 * Starts as an empty holder rather than null, so serialize and toString can use it on a new
	 * chunk.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	public DvrChunk()
	{
	}

	public long getDvrStart() {
		return dvrStart;
	}

	public void setDvrStart(long dvrStart) {
		this.dvrStart = dvrStart;
	}
	
	public long getUtcStart() {
		return utcStart;
	}

	public void setUtcStart(long utcStart) {
		this.utcStart = utcStart;
	}
	
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	/**
	 * Returns the packet start time for this chunk
	 */
	public long getPacketStart() {
		return packetStart;
	}
	
	/**
	 * Sets the packet start time for this chunk
	 */
	public void setPacketStart(long packetStart) {
		this.packetStart = packetStart;
	}
	
	/**
	 * Returns the packet start time in a 90000 time scale
	 */
	public long getPacketStart90() {
		return packetStart90;
	}
	
	/**
	 * Sets the packet start time in a 90000 time scale.
	 */
	public void setPacketStart90(long packetStart) {
		this.packetStart90 = packetStart;
	}
	
	public byte[] getBytes() {
		return data;
	}

	public void setBytes(byte[] data) {
		this.data = data;
	}
	
	public MediaCodecInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public MediaCodecInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	/**
	 * Sets the bitrate for this chunk.
	 */
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	/**
	 * Returns the bitrate for this chunk.
	 */
	public int getBitrate() {
		return bitrate;
	}
	
	/**
	 * Sets the encryption information for this chunk.
	 */
	public void setEncrypts(DvrEncryptionInfoHolder encryptoHolder) {
		this.encryptionHolder = encryptoHolder;
	}
	
	/**
	 * Returns the encryption information for this chunk.
	 */
	public DvrEncryptionInfoHolder getEncryptionHolder() {
		return encryptionHolder;
	}
	
	
	/**
	 * The header is 1 + 8 + 4 + 8 + 8 + 8 = 37 bytes, and each of the four blocks adds a 4-byte
	 * length, so a chunk with nothing optional is 53 bytes and one with 100 data bytes is 153.
	 * Exceptions are logged and printed, not rethrown, so the stream may hold a partial record.
	 */
	public void serialize(DataOutputStream dos, boolean includeData) {
		try {
			// Version byte; deserialize reads and discards it.
			dos.writeByte(1);
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(utcStart);
			
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			
			byte[] audioInfoBytes = null;
			if(mediaInfoAudio != null) {
				audioInfoBytes = mediaInfoAudio.serialize();
			}
			if(audioInfoBytes != null) {
				dos.writeInt(audioInfoBytes.length);
				dos.write(audioInfoBytes);
			}
			else {
				dos.writeInt(0);
			}
			
			byte[] videoInfoBytes = null;
			if(mediaInfoVideo != null) {
				videoInfoBytes = mediaInfoVideo.serialize();
			}
			if(videoInfoBytes != null) {
				dos.writeInt(videoInfoBytes.length);
				dos.write(videoInfoBytes);
			}
			else {
				dos.writeInt(0);
			}
			
			// writes encryption bytes only when includeData is set
			byte[] encryptionInfoBytes = null;
			if (includeData && encryptionHolder != null) {
				encryptionInfoBytes = encryptionHolder.serialize();
			}
			// An encryption block that serializes to zero bytes is written as length 0, the same
			// as having no holder.
			if (encryptionInfoBytes != null && encryptionInfoBytes.length > 0) {
				dos.writeInt(encryptionInfoBytes.length);
				dos.write(encryptionInfoBytes);
			}
			else {
				dos.writeInt(0);
			}
			
			// The payload is written whether or not includeData is set.
			if(data != null) {
				dos.writeInt(data.length);
				dos.write(data);
			}
			else {
				dos.writeInt(0);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 79 - 15) + e.toString());
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Returns whatever the stream overload wrote; a failure there is swallowed, so the array can
	 * be shorter than a full record.
	 */
	public byte[] serialize(boolean includeData) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos =  new DataOutputStream(baos);
		serialize(dos, includeData);
		return baos.toByteArray();
	}
	
	
	public void deserialize(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		deserialize(buf);
	}

	/**
	 * Reads fields in exactly the order serialize writes them; ByteBuffer and DataOutputStream
	 * both default to big-endian, so the values line up. A block with length 0 leaves the matching
	 * field as it was instead of clearing it. On any exception, for example a length running past
	 * the buffer end, the capacity and position are logged and the fields already read stay set.
	 */
	public void deserialize(ByteBuffer bbuf) {
		try {
			// skip the version byte
			bbuf.get();
			
			this.dvrStart = bbuf.getLong();
			this.duration = bbuf.getInt();
			this.utcStart = bbuf.getLong();
			
			this.packetStart = bbuf.getLong();
			this.packetStart90 = bbuf.getLong();
			
			// Deserialize the audio codec
			int audioInfoBytesLength = bbuf.getInt();
			if(audioInfoBytesLength > 0) {
				byte[] audioInfoBytes = new byte[audioInfoBytesLength];
				bbuf.get(audioInfoBytes, 0, audioInfoBytesLength);
				this.mediaInfoAudio = new MediaCodecInfoAudio();
				this.mediaInfoAudio.deserialize(audioInfoBytes, 0, audioInfoBytes.length);
			}
			// Deserialize the video codec
			int videoInfoBytesLength = bbuf.getInt();
			if(videoInfoBytesLength > 0) {
				byte[] videoInfoBytes = new byte[videoInfoBytesLength];
				bbuf.get(videoInfoBytes, 0, videoInfoBytesLength);
				this.mediaInfoVideo = new MediaCodecInfoVideo();
				this.mediaInfoVideo.deserialize(videoInfoBytes, 0, videoInfoBytes.length);
			}
			
			// deserialize encryption
			int encryptionInfoBytesLength = bbuf.getInt();
			if (encryptionInfoBytesLength > 0) {
				byte[] encryptionInfoBytes = new byte[encryptionInfoBytesLength];
				bbuf.get(encryptionInfoBytes, 0, encryptionInfoBytesLength);
				this.encryptionHolder = new DvrEncryptionInfoHolder();
				this.encryptionHolder.deserialize(encryptionInfoBytes);
			}
			
			int dataLength = bbuf.getInt();
			if(dataLength > 0) {
				byte[] bytes = new byte[dataLength];
				bbuf.get(bytes, 0, dataLength);
				this.data = bytes;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(30 - 63, "") + bbuf.capacity() + ""
					+ bbuf.position() + Base64.subSequence(65 - 18, "") + e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * A null argument changes nothing; null codec info in the other chunk leaves this chunk's own
	 * value in place, while the time fields, duration and bitrate are always overwritten.
	 */
	public void deepCopy(DvrChunk other) {
		if (other == null){
			return;
		}
		this.dvrStart = other.dvrStart;
		this.utcStart = other.utcStart;
		
		this.packetStart = other.packetStart;
		this.packetStart90 = other.packetStart90;
		
		this.duration = other.duration;
		this.bitrate = other.bitrate;		
		if (other.mediaInfoVideo != null) {
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(other.mediaInfoVideo);
		}
		if (other.mediaInfoAudio != null) {
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(other.mediaInfoAudio);
		}
		
		// Encryption entries are cloned one by one into a new holder; an entry whose clone fails
		// is printed and left out.
		DvrEncryptionInfoHolder otherHolder = other.getEncryptionHolder();
		if (otherHolder != null) {
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encryptsList = otherHolder.getEncrypts();
			if (!CollectionUtils.isEmpty(encryptsList)) {
				// deep copy encryption array
				for(IDvrEncryptionInfo curEncr : encryptsList) {
					try {
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo)curEncr.clone());
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// A fresh array is allocated so the two chunks never share payload bytes.
		if (other.data != null) {
			this.data = new byte[other.data.length];
			System.arraycopy(other.data, 0, this.data, 0, this.data.length);
		}
	}
	
	/**
	 * The payload is compared by content with Arrays.equals, and the codec info and holder are
	 * compared with their own equals; two nulls count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DvrChunk)) {
			return false;
		}
		DvrChunk other = (DvrChunk)obj;
		
		return ((this.dvrStart == other.dvrStart)
				&& (this.duration == other.duration)
				&& (this.packetStart == other.packetStart)
				&& (this.packetStart90 == other.packetStart90)
				&& (this.utcStart == other.utcStart)
				&& (this.bitrate == other.bitrate)
				
				&& ((this.mediaInfoAudio == null)?(other.mediaInfoAudio == null):(this.mediaInfoAudio.equals(other.mediaInfoAudio)))
				&& ((this.mediaInfoVideo == null)?(other.mediaInfoVideo == null):(this.mediaInfoVideo.equals(other.mediaInfoVideo)))
				
				&& ((this.encryptionHolder == null)?(other.encryptionHolder == null):(this.encryptionHolder.equals(other.encryptionHolder)))
				
				&& (Arrays.equals(data, other.data))
				);
	}
	
	/**
	 * Long fields are cast to int, keeping only the low 32 bits, e.g. 4294967296L contributes 0;
	 * equal chunks still hash equally because every field equals compares also feeds the hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int)dvrStart;
		result = prime * result + duration;
		result = prime * result + (int)packetStart;
		result = prime * result + (int)packetStart90;
		result = prime * result + (int)utcStart;
		result = prime * result + bitrate;
		
		result = prime * result + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
		
		result = prime * result + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
		
		result = prime * result + Arrays.hashCode(data);
		return result;
	}
	
	/**
	 * Shows the payload length rather than its bytes, plus the number of encryption entries.
	 */
	@Override
	public String toString() {
		return String.format(JSON.lastIndexOf("", 89 + 83), 
				dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, 
				((data==null)?0:data.length), 
				mediaInfoAudio, mediaInfoVideo, 
				encryptionHolder.size());
	}

}
