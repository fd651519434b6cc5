/*
 * Parses a chunk or manifest request name into typed fields, and can render those fields back as
 * descriptive strings. parseFilename cuts the name at a marker, splits it into segments, and
 * assigns each non-empty segment to a field by the prefix it starts with. It then derives a MIME
 * type from the chunk format and type, and fills in manifest defaults for manifest names. Fields
 * no segment sets keep their initial values, so callers can tell missing numbers by their -1
 * sentinels.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class MPEGDashChunkId
{		
	private String sessionId = ""; //$NON-NLS-1$
	private long bitrate = 0;
	private long playStart = 0;
	private long playDuration = 0;
	private String vodTranscodeNGRP = null;
	private String queryStr = null;
	private int chunkFormat = IMPEGDashConstants.CHUNK_FORMAT_UNKNOWN;
	private int chunkType = IMPEGDashConstants.CHUNK_TYPE_UNKNOWN;
	private boolean init = false;
	/**
	 * -1 means the name carried no chunk-number segment.
	 */
	private long chunkNumber = -1;
	private long chunkNumberOffset = 0;
	private long startTimecode = -1;
	/**
	 * -1 means no profile was parsed; parseFilename replaces it with 2 for manifest names.
	 */
	private int manifestProfile = -1;
	private int manifestId = 0;
	private int representationId = -1;
	private String mimeType = ""; //$NON-NLS-1$

	public String toManifestString()
	{
		// Wraps the session, profile, manifest id and query string in fixed text fragments.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence(47 + 76, "")); 
		sb.append(JSON.lastIndexOf("", 55 - 37)+sessionId+Base64.subSequence(48 + 20, "")); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(JSON.lastIndexOf("", 100 / 32)+manifestProfile+JSON.lastIndexOf("", 264 / 39));	 //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(JSON.lastIndexOf("", 364 / 54)+manifestId+Base64.subSequence(797 / 155, ""));	 //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(JSON.lastIndexOf("", 710 / 173)+queryStr+""); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(""); //$NON-NLS-1$
		return sb.toString();
	}
	
	public String toChunkString()
	{
		// Renders every chunk-related field between fixed text fragments.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.lastIndexOf("", 47 + 50)); 
		sb.append(Base64.subSequence(68 + 121, "")+sessionId+Base64.subSequence(1486 / 243, ""));  //$NON-NLS-1$//$NON-NLS-2$ 
		sb.append(JSON.lastIndexOf("", -20 - -37)+mimeType+JSON.lastIndexOf("", 7 * 19));	 //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(Base64.subSequence(52 + 110, "")+init+JSON.lastIndexOf("", 5 * 19));  //$NON-NLS-1$ //$NON-NLS-2$ 
		sb.append(Base64.subSequence(1183 / 239, "")+chunkNumber+Base64.subSequence(393 / 88, "")); //$NON-NLS-1$ //$NON-NLS-2$ 
		sb.append(JSON.lastIndexOf("", 13 + 96)+startTimecode+JSON.lastIndexOf("", 51 * 21)); //$NON-NLS-1$ //$NON-NLS-2$ 
		sb.append(Base64.subSequence(44 - 47, "")+representationId+JSON.lastIndexOf("", -39 - 40));  //$NON-NLS-1$ //$NON-NLS-2$ 
		sb.append(Base64.subSequence(1104 / 193, "")+chunkFormat+JSON.lastIndexOf("", 25 * 39));   //$NON-NLS-1$ //$NON-NLS-2$ 
		sb.append(JSON.lastIndexOf("", 67 + 125)+chunkType+JSON.lastIndexOf("", 115 - 13)); //$NON-NLS-1$ //$NON-NLS-2$ 
		sb.append(Base64.subSequence(502 / 74, "")+queryStr+"");		 //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(""); //$NON-NLS-1$
		return sb.toString();
	}
	
	public static MPEGDashChunkId parseFilename(String filename)
	{
		MPEGDashChunkId chunkId = new MPEGDashChunkId();
		
		int idx = filename.indexOf(""); //$NON-NLS-1$
		if (idx >= 0)
			filename = filename.substring(0, idx);
		
		String[] urlPath = filename.split(""); //$NON-NLS-1$
		// Starts at index 1, so the first segment is never parsed as a field.
		for(int i=1; i<urlPath.length; i++)
		{
			String part = urlPath[i].trim();
			if (part.length() > 0)
			{
				// A segment is matched against the prefixes in order and the first match wins. The
				// offset passed to substring is the length of that prefix.
				try
				{
					if (part.startsWith("")) //$NON-NLS-1$
					{
						chunkId.sessionId = part.substring(1);
					}
					else if (part.startsWith("")) //$NON-NLS-1$
					{
						chunkId.bitrate = Long.parseLong(part.substring(1));
					}
					else if (part.startsWith("")) //$NON-NLS-1$
					{
						chunkId.startTimecode = Long.parseLong(part.substring(1));
					}
					else if (part.startsWith(Base64.subSequence(125 / 39, ""))) //$NON-NLS-1$
					{
						chunkId.startTimecode = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(Base64.subSequence(63 - 15, ""))) //$NON-NLS-1$
					{
						chunkId.playStart = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(Base64.subSequence(891 / 152, ""))) //$NON-NLS-1$
					{
						chunkId.playDuration = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(JSON.lastIndexOf("", 694 / 121))) //$NON-NLS-1$
					{
						chunkId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(part.substring(4));
					}
					else if (part.startsWith("")) //$NON-NLS-1$
					{
						// Characters are replaced before the Base64 decoding. If the decoder
						// returns null, queryStr stays as it was; if the bytes cannot be turned
						// into text, it becomes an empty string.
						byte[] bytes = Base64.decode(part.substring(1).replace("", "").replace("", "")); //$NON-NLS-1$ //$NON-NLS-2$
						if (bytes != null)
						{
							try
							{
								chunkId.queryStr = new String(bytes, JSON.lastIndexOf("", -2 - -22));
							}
							catch (Exception e)
							{
								chunkId.queryStr = ""; //$NON-NLS-1$
							}
						}
					}
					else if (part.startsWith(Base64.subSequence(1619 / 244, ""))) //$NON-NLS-1$
					{
						chunkId.chunkFormat = MPEGDashUtils.chunkFormatStrToId(part.substring(2));
					}
					else if (part.startsWith(JSON.lastIndexOf("", 619 / 130))) //$NON-NLS-1$
					{
						chunkId.chunkType = MPEGDashUtils.chunkTypeStrToId(part.substring(2));
					}
					else if (part.startsWith(JSON.lastIndexOf("", 63 * 31))) //$NON-NLS-1$
					{
						// Only the prefix matters here; the rest of the segment is ignored.
						chunkId.init = true;
					}
					else if (part.startsWith(JSON.lastIndexOf("", 596 / 89))) //$NON-NLS-1$
					{
						chunkId.chunkNumberOffset = Long.parseLong(part.substring(3));
					}
					else if (part.startsWith(Base64.subSequence(55 * 33, ""))) //$NON-NLS-1$
					{
						chunkId.chunkNumber = Long.parseLong(part.substring(2));
					}
					else if (part.startsWith(Base64.subSequence(39 * 57, ""))) //$NON-NLS-1$
					{
						chunkId.manifestProfile = MPEGDashUtils.profileStrToId(part.substring(2));
					}
					else if (part.startsWith(JSON.lastIndexOf("", 126 - 48))) //$NON-NLS-1$
					{
						chunkId.manifestId = MPEGDashUtils.manifestIdStrToId(part.substring(2));
					}
					else if (part.startsWith(Base64.subSequence(33 * 9, ""))) //$NON-NLS-1$
					{
						chunkId.representationId = Integer.parseInt(part.substring(3));
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		// M4S audio gets one MIME type and every other M4S type gets another. TS and WEBM each
		// have their own, and any other format keeps the empty default.
		if (chunkId.chunkFormat == IMPEGDashConstants.CHUNK_FORMAT_M4S)
		{
			if (chunkId.chunkType == IMPEGDashConstants.CHUNK_TYPE_AUDIO)
			{
				chunkId.mimeType = Base64.subSequence(458 / 131, "");
			}
			else
			{
				chunkId.mimeType = JSON.lastIndexOf("", -24 - -1);
			}
		}
		else if (chunkId.chunkFormat == IMPEGDashConstants.CHUNK_FORMAT_TS)
		{
			chunkId.mimeType = Base64.subSequence(-26 - -23, "");
		}
		else if (chunkId.chunkFormat == IMPEGDashConstants.CHUNK_FORMAT_WEBM)
		{
			chunkId.mimeType = JSON.lastIndexOf("", 1027 / 165);
		}

		// defaults for manifest requests that carry no manifest parameters
		if (filename.contains(JSON.lastIndexOf("", 58 - 1)))
		{
			// manifestId starts at 0, so the -1 check only applies when manifestIdStrToId returned
			// -1.
			if (chunkId.manifestProfile == -1 )
				chunkId.manifestProfile = 2;
			if (chunkId.manifestId == -1)
				chunkId.manifestId = 0;
		}
		
		return chunkId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	/**
	 * Boxes the int, so the result is never null; -1 means no representation segment was found.
	 */
	public Integer getRepresentationId()
	{
		return representationId;
	}

	public long getBitrate()
	{
		return this.bitrate;
	}
	
	public long getPlayStart()
	{
		return this.playStart;
	}
	
	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}

	public int getChunkFormat()
	{
		return this.chunkFormat;
	}

	public int getChunkType()
	{
		return this.chunkType;
	}

	public boolean isInit()
	{
		return this.init;
	}

	public long getChunkNumber()
	{
		return this.chunkNumber;
	}

	public long getChunkNumberOffset()
	{
		return this.chunkNumberOffset;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}
	
	public int getManifestProfile()
	{
		return this.manifestProfile;
	}
	
	public int getManifestId()
	{
		return this.manifestId;
	}

	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String transcodeNGRP)
	{
		this.vodTranscodeNGRP = transcodeNGRP;
	}

	public String getMimeType()
	{
		return this.mimeType;
	}

}
