/*
 * Reads and writes the EBML track elements of a WebM file. Reading walks elements by their
 * variable-length id and size, descends into the TrackEntry and the matching Video or Audio
 * master, and copies recognised values into a codec info object. Writing builds each element into
 * a ByteArrayOutputStream, with the Video or Audio master built in its own stream so its length is
 * known before it is written. The result is prefixed by free header bytes.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;

/**
 * Converts between the codec info of a WebM track and its EBML track elements (a TrackEntry or
 * its children: TrackType, CodecID, CodecPrivate and the Video or Audio settings). Video tracks
 * are VP8 (codec id 8), audio tracks Vorbis (codec id 9).
 */
public class WebMUtils
{
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_AUDIO_VORBIS = 9;

	/**
	 * Parsed element header: id keeps its length-marker bits as they appear in the stream, dataPos
	 * is where the payload starts, and dataLen is already clipped to the enclosing range.
	 */
	static class Element
	{
		long id = 0;
		int dataPos = 0;
		long dataLen = 0;
	}

	/**
	 * The length of an EBML variable-length integer is the position of its first set bit, counted
	 * from the top. For example, 0x1A (0001 1010) first matches 0x10 at i=3, giving 4 bytes. A
	 * zero byte returns -1.
	 */
	private static int vintLength(int firstByte)
	{
		for (int i = 0; i < 8; i++)
		{
			if ((firstByte & (0x80 >> i)) != 0)
				return i + 1;
		}
		return -1;
	}

	/**
	 * Reads the id and size of the element at pos.
	 * @return the element or null if it does not fit in end
	 */
	private static Element readElement(byte[] buf, int pos, int end)
	{
		if (pos >= end)
			return null;
		int idLen = vintLength(buf[pos] & 0xFF);
		// Ids longer than 4 bytes are rejected, and at least one byte must follow the id for the
		// size field.
		if (idLen < 1 || idLen > 4 || pos + idLen >= end)
			return null;
		Element element = new Element();
		for (int i = 0; i < idLen; i++)
			element.id = (element.id << 8) | (buf[pos + i] & 0xFF);
		pos += idLen;
		int sizeLen = vintLength(buf[pos] & 0xFF);
		if (sizeLen < 1 || pos + sizeLen > end)
			return null;
		// The mask drops the length-marker bit from the first size byte. For example, 0x85 with
		// sizeLen 1 is masked by 0x7F to a size of 5.
		long size = buf[pos] & (0xFF >> sizeLen);
		for (int i = 1; i < sizeLen; i++)
			size = (size << 8) | (buf[pos + i] & 0xFF);
		pos += sizeLen;
		element.dataPos = pos;
		// An element whose size runs past end is cut to the bytes that remain, so its payload
		// never reads beyond the range.
		element.dataLen = Math.min(size, end - pos);
		return element;
	}

	private static long readUInt(byte[] buf, Element element)
	{
		long value = 0;
		// Big-endian unsigned value; an empty payload gives 0.
		for (int i = 0; i < element.dataLen; i++)
			value = (value << 8) | (buf[element.dataPos + i] & 0xFF);
		return value;
	}

	private static double readFloat(byte[] buf, Element element)
	{
		long bits = readUInt(buf, element);
		// Only 4-byte (float) and 8-byte (double) payloads are decoded; any other length reads as
		// 0.0.
		if (element.dataLen == 4)
			return Float.intBitsToFloat((int) bits);
		if (element.dataLen == 8)
			return Double.longBitsToDouble(bits);
		return 0.0;
	}

