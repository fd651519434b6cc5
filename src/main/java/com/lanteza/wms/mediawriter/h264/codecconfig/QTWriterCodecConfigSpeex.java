/*
 * Marks an audio track as Speex, with one channel at 16000 Hz when the frame passes SpeexUtils
 * validation. The channel count and sample rate are fixed values, not read from the frame.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigSpeex()
	{
	}

	public void extractAudioDataFromSpeexFrame(byte[] speexFrame)
	{
		try
		{
			// An invalid frame sets nothing, yet extractSpeexCodecInfoFromPacket still adds the
			// config with the audio base defaults.
			if (SpeexUtils.validatePacket(speexFrame, 0, speexFrame.length))
			{
				super.setAudioChannelCount(1);
				super.setAudioSampleRate(16000);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.lastIndexOf("", -19 - -40)+getAudioChannelCount()+JSON.lastIndexOf("", 56 - 38)+getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(Base64.subSequence(96 + 18, "")+e.toString());
			e.printStackTrace();
		}
	}

	public static void extractSpeexCodecInfoFromPacket(byte[] speexPacket, QTWriterContextTrack track)
	{
		try
		{
			// Skips the packet's leading byte; a zero-length packet gives a negative array size,
			// which is caught and logged before the track is touched.
			byte[] speexFrame = new byte[speexPacket.length-1];
			System.arraycopy(speexPacket, 1, speexFrame, 0, speexFrame.length);
			QTWriterCodecConfigSpeex cc = new QTWriterCodecConfigSpeex();
			cc.extractAudioDataFromSpeexFrame(speexFrame);
			track.addCodecConfig(cc, true);
			track.setSampleType(QTWriterContextTrack.SAMPLE_SPEEX);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(731 / 167, "")+cc.getAudioSampleRate()+Base64.subSequence(1453 / 252, "")+cc.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 251 / 39)+track.getContext().getOutPath()+JSON.lastIndexOf("", 19 - 8)+e.toString());
		}
	}
}
