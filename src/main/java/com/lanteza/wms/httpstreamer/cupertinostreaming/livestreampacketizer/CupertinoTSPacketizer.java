/*
 * Turns FLV-framed H.264, AAC, MP3 and AC-3 packets and ID3 metadata into MPEG-2 transport stream
 * bytes for live HLS segments, or into packed audio for the audio-only modes. A segment begins
 * with getTSHeader, which writes the PAT and PMT and picks the PCR PID that the later video and
 * audio calls test. Those calls build a PES header and hand it to pesToTS, which splits it into
 * 188 byte TS packets. The instance keeps state across calls: continuity counters per PID (cleared
 * by resetCounters), the SPS, PPS and NAL length size from the last videoCodecConfigIngest, and
 * the last decoded AAC config. Call getTSHeader before media calls, and ingest the video config
 * before key frames so their parameter sets can be inserted.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FramePrivate;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Packetizes FLV style audio, video and data packets into MPEG-2 transport stream packets
 * (or into packed audio with ID3 tags for the audio-only stream modes).
 *
 * Video codec 7 is H.264; audio codec 10 is AAC, 2 is MP3 and 1 is AC-3.
 * Timecodes passed in are 90kHz clock ticks.
 */
public class CupertinoTSPacketizer
{
	/**
	 * Logger key for the error messages below.
	 */
	private static final Class<CupertinoTSPacketizer> CLASS = CupertinoTSPacketizer.class;

