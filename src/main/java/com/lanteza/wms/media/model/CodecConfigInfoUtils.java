package com.lanteza.wms.media.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * Decodes the codec config of a video track: codec 7 is H.264 (AVCDecoderConfigurationRecord),
	 * 10 is MPEG-4 Part 2 and 11 is MPEG-2 (the configuration headers).
	 * @return the decoded info or null if the codec has no decoder or the data can not be read
	 */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodecId, byte[] codecConfig)
	{
		// A missing or empty config returns null before any decoder runs, so the decoders never
		// see a zero-length array.
		if (codecConfig == null || codecConfig.length == 0)
			return null;

		ICodecConfigInfoVideo info = null;
		try
		{
			// Codec ids other than 7, 10 and 11 fall through the switch and leave info null.
			switch (videoCodecId)
			{
			case 7:
				info = H264Utils.decodeAVCC(codecConfig, 0);
				break;
			case 10:
				info = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case 11:
				info = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			}
		}
		catch (Exception e)
		{
			// Decoder exceptions are logged as a warning and turned into a null result instead of
			// propagating to the caller.
			WMSLoggerFactory.getLogger(CodecConfigInfoUtils.class).warn("CodecConfigInfoUtils.parseCodecConfigInfoVideo: " + e.toString());
			info = null;
		}

		return info;
	}
}
