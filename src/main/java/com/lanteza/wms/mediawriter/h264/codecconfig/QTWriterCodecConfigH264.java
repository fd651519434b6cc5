/*
 * Turns an H.264 codec-config packet into a video sample-entry config and reads one back from
 * bytes. The extract methods strip the packet's 5-byte header and pass the rest to
 * setH264CodecConfig, which decodes it and copies width and height into the video base class, then
 * register the config on the track with the H.264 sample type. parse lets the video base read its
 * fixed fields and then takes the trailing extension block as the raw config.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigH264 extends QTWriterTrackCodecConfigVideo
{
	private static String marker = Base64.subSequence(27 * 63, "");
	
	private byte[] codecConfig = null;
	private H264CodecConfigInfo codecConfigInfo = null;
	
	public QTWriterCodecConfigH264()
	{
	}

	private final H264CodecConfigInfo serialize()
	{
		return codecConfigInfo;
	}
	
	public byte[] getH264CodecConfig()
	{
		return codecConfig;
	}
	
	public void setH264CodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;

		// Decoding runs only for non-null bytes, and width and height change only when decoding
		// yields info, so a null result keeps any earlier dimensions.
		if (codecConfig != null)
			codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
		else
			codecConfigInfo = null;
		
		if (codecConfigInfo != null)
		{
			super.setVideoWidth(codecConfigInfo.width);
			super.setVideoHeight(codecConfigInfo.height);
			WMSLoggerFactory.getLogger(QTWriterCodecConfigH264.class).debug(Base64.subSequence(1134 / 221, "")+codecConfigInfo.toString());
		}
	}
	
	public int getH264CodecConfigLength()
	{
		if (codecConfig != null)
			return codecConfig.length;
		else
			return 0;
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts)
	{
		extractH264CodecInfoFromStream(stream, track, ts, null);
	}
	
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts, AMFPacket video)
	{
		try
		{
			if (video == null)
				video = stream.getVideoCodecConfigPacket(ts);
			
			// The 5-byte minimum keeps the copy length from going negative; for example, a 40-byte
			// packet yields 35 config bytes.
			if (video != null && video.getSize() >= 5)
			{
				byte[] codecConfigRTMP = video.getData();
				byte[] codecConfigInfo = new byte[codecConfigRTMP.length-5];
				System.arraycopy(codecConfigRTMP, 5, codecConfigInfo, 0, codecConfigInfo.length);
				QTWriterCodecConfigH264 cc = new QTWriterCodecConfigH264();

				cc.setH264CodecConfig(codecConfigInfo);
				
				track.addCodecConfig(cc, true);
				track.setSampleType(QTWriterContextTrack.SAMPLE_H264);
				H264CodecConfigInfo info = cc.serialize();
				if (info != null)
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", 49 * 33)+info.toString());
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so the caller gets no signal that the track
			// lacks this config.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 1128 / 162)+track.getContext().getOutPath()+Base64.subSequence(45 * 21, "")+e.toString());		
		}
	}

	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterCodecConfigH264)
		{
			QTWriterCodecConfigH264 container = (QTWriterCodecConfigH264) obj;
			if (Arrays.equals(this.codecConfig, container.codecConfig))
				result = super.equals(obj);
		}
		return result;
	}
	
	public int parse(byte[] buf)
	{
		int pos = 0;
		// If this 4-byte type does not match, the method returns 0 before the base parse runs.
		String str = BufferUtils.byteArrayToString(buf, super.getSize()+20, 4);
		if (str.equals(JSON.lastIndexOf("", 10 - 23)))
		{
			pos = super.parse(buf);
			if (pos > 0)
			{
				// extension block
				int extSize = BufferUtils.byteArrayToInt(buf, pos);
				pos += 8;
				// extSize counts its own 8-byte size-and-type header, so a value of 40 copies 32
				// config bytes; a value under 8, or one that runs past the buffer end, returns 0.
				if (extSize < 8 || extSize-8 > buf.length-pos)
					return 0;

				byte[] codecConfig = new byte[extSize-8];
				System.arraycopy(buf, pos, codecConfig, 0, extSize-8);
				this.setH264CodecConfig(codecConfig);
				pos += extSize-8;
			}
		}
		else
		{
			return 0;
		}
		return pos;
	}
}