	public static final int TS_PACKETLEN = 188;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;

	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_ID3 = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_AC3 = 0x81;
	public static final int STREAMTYPE_H264_SAMPLEAES = 0xDB;
	public static final int STREAMTYPE_AAC_SAMPLEAES = 0xCF;
	public static final int STREAMTYPE_AC3_SAMPLEAES = 0xC1;

	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_AUDIO_AC3 = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_AAC = 10;

	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * Annex B start code written in place of each NAL length prefix. NAL_AUD is a start code
	 * followed by an access unit delimiter NAL (type 9).
	 */
	private static final byte[] NAL_STARTCODE = {0x00, 0x00, 0x00, 0x01};
	private static final byte[] NAL_AUD = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xF0};

	/**
	 * Built lazily by crc32 under the class lock and shared by all instances.
	 */
	private static int[] crcTable = null;

	/**
	 * One 4-bit counter per PID; PAT, PMT, media and data PIDs each count on their own.
	 */
	private Map<Integer, Integer> continuityCounters = new HashMap<Integer, Integer>();
	private ICupertinoEncryptor encryptor = null;
	private boolean forceH264BaselineProfile = false;
	/**
	 * A value of -1 keeps the profile from the stream's AAC config.
	 */
	private int forceAACProfile = -1;
	private boolean enableDataEvents = false;

	/**
	 * Set by getTSHeader; video and audio packetizing compare against it to decide which PID
	 * carries the PCR.
	 */
	private int pcrPid = PID_VIDEO;
	/**
	 * Stays 4 until a codec config says otherwise.
	 */
	private int nalLengthSize = 4;
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Null until an AAC config packet or codec info supplies one; AAC frames are skipped while it
	 * is null.
	 */
	private AACFrame aacFrame = null;

	public CupertinoTSPacketizer()
	{
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * After this, the next packet on each PID starts again at counter 0.
	 */
	public void resetCounters()
	{
		continuityCounters.clear();
	}

	private final boolean isSampleEncryption()
	{
		return encryptor != null && encryptor.isSampleEncryptor();
	}

	/**
	 * Returns the current value and stores value + 1 modulo 16, so 15 is followed by 0. A PID not
	 * yet seen starts at 0.
	 */
	private final int nextCounter(int pid)
	{
		Integer counter = continuityCounters.get(pid);
		int value = counter == null ? 0 : counter.intValue();
		continuityCounters.put(pid, (value + 1) & 0x0F);
		return value;
	}

	/*----------------------------------------------------------------
	 * Program tables
	 *----------------------------------------------------------------*/

	/**
	 * Returns the PAT and PMT packets that start a transport stream segment.
	 * A video codec id of -1 (or no video codec info) makes an audio only stream,
	 * an audio codec id of -1 a video only stream.
	 */
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo videoCodecInfo, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean sampleEncryption)
	{
		boolean hasVideo = videoCodecId != -1;
		boolean hasAudio = audioCodecId != -1;
		// The PCR goes on the video PID when there is video, otherwise on the audio PID.
		pcrPid = hasVideo ? PID_VIDEO : PID_AUDIO;

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// PAT: one program, its PMT on PID_PMT
		byte[] pat = new byte[9];
		pat[0] = 0x00;
		pat[1] = 0x01;	// transport_stream_id
		pat[2] = (byte)0xC1;	// version 0, current_next
		pat[3] = 0x00;	// section_number
		pat[4] = 0x00;	// last_section_number
		pat[5] = 0x00;
		pat[6] = 0x01;	// program_number
		// Three reserved bits plus the 13-bit PMT PID: 0x1000 becomes 0xF0 0x00.
		pat[7] = (byte)(0xE0 | ((PID_PMT >> 8) & 0x1F));
		pat[8] = (byte)(PID_PMT & 0xFF);
		// Table id 0 marks the PAT.
		writeSection(out, PID_PAT, 0x00, pat);

		// PMT
		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		pmt.write(0x00);
		pmt.write(0x01);	// program_number
		pmt.write(0xC1);	// version 0, current_next
		pmt.write(0x00);
		pmt.write(0x00);
		// PCR_PID with reserved bits: PID_VIDEO 0x0100 gives 0xE1 0x00.
		pmt.write(0xE0 | ((pcrPid >> 8) & 0x1F));
		pmt.write(pcrPid & 0xFF);

		// program_info holds the metadata pointer descriptor only when data events are on. Its
		// 12-bit length sits under the 0xF reserved nibble.
		byte[] programInfo = enableDataEvents ? getMetadataPointerDescriptor() : new byte[0];
		pmt.write(0xF0 | ((programInfo.length >> 8) & 0x0F));
		pmt.write(programInfo.length & 0xFF);
		pmt.write(programInfo, 0, programInfo.length);

		if (hasVideo)
		{
			// Sample encryption switches to the encrypted stream type and adds the four-character
			// private data indicator.
			int streamType = sampleEncryption ? STREAMTYPE_H264_SAMPLEAES : STREAMTYPE_H264;
			byte[] esInfo = sampleEncryption ? getPrivateDataIndicator("zavc") : new byte[0];
			writeStreamEntry(pmt, streamType, PID_VIDEO, esInfo);
		}

		if (hasAudio)
		{
			// Any audio id other than MP3 or AC-3 falls to the default branch and is declared as
			// AAC.
			int streamType = STREAMTYPE_AAC;
			String privateDataIndicator = "aacd";
			switch (audioCodecId)
			{
				case CODEC_AUDIO_MP3:
					streamType = STREAMTYPE_MP3;
					// MP3 gets no private data indicator, so its ES info stays empty even with
					// sample encryption.
					privateDataIndicator = null;
					break;
				case CODEC_AUDIO_AC3:
					streamType = sampleEncryption ? STREAMTYPE_AC3_SAMPLEAES : STREAMTYPE_AC3;
					privateDataIndicator = "ac3d";
					break;
				default:
					streamType = sampleEncryption ? STREAMTYPE_AAC_SAMPLEAES : STREAMTYPE_AAC;
					break;
			}
			byte[] esInfo = (sampleEncryption && privateDataIndicator != null) ? getPrivateDataIndicator(privateDataIndicator) : new byte[0];
			writeStreamEntry(pmt, streamType, PID_AUDIO, esInfo);
		}

		// The ID3 timed metadata stream is declared on PID_DATA only when data events are on.
		if (enableDataEvents)
			writeStreamEntry(pmt, STREAMTYPE_ID3, PID_DATA, getMetadataDescriptor());

		// Table id 2 marks the PMT. PAT and PMT are one packet each, so the result is 376 bytes.
		writeSection(out, PID_PMT, 0x02, pmt.toByteArray());

		return out.toByteArray();
	}

	private static final void writeStreamEntry(ByteArrayOutputStream out, int streamType, int pid, byte[] esInfo)
	{
		// One PMT elementary stream entry: stream type, 13-bit PID and 12-bit ES info length, each
		// with reserved high bits set.
		out.write(streamType);
		out.write(0xE0 | ((pid >> 8) & 0x1F));
		out.write(pid & 0xFF);
		out.write(0xF0 | ((esInfo.length >> 8) & 0x0F));
		out.write(esInfo.length & 0xFF);
		out.write(esInfo, 0, esInfo.length);
	}

	private static final byte[] getPrivateDataIndicator(String format)
	{
		// Tag 0x0F with length 4, then four characters; format must have at least four characters
		// or charAt throws.
		byte[] desc = new byte[6];
		desc[0] = 0x0F;	// private_data_indicator_descriptor
		desc[1] = 0x04;
		for (int i = 0; i < 4; i++)
			desc[2 + i] = (byte)format.charAt(i);
		return desc;
	}

	private static final byte[] getMetadataPointerDescriptor()
	{
		// 17 bytes: tag and length 15, application format 0xFFFF, format id "ID3 ", 0xFF, "ID3 "
		// again, service id, flags and program number 1.
		byte[] desc = new byte[17];
		int pos = 0;
		desc[pos++] = 0x25;	// metadata_pointer_descriptor
		desc[pos++] = 0x0F;
		desc[pos++] = (byte)0xFF;
		desc[pos++] = (byte)0xFF;
		pos = writeID3FormatId(desc, pos);
		desc[pos++] = (byte)0xFF;
		pos = writeID3FormatId(desc, pos);
		desc[pos++] = 0x00;	// metadata_service_id
		desc[pos++] = 0x1F;	// no locator record, no carriage flags
		desc[pos++] = 0x00;
		desc[pos++] = 0x01;	// program_number
		return desc;
	}

	private static final byte[] getMetadataDescriptor()
	{
		// Same as the pointer descriptor minus the program number, so 15 bytes with length 13.
		byte[] desc = new byte[15];
		int pos = 0;
		desc[pos++] = 0x26;	// metadata_descriptor
		desc[pos++] = 0x0D;
		desc[pos++] = (byte)0xFF;
		desc[pos++] = (byte)0xFF;
		pos = writeID3FormatId(desc, pos);
		desc[pos++] = (byte)0xFF;
		pos = writeID3FormatId(desc, pos);
		desc[pos++] = 0x00;	// metadata_service_id
		desc[pos++] = 0x0F;	// no decoder config, no DSM-CC
		return desc;
	}

	private static final int writeID3FormatId(byte[] buf, int pos)
	{
		// Writes four bytes and returns pos + 4.
		buf[pos++] = 'I';
		buf[pos++] = 'D';
		buf[pos++] = '3';
		buf[pos++] = ' ';
		return pos;
	}

	/**
	 * Writes one PSI section (table id, section length, body, CRC) as a single TS packet.
	 */
	private final void writeSection(ByteArrayOutputStream out, int pid, int tableId, byte[] body)
	{
		// section_length counts the body plus the 4 CRC bytes: the 9 byte PAT body gives 13 and a
		// 16 byte section.
		int sectionLength = body.length + 4;
		byte[] section = new byte[3 + sectionLength];
		section[0] = (byte)tableId;
		// 0xB0 sets section_syntax_indicator and the reserved bits above the top 4 bits of the
		// length.
		section[1] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		section[2] = (byte)(sectionLength & 0xFF);
		System.arraycopy(body, 0, section, 3, body.length);
		// The CRC covers the table id through the body and is appended big-endian.
		int crc = crc32(section, 0, 3 + body.length);
		section[3 + body.length] = (byte)((crc >> 24) & 0xFF);
		section[4 + body.length] = (byte)((crc >> 16) & 0xFF);
		section[5 + body.length] = (byte)((crc >> 8) & 0xFF);
		section[6 + body.length] = (byte)(crc & 0xFF);

		byte[] packet = new byte[TS_PACKETLEN];
		// Bytes after the section stay 0xFF stuffing.
		for (int i = 0; i < packet.length; i++)
			packet[i] = (byte)0xFF;
		packet[0] = TS_SYNCBYTE;
		// 0x40 sets payload_unit_start_indicator, because the section begins in this packet.
		packet[1] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		packet[2] = (byte)(pid & 0xFF);
		// 0x10 means payload only, with no adaptation field.
		packet[3] = (byte)(0x10 | nextCounter(pid));
		packet[4] = 0x00;	// pointer_field
		// The section is written in one packet, so at most 183 of its bytes are copied.
		System.arraycopy(section, 0, packet, 5, Math.min(section.length, TS_PACKETLEN - 5));
		out.write(packet, 0, packet.length);
	}

	private static synchronized final int crc32(byte[] buf, int offset, int len)
	{
		// Table-driven MSB-first CRC-32 with polynomial 0x04C11DB7, start value all ones and no
		// final inversion, as MPEG-2 PSI sections use.
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int k = i << 24;
				for (int j = 0; j < 8; j++)
					k = (k & 0x80000000) != 0 ? (k << 1) ^ 0x04C11DB7 : (k << 1);
				crcTable[i] = k;
			}
		}

		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ buf[i]) & 0xFF];
		return crc;
	}

	/*----------------------------------------------------------------
	 * PES and TS packets
	 *----------------------------------------------------------------*/

	private static final void writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		// Writes a 33-bit PTS or DTS in the 5 byte PES form: a 4-bit prefix, then bits 32-30,
		// 29-15 and 14-0, each group followed by a marker bit of 1. Values wrap at 2^33.
		ts &= 0x1FFFFFFFFL;
		buf[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 0x01);
		buf[pos + 1] = (byte)((ts >> 22) & 0xFF);
		buf[pos + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 0x01);
		buf[pos + 3] = (byte)((ts >> 7) & 0xFF);
		buf[pos + 4] = (byte)(((ts & 0x7F) << 1) | 0x01);
	}

	private static final byte[] buildPESHeader(int streamId, int payloadLen, long pts, long dts, boolean boundedLength)
	{
		// A DTS is written only when it is non-negative and differs from the PTS. The header is
		// then 19 bytes; otherwise it is 14.
		boolean hasDts = dts >= 0 && dts != pts;
		int headerDataLen = hasDts ? 10 : 5;
		byte[] header = new byte[9 + headerDataLen];
		header[0] = 0x00;
		header[1] = 0x00;
		header[2] = 0x01;
		header[3] = (byte)streamId;
		// PES_packet_length counts the 3 flag bytes, the header data and the payload: a 1000 byte
		// payload with PTS only gives 1008. Unbounded or over 65535 is written as 0.
		int pesLen = 3 + headerDataLen + payloadLen;
		if (!boundedLength || pesLen > 0xFFFF)
			pesLen = 0;
		header[4] = (byte)((pesLen >> 8) & 0xFF);
		header[5] = (byte)(pesLen & 0xFF);
		header[6] = (byte)0x84;	// marker bits, data_alignment_indicator
		// PTS_DTS_flags: 0x80 means PTS only, 0xC0 means PTS and DTS.
		header[7] = (byte)(hasDts ? 0xC0 : 0x80);
		header[8] = (byte)headerDataLen;
		// The prefix is 2 for a lone PTS, 3 for a PTS followed by a DTS, and 1 for the DTS.
		writeTimestamp(header, 9, hasDts ? 0x03 : 0x02, pts);
		if (hasDts)
			writeTimestamp(header, 14, 0x01, dts);
		return header;
	}

	/**
	 * Splits a PES packet into TS packets on the given PID; the first one carries the PCR
	 * when requested and the last one is padded with adaptation field stuffing.
	 */
	private final byte[] pesToTS(int pid, byte[] pesHeader, byte[] payload, int payloadLen, boolean writePCR, long pcr, boolean randomAccess)
	{
		// Header and payload are joined so they can be cut at any byte.
		byte[] pes = new byte[pesHeader.length + payloadLen];
		System.arraycopy(pesHeader, 0, pes, 0, pesHeader.length);
		System.arraycopy(payload, 0, pes, pesHeader.length, payloadLen);

		ByteArrayOutputStream out = new ByteArrayOutputStream(((pes.length / 176) + 2) * TS_PACKETLEN);
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			byte[] packet = new byte[TS_PACKETLEN];
			packet[0] = TS_SYNCBYTE;
			packet[1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			packet[2] = (byte)(pid & 0xFF);

			int adaptationLen = 0;	// bytes after the adaptation_field_length byte
			boolean pcrHere = first && writePCR;
			boolean randomAccessHere = first && randomAccess;
			// Only the first packet can carry the PCR or the random access flag. That takes a
			// flags byte plus 6 PCR bytes.
			if (pcrHere || randomAccessHere)
				adaptationLen = 1 + (pcrHere ? 6 : 0);

			int headerLen = 4 + ((pcrHere || randomAccessHere) ? 1 + adaptationLen : 0);
			int remaining = pes.length - pos;
			// When the rest of the PES does not fill the packet, the adaptation field grows with
			// stuffing so every packet is exactly 188 bytes.
			if (remaining < TS_PACKETLEN - headerLen)
			{
				// stuffing needed
				if (headerLen == 4)
				{
					// With 100 bytes left and no adaptation field: 188 - 4 - 1 - 100 = 83 stuffing
					// bytes, headerLen 88, and all 100 bytes copied. With 183 left, the adaptation
					// field is just its length byte of 0.
					adaptationLen = TS_PACKETLEN - 4 - 1 - remaining;
					headerLen = 5 + adaptationLen;
				}
				else
				{
					// First packet with PCR and 50 bytes left: headerLen 12, adaptationLen 7 + 126
					// = 133, headerLen 138, copyLen 50.
					adaptationLen += TS_PACKETLEN - headerLen - remaining;
					headerLen = TS_PACKETLEN - remaining;
				}
			}

			boolean hasAdaptation = headerLen > 4;
			// adaptation_field_control is 3 (adaptation and payload) or 1 (payload only); the low
			// nibble is the continuity counter.
			packet[3] = (byte)((hasAdaptation ? 0x30 : 0x10) | nextCounter(pid));

			if (hasAdaptation)
			{
				int apos = 4;
				packet[apos++] = (byte)adaptationLen;
				// A length of 0 means the field is only the length byte, with no flags byte.
				if (adaptationLen > 0)
				{
					int flags = 0;
					// 0x40 is random_access_indicator and 0x10 is PCR_flag.
					if (randomAccessHere)
						flags |= 0x40;
					if (pcrHere)
						flags |= 0x10;
					packet[apos++] = (byte)flags;
					if (pcrHere)
					{
						// The 90 kHz value is the 33-bit PCR base, followed by six reserved 1 bits
						// and a zero 9-bit extension.
						long pcrBase = pcr & 0x1FFFFFFFFL;
						packet[apos++] = (byte)((pcrBase >> 25) & 0xFF);
						packet[apos++] = (byte)((pcrBase >> 17) & 0xFF);
						packet[apos++] = (byte)((pcrBase >> 9) & 0xFF);
						packet[apos++] = (byte)((pcrBase >> 1) & 0xFF);
						packet[apos++] = (byte)(((pcrBase & 0x01) << 7) | 0x7E);
						packet[apos++] = 0x00;
					}
					while (apos < headerLen)
						packet[apos++] = (byte)0xFF;
				}
			}

			// After stuffing, the payload fills the packet exactly, so pos ends at pes.length.
			int copyLen = TS_PACKETLEN - headerLen;
			System.arraycopy(pes, pos, packet, headerLen, copyLen);
			pos += copyLen;
			first = false;
			out.write(packet, 0, packet.length);
		}

		return out.toByteArray();
	}

	/*----------------------------------------------------------------
	 * Video
	 *----------------------------------------------------------------*/

	/**
	 * Takes the SPS and PPS NAL units and the NAL unit length size from an H.264 codec config packet.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;

		try
		{
			byte[] data = packet.getData();
			int len = packet.getSize();
			// Skips the 5 FLV video bytes (frame/codec byte, packet type, 3-byte composition time)
			// to reach the decoder configuration record.
			int pos = 5;	// FLV video header
			// The record needs at least its 6 fixed bytes.
			if (len < pos + 6)
				return;

			List<byte[]> newSps = new ArrayList<byte[]>();
			List<byte[]> newPps = new ArrayList<byte[]>();

			// The low 2 bits hold the NAL length size minus one, so 0x03 means 4-byte lengths.
			int lengthSize = (data[pos + 4] & 0x03) + 1;
			int spsCount = data[pos + 5] & 0x1F;
			pos += 6;
			// Each SPS has a 16-bit length prefix. A truncated entry ends the loop, and the SPS
			// already read are kept.
			for (int i = 0; i < spsCount && pos + 2 <= len; i++)
			{
				int nalLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				if (pos + nalLen > len)
					break;
				byte[] sps = new byte[nalLen];
				System.arraycopy(data, pos, sps, 0, nalLen);
				if (forceH264BaselineProfile && sps.length > 2)
				{
					// Changes only the stored copy: profile_idc becomes 66 and
					// constraint_set1_flag is set.
					sps[1] = 66;	// profile_idc baseline
					sps[2] = (byte)(sps[2] | 0x40);	// constraint_set1_flag
				}
				newSps.add(sps);
				pos += nalLen;
			}

			if (pos < len)
			{
				int ppsCount = data[pos] & 0xFF;
				pos++;
				for (int i = 0; i < ppsCount && pos + 2 <= len; i++)
				{
					int nalLen = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
					pos += 2;
					if (pos + nalLen > len)
						break;
					byte[] pps = new byte[nalLen];
					System.arraycopy(data, pos, pps, 0, nalLen);
					newPps.add(pps);
					pos += nalLen;
				}
			}

			// State is replaced only after parsing completes, so an exception keeps the previous
			// SPS, PPS and length size.
			nalLengthSize = lengthSize;
			spsList = newSps;
			ppsList = newPps;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("CupertinoTSPacketizer.videoCodecConfigIngest: " + e.toString());
		}
	}

	/**
	 * Converts an H.264 video packet to an access unit in Annex B format carried in TS packets
	 * on the video PID. Key frames get the SPS and PPS and the random access indicator.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// Needs more than the 5 FLV video header bytes.
		if (packet == null || packet.getSize() <= 5)
			return null;

		try
		{
			byte[] data = packet.getData();
			int len = packet.getSize();

			boolean isKey = FLVUtils.getFrameType(packet.getFirstByte()) == FLVUtils.FLV_KFRAME;
			// 24-bit signed composition time offset in milliseconds; 0xFFFFF6 is sign-extended to
			// -10.
			int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
			if ((cts & 0x00800000) != 0)
				cts |= 0xFF000000;

			ByteArrayOutputStream au = new ByteArrayOutputStream(len + 64);

			boolean hasAUD = false;
			boolean hasParameterSets = false;
			int pos = 5;
			// The first pass only reads NAL types, to decide whether an AUD or parameter sets must
			// be added; it stops at a zero length.
			while (pos + nalLengthSize <= len)
			{
				int nalLen = 0;
				for (int i = 0; i < nalLengthSize; i++)
					nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
				if (nalLen <= 0)
					break;
				int nalType = data[pos + nalLengthSize] & 0x1F;
				if (nalType == 9)
					hasAUD = true;
				if (nalType == H264Utils.NALTYPE_SPS || nalType == H264Utils.NALTYPE_PPS)
					hasParameterSets = true;
				pos += nalLengthSize + nalLen;
			}

			// The access unit must start with a delimiter, so one is added when the packet has
			// none.
			if (!hasAUD)
				au.write(NAL_AUD, 0, NAL_AUD.length);

			// Key frames without in-band SPS/PPS get the stored ones after the AUD. The lists are
			// empty if no config has been ingested.
			if (isKey && !hasParameterSets)
			{
				for (byte[] sps : spsList)
				{
					au.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
					au.write(sps, 0, sps.length);
				}
				for (byte[] pps : ppsList)
				{
					au.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
					au.write(pps, 0, pps.length);
				}
			}

			boolean sampleEncryption = isSampleEncryption();
			pos = 5;
			// The second pass writes each NAL with a start code in place of its length prefix and
			// stops at a zero or truncated length.
			while (pos + nalLengthSize <= len)
			{
				int nalLen = 0;
				for (int i = 0; i < nalLengthSize; i++)
					nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
				pos += nalLengthSize;
				if (nalLen <= 0 || pos + nalLen > len)
					break;

				int nalType = data[pos] & 0x1F;
				au.write(NAL_STARTCODE, 0, NAL_STARTCODE.length);
				byte[] encrypted = null;
				// Only coded slice NAL types 1 and 5 are passed to the encryptor. A null result
				// writes the clear bytes.
				if (sampleEncryption && (nalType == 1 || nalType == 5))
					encrypted = encryptor.encryptVideoNALUnit(data, pos, nalLen);
				if (encrypted != null)
					au.write(encrypted, 0, encrypted.length);
				else
					au.write(data, pos, nalLen);
				pos += nalLen;
			}

			byte[] payload = au.toByteArray();
			long dts = holder.getTimecode90();
			// cts is in milliseconds and is scaled to 90 kHz: 40 ms adds 3600 ticks to the DTS.
			long pts = dts + (cts * 90L);
			// Video stream id 0xE0 with length 0 (unbounded).
			byte[] pesHeader = buildPESHeader(0xE0, payload.length, pts, dts, false);
			// The PCR equals the DTS when video carries the PCR, and key frames get the random
			// access flag.
			return pesToTS(PID_VIDEO, pesHeader, payload, payload.length, pcrPid == PID_VIDEO, dts, isKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("CupertinoTSPacketizer.videoPacketToTS: " + e.toString());
		}
		return null;
	}

	/*----------------------------------------------------------------
	 * Audio
	 *----------------------------------------------------------------*/

	private final void updateAACConfig(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// An FLV AAC packet type byte of 0 marks a config packet. aacFrame is replaced only when
		// decoding succeeds.
		if (packet != null && packet.getSize() > 2 && (packet.getData()[1] & 0xFF) == 0)
		{
			AACFrame frame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			if (frame != null)
				aacFrame = frame;
			return;
		}

		// The codec info config is a fallback, used only while no config is known yet.
		if (aacFrame == null && holder.getCodecInfo() instanceof MediaCodecInfoAudio)
		{
			byte[] codecConfig = ((MediaCodecInfoAudio)holder.getCodecInfo()).getCodecConfig();
			if (codecConfig != null && codecConfig.length >= 2)
				aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		}
	}

	private static final int getAudioCodec(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// The FLV sound format comes from the first byte. Holders without a packet fall back to
		// their stored codec.
		if (packet != null && packet.getSize() > 0)
			return FLVUtils.getAudioCodec(packet.getFirstByte());
		return holder.getCodec();
	}

	private static final boolean isCodecConfig(CupertinoPacketHolder holder, int audioCodec)
	{
		if (holder.isCodecConfig())
			return true;
		AMFPacket packet = holder.getPacket();
		return audioCodec == CODEC_AUDIO_AAC && packet != null && packet.getSize() > 1 && (packet.getData()[1] & 0xFF) == 0;
	}

	/**
	 * Appends the raw audio frames of the packets to out; AAC frames get an ADTS header.
	 * Returns the audio codec of the frames.
	 */
	private final int writeAudioFrames(List<CupertinoPacketHolder> holders, ByteArrayOutputStream out)
	{
		// Stays -1 when every packet is skipped.
		int audioCodec = -1;
		boolean sampleEncryption = isSampleEncryption();

		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Packets of one byte or less carry no frame.
			if (packet == null || packet.getSize() <= 1)
				continue;

			int codec = getAudioCodec(holder);
			// The config is updated before the skip below, so a config packet takes effect for the
			// frames after it in the same group.
			if (codec == CODEC_AUDIO_AAC)
				updateAACConfig(holder);
			if (isCodecConfig(holder, codec))
				continue;
			audioCodec = codec;

			byte[] data = packet.getData();
			int len = packet.getSize();
			// AAC has two FLV bytes (format and packet type); the other codecs have one.
			int offset = codec == CODEC_AUDIO_AAC ? 2 : 1;
			int frameLen = len - offset;
			if (frameLen <= 0)
				continue;

			byte[] encrypted = null;
			if (codec == CODEC_AUDIO_AAC)
			{
				if (aacFrame == null)
					continue;

				AACFrame adts = new AACFrame();
				adts.setProfileObjectType(forceAACProfile >= 0 ? forceAACProfile : aacFrame.getProfileObjectType());
				adts.setRateIndex(aacFrame.getRateIndex());
				adts.setChannelIndex(aacFrame.getChannelIndex());
				// The ADTS frame length includes its 7-byte header, so a 200 byte frame gives 207.
				adts.setSize(frameLen + 7);
				adts.setErrorBitsAbsent(true);
				adts.setRdb(0);
				byte[] header = new byte[7];
				AACUtils.frameToDTSBuffer(adts, header, 0);
				out.write(header, 0, header.length);

				// The header length is passed so the encryptor knows the header bytes come before
				// the frame.
				if (sampleEncryption)
					encrypted = encryptor.encryptAudioFrame(CODEC_AUDIO_AAC, data, offset, frameLen, header.length);
			}
			else if (codec == CODEC_AUDIO_AC3)
			{
				if (sampleEncryption)
					encrypted = encryptor.encryptAudioFrame(CODEC_AUDIO_AC3, data, offset, frameLen, 0);
			}

			if (encrypted != null)
				out.write(encrypted, 0, encrypted.length);
			else
				out.write(data, offset, frameLen);
		}

		return audioCodec;
	}

	/**
	 * Puts a group of audio packets in one PES packet carried in TS packets on the audio PID.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;

		try
		{
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			int audioCodec = writeAudioFrames(holders, frames);
			if (frames.size() <= 0)
				return null;

			// The PTS comes from the first packet that is not a config packet, or from the first
			// holder when there is none.
			long pts = -1;
			for (CupertinoPacketHolder holder : holders)
			{
				if (holder.getPacket() != null && !isCodecConfig(holder, getAudioCodec(holder)))
				{
					pts = holder.getTimecode90();
					break;
				}
			}
			if (pts < 0)
				pts = holders.get(0).getTimecode90();

			byte[] payload = frames.toByteArray();
			// AC-3 goes in private_stream_1 (0xBD); the others use audio stream id 0xC0.
			int streamId = audioCodec == CODEC_AUDIO_AC3 ? 0xBD : 0xC0;
			byte[] pesHeader = buildPESHeader(streamId, payload.length, pts, -1, true);
			// Without video the audio PID carries the PCR, equal to the PTS, and its first packet
			// is marked random access.
			return pesToTS(PID_AUDIO, pesHeader, payload, payload.length, pcrPid == PID_AUDIO, pts, pcrPid == PID_AUDIO);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("CupertinoTSPacketizer.audioPacketsToTS: " + e.toString());
		}
		return null;
	}

	private final byte[] audioPacketsToRaw(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;

		// Same frame writing as the TS path, without PES or TS framing. The codec is not checked,
		// so the three packed audio wrappers give identical bytes for the same packets.
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		writeAudioFrames(holders, frames);
		return frames.size() > 0 ? frames.toByteArray() : null;
	}

	/**
	 * Packed audio: the ADTS framed AAC frames of the packets.
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	/**
	 * Packed audio: the MP3 frames of the packets.
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	/**
	 * Packed audio: the AC-3 frames of the packets.
	 */
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	/**
	 * The ID3 tag that starts a packed audio segment; it carries the 33 bit MPEG-2 timestamp
	 * of the first audio frame.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio audioCodecInfo, boolean sampleEncryption)
	{
		byte[] timestamp = new byte[8];
		// The 33-bit timestamp is stored big-endian in 8 bytes: 900000 gives 00 00 00 00 00 0D BB
		// A0.
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 7; i >= 0; i--)
		{
			timestamp[i] = (byte)(ts & 0xFF);
			ts >>= 8;
		}

		// PRIV frame whose owner string marks it as the segment's transport stream timestamp.
		ID3V2FramePrivate privFrame = new ID3V2FramePrivate();
		privFrame.setOwnerIdentifier(ID3_TIMESTAMP_OWNER);
		privFrame.setData(timestamp);

		ID3Frames frames = new ID3Frames();
		frames.putFrame(privFrame);
		return frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	/*----------------------------------------------------------------
	 * Data
	 *----------------------------------------------------------------*/

	/**
	 * Timed metadata: the ID3 tag in a PES packet carried in TS packets on the data PID.
	 */
	public byte[] dataPacketsToTS(ID3Frames frames, long timecode90)
	{
		if (frames == null || frames.isEmpty())
			return null;

		byte[] payload = frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
		if (payload == null)
			return null;

		// private_stream_1 PES with only a PTS at the given time, and a bounded length.
		byte[] pesHeader = buildPESHeader(0xBD, payload.length, timecode90, -1, true);
		// The data PID never carries the PCR or the random access flag, and it keeps its own
		// continuity counter.
		return pesToTS(PID_DATA, pesHeader, payload, payload.length, false, 0, false);
	}

	private static final byte[] dataPacketsToID3(ID3Frames frames)
	{
		// Null for a null or empty frame set; otherwise the serialized ID3 tag, with no PES or TS
		// framing.
		if (frames == null || frames.isEmpty())
			return null;
		return frames.serialize(true, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}

	/**
	 * Packed audio: the ID3 tag placed between the AAC frames.
	 */
	public byte[] dataPacketsToAAC(ID3Frames frames)
	{
		return dataPacketsToID3(frames);
	}

	/**
	 * Packed audio: the ID3 tag placed between the MP3 frames.
	 */
	public byte[] dataPacketsToMP3(ID3Frames frames)
	{
		return dataPacketsToID3(frames);
	}

	/**
	 * Packed audio: the ID3 tag placed between the AC-3 frames.
	 */
	public byte[] dataPacketsToAC3(ID3Frames frames)
	{
		return dataPacketsToID3(frames);
	}
}
