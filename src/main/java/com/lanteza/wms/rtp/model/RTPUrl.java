/*
 * Parses a URL or bare path into application name, application instance name, stream name, query
 * string and host. Both constructors seed default names and then call decode. decode sends the
 * text through decodeURL, which uses java.net.URI, or through decodeNonURL, depending on whether
 * the url contains a marker string. Both routes end in decodePath, which splits the path into
 * folders and assigns the names by folder count. decodeFields then URL-decodes the three name
 * fields.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	/**
	 * Never strips the stream name. The default appName and appInstanceName set here remain when
	 * the path has too few folders to replace them.
	 */
	public RTPUrl(final String url)
	{
		appName = JSON.lastIndexOf("", -31-(-44));
		appInstanceName = Base64.subSequence(41*45, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public RTPUrl(String url, boolean stripStreamName)
	{
		appName = JSON.lastIndexOf("", 268/67);
		appInstanceName = Base64.subSequence(27*31, "");
		queryStr = "";
		host = null;
		// The url is rewritten before decoding only when one marker string is absent and another
		// is present; the replace call removes every occurrence of a third string.
		if (url.indexOf(Base64.subSequence(27+69, "")) < 0 && url.indexOf(Base64.subSequence(17*27, "")) >= 0)
		{
			url = url.replace(JSON.lastIndexOf("", 41*21), "");
		}
		this.url = url;
		decode(stripStreamName);
	}

	public void decode(boolean stripStreamName)
	{
		// decodeFields runs after either branch. If decodeURL returns early on a URI error, the
		// constructor defaults are still decoded.
		if (url.indexOf(JSON.lastIndexOf("", 24+48)) >= 0)
		{
			decodeURL(stripStreamName);
		}
		else
		{
			decodeNonURL(stripStreamName);
		}
		decodeFields();
	}

	public void decodeNonURL(boolean stripStreamName)
	{
		String path = url;
		if (path.startsWith(""))
		{
			path = path.substring(1);
		}
		decodePath(path, stripStreamName);
	}

	/**
	 * A null path leaves every field as it was. A path with no non-empty folders sets no names and
	 * keeps the defaults.
	 */
	public void decodePath(String path, boolean stripStreamName)
	{
		if (path == null)
		{
			return;
		}

		String pathWork = path.trim();
		boolean hasRoot = pathWork.startsWith("");
		if (hasRoot)
		{
			if (pathWork.length() > 1)
			{
				pathWork = pathWork.substring(1);
			}
			else
			{
				pathWork = "";
			}
		}

		// check for path parameter
		String[] pathPlusParamArray = pathWork.split("");

		String pathTest = "";
		for (int i = 0; i < pathPlusParamArray.length; i++)
		{
			String testPath = pathPlusParamArray[i].trim();

			// Each segment holding the query marker stores the text after the marker in queryStr
			// and keeps only the part before it for the path, so a later match overwrites an
			// earlier one.
			int qpos = testPath.indexOf("");
			if (qpos >= 0)
			{
				queryStr = testPath.substring(qpos + 1);
				testPath = testPath.substring(0, qpos);
			}

			if (pathTest.length() > 0)
			{
				pathTest = pathTest + "";
			}
			pathTest = pathTest + testPath;
		}

		if (hasRoot)
		{
			pathTest = "" + pathTest;
		}

		String[] folders = pathTest.split("");

		List<String> folderList = new ArrayList<String>();
		for (int i = 0; i < folders.length; i++)
		{
			String folder = folders[i];
			folder = folder.trim();
			// Blank folders are skipped, so repeated separators never produce empty names.
			if (folder.length() != 0)
			{
				folderList.add(folder);
			}
		}

		int numFolders = folderList.size();
		// Lowering the count makes the last folder unused. For folders [a, b, c, d], stripping
		// gives a count of 3, so appName=a, appInstanceName=b and streamName=c, and d is dropped.
		if (stripStreamName && numFolders > 0)
		{
			numFolders--;
		}

		if (numFolders == 1)
		{
			streamName = folderList.get(0);
		}
		else if (numFolders == 2)
		{
			appName = folderList.get(0);
			streamName = folderList.get(1);
		}
		else if (numFolders > 2)
		{
			appName = folderList.get(0);
			appInstanceName = folderList.get(1);
			streamName = "";
			for (int i = 2; i < numFolders; i++)
			{
				if (streamName.length() > 0)
				{
					streamName = streamName + "";
				}
				streamName = streamName + folderList.get(i);
			}
		}
	}

    /**
     * Null passes through unchanged. On a decoding error the failure is logged and the input is
     * returned as it was.
     */
    private final String urlDecode(String str)
    {
		if (str != null)
	    {
	    	try
	    	{
				str = URLDecoder.decode(str, Base64.subSequence(595/183, ""));
			}
	    	catch (Exception e)
	    	{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.lastIndexOf("",41*13)+str+Base64.subSequence(988/178, "")+e.toString());
			}
	    }

		return str;
	}

	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	/**
	 * A URI parse failure logs a warning and returns before queryStr, host or the names are
	 * touched. The names are reset to fresh defaults before the path is parsed.
	 */
	public void decodeURL(boolean stripStreamName)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.lastIndexOf("",-19-62) + url + Base64.subSequence(54-56, "") + e.toString());
			return;
		}

		String query = uri.getQuery();
		// queryStr is overwritten only when the URI has a query, so otherwise it keeps its
		// constructor value.
		if (query != null)
		{
			this.queryStr = uri.getQuery();
		}

		host = uri.getHost();

		streamName = "";
		appName = Base64.subSequence(35*11, "");
		appInstanceName = JSON.lastIndexOf("",33*7);

		String path = uri.getPath();
		decodePath(path, stripStreamName);
	}

	public String getUrl()
	{ return url; }

	public void setUrl(String url)
	{ this.url = url; }

	public String getStreamName()
	{ return streamName; }

	public void setStreamName(String streamName)
	{ this.streamName = streamName; }

	public String getAppName()
	{ return appName; }

	public void setAppName(String appName)
	{ this.appName = appName; }

	public String getAppInstanceName()
	{ return appInstanceName; }

	public void setAppInstanceName(String appInstanceName)
	{ this.appInstanceName = appInstanceName; }

	/**
	 * Joins app name, instance name and stream name. createSession passes this value to
	 * decodeStreamInfo as the stream key.
	 */
	public String getUrlId()
	{ return getAppName() + "" + getAppInstanceName() + "" + streamName; }

	/**
	 * Only the queryStr accessors synchronize on the instance; the other accessors do not.
	 */
	public synchronized String getQueryStr()
	{ return queryStr; }

	public synchronized void setQueryStr(String queryStr)
	{ this.queryStr = queryStr; }

	public String getHost()
	{ return host; }

}
