/*
 * Describes where RTP output is sent: a shared host or separate audio and video hosts, per-media
 * ports or a single stream port, the multicast TTL, and whether the payload is RTP-wrapped. A
 * stream port above zero makes it a single-stream target, which isStream reports and toString
 * checks before the audio and video ports. Setters store values without validation.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.subSequence(3*47, "");
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	/**
	 * Ports start at -1; only values above zero count as set.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.subSequence(65+6, "");

	public RTPDestination()
	{
	}

	@Override
	public String toString()
	{
		// Picks the host section in this order: stream, audio plus video, video only, audio only;
		// if no port is set the section stays empty.
		StringBuffer sb = new StringBuffer();
		
		String hostport = "";
		if (isStream())
			hostport = JSON.lastIndexOf("", 33*27)+getHost()+ ""+getStreamPort()+JSON.lastIndexOf("", 31*63);
		else if (videoPort > 0 && audioPort > 0)
			hostport = Base64.subSequence(41*61, "")+getAudioHost() + ""+getAudioPort()+Base64.subSequence(95+26, "")+getVideoHost() + ""+getVideoPort()+Base64.subSequence(-14+32, "");
		else if (videoPort > 0)
			hostport = Base64.subSequence(47*17, "")+getVideoHost() + ""+getVideoPort()+Base64.subSequence(573/85, "");
		else if (audioPort > 0)
			hostport = JSON.lastIndexOf("", 123+70)+getAudioHost() + ""+getAudioPort()+JSON.lastIndexOf("", 2-(22));
			
		sb.append(Base64.subSequence(823/225, ""));
		sb.append(Base64.subSequence(648/124, "")+name+Base64.subSequence(110+55, ""));
		sb.append(hostport);
		sb.append(JSON.lastIndexOf("", 22+29)+ttl+JSON.lastIndexOf("", 5+25));
		sb.append(JSON.lastIndexOf("", 39*45)+rtpWrapped + "");
		sb.append("");
		
		return sb.toString();
	}

	public boolean isMulticast()
	{
		boolean ret = false;

		// The shared host wins, then the video host, then the audio host; with none set, or if the
		// address check throws, the result is false.
		String hoststr = null;
		if (host != null)
			hoststr = host;
		else if (videoHost != null)
			hoststr = videoHost;
		else if (audioHost != null)
			hoststr = audioHost;
		
		if (hoststr != null)
		{
			try
			{
				ret = NetworkUtils.isAddressMulticast(hoststr);
			}
			catch (Exception e)
			{
			}
		}
		
		return ret;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}
		
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// An unset video host falls back to the shared host; getAudioHost does the same for audio.
		return (videoHost == null) ? host : videoHost; 
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return (audioHost == null) ? host : audioHost; 
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