	private static byte[] readBytes(byte[] buf, Element element)
	{
		byte[] ret = new byte[(int) element.dataLen];
		System.arraycopy(buf, element.dataPos, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Walks sibling elements from offset until one no longer fits. It recurses into TrackEntry
	 * always, and into the Video or Audio master only when that target is given, so one pass fills
	 * either video or audio.
	 */
	private static void parseTrack(byte[] buf, int offset, int len, MediaCodecInfoVideo video, MediaCodecInfoAudio audio)
	{
		int end = offset + len;
		int pos = offset;
		while (true)
		{
			Element element = readElement(buf, pos, end);
			if (element == null)
				break;
			// Taken before any recursion, so parsing always resumes after the whole element,
			// including a master whose children were just read.
			int next = element.dataPos + (int) element.dataLen;

			if (element.id == WebMConstants.MATROSKA_ID_TRACKENTRY || (element.id == WebMConstants.MATROSKA_ID_TRACKVIDEO && video != null) || (element.id == WebMConstants.MATROSKA_ID_TRACKAUDIO && audio != null))
				parseTrack(buf, element.dataPos, (int) element.dataLen, video, audio);
			else if (element.id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
			{
				if (video != null)
					video.setCodecConfig(readBytes(buf, element));
				if (audio != null)
					audio.setCodecConfig(readBytes(buf, element));
			}
			else if (video != null)
			{
				if (element.id == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
					video.setVideoWidth((int) readUInt(buf, element));
				else if (element.id == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
					video.setVideoHeight((int) readUInt(buf, element));
				else if (element.id == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
					video.setDisplayWidth((int) readUInt(buf, element));
				else if (element.id == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
					video.setDisplayHeight((int) readUInt(buf, element));
				else if (element.id == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
					video.setFrameRate(readFloat(buf, element));
				else if (element.id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				{
					// DefaultDuration only sets the rate when no FrameRate is set yet. A later
					// FrameRate element still overwrites it, so an explicit rate wins in either
					// order.
					long duration = readUInt(buf, element);
					if (duration > 0 && video.getFrameRate() <= 0.0)
						video.setFrameRate((double) WebMConstants.NANOSECONDS / (double) duration);
				}
			}
			else if (audio != null)
			{
				if (element.id == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
					audio.setAudioSampleFrequency((int) Math.round(readFloat(buf, element)));
				else if (element.id == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
					audio.setAudioChannels((int) readUInt(buf, element));
			}
			pos = next;
		}
	}

	/**
	 * Reads the video codec info of the track elements.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] buf, int offset, int len)
	{
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		// The codec id is fixed to VP8 whatever the CodecID element says.
		info.setCodecId(CODEC_VIDEO_VP8);
		parseTrack(buf, offset, len, info, null);
		// Missing or non-positive display size falls back to the pixel size.
		if (info.getDisplayWidth() <= 0)
			info.setDisplayWidth(info.getVideoWidth());
		if (info.getDisplayHeight() <= 0)
			info.setDisplayHeight(info.getVideoHeight());
		return info;
	}

	/**
	 * Reads the audio codec info of the track elements.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] buf, int offset, int len)
	{
		MediaCodecInfoAudio info = new MediaCodecInfoAudio();
		// The codec id is fixed to Vorbis whatever the CodecID element says.
		info.setCodecId(CODEC_AUDIO_VORBIS);
		parseTrack(buf, offset, len, null, info);
		return info;
	}

	/**
	 * Writes the id from its top byte, skipping leading zero bytes. This works because ids carry
	 * their marker bits: 0x1A45DFA3 takes 4 bytes and 0x86 takes 1. An id of 0 writes nothing.
	 */
	private static void writeId(ByteArrayOutputStream out, long id)
	{
		boolean started = false;
		for (int i = 3; i >= 0; i--)
		{
			int b = (int) ((id >> (8 * i)) & 0xFF);
			if (b != 0 || started)
			{
				out.write(b);
				started = true;
			}
		}
	}

	/**
	 * Sizes always use the 8-byte form: a 0x01 marker, then 7 bytes. For example, size 5 becomes
	 * 01 00 00 00 00 00 00 05, so every element header is the id bytes plus 8.
	 */
	private static void writeSize(ByteArrayOutputStream out, long size)
	{
		// 8 byte size field
		out.write(0x01);
		for (int i = 6; i >= 0; i--)
			out.write((int) ((size >> (8 * i)) & 0xFF));
	}

	private static void writeBytes(ByteArrayOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		writeSize(out, data.length);
		out.write(data, 0, data.length);
	}

	private static void writeUInt(ByteArrayOutputStream out, long id, long value)
	{
		// Uses the fewest bytes, but at least one. For example, 1920 (0x780) gives len 2, written
		// as 07 80; 0 gives a single zero byte.
		int len = 1;
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++)
			data[i] = (byte) ((value >> (8 * (len - 1 - i))) & 0xFF);
		writeBytes(out, id, data);
	}

	private static void writeFloat(ByteArrayOutputStream out, long id, double value)
	{
		// Always written as an 8-byte double, which readFloat decodes through its dataLen 8 case.
		long bits = Double.doubleToLongBits(value);
		byte[] data = new byte[8];
		for (int i = 0; i < 8; i++)
			data[i] = (byte) ((bits >> (8 * (7 - i))) & 0xFF);
		writeBytes(out, id, data);
	}

	private static void writeString(ByteArrayOutputStream out, long id, String value)
	{
		// String.getBytes() uses the platform default charset.
		byte[] data = value.getBytes();
		writeBytes(out, id, data);
	}

	/**
	 * Leaves headerSize zero bytes at the front for the caller to fill. It writes TrackNumber only
	 * when it is above 0, and puts it before the other elements. No enclosing TrackEntry is
	 * written here.
	 */
	private static byte[] toTrack(ByteArrayOutputStream elements, int trackNumber, int headerSize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < headerSize; i++)
			out.write(0);
		if (trackNumber > 0)
			writeUInt(out, WebMConstants.MATROSKA_ID_TRACKNUMBER, trackNumber);
		byte[] data = elements.toByteArray();
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/**
	 * Writes the track elements of the video codec info after headerSize free bytes.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo info, int trackNumber, int headerSize)
	{
		ByteArrayOutputStream elements = new ByteArrayOutputStream();
		writeUInt(elements, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO);
		writeString(elements, WebMConstants.MATROSKA_ID_CODECID, WebMConstants.CODECID_VIDEO_VP8);
		if (info.getCodecConfig() != null)
			writeBytes(elements, WebMConstants.MATROSKA_ID_CODECPRIVATE, info.getCodecConfig());
		if (info.getFrameRate() > 0.0)
			writeUInt(elements, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, Math.round(WebMConstants.NANOSECONDS / info.getFrameRate()));

		ByteArrayOutputStream video = new ByteArrayOutputStream();
		writeUInt(video, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, info.getVideoWidth());
		writeUInt(video, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, info.getVideoHeight());
		// Display size is written only when both dimensions are positive, since the reader falls
		// back to pixel size otherwise.
		if (info.getDisplayWidth() > 0 && info.getDisplayHeight() > 0)
		{
			writeUInt(video, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, info.getDisplayWidth());
			writeUInt(video, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, info.getDisplayHeight());
		}
		// The Video master is written as a byte payload of its already-built children, so its size
		// is exact.
		writeBytes(elements, WebMConstants.MATROSKA_ID_TRACKVIDEO, video.toByteArray());

		return toTrack(elements, trackNumber, headerSize);
	}

	/**
	 * Writes the track elements of the audio codec info after headerSize free bytes.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio info, int trackNumber, int headerSize)
	{
		ByteArrayOutputStream elements = new ByteArrayOutputStream();
		writeUInt(elements, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO);
		writeString(elements, WebMConstants.MATROSKA_ID_CODECID, WebMConstants.CODECID_AUDIO_VORBIS);
		if (info.getCodecConfig() != null)
			writeBytes(elements, WebMConstants.MATROSKA_ID_CODECPRIVATE, info.getCodecConfig());

		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		// The sampling frequency is written as a float even though the info holds it as an
		// integer; the reader rounds it back.
		writeFloat(audio, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, info.getAudioSampleFrequency());
		writeUInt(audio, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, info.getAudioChannels());
		writeBytes(elements, WebMConstants.MATROSKA_ID_TRACKAUDIO, audio.toByteArray());

		return toTrack(elements, trackNumber, headerSize);
	}
}
