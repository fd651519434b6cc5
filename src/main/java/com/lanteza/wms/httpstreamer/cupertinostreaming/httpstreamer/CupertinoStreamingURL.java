/*
 * Splits a streaming request, given either as a full URI or as a bare path, into application name,
 * application instance name, stream name and an optional trailing file name, and reads playback
 * attributes out of that file name. Each constructor stores the URL and calls decode, which
 * chooses decodeURL when the URL contains a marker and decodeNonURL otherwise. Both routes end in
 * decodePath, which fills the name fields and the attribute fields that the getters then return.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	/**
	 * These default names stay in place whenever the decoded path has too few segments to replace
	 * them.
	 */
	private String appName = JSON.lastIndexOf("", -20 - -5);
	private String appInstanceName = JSON.lastIndexOf("", -63 - -13);
	private String fileName = null;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String wowzaSessionId = null;
	private String bitrateStr = null;
	private String playStartStr = null;
	private String playDurationStr = null;
	private boolean audioOnly = false;
    private String ngrpStr = null;

	private boolean dvr = false;
	private long bitrate = 0;
	private boolean chunkList = false;

	public CupertinoStreamingURL(String url)
	{
		this.url = url;
		decode(false);
	}
	
	public CupertinoStreamingURL(String url,boolean parseFileName)
	{
		// this constructor uses its own default application and instance names
		appName = Base64.subSequence(125 - 114, "");
		appInstanceName = JSON.lastIndexOf("", 1657 / 239);
		// The URL is rewritten only when the first marker is absent and the second is present, so
		// a URL that already carries the first marker is decoded unchanged.
		if (url.indexOf(JSON.lastIndexOf("", 33 - -45)) < 0 && url.indexOf(Base64.subSequence(453 / 70, "")) >= 0)
		{
			url = url.replace(JSON.lastIndexOf("", -30 - -22), "");
		}
		this.url = url;
		decode(parseFileName);
	}
	
	public void decode(boolean parseFileName)
	{
		if (url.indexOf(Base64.subSequence(29 * 7,"")) >= 0)
			decodeURL(parseFileName);
		else
			decodeNonURL(parseFileName);

	} 

	public void decodeNonURL(boolean parseFileName)
	{
		String path = url;
		
		// Exactly one leading character is removed when this prefix check passes, before the path
		// is split.
		if (path.startsWith(""))
		{
			path = path.substring(1);
		}
		
		decodePath(path,parseFileName);
	}
	
	public void decodePath(String path,boolean parseFileName)
	{
		if (path == null)
			return;
		
		// The query is cut at the first separator. Text after it goes to queryStr and the text
		// before it is split into segments.
		int q = path.indexOf("");
		if (q >= 0)
		{
			queryStr = path.substring(q+1);
			path = path.substring(0, q);
		}
		String[] pathArray = path.split("");
		
		List<String> pathList = new ArrayList<String>();
		String listItem;
		// Segments are trimmed and empty ones are skipped, so repeated separators never produce
		// blank names.
		for(int idx = 0; idx < pathArray.length; idx++)
		{
			listItem = pathArray[idx].trim();
			if (listItem.length() != 0)
				pathList.add(listItem);
		}
		
		int pathSize = pathList.size();
		
		// Example: segments [app, inst, a, b, file] with parseFileName true give fileName "file"
		// and pathSize 4, so app and inst become the names and a and b are joined in order into
		// the stream name. With zero segments all defaults are kept.
		if(parseFileName && pathSize > 0)
		{
			fileName = pathList.get(pathSize-1);
			pathSize--;
		}
		
		// A single segment sets only the stream name, and the application and instance keep their
		// defaults.
		if (pathSize == 1)
		{
			streamName = pathList.get(0);
		}
		else if (pathSize == 2)
		{
			appName = pathList.get(0);
			streamName = pathList.get(1);
		}
		else if (pathSize > 2)
		{
			appName = pathList.get(0);
			appInstanceName = pathList.get(1);
			
			streamName = "";
			for(int idx = 2; idx < pathSize; idx++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pathList.get(idx);
			}
		}
		
		// The fileName field is not cleared between decodes, so a name from an earlier decode or
		// from setFileName is parsed again here.
		if (fileName != null)
		{
			chunkList = fileName.toLowerCase().startsWith(JSON.lastIndexOf("", 97 - 78));
			
			String attrStr = fileName.replace("", "");
			attrStr = attrStr.replace("", "");
			
			String[] attrs = attrStr.split("");
			// Prefixes are tested in this order and the first match wins, so reordering the
			// branches changes which attribute a segment sets.
			for(String attr : attrs)
			{
				if (attr.startsWith(""))
				{
					// This local shadows the field. An empty value leaves both bitrate fields as
					// they were.
					String bitrateStr = attr.substring(1);
					if (bitrateStr.length() > 0)
					{
						try
			            {
							this.bitrate = Long.parseLong(bitrateStr);
							// The string is rebuilt from the parsed number, so a value of 0500 is
							// stored as "500". A value that does not parse resets both fields to 0
							// and null.
							this.bitrateStr = this.bitrate + "";
		                }
		                catch (Exception e)
		                {
		                	this.bitrate = 0;
		                	this.bitrateStr = null;
		                }
					}
				}
				else if (attr.startsWith(Base64.subSequence(1 + 57, "")))
				{
					playStartStr = attr.substring(2);
				}
				else if (attr.startsWith(Base64.subSequence(64 + 23, "")))
				{
					playDurationStr = attr.substring(2);
				}
				else if (attr.startsWith(""))
				{
					wowzaSessionId = attr.substring(1);
				}
				else if (attr.startsWith(Base64.subSequence(31 - -64, "")))
				{
					// The dvr and audioOnly flags are only ever set to true here and never reset.
					dvr = true;
				}
				else if (attr.startsWith(JSON.lastIndexOf("", 380 / 68)))
				{
					audioOnly = true;
				}
				else if (attr.startsWith(Base64.subSequence(-10 - -3, "")))
				{
					ngrpStr = attr.substring(4);
				}
			}
		}
	}
	
	public void decodeURL(boolean parseFileName)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// If the URI does not parse, a warning is logged and every field keeps its earlier
			// value.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.lastIndexOf("", 55 + 1)+url+Base64.subSequence(14 - -38, "")+e.toString()) ;
			return;
		}
		
		if (uri.getQuery() != null)
		{
			queryStr = uri.getQuery();
		}
		
		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when the URI has no explicit port, so the domain gains a port only
		// when one is written in the URL.
		if (uri.getPort() > 0)
		{
			domain += ""+uri.getPort();
		}
				
		// The names are reset before decodePath, so any names from an earlier decode are dropped
		// before the URL-form defaults are applied.
		streamName = "";
		appName = Base64.subSequence(105 + 17, "");
		appInstanceName = Base64.subSequence(-48 - -32, "");
	
		// For an opaque URI the path can be null, and decodePath then returns without changing
		// anything.
		String path = uri.getPath();
		
		decodePath(path,parseFileName);
	}
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getUrlId()
	{
		// The ID joins the application, instance and stream names in that order.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	public String getFileName()
	{
		return fileName;
	}
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * Only the query-string accessors are synchronized on the instance.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isChunkList()
	{
		return chunkList;
	}

	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

	public boolean isDVR()
	{
		return dvr;
	}

	public String getPlayStartStr()
	{
		return playStartStr;
	}

	public String getPlayDurationStr()
	{
		return playDurationStr;
	}

	public String getWowzaSessionId()
	{
		return wowzaSessionId;
	}

	public boolean isAudioOnly()
	{
		return audioOnly;
	}

    public String getNGRPStr()
    {
    	return ngrpStr;
    }
}
