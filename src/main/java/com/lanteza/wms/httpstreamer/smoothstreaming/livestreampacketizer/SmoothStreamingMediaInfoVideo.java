package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	// VideoBitrate The bitrate of the video stream in bits per second.
	private int videoBitrate = -1;
	
	// VideoWidth The width of each decoded frame in the video stream in pixels.
	private int videoWidth = -1;
	
	// VideoHeight The height of each decoded frame in the video stream in pixels.
	private int videoHeight = -1;
	
	// VideoTrackDuration The duration of the fragment expressed in the time scale of the track.
	private long videoTrackDuration = 0;
	
	// VideoFourCC The FOURCC value.
	private String videoFourCC = "";
	
	// VideoCodecPrivateData The codec private data associated with the video stream, typically the sequence header.
	private byte[] videoCodecPrivateData = null;
	
	// DisplayWidth The width of the video when it is to be displayed.
	private int displayWidth = -1;
	
	// DisplayHeight The height of the video when it is to be displayed.
	private int displayHeight = -1;

	public static SmoothStreamingMediaInfoVideo deserialize(byte[] data, int offset, int len)
	{
		SmoothStreamingMediaInfoVideo mi = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, len);
			DataInputStream dis = new DataInputStream(bais);
			
			byte smiVersion = dis.readByte();
	
			mi.videoBitrate = dis.readInt();
			mi.videoWidth = dis.readInt();
			mi.videoHeight = dis.readInt();
			mi.displayWidth = mi.videoWidth;
			mi.displayHeight = mi.videoHeight;
	
			mi.videoTrackDuration = dis.readLong();
			mi.videoFourCC = dis.readUTF();
			
			short blobLen = dis.readShort();
			if (blobLen > 0)
			{
				mi.videoCodecPrivateData = new byte[blobLen];
				dis.read(mi.videoCodecPrivateData);
			}
			
			// display size is only present from version 2 on
			if (smiVersion > 1)
			{
				mi.displayWidth = dis.readInt();
	    				mi.displayHeight = dis.readInt();
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.subSequence(7 + 26, "")+e.toString());
		}

		return mi;
		
	}
	
	public byte[] serialize()
	{
		byte[] data = null;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
				dos.writeByte(2);
				dos.writeInt(videoBitrate);
				dos.writeInt(videoWidth);
				dos.writeInt(videoHeight);
				dos.writeLong(videoTrackDuration);
				dos.writeUTF(videoFourCC == null?"":videoFourCC);
			if (videoCodecPrivateData != null)
			{
				dos.writeShort((short)videoCodecPrivateData.length);
				dos.write(videoCodecPrivateData);
			}
			else
				dos.writeShort(0);
	    		
				dos.writeInt(displayWidth);
				dos.writeInt(displayHeight);
				
				data = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.subSequence(225 / 48, "")+e.toString());
		}
		
		return data;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public String getVideoFourCC()
	{
		return videoFourCC;
	}
	
	public void setVideoFourCC(String videoFourCC)
	{
		this.videoFourCC = videoFourCC;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public long getVideoTrackDuration()
	{
		return videoTrackDuration;
	}
	
	public void setVideoTrackDuration(long videoTrackDuration)
	{
		this.videoTrackDuration = videoTrackDuration;
	}
	
	public byte[] getVideoCodecPrivateData()
	{
		return videoCodecPrivateData;
	}
	
	public void setVideoCodecPrivateData(byte[] videoCodecPrivateData)
	{
		this.videoCodecPrivateData = videoCodecPrivateData;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	
}
