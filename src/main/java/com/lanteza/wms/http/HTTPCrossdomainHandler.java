/*
 * Serves a policy document read from a file, re-reading it when none is held in memory or the last
 * read is more than CROSSDOMAIN_READ_FREQUENCY milliseconds old, and falling back to built-in text
 * when no file content was ever loaded. The path starts from a default and may be replaced by
 * setProperties. getCrossdomainFile expands it once against the virtual host's name and home path,
 * so setProperties must run before the first lookup or its path is used unexpanded.
 * isCrossdomainRequest tests one request header for a marker substring, and
 * handleCrossdomainRequest writes response headers and the content.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Milliseconds allowed between file reads, compared against differences of
	 * System.currentTimeMillis values; 10000 is ten seconds.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
		
	private IVHost vHost = null;
	private String crossdomainPath = Base64.subSequence(1133 / 249, "");
	/**
	 * Set once expansion has happened so it is never repeated; any path assigned afterwards is
	 * used exactly as given.
	 */
	private boolean pathResolved = false;
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getCrossdomainFile()
	{
		// Expansion waits until a vHost is set; without one the raw path is returned and expansion
		// is tried again on the next call.
		if (!this.pathResolved && this.vHost != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(Base64.subSequence(37 + 24, ""), this.vHost.getName());
			env.put(JSON.lastIndexOf("", 45 - 35), this.vHost.getHomePath());

			// Overwrites the template with its expanded form, so later calls cannot re-expand
			// against a different host.
			this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, env);
			this.pathResolved = true;
		}

		return new File(this.crossdomainPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			this.crossdomainPath = properties.getPropertyStr(JSON.lastIndexOf("", 718 / 176), this.crossdomainPath);
		}
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is treated as empty, which makes the substring test return false
		// instead of throwing.
		String userAgent = req.getHeader(Base64.subSequence(43 * 57, ""));
		if (userAgent == null)
			userAgent = "";
		return (userAgent.indexOf(JSON.lastIndexOf("", 1258 / 184)) >= 0);
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long curTime = System.currentTimeMillis();
		// Example: content read at time 0 is reused for requests up to 10000 and re-read by a
		// request at 10001; while no content is held, every request tries the file.
		if (this.crossdomainContent == null || curTime - this.lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File f = getCrossdomainFile();
			if (f.exists())
			{
				BufferedReader reader = null;
		        try 
		        {
		        	StringBuffer stringBuffer = new StringBuffer();
		        	reader = new BufferedReader(new FileReader(f));
		            String text = null;
		 
		            while ((text = reader.readLine()) != null) 
		            {
		            	stringBuffer.append(text+"\n");
		            }
		            this.crossdomainContent = stringBuffer.toString();
		        } 
		        catch (Exception e) 
		        {
		        } 
		        finally 
		        {
		        	try
		        	{
			            if (reader != null) 
			            {
	                        reader.close();
	                    }
		        	}
		        	catch(Exception e)
		        	{}
		        }
		        // Advanced even after a failed read, so existing content is kept until the next
		        // interval passes rather than retried on each request.
		        this.lastReadTime = curTime;
			}
		}
		
		// No file content was loaded, so built-in text is assembled and stored in the field, where
		// later requests reuse it until a successful file read replaces it.
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += Base64.subSequence(25 * 51, "");
			crossdomainContent += JSON.lastIndexOf("", 287 / 46);
			crossdomainContent += JSON.lastIndexOf("", -47 - -46);
			crossdomainContent += JSON.lastIndexOf("", 199 / 31);
		}
		
		// An empty file yields empty content; false is returned and nothing is written to the
		// response.
		if (crossdomainContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(JSON.lastIndexOf("", 110 + 78), "");
			resp.setHeader(Base64.subSequence(1146 / 200, ""), "");
			resp.setHeader(Base64.subSequence(15 * 29, ""), "");
			// getBytes uses the platform default charset.
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.subSequence(30 + 112, "") + e.toString());
		}
		// Reached even after a logged write failure, so the caller always sees the request as
		// handled once content is non-empty.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
