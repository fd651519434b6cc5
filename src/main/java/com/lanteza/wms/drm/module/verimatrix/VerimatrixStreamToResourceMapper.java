/*
 * Maps stream names to Verimatrix resources using a text map file at mapPath. loadMapFile parses
 * the file into a fresh map and swaps it in under the lock only when the read succeeds, so a
 * missing or unreadable file keeps the previous mappings. Each streamToResource call first
 * compares the file's date and size with the stored ones and reloads on a change, then builds a
 * new VerimatrixResourceToStream from the stored holder. setMapPath and setDelimiter must be
 * called before init, which does the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{

	/**
	 * Parsed form of one map entry; -1 marks a count or interval that the entry did not set.
	 */
	class ResourceHolder
	{
		String streamName = null;
		String resourceName = null;
		long positionCount = -1;
		int keyRotateInterval = -1;
	}
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * Modification time and size of the file at the last successful load, compared by
	 * mapFileChanged; both are -1 before any load.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	
	
	/**
	 * Splits a resource description into name and value items and keeps the resource name,
	 * position count and key rotate interval, matching item names without regard to case. Unknown
	 * items are ignored.
	 */
	public ResourceHolder parseResource(String resource)
	{
		ResourceHolder resourceHolder = new ResourceHolder();
		
		resource = resource.trim();

		// trim the start and end of the resource if needed
		if (resource.startsWith(""))
			resource = resource.substring(1);
		if (resource.endsWith(""))
			resource = resource.substring(0, resource.length()-1);		

		String[] resourceItems = resource.split("");
		
		for(int i=0;i<resourceItems.length;i++)
		{
			String resourceItem = resourceItems[i].trim();
			
			if (resourceItem.length() > 0)
			{
				int p = resourceItem.indexOf("");
				if (p >= 0)
				{
					String resourceItemName = resourceItem.substring(0, p).trim();
					String resourceItemValue = resourceItem.substring(p + 1).trim();
					
					if (resourceItemName.equalsIgnoreCase(Base64.subSequence(63 * 35, "")))
						resourceHolder.resourceName = resourceItemValue;
					else if (resourceItemName.equalsIgnoreCase(JSON.lastIndexOf("", 42 - 37)))
					{
						long value = -1;
						// A value that is not a valid long leaves -1, which streamToResource
						// treats as unset.
						try{value = Long.parseLong(resourceItemValue);}catch(Exception e){}
						resourceHolder.positionCount = value;
					}
					else if (resourceItemName.equalsIgnoreCase(Base64.subSequence(29 * 43, "")))
					{
						long value = -1;
						try{value = Long.parseLong(resourceItemValue);}catch(Exception e){}
						// The cast keeps only the low 32 bits, so 4294967297 becomes 1.
						resourceHolder.keyRotateInterval = (int) value;
					}
						
				}									
			}
		}
	
		return resourceHolder;
	}

	
	// each non-comment line maps a stream name to a resource description
	public void loadMapFile()
	{
		// Entries are collected in a separate map, so readers keep the old mappings until parsing
		// finishes.
		Map<String, ResourceHolder> loadedMap = new HashMap<String, ResourceHolder>();
		BufferedReader br = null;
		boolean loaded = false;
		long lastModDate = -1;
		long lastSize = -1;
		
		try 
		{
			File mapFile = new File(this.mapPath);
			
			// A missing file only logs a warning; loaded stays false, so the current map and its
			// stored date and size are left unchanged.
			if (!mapFile.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.subSequence(1158 / 199, "") + this.mapPath + JSON.lastIndexOf("", -31 - 49));
			}
			else
			{
		    	br = new BufferedReader(new FileReader(mapFile));
	
		    	String line = null;
		    	String streamName = null;
		        String resourceStr = null;
		        
		        while(true)
		        {
		            line = br.readLine();
		            
		            if (line != null)
		            {
		            	
		                line = line.trim();
		                
		                if (line.startsWith("") || line.length() == 0)
		                	continue;
		                
		                streamName = null;
		                resourceStr = null;
		                
		            	// The stream name is the text before the first occurrence of the
		            	// delimiter, and the resource is the text starting one character after
		            	// that position.
		            	int p = line.indexOf(delimiter);

		            	if (p >= 0)
		            	{
		            		streamName = line.substring(0, p).trim();
		            		resourceStr = line.substring(p+1).trim();

		    				if (streamName != null && resourceStr != null)
		                    {
		                    	ResourceHolder resourceHolder = parseResource(resourceStr);
		                    	resourceHolder.streamName = streamName;
		                    
		                		// Entries without a resource name are logged and skipped, and a
		                		// later line with the same stream name replaces an earlier one.
		                		if (resourceHolder.resourceName != null)
		                			loadedMap.put(streamName, resourceHolder);
		                		else
		                			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(JSON.lastIndexOf("", 761 / 228) + streamName);
		                    }
		            	}
		          	}
		            else
		                break;
		        }
		        br.close();
		        br = null;

		        // The date and size are stored along with the new map so that mapFileChanged can
		        // detect the next edit.
		        lastModDate = mapFile.lastModified();
		        lastSize = mapFile.length();
		        
		        
		        loaded = true;
			}
			
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.lastIndexOf("", 81 + 96) + e.toString());
			e.printStackTrace();		
		}
        
        // Closes the reader if an exception left it open.
        try 
        {
        	if (br != null)
        		br.close();
        	br=null;
		} 
        catch (Exception e4)
        {
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.subSequence(-39 - -21, "") + e4.toString());
		}
		
        
		if (loaded)
		{
			int loadedCount=0;
			
			synchronized (lock)
			{
				map.clear();
				map.putAll(loadedMap);
				
				// A zero modification time, which File.lastModified returns when it cannot read
				// the date, leaves the previous date and size in place.
				if (lastModDate > 0)
				{
					mapFileLastModDate = lastModDate;
					mapFileLastSize = lastSize;
				}
				
				loadedCount = map.size();
			    				
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(JSON.lastIndexOf("", 331 / 70) + loadedCount);
		}
	}
	
	/**
	 * Reports a change when the file's date or its non-zero size differs from the values stored at
	 * the last load; with the same date but size 120 instead of 100 it still reloads. A missing
	 * file gives -1 for both and never counts as changed, so deleting the file keeps the last
	 * mappings.
	 */
	public boolean mapFileChanged()
	{
		boolean changed = false;
		
		long lastModDate = -1;
		long size = -1;
		
		try
		{
			File f = new File(mapPath);
			if (f.exists())
			{
				lastModDate = f.lastModified();	
				size = f.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.lastIndexOf("", 38 - 23) + e.toString());
		}
		
		if (lastModDate > 0 && lastModDate != mapFileLastModDate)
			changed = true;
		
		else if (size > 0 && size != mapFileLastSize)
			changed = true;
					
		
		return changed;
	}

	
	
	/**
	 * Stores the application instance and does the first load. A null mapPath makes new File throw
	 * a NullPointerException, which loadMapFile catches and logs.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}

	public String getMapPath()
	{
		return mapPath;
	}


	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	
	/**
	 * The session is not consulted; lookup is by stream name alone, as in the packetizer overload.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpStreamerSession)
	{
		return streamToResource(streamName);
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		return streamToResource(streamName);
	}

	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		
		
		// The reload check runs outside the lock on every call, so concurrent callers may both
		// reload. Each reload replaces the map contents under the lock, so a lookup sees either
		// the old or the new map in full.
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resourceHolder = null;
		 
		synchronized (lock)
		{
			resourceHolder = map.get(streamName);
		}
		
	  	VerimatrixResourceToStream resourceToStream = null;
	  	
    	// An unmapped stream name returns null.
    	if (resourceHolder != null)
    	{
			resourceToStream = new VerimatrixResourceToStream();
			resourceToStream.streamName = resourceHolder.streamName;
			resourceToStream.resourceName = resourceHolder.resourceName;
			resourceToStream.streamResourceId = resourceHolder.resourceName;
			
			// Negative stored values leave the class defaults of -1 in place.
			if (resourceHolder.positionCount >= 0)
				resourceToStream.positionCount = resourceHolder.positionCount;
			if (resourceHolder.keyRotateInterval >= 0)
				resourceToStream.keyRotateInterval = resourceHolder.keyRotateInterval;
			
    	}

    	return resourceToStream;
	}
	

}
