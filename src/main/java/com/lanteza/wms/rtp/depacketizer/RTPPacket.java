/*
 * Collects one media frame as fragments of received buffers and writes it into the published
 * stream behind an FLV-style tag header. A depacketizer adds fragments, sets type, codec, frame
 * type and offsets, then calls write with the synced timecode. For H.264 video, write first
 * rewrites Annex B start codes into 4-byte length prefixes. getH264CodecConfigInfo extracts SPS
 * and PPS units from either form. size is the running payload length that both toArray and the
 * stream size calls use.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * A media frame assembled from the payload of one or more RTP packets. The
 * payload is held as a list of fragments (slices of the received buffers) and
 * is written to the published stream with write().
 */
public class RTPPacket implements Cloneable
{
	/**
	 * Stream packet type: 8 audio, 9 video or 18 data; any other value makes write send nothing.
	 */
	private int type = 0;
	/**
	 * FLV codec id; 7 (H.264) and 10 (AAC) get extra header bytes in write.
	 */
	private int codec = 0;
	private int frameType = 0;
	/**
	 * Timecode in track units as received; the caller converts it before write.
	 */
	private long timecode = 0;
	private long timecodeMillis = 0;
	/**
	 * Video composition time offset, sent as a 24-bit field in the H.264 header.
	 */
	private long timeoffset = 0;
	private long seq = -1;
	private int size = 0;
	private boolean debugLog = false;
	/**
	 * When true, write converts Annex B H.264 frames into length-prefixed form first.
	 */
	private boolean fixH264WrappingProblems = true;
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public RTPPacket()
	{
	}

	public RTPPacket(long timecode, long seq)
	{
		this.timecode = timecode;
		this.seq = seq;
	}

