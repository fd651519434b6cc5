package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/*
 * DirectStreamingURL
 * Class that manages the streaming URL mapping to stream name and other related
 * properties in a request.
 */
public class DirectStreamingURL {
	private String url = null;
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;
	private String streamName = "";

	public DirectStreamingURL(String urlStr) {
		queryStr = "";
		host = null;
		domain = null;
		appName = Base64.subSequence(47 * 31, "");
		appInstanceName = JSON.lastIndexOf("", 858 / 246);
		url = urlStr;
		decode(false);
	}

	public DirectStreamingURL(String urlStr, boolean hintAsFilePath) {
		queryStr = "";
		host = null;
		domain = null;
		appName = Base64.subSequence(656 / 171, "");
		appInstanceName = JSON.lastIndexOf("", 2 + 108);
		
		if (urlStr.indexOf(Base64.subSequence(50 + 43, "")) < 0 && urlStr.indexOf(Base64.subSequence(653 / 214, "")) >= 0)
			urlStr = urlStr.replace(JSON.lastIndexOf("", -5 - 54), "");
		url = urlStr;
		decode(hintAsFilePath);
	}
	
	public void decode(boolean hintAsFilePath) {
		if (url.indexOf(Base64.subSequence(298 / 59, "")) >= 0)
			this.decodeURL(hintAsFilePath);
		else
			this.decodeNonURL(hintAsFilePath);		
	}
	
	public void decodeNonURL(boolean hintAsFilePath) {
		String inpath = url;

		if (inpath.startsWith(""))
			inpath = inpath.substring(1);
	
		decodePath(inpath, hintAsFilePath);		
	}
	
	public void decodePath(String inpath, boolean hintAsFilePath) {
		if (inpath == null)
			return;
			
		int p=inpath.indexOf("");
		if (p>=0) {
			queryStr = inpath.substring(p+1);
			inpath = inpath.substring(0,p);
		}
		
		String[] elementStrs = inpath.split("");
		List<String> elements = new ArrayList<String>();
		int idx;
		for(idx=0;idx<elementStrs.length;idx++) {
			String elementStr = elementStrs[idx].trim();
			if (elementStr.length() != 0)
				elements.add(elementStr);
		}
		
		// the last element is ignored when the path points to a file
		idx = elements.size();
		if (hintAsFilePath && idx > 0)
			idx--;

		if (idx == 1) {
			// {stream}
			streamName = elements.get(0);
		} else if (idx == 2) {
			// {app}/{stream}
			appName = elements.get(0);
			streamName = elements.get(1);
		} else if (idx > 2) {
			// {app}/{appInstance}/{stream}
			appName = elements.get(0);
			appInstanceName = elements.get(1);
			
			streamName = "";
			for(int i=2;i<idx;i++) {
				if(streamName.length() > 0) {
					streamName += "";
				}
				streamName += elements.get(i);
			}		
		}			
	}
	
	public void decodeURL(boolean hintAsFilePath) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.lastIndexOf("", 1452 / 231)+url+Base64.subSequence(91 - 31, "")+e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		if(uri.getPort() > 0)
			domain += "" + uri.getPort();

		streamName = "";
		appName = JSON.lastIndexOf("", 49 - -20);
		appInstanceName = JSON.lastIndexOf("", 27 * 15);
		decodePath(uri.getPath(), hintAsFilePath);
	}

	/**
	 * Get the URL for this URL decoder.
	 * @return the URL for this URL decoder.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Set the URL for this URL decoder.
	 * @param url the URL for this URL decoder.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Get the stream name from the url for this URL decoder.
	 * @return the stream name from the URL for this URL decoder.
	 */
	public String getStreamName() {
		return streamName;
	}

	/**
	 * Set the stream name for this URL decoder.
	 * @param streamName the stream name for this URL decoder.
	 */
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	/**
	 * Get the appName from the URL for this URL decoder.
	 * @return the appName from the URL for this URL decoder.
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * Set the app name for this URL decoder.
	 * @param appName the appName URL for this URL decoder.
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Get the appInstance from the URL for this URL decoder.
	 * @return the appInstance from the URL for this URL decoder.
	 */
	public String getAppInstanceName() {
		return appInstanceName;
	}

	/**
	 * Set the app instance name for this URL decoder.
	 * @param instanceName the app instance name for this URL decoder.
	 */
	public void setAppInstanceName(String instanceName) {
		appInstanceName = instanceName;
	}
	
	public String getUrlId() {
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
	/**
	 * Get the query string from the URL for this URL decoder.
	 * @return the query string from the URL for this URL decoder.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	/**
	 * Set the query string for this URL decoder.
	 * @param queryStr the query string for this URL decoder.
	 */
	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * Get the host name from the URL for this URL decoder.
	 * @return the host name from the URL for this URL decoder.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Get the domain name from the URL for this URL decoder.
	 * @return the domain name from the URL for this URL decoder.
	 */
	public String getDomain() {
		return domain;
	}
	
}
