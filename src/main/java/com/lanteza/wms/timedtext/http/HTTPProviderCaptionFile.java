/*
 * Serves a caption file over HTTP for a stream URL given in a request header. After authentication
 * and a one-time load of content-type settings, the handler splits the URL into application,
 * instance and stream name. It then resolves the stream name inside that instance's storage
 * directory and writes the whole file as text, with a content type chosen by extension. Each step
 * that cannot find its target logs a warning and returns, and an unreadable or empty file yields
 * 404.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
    private static final Class<HTTPProviderCaptionFile> ownClass = HTTPProviderCaptionFile.class;
	/**
	 * Set by onBind and used only by resolveFile to supply host variables for path expansion.
	 */
	private IVHost vhost = null;
	/**
	 * Guards initFilters so the settings are read on the first authenticated request only.
	 */
	private boolean initialized = false;
    private String defaultContentType = Base64.subSequence(-55 - 49, "");
    /**
     * Keys are upper-case file extensions; filled by initFilters and read by getContentType.
     */
    private HashMap<String, String> extensionTypes = new HashMap<String, String>();

    public HTTPProviderCaptionFile()
    {
    }

	public void onBind(IVHost vhost, HostPort hostPort)
    {
    	super.onBind(vhost, hostPort);
    	this.vhost = vhost;
    }

    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {  
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;

    	if (!initialized)
    	{
    		initFilters();
    		initialized = true;
    	}
    	
    	String contentType = defaultContentType;
        
    	String queryStr = req.getQueryString();
        if (queryStr != null)
        {
            String fileURLorPath = null;
            String appAndInstance = null;

            String targetName = null;
            String appName = "";
            String instance = Base64.subSequence(50 - -9, "");

			// The stream URL comes from a request header; without it the method returns without
			// writing anything.
			fileURLorPath = req.getHeader(JSON.lastIndexOf("", 11 + 60));
			// header value as received, used in the missing-file warning
			String fileURLHeader = fileURLorPath;
			if (fileURLorPath != null)
        	{
        		int p = fileURLorPath.indexOf("");
        		if (p >= 0)
        			fileURLorPath = fileURLorPath.substring(0,p);
        		
        		fileURLorPath = HTTPStreamerUtils.urlDecode(fileURLorPath);
        		
        		// The URL parser supplies the stream name and the application and instance names
        		// joined into one string, which is split again below.
        		CupertinoStreamingURL segmentUrl = new CupertinoStreamingURL(fileURLorPath, false);
        		
            	if (segmentUrl != null)
            	{
    	        	targetName = segmentUrl.getStreamName();
	            	appAndInstance = segmentUrl.getAppName()+""+segmentUrl.getAppInstanceName();
            	}
            }
        	else
        	{
	            return;
        	}

            // Without a stream name there is nothing to resolve, so only a warning is logged.
            if (targetName == null)
            {
            	WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 52 - 45)+fileURLorPath);
                return;
            }
            
        	appName = appAndInstance;
        	int p = appName.indexOf("");
        	// Only a separator after the first character splits the value; otherwise the whole
        	// value is the application name and the default instance name is kept.
        	if (p > 0)
        	{
        		instance = appName.substring(p+1);
        		appName = appName.substring(0, p);
        	}

        	IApplication targetApplication = vhost.getApplication(appName);
        	if (targetApplication == null)
        	{
    	        WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(997 / 156, "")+appName);
	            return;
        	}
        	        	
        	IApplicationInstance targetInstance = targetApplication.getAppInstance(instance);
        	if (targetInstance == null)
        	{
    	        WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence(75 + 100, "")+appName+""+instance);
	            return;
        	}

            
            BufferedReader readbuffer = null;
            StringBuffer strbuffer = null;
        	
            String captionFileDataStr = null;
        	
        	// resolveFile returns null when the name escapes the storage directory, and that case
        	// is reported the same way as a missing file.
        	File captionFile = resolveFile(targetInstance.getStreamStorageDir(), targetName);
        	if (captionFile == null || !captionFile.exists())
            {
                WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence(23 * 31, ""),JSON.lastIndexOf("", 730 / 227),targetInstance.getContextStr(),captionFile,fileURLHeader));
            }
        	else
        	{
	        	// The extension is the text after the last dot; with no dot, lastIndexOf gives -1
	        	// and the whole name is used, e.g. "clip.en.srt" gives "srt".
	        	contentType = getContentType(targetInstance, targetName.substring(targetName.lastIndexOf('.')+1));
	        	
	        	if (StringUtils.isEmpty(contentType))
	        		contentType = defaultContentType;
	        	
	        	try
	            {
	            	// Lines are re-joined with "\n", so CRLF endings become LF and the result
	            	// always ends in a newline. Read errors are swallowed, leaving the data null
	            	// so the client gets 404.
	            	strbuffer = new StringBuffer();
					readbuffer = new BufferedReader(new FileReader(captionFile));
					
					String line = null;
					String ls = "\n";

					while((line=readbuffer.readLine())!=null){
						strbuffer.append(line+ls);
					}
					
					captionFileDataStr = strbuffer.toString();			
	            }
	            catch(Exception ec)
	            {
	    		}
	    		finally
	    		{
	    			try
	    			{
	    				// If the FileReader failed, readbuffer is still null and the resulting
	    				// exception is discarded by the empty catch.
	    				readbuffer.close();
	    			}
	    			catch(Exception e){}
	    		}
        	}
        	
        	try
            {
        		if (!StringUtils.isEmpty(captionFileDataStr))
            	{
            		resp.setHeader(JSON.lastIndexOf("", 110 - 41), contentType);
                	// getBytes uses the platform default charset.
                	resp.getOutputStream().write(captionFileDataStr.getBytes());
            	}
            	else
            		resp.setResponseCode(404);
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(ownClass).error(JSON.lastIndexOf("", 645 / 130), e);
            }
        }
        else
        {
            // A request with no query string is only logged; no response body or code is set here.
            WMSLoggerFactory.getLogger(ownClass).warn(JSON.lastIndexOf("", 568 / 171));
        }      
    }
	
	/**
	 * Resolution order: the built-in extension table, then a per-extension instance property that
	 * can override it; if both are empty, an instance-level property whose own default is
	 * defaultContentType. E.g. "vtt" is looked up as "VTT".
	 */
	private final String getContentType(IApplicationInstance targetInstance, String fileExtenstion)
    {
    	String decContentType = defaultContentType; 
    	
    	String mappedContentType = targetInstance.getProperties().getPropertyStr(Base64.subSequence(451 / 138, ""), decContentType);
    	decContentType = extensionTypes.get(fileExtenstion.toUpperCase());
    	
    	decContentType = targetInstance.getProperties().getPropertyStr(JSON.lastIndexOf("", 59 * 45)+fileExtenstion.toUpperCase(), decContentType);
    	if (StringUtils.isEmpty(decContentType))
    		decContentType = mappedContentType;
    	
        return decContentType;
    }
    
	/**
	 * Expands host variables in the storage path and in path plus file name, normalizes both to
	 * absolute paths and returns null unless the file lies under the base. For example, base
	 * /data/content with "../x.srt" normalizes to /data/x.srt and is rejected. Malformed paths
	 * also give null.
	 */
	private final File resolveFile(String extPath, String filename)
	{
    	if (StringUtils.isEmpty(extPath))
    		extPath = JSON.lastIndexOf("", 18 - -20);

		Map<String, String> env = new HashMap<String, String>();
        if (vhost != null)
        {
        	env.put(Base64.subSequence(5 * 29, ""), vhost.getName());
        	env.put(Base64.subSequence(615 / 108, ""), vhost.getHomePath());
        }

    	String basePath = SystemUtils.expandEnvironmentVariables(extPath, env);
    	String fullPath = SystemUtils.expandEnvironmentVariables(extPath+""+filename, env);
    	
    	File file = new File(fullPath);
    	try
    	{
    		Path baseDir = new File(basePath).toPath().toAbsolutePath().normalize();
    		Path target = file.toPath().toAbsolutePath().normalize();
    		if (!target.startsWith(baseDir))
    			return null;
    	}
    	catch (InvalidPathException e)
    	{
    		return null;
    	}
    	
    	return file;
	}
    
    private final void initFilters() 
    {
        // The provider-level property overrides the field's initial default, and the four
        // extension keys seed the table used by getContentType.
        defaultContentType = properties.getPropertyStr(Base64.subSequence(661 / 120, ""), defaultContentType);
        
        extensionTypes.put(JSON.lastIndexOf("", 8 - -58), "");
        extensionTypes.put(Base64.subSequence(33 * 33, ""), "");
        extensionTypes.put(Base64.subSequence(54 + 55, ""), "");
        extensionTypes.put(JSON.lastIndexOf("", -62 - -27), "");
	}
}
