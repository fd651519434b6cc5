package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Arrays;

public class QTWriterCodecConfigAAC extends QTWriterTrackCodecConfigAudio
{
	private static int baseSize = 27;
	
	private int esdsVersion = 0;
	private String codecName = JSON.lastIndexOf("", 82 - 20);
	private byte[] codecConfig = null;
	private AACFrame codecConfigInfo = null;
	
	
	private short sizeField = 0;
	private byte esFlags = 0;
	private byte objectTypeIndication = 0x40;
	private byte streamType = 0x15;
	private int bufferSizeDB = 0;
	private int maxBitrate = 0;
	private int avgBitrate = 0;
	private byte profileLevel = 2;
	
	public QTWriterCodecConfigAAC()
	{
	}
	
	public AACFrame getAACCodecConfigInfo()
	{
		return codecConfigInfo;
	}
	
	public byte[] getAACCodecConfig()
	{
		return codecConfig;
	}
	
	public void setAACCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
		
		if (codecConfig != null)
			codecConfigInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		else
			codecConfigInfo = null;

		if (codecConfigInfo != null)
		{
			super.setAudioChannelCount(codecConfigInfo.getChannels());
			super.setAudioSampleRate(codecConfigInfo.getSampleRate());
			WMSLoggerFactory.getLogger(QTWriterCodecConfigAAC.class).debug(JSON.lastIndexOf("", 53 * 3)+codecConfigInfo.toString());
		}
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts)
	{
		extractAACCodecInfoFromStream(stream, track, ts, null);
	}
	
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long ts, AMFPacket audio)
	{
		try
		{
			if (audio == null)
				audio = stream.getAudioCodecConfigPacket(ts);
			
			if (audio != null && audio.getSize() >= 4)
			{
				byte[] codecConfigRTMP = audio.getData();
				byte[] codecConfigInfo = new byte[codecConfigRTMP.length-2];
				System.arraycopy(codecConfigRTMP, 2, codecConfigInfo, 0, codecConfigInfo.length);
				QTWriterCodecConfigAAC cc = new QTWriterCodecConfigAAC();
				cc.setAACCodecConfig(codecConfigInfo);
				track.addCodecConfig(cc, true);
				track.setSampleType(QTWriterContextTrack.SAMPLE_AAC);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.lastIndexOf("", -62 - -42)+cc.getAudioSampleRate()+Base64.subSequence(12 - -37, "")+cc.getAudioChannelCount());			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.subSequence(11 * 43, "")+track.getContext().getOutPath()+JSON.lastIndexOf("", 1025 / 238)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] getESDSData(int mp4TrackId)
	{
		int length = baseSize+getCodecConfigSize();
		byte b[] = new byte[length];
		int pos = 0;
		
		// VRS 4   v
		// DT  1   descriptorType 0x03
		// DL  1   descriptorLength bytes
		// ESI 2   mp4TrackId
		// ESF 1   esFlags (0x00)
		// D1T 1   decoderConfigDescriptor type (0x04)
		// D1L 1   decoderConfigDescriptor size (bytes)
		// OT  1   objectTypeIndication (0x40=mpeg4-AAC)
		// ST  1   streamType (0x15)
		// BSD 3   bufferSizeDB
		// MBR 4   maxBitrate
		// ABR 4   avgBitrate
		// D2C 1   decoderSpecificInfo type (0x05)
		// D2L 1   decoderSpecificInfo size
		// CC  n   codecConfig
		// D3C 1   sync layer config descriptor type (0x06)
		// D3L 1   sync layer config descriptor size
		// SL  1   predefined sync layer configuration (0x02)
		
		BufferUtils.intToByteArray(esdsVersion, b, pos, 4); 	pos += 4;
		b[pos++] = 0x03; 										// descriptorType
		b[pos++] = (byte) (4+length-10); 						// descriptorLength bytes 
		BufferUtils.intToByteArray(mp4TrackId, b, pos, 2); 
		pos += 2;
		b[pos++] = esFlags; 									// esFlags 
		b[pos++] = 0x04;										// decoderConfigDescriptor type
		b[pos++] = (byte) (13+getCodecConfigSize());			// decoderConfigDescriptor size (bytes)
		b[pos++] = objectTypeIndication;						// objectTypeIndication
		b[pos++] = streamType;									// streamType
		BufferUtils.intToByteArray(bufferSizeDB, b, pos, 3); 
		pos += 3;
		BufferUtils.intToByteArray(maxBitrate, b, pos, 4); 
		pos += 4;
		BufferUtils.intToByteArray(avgBitrate, b, pos, 4); 
		pos += 4;
		if (getCodecConfigSize() != 0)
		{
			b[pos++] = 0x05;									// decoderSpecificInfo type
			b[pos++] = (byte) codecConfig.length;												// decoderSpecificInfo size (bytes)
			System.arraycopy(codecConfig, 0, b, pos, codecConfig.length);						// codecConfig
			pos += codecConfig.length;
		}
		b[pos++] = 0x06;										// sync layer config descriptor type	
		b[pos++] = 0x01;										// sync layer config descriptor size
		b[pos++] = profileLevel;								// 2		
		
		return b;
	}
	
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof QTWriterCodecConfigAAC)
		{
			QTWriterCodecConfigAAC container = (QTWriterCodecConfigAAC)obj;
			boolean infoEquals = (this.codecConfigInfo == null) ? container.codecConfigInfo == null : this.codecConfigInfo.equals(container.codecConfigInfo);
			if (infoEquals && Arrays.equals(this.codecConfig, container.codecConfig))
				result = super.equals(obj);
		}
		return result;
	}
	
	public int parse(byte[] buf)
	{
		int pos = super.parse(buf);
		if (pos > 0)
		{
			// box size, not needed
			BufferUtils.byteArrayToInt(buf, pos);
			pos += 4;
			String str = BufferUtils.byteArrayToString(buf, pos, 4);
			pos += 4;
			
			if (str.equals(Base64.subSequence(29 * 63, "")))
			{
				esdsVersion = BufferUtils.byteArrayToInt(buf, pos);
				pos += 4;
				pos = parseDecoderConfig(buf, pos);
			}
			else
			{
				pos = 0;
			}
		}
		return pos;
	}
	
	private final int getCodecConfigSize()
	{
		if (codecConfig != null)
			return 2+codecConfig.length;
		else
			return 0;
	}
	
	private final int parseDecoderConfig(byte[] buf, int pos)
	{
		// VRS 4   v
		// DT  1   descriptorType 0x03
		// DL  1   descriptorLength bytes
		// ESI 2   mp4TrackId
		// ESF 1   esFlags (0x00)
		// D1T 1   decoderConfigDescriptor type (0x04)
		// D1L 1   decoderConfigDescriptor size (bytes)
		// OT  1   objectTypeIndication (0x40=mpeg4-AAC)
		// ST  1   streamType (0x15)
		// BSD 3   bufferSizeDB
		// MBR 4   maxBitrate
		// ABR 4   avgBitrate
		// D2C 1   decoderSpecificInfo type (0x05)
		// D2L 1   decoderSpecificInfo size
		// CC  n   codecConfig
		// D3C 1   sync layer config descriptor type (0x06)
		// D3L 1   sync layer config descriptor size
		// SL  1   predefined sync layer configuration (0x02)

		byte descriptorType = buf[pos++];  // 3
		byte descriptorLength = buf[pos++];
		if (descriptorType != 0x03)
			return 0;
		
		sizeField = (short) BufferUtils.byteArrayToShort(buf, pos); 
		pos += 2;
		esFlags = buf[pos++];
	
		byte decoderConfigType = buf[pos++]; // 4
		byte decoderConfigDescriptorSize = buf[pos++];
		objectTypeIndication = buf[pos++];
		streamType = buf[pos++];
		if (decoderConfigType != 0x04 || objectTypeIndication != 0x40 || streamType != 0x15)
			return 0;
		
		bufferSizeDB = BufferUtils.byteArrayToInt(buf, pos, 3);
		pos += 3;
		maxBitrate = BufferUtils.byteArrayToInt(buf, pos);
		pos += 4;
		avgBitrate = BufferUtils.byteArrayToInt(buf, pos);
		pos += 4;
		
		byte codecConfigBlockType = buf[pos++]; // 5
		byte codecConfigBlockSize = buf[pos++];
		if (codecConfigBlockType != 0x05)
			return 0;
		if (codecConfigBlockSize < 0 || codecConfigBlockSize > buf.length-pos)
			return 0;
		
		byte[] codecConfig = new byte[codecConfigBlockSize];
		System.arraycopy(buf, pos, codecConfig, 0, codecConfigBlockSize);
		this.setAACCodecConfig(codecConfig);
		pos += codecConfigBlockSize;

		byte syncLayerType = buf[pos++]; // 6
		byte syncLayerSize = buf[pos++];
		profileLevel = buf[pos++];
		
		if (syncLayerType != 0x06 || syncLayerSize != 1 || profileLevel != 2)
			return 0;

		return pos;
	}
}
