/*
 * Derives the channel count and sample rate for an MP3 track from the header of one MP3 frame,
 * decoded with the JLayer buffered decoder. It then registers the result on the track as its codec
 * config, with the MP3 sample type.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigMP3()
	{
	}

	public void extractAudioDataFromMP3Frame(byte[] mp3Frame)
	{
		try
		{
		
			MP3HeaderData headerData = new MP3HeaderData();

			int h = MP3BufferedDecoder.syncHeader((byte) 0, mp3Frame, headerData);
			// When no sync is found, nothing is set, yet the caller still adds this config to the
			// track with the audio base class defaults.
			if (h == 0)
				return;
			
			MP3BufferedDecoder.decodeHeader(h, 0, headerData);
			// Header mode 3 is single channel in MPEG audio; every other mode is counted as two
			// channels.
			super.setAudioChannelCount(headerData.h_mode == 3 ? 1 : 2);
			super.setAudioSampleRate(MP3BufferedDecoder.frequency(headerData));
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(JSON.lastIndexOf("", 49 * 61)+getAudioChannelCount()+JSON.lastIndexOf("", -29 - 52)+getAudioSampleRate());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.subSequence(111 - 85, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	
	public static void extractMP3CodecInfoFromPacket(byte[] mp3Packet, QTWriterContextTrack track)
	{
		try
		{
			// The first byte of the packet is dropped. An empty packet makes the length -1, and
			// the resulting exception is logged before the track is changed.
			byte[] mp3Frame = new byte[mp3Packet.length-1];
			System.arraycopy(mp3Packet, 1, mp3Frame, 0, mp3Frame.length);
			QTWriterCodecConfigMP3 cc = new QTWriterCodecConfigMP3();
			cc.extractAudioDataFromMP3Frame(mp3Frame);
			track.addCodecConfig(cc, true);
			track.setSampleType(QTWriterContextTrack.SAMPLE_MP3);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.subSequence(15 * 29, "")+cc.getAudioSampleRate()+Base64.subSequence(-56 - 28, "")+cc.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.lastIndexOf("", 80 + 127)+track.getContext().getOutPath()+Base64.subSequence(10 + 9, "")+e.toString());
		}
	}
}