	@Override
	public RTPPacket clone()
	{
		RTPPacket ret = null;
		try
		{
			ret = (RTPPacket)super.clone();
			// The fragment list is copied so that adding to the clone leaves the original alone,
			// but both still point at the same fragment buffers.
			ret.fragments = new ArrayList<IPacketFragment>(fragments);
		}
		catch (CloneNotSupportedException e)
		{
		}
		return ret;
	}

	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		// size grows with each fragment; setSize and incSize can move it away from this sum.
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getLastFragment()
	{
		if (fragments.size() <= 0)
			return null;
		return fragments.get(fragments.size() - 1);
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for(IPacketFragment fragment : fragments)
		{
			// Copies at most size bytes. A smaller size cuts the frame off, and a larger one
			// leaves zeros at the end.
			int len = Math.min(fragment.getLen(), size - pos);
			if (len <= 0)
				break;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, len);
			pos += len;
		}
		return ret;
	}

	/**
	 * Returns 3 for 00 00 01 and 4 for 00 00 00 01 at pos, or else 0. The 3-byte test fails on 00
	 * 00 00 01 because its third byte is 0.
	 */
	private static int startCodeLength(byte[] buffer, int pos, int len)
	{
		if (pos + 3 <= len && buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1)
			return 3;
		if (pos + 4 <= len && buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 0 && buffer[pos + 3] == 1)
			return 4;
		return 0;
	}

	/**
	 * True if the frame is an Annex B byte stream (start codes) rather than
	 * NAL units with 4 byte length prefixes that exactly cover the frame.
	 */
	private static boolean isAnnexB(byte[] buffer, int len)
	{
		// A frame must begin with a start code to count as Annex B. It is then rejected if it also
		// parses as length-prefixed units that end exactly at len. For example, 00 00 00 01 65
		// reads as one 1-byte unit and returns false.
		if (startCodeLength(buffer, 0, len) <= 0)
			return false;

		int pos = 0;
		while (pos + 4 <= len)
		{
			int nalLen = ((buffer[pos] & 0xff) << 24) | ((buffer[pos + 1] & 0xff) << 16) | ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);
			if (nalLen <= 0 || pos + 4 + nalLen > len)
				return true;
			pos += 4 + nalLen;
		}
		return pos != len;
	}

	/**
	 * Split an H.264 byte stream (Annex B start codes) into its NAL units.
	 */
	private static List<int[]> findNALUnitsAnnexB(byte[] buffer, int len)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int pos = 0;
		int start = -1;
		while (pos < len)
		{
			int scLen = startCodeLength(buffer, pos, len);
			if (scLen > 0)
			{
				if (start >= 0)
				{
					int end = pos;
					// Zero bytes just before a start code are trimmed from the previous unit, and
					// a unit made only of zeros is dropped.
					while (end > start && buffer[end - 1] == 0)
						end--;
					if (end > start)
						nals.add(new int[]{start, end - start});
				}
				pos += scLen;
				start = pos;
			}
			else
				pos++;
		}
		// The last unit runs to the end of the buffer with no trimming.
		if (start >= 0 && start < len)
			nals.add(new int[]{start, len - start});
		return nals;
	}

	/**
	 * Split a length prefixed (4 byte big endian) H.264 frame into its NAL units.
	 */
	private static List<int[]> findNALUnitsLengths(byte[] buffer, int len)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int pos = 0;
		while (pos + 4 <= len)
		{
			int nalLen = ((buffer[pos] & 0xff) << 24) | ((buffer[pos + 1] & 0xff) << 16) | ((buffer[pos + 2] & 0xff) << 8) | (buffer[pos + 3] & 0xff);
			pos += 4;
			// Parsing stops at the first zero or overrunning length, and any bytes after that
			// point are ignored.
			if (nalLen <= 0 || pos + nalLen > len)
				break;
			nals.add(new int[]{pos, nalLen});
			pos += nalLen;
		}
		return nals;
	}

	/**
	 * Replace Annex B start codes with 4 byte NAL unit lengths.
	 */
	public void h264StartCodesToLengths()
	{
		byte[] data = toArray();
		// A frame already in length form is left untouched, which also makes a second call a
		// no-op.
		if (!isAnnexB(data, data.length))
			return;

		// Each unit grows by its 4-byte prefix. For example, 00 00 00 01 67 AA 00 00 01 68 (10
		// bytes) becomes 00 00 00 02 67 AA 00 00 00 01 68 (11 bytes).
		List<int[]> nals = findNALUnitsAnnexB(data, data.length);
		int outLen = 0;
		for(int[] nal : nals)
			outLen += 4 + nal[1];

		byte[] out = new byte[outLen];
		int pos = 0;
		for(int[] nal : nals)
		{
			out[pos++] = (byte)((nal[1] >> 24) & 0xff);
			out[pos++] = (byte)((nal[1] >> 16) & 0xff);
			out[pos++] = (byte)((nal[1] >> 8) & 0xff);
			out[pos++] = (byte)(nal[1] & 0xff);
			System.arraycopy(data, nal[0], out, pos, nal[1]);
			pos += nal[1];
		}

		// The fragments are replaced with one fragment over the new array, so size and later
		// writes use the converted bytes.
		clearFragments();
		addFragment(new PacketFragment(out, 0, out.length));
	}

	/**
	 * Find the SPS (NAL type 7) and PPS (NAL type 8) units in an H.264 frame.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		byte[] data = toArray();
		List<int[]> nals = isAnnexB(data, data.length) ? findNALUnitsAnnexB(data, data.length) : findNALUnitsLengths(data, data.length);

		RTPPacketCodecConfigInfo info = new RTPPacketCodecConfigInfo();
		for(int[] nal : nals)
		{
			// The low five bits of a unit's first byte are its NAL type.
			int nalType = data[nal[0]] & 0x1f;
			// Only the first SPS is kept, while every PPS is kept in order.
			if (nalType == H264Utils.NALTYPE_SPS && info.sps == null)
			{
				info.sps = new byte[nal[1]];
				System.arraycopy(data, nal[0], info.sps, 0, nal[1]);
			}
			else if (nalType == H264Utils.NALTYPE_PPS)
			{
				byte[] pps = new byte[nal[1]];
				System.arraycopy(data, nal[0], pps, 0, nal[1]);
				info.ppss.add(pps);
			}
		}

		// Returns null unless at least one SPS and one PPS were found.
		if (info.sps == null || info.ppss.size() <= 0)
			return null;
		return info;
	}

	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, false);
	}

	/**
	 * Write the frame to the published stream with the stream header byte(s)
	 * for its type: 8 audio, 9 video, 18 data.
	 */
	public void write(RTPTrack track, long timecode, boolean partialFrame)
	{
		// The track must have an RTP stream, which is dereferenced here and again for the lock; a
		// missing media stream just skips the write.
		IMediaStream stream = track.getRTPStream().getStream();
		if (stream == null)
			return;

		// The conversion replaces this packet's fragments, so it changes the packet itself, not
		// only the bytes written.
		if (type == 9 && codec == 7 && fixH264WrappingProblems)
			h264StartCodesToLengths();

		byte[] header = null;
		switch (type)
		{
		case 8:
			// The audio header byte packs codec and frame type; for AAC (10) a second byte 1
			// follows. For example, codec 10 with frameType 15 gives AF 01.
			if (codec == 10)
				header = new byte[]{(byte)((codec << 4) | (frameType & 0x0f)), 1};
			else
				header = new byte[]{(byte)((codec << 4) | (frameType & 0x0f))};
			break;
		case 9:
			if (codec == 7 || codec == 12)
			{
				// Composition time is cut to 24 bits. For example, frameType 1, codec 7 and an
				// offset of 40 give the header 17 01 00 00 28.
				int cts = (int)timeoffset;
				header = new byte[]{(byte)((frameType << 4) | codec), 1, (byte)((cts >> 16) & 0xff), (byte)((cts >> 8) & 0xff), (byte)(cts & 0xff)};
			}
			else
				header = new byte[]{(byte)((frameType << 4) | codec)};
			break;
		default:
			header = new byte[0];
			break;
		}

		// The declared size counts header plus payload for audio and video; data packets declare
		// size alone, since they get no header.
		int totalSize = header.length + size;

		// partialFrame only changes this debug line.
		if (debugLog)
			WMSLoggerFactory.getLogger(RTPPacket.class).debug("RTPPacket.write["+track.getTrackId()+"]: type:"+type+" codec:"+codec+" frameType:"+frameType+" timecode:"+timecode+" offset:"+timeoffset+" size:"+totalSize+(partialFrame?" partial":"")+" header:"+DebugUtils.formatBytesShort(header, 0, header.length));

		// The stream lock keeps each packet's start and data calls together against other writers
		// of the same stream.
		synchronized(track.getRTPStream().getStreamLock())
		{
			switch (type)
			{
			case 8:
				stream.setAudioTC(timecode, true);
				stream.setAudioSize(totalSize);
				stream.startAudioPacket();
				stream.addAudioData(header, 0, header.length);
				for(IPacketFragment fragment : fragments)
					stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				break;
			case 9:
				stream.setVideoTC(timecode, true);
				stream.setVideoSize(totalSize);
				stream.startVideoPacket();
				stream.addVideoData(header, 0, header.length);
				for(IPacketFragment fragment : fragments)
					stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				break;
			case 18:
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(size);
				stream.startDataPacket();
				for(IPacketFragment fragment : fragments)
					stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				break;
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// Changes the counted size without touching the fragments; toArray then copies at most
		// this many bytes.
		this.size = size;
	}

	public void incSize(int size)
	{
		// Adds to the counted size without adding a fragment.
		this.size += size;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		// Turning this off makes write send Annex B H.264 bytes exactly as received.
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}
}
