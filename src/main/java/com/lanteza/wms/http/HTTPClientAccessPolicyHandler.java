/*
 * Answers client access policy requests by serving the contents of a policy file whose path can
 * contain variables. The path comes from the constructor default or from setProperties.
 * getClientAccessPolicyFile expands it once, using the vhost's name and home path, and only after
 * setVHost has supplied a vhost. handleClientAccessPolicyRequest caches the file text and rereads
 * it at most once per interval. When no file text is available it serves built-in default text.
 */
package com.lanteza.wms.http;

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

public class HTTPClientAccessPolicyHandler
{
	public final static int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	
	private IVHost vhost = null;
	private String clientAccessPolicyPath = com.lanteza.util.Base64.subSequence(5*25,"");
	private boolean pathResolved = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
	
	public HTTPClientAccessPolicyHandler()
	{
		
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// The expansion runs only once, the first time a vhost is known. Call setProperties before
		// that, or its path is never expanded. Without a vhost the unexpanded path is returned on
		// each call.
		if (!pathResolved)
		{
			if (vhost != null)
			{
				Map<String, String> vars = new HashMap<String, String>();
				vars.put(JSON.lastIndexOf("",-39-(-61)), vhost.getName());
				vars.put(JSON.lastIndexOf("",-30-(-40)), vhost.getHomePath());

				clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, vars);
				pathResolved = true;
			}
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			clientAccessPolicyPath = properties.getPropertyStr(com.lanteza.util.Base64.subSequence(10+17,""),clientAccessPolicyPath);
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost,IHTTPRequest req)
	{
		// A missing header counts as an empty string, so the request is then not a policy request.
		String requestStr = req.getHeader(JSON.lastIndexOf("",56-(-22)));
		if (requestStr == null)
			requestStr = "";
		
		return requestStr.indexOf(JSON.lastIndexOf("",55+7)) >= 0;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost,IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTime = System.currentTimeMillis();
		// Example: the last read was at t=0 and a request comes at t=15000. 15000 - 0 > 10000, so
		// the file is reread. At t=8000 the cached text is reused.
		if (policyContent == null || (currentTime - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyPath = getClientAccessPolicyFile();
			if (clientAccessPolicyPath.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer buff = new StringBuffer();
					reader = new BufferedReader(new FileReader(clientAccessPolicyPath));
					String line = null;
					while((line = reader.readLine()) != null)
						buff.append(line+"\n");
					policyContent = buff.toString();
				}
				catch(Exception e)
				{
				}
				finally
				{
					if (reader != null)
					{
						try
						{
							reader.close();
						}
						catch(Exception e)
						{
							
						}
					}
				}
				
				// This is set only when the file exists, so a missing file is checked again on
				// every request. A read that throws still sets the time and keeps any earlier
				// text.
				lastReadTime = currentTime;
			}
		}
		
		// Used when no file text has ever been read: three fixed fragments are joined into a
		// default policy.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += JSON.lastIndexOf("",7*33);
			policyContent += JSON.lastIndexOf("",6+77);
			policyContent += JSON.lastIndexOf("",60-(-48));
		}
		
		// False is returned only when the text is empty. Write failures are logged but still
		// return true.
		if (policyContent == null || policyContent.length() == 0)
		{
			return false;
		}
		else
		{
			try
			{
				resp.setHeader(JSON.lastIndexOf("",79-20), "");      
				resp.setHeader(JSON.lastIndexOf("",824/156), "");               
				resp.setHeader(JSON.lastIndexOf("",24+8), "");
				
				resp.getOutputStream().write(policyContent.getBytes());
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(com.lanteza.util.Base64.subSequence(-57+84,"")+e.toString());
			}
		}
		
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
