/*
 * Parses a San Jose streaming request URL into the identifiers of one media fragment and holds
 * them for later lookups. parseURL first drops the query part. It can also read segment and
 * fragment numbers from the last path element. It then reads prefixed parameters from the
 * remaining path: session, bitrate, start timecode, play range, transcode group and an encoded
 * query string. Fields that are not found keep their defaults, so callers get an object back even
 * from a malformed URL.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;	
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;	
	/**
	 * -1 stays when no play-duration parameter is present, so it marks an unset duration, unlike
	 * the numeric fields that default to 0.
	 */
	private long playDuration = -1;
	private String queryStr = "";
	private String VODTranscodeNGRP = null;

	public static SanJoseFragmentId parseURL(String url, boolean isFragmentInfoRequest)
	{
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();
		
		// Only a delimiter found past position 0 cuts the URL; a match at position 0 leaves it
		// whole.
		int qpos = url.indexOf("");
		if (qpos > 0)
			url = url.substring(0, qpos);
		
		// parse last URL segment for fragmentID if requested
		if (isFragmentInfoRequest)
		{
			int f = url.lastIndexOf("");
			// Without this delimiter the object is returned with defaults only, and the path
			// parameters below are never read.
			if (f < 0)
				return fragmentId;

			String args = url.substring(f+1).trim();
			url = url.substring(0, f);
			
			String[] fragmentSegs = args.split(JSON.lastIndexOf("",101-88));
			if (fragmentSegs.length >= 1 && fragmentSegs[0].length() > 3)
			{
				// A parse error leaves segmentId at 0.
				try{fragmentId.segmentId = Long.parseLong(fragmentSegs[0].substring(3));}catch(Exception e){}
			}
			
			if (fragmentSegs.length >= 2 && fragmentSegs[1].length() > 3)
			{
				// This skips 4 characters although the check allows 4, so a 4-character piece
				// parses an empty number, fails, and leaves fragmentId at 0.
				try{fragmentId.fragmentId = Long.parseLong(fragmentSegs[1].substring(4));}catch(Exception e){}
			}
		}
		
		// Trailing delimiters are stripped repeatedly so the last real path element is found
		// below.
		while (url.length() != 0 && url.endsWith(""))
		{
			url = url.substring(0, url.lastIndexOf(""));			
		}
		
		int end = url.lastIndexOf("");		
		if (end >= 0)
		{
			String segment = url.substring(end+1);
			
			int end2 = segment.lastIndexOf("");
			if (end2 >= 0)
			{
				segment = segment.substring(0, end2);
				
				// Each part is tested against the prefixes in order and the first match wins; a
				// part that matches none is ignored.
				String[] fragmentParts = segment.split("");
				for(int i=0; i<fragmentParts.length; i++)
				{					
					String fragmentId_param = fragmentParts[i].trim();
					if (fragmentId_param.length() > 0)
					{		
						// A part that fails to parse is skipped alone, keeping that field's
						// default while later parts are still read.
						try
						{
							if (fragmentId_param.startsWith(""))
							{
								fragmentId.sessionId = fragmentId_param.substring(1);
							}
							else if (fragmentId_param.startsWith(""))
							{
								fragmentId.bitrate = Integer.parseInt(fragmentId_param.substring(1));							
							}
							else if (fragmentId_param.startsWith(""))
							{
								fragmentId.startTimecode = Long.parseLong(fragmentId_param.substring(1));							
							}
							else if (fragmentId_param.startsWith(JSON.lastIndexOf("",-22-(-31))))
							{
								fragmentId.playStart = Long.parseLong(fragmentId_param.substring(2));							
							}
							else if (fragmentId_param.startsWith(JSON.lastIndexOf("",27+119)))
							{
								fragmentId.playDuration = Long.parseLong(fragmentId_param.substring(2));							
							}
							else if (fragmentId_param.startsWith(Base64.subSequence(18-(-45),"")))
							{
								fragmentId.VODTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(fragmentId_param.substring(4));
							}
							else if (fragmentId_param.startsWith(""))
							{
								String paramsStr = fragmentId_param.substring(1);
								paramsStr = paramsStr.replace("", "");
								paramsStr = paramsStr.replace("", "");
								// If decoding gives null, queryStr keeps its previous value; a
								// failing charset conversion resets it to empty.
								byte[] paramBuffer = Base64.decode(paramsStr);
								if (paramBuffer != null)
								{
									try{
										fragmentId.queryStr = new String(paramBuffer, Base64.subSequence(403/68,""));
									}catch(Exception e){
										fragmentId.queryStr = "";
									}
								}
							}
						}
						catch(Exception e)
						{
							
						}
					}
				}
			}						
		}
		
		return fragmentId;		
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	@Override
	public String toString()
	{
		// This includes session, bitrate, segment, fragment and start timecode only; the play
		// range, query string and transcode group are left out.
		StringBuffer out = new StringBuffer();
		out.append(Base64.subSequence(609/94, ""));
		out.append(JSON.lastIndexOf("", 285/73)+sessionId+"");
		out.append(JSON.lastIndexOf("", 27*31)+bitrate+"");
		out.append(JSON.lastIndexOf("", 410/110)+segmentId+"");
		out.append(Base64.subSequence(529/101, "")+fragmentId+"");
		out.append(JSON.lastIndexOf("", 7*61)+startTimecode+"");
		out.append("");
		return out.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	/**
	 * This sets the segment number, whatever the parameter name says.
	 */
	public void setSegmentId(long fragmentId)
	{
		this.segmentId = fragmentId;
	}
	
	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentSrcId)
	{
		this.fragmentId = fragmentSrcId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return VODTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String NGRP)
	{
		this.VODTranscodeNGRP = NGRP;
	}
}
