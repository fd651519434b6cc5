package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 (visual) helpers: the configuration headers (visual object sequence, visual
 * object and video object layer) and the frame type of a video object plane.
 */
public class MPEG4Utils
{
	public static final int[][] ASPECT_RATIOS = { { 0, 0 }, { 1, 1 }, { 12, 11 }, { 10, 11 }, { 16, 11 }, { 40, 33 } };

	/**
	 * The caller must keep pos+2 inside buf.
	 */
	private static boolean isStartCode(byte[] buf, int pos)
	{
		return buf[pos] == 0 && buf[pos + 1] == 0 && buf[pos + 2] == 1;
	}

	/**
	 * Decodes the visual object sequence header (profile and level) and the video object layer
	 * header (frame size, aspect ratio, frame rate) of the configuration bytes.
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] buf, int bufOfs, int bufLen)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();

		// Scanning ends at the first video object layer header; a B0 header before it sets the
		// profile.
		for (int i = bufOfs; i < bufOfs + bufLen - 4; i++)
		{
			if (!isStartCode(buf, i))
				continue;

			int startCode = buf[i + 3] & 0xFF;
			if (startCode == 0xB0)
			{
				info.profile_and_level_indication = buf[i + 4] & 0xFF;
				info.profile = (info.profile_and_level_indication >> 4) & 0x0F;
				info.level = info.profile_and_level_indication & 0x0F;
			}
			else if (startCode >= 0x20 && startCode <= 0x2F)
			{
				// Any exception ends parsing; the fields already read stay set, and the scan still
				// stops.
				try
				{
					BitReader r = new BitReader(buf, i + 4, bufOfs + bufLen - (i + 4));
					r.skip(1); // random_accessible_vol
					info.vo_type = r.getInt(8);
					info.vo_ver_id = 1;
					if (r.getInt(1) == 1) // is_object_layer_identifier
					{
						info.vo_ver_id = r.getInt(4);
						r.skip(3); // video_object_layer_priority
					}
					info.aspect_ratio_info = r.getInt(4);
					// Code 15 carries an explicit 8-bit numerator and denominator.
					if (info.aspect_ratio_info == 15)
					{
						info.aspect_ratio_info_num = r.getInt(8);
						info.aspect_ratio_info_den = r.getInt(8);
					}
					else if (info.aspect_ratio_info > 0 && info.aspect_ratio_info < ASPECT_RATIOS.length)
					{
						info.aspect_ratio_info_num = ASPECT_RATIOS[info.aspect_ratio_info][0];
						info.aspect_ratio_info_den = ASPECT_RATIOS[info.aspect_ratio_info][1];
					}
					info.vol_control_parameters = r.getInt(1);
					if (info.vol_control_parameters == 1)
					{
						r.skip(2); // chroma_format
						r.skip(1); // low_delay
						if (r.getInt(1) == 1) // vbv_parameters
						{
							r.skip(15 + 1 + 15 + 1); // bit rate
							r.skip(15 + 1 + 3); // vbv buffer size
							r.skip(11 + 1 + 15 + 1); // vbv occupancy
						}
					}
					info.shape = r.getInt(2);
					if (info.shape == 3 && info.vo_ver_id != 1)
						r.skip(4); // video_object_layer_shape_extension
					r.skip(1); // marker
					info.time_base_den = r.getInt(16); // vop_time_increment_resolution
					r.skip(1); // marker
					info.fixed_vop_rate = r.getInt(1);
					if (info.fixed_vop_rate == 1)
					{
						// Enough bits to hold values below the resolution: 30000 needs 15 bits and
						// 25 needs 5. For example, 30000/1001 gives about 29.97.
						int bits = 1;
						while ((1 << bits) < info.time_base_den)
							bits++;
						info.time_base_num = r.getInt(bits);
						if (info.time_base_num > 0)
							info.frameRate = (double) info.time_base_den / (double) info.time_base_num;
					}
					// Only rectangular shape 0 carries width and height; otherwise the size stays
					// 0.
					if (info.shape == 0)
					{
						r.skip(1);
						info.frameWidth = r.getInt(13);
						r.skip(1);
						info.frameHeight = r.getInt(13);
						r.skip(1);
						// A set flag means interlaced, so progressive_frame is its inverse.
						info.progressive_frame = r.getInt(1) == 1 ? 0 : 1; // interlaced
					}
				}
				catch (Exception e)
				{
					// keep what was read
				}
				break;
			}
		}

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// For example, 720 wide at 12:11 gives 785.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;

		return info;
	}

	/**
	 * Returns the configuration headers of the packet: the bytes from the first visual object
	 * sequence, visual object or video object layer start code up to the first group of VOP or
	 * VOP start code. Null if the packet holds no video object layer header.
	 */
	public static byte[] extractCodecBytes(RTPPacket inPacket)
	{
		int count = inPacket.getSize();
		byte[] inBuf = inPacket.toArray();
		if (inBuf == null)
			return null;

		int startPos = -1;
		int endPos = count;
		boolean volPresent = false;
		for (int offset = 0; offset < count - 3; offset++)
		{
			if (!isStartCode(inBuf, offset))
				continue;
			int startCode = inBuf[offset + 3] & 0xFF;
			// Codes up to 0x2F cover video object (00 to 1F) and video object layer (20 to 2F)
			// headers.
			if (startCode == 0xB0 || startCode == 0xB5 || startCode <= 0x2F)
			{
				if (startPos < 0)
					startPos = offset;
				if (startCode >= 0x20 && startCode <= 0x2F)
					volPresent = true;
			}
			else if (startCode == 0xB3 || startCode == 0xB6)
			{
				// A group of VOP or VOP start code ends the range only after a configuration start
				// code; with none, the range runs to the packet end.
				if (startPos >= 0)
				{
					endPos = offset;
					break;
				}
			}
		}

		if (startPos < 0 || !volPresent)
			return null;

		byte[] outputBuf = new byte[endPos - startPos];
		System.arraycopy(inBuf, startPos, outputBuf, 0, outputBuf.length);
		return outputBuf;
	}

	/**
	 * Sets the frame type of the packet from the coding type of its first video object plane:
	 * I is a key frame (1), B a disposable frame (3), P and S inter frames (2).
	 */
	public static boolean formatPacket(RTPPacket inPacket, byte[] codecConfig)
	{
		int count = inPacket.getSize();
		byte[] inBuf = inPacket.toArray();
		if (inBuf == null)
			return false;

		int packetType = 2;
		for (int offset = 0; offset < count - 4; offset++)
		{
			if (isStartCode(inBuf, offset) && (inBuf[offset + 3] & 0xFF) == 0xB6)
			{
				// The mask undoes sign extension of the byte.
				int codingType = (inBuf[offset + 4] >> 6) & 0x03;
				if (codingType == 0)
					packetType = 1;
				else if (codingType == 2)
					packetType = 3;
				break;
			}
		}

		inPacket.setFrameType(packetType);
		inPacket.clearFragments();
		inPacket.addFragment(new PacketFragment(inBuf, 0, count));
		return true;
	}
}
