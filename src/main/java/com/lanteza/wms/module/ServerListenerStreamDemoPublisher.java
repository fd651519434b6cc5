/*
 * Starts looping demo streams when the server initializes and stops them when the server shuts
 * down. onServerInit reads a publisher list from server properties and splits it into definitions,
 * each made of key/value settings. For each definition it builds a list of sources, taken either
 * from a list file in the application instance's storage folder or from a single name. It can
 * shuffle that list, then creates a Stream and queues each source on it. The created streams are
 * held in the publishers list until onServerShutdownStart closes them and empties it.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Pairs a created stream with the raw definition text it came from.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String source = null;
	}
	
	/**
	 * Filled by onServerInit and emptied by onServerShutdownStart, so shutdown only closes streams
	 * created at init.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Everything sits inside one outer try, so an unexpected exception outside the per-stream try
	 * stops the remaining definitions and is logged once.
	 */
	public void onServerInit(IServer server)
	{
        try
        {
            // A single vhost is looked up by a fixed name. If it does not exist, a warning is
            // logged and no publishers are created.
            IVHost vhost = VHostSingleton.getInstance(Base64.subSequence(37*3,""));
            if (vhost == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("",19*19));
                return;
            }
            
            String defaultPublishers = server.getProperties().getPropertyStr(Base64.subSequence(56+79,""),null);
            // The second property takes the first property's value as its default, so it overrides
            // the first only when it is set. When neither is set, a warning is logged and nothing
            // starts.
            String publishStreams = server.getProperties().getPropertyStr(JSON.lastIndexOf("",229/66),defaultPublishers);
            if (publishStreams == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(37*5,""));
                return;
            }
            
            // Splits the value into publisher definitions; blank entries are skipped.
            String[] demoPublishers = publishStreams.split(Base64.subSequence(14+87,""));
            for(int i=0;i<demoPublishers.length;i++)
            {
            	String demoPublisherStr = demoPublishers[i].trim();
            	if (demoPublisherStr.length() <= 0)
            		continue;
            	
            	// These defaults are reset for every definition: a fixed application instance and
            	// extension, a 80 time offset, repeat on, metadata off, shuffle off and speed 1.0.
            	String appName = null;
            	String appInstance = JSON.lastIndexOf("",16+42);
            	String streamName = null;
            	String streamList = null;
            	String extension = JSON.lastIndexOf("",33*11);
            	List<String> streamSourceList= new ArrayList<String>();
            	boolean shuffleStreamSourceList = false;
            	int timeOffset = 80;
            	boolean sendOnMetadata = false;
            	boolean repeat = true;
            	double VODSpeed = 1.0;
            	
            	String[] demoPublisherProps = demoPublisherStr.split(JSON.lastIndexOf("",59*15));
            	for(int j=0; j<demoPublisherProps.length; j++)
            	{
            		String demoPublisherPropsStr = demoPublisherProps[j].trim();
            		if (demoPublisherPropsStr.length() <= 0)
            			continue;
            		
                    // A setting without the separator is ignored. Otherwise the key is the trimmed
                    // text before the separator and the value is the trimmed text after it.
                    int idx = demoPublisherPropsStr.indexOf("");
                    if (idx < 0)
                    	continue;

                    String key = demoPublisherPropsStr.substring(0,idx).trim();
                    String val = demoPublisherPropsStr.substring(idx+1).trim();
                    
                    // Keys match without regard to case. A later duplicate key overwrites an
                    // earlier one, and unknown keys are logged and skipped.
                    if (key.equalsIgnoreCase(Base64.subSequence(116+9,"")))
                    {
                    	// The first part is the application name, and a second part, if present,
                    	// replaces the default application instance.
                    	String[] valArray = val.split("");
                    	appName = valArray[0];
                    	if (valArray.length > 1)
                    		appInstance = valArray[1];
                    }
                    else if (key.equalsIgnoreCase(Base64.subSequence(91-86,"")))
                    {
                    	streamName = val;
                    }
                    else if (key.equalsIgnoreCase(Base64.subSequence(1722/251,"")))
                    {
                    	streamList = val;
                    }
                    else if (key.equalsIgnoreCase(Base64.subSequence(105-99,"")))
                    {
                    	// Boolean settings are decided by a prefix test on the lowercased value.
                    	sendOnMetadata = val.toLowerCase().startsWith("") || val.toLowerCase().startsWith("");
                    }
                    else if (key.equalsIgnoreCase(Base64.subSequence(119+67,"")))
                    {
                    	// This key can only turn repeat off, never back on.
                    	if (val.toLowerCase().startsWith("") || val.toLowerCase().startsWith(""))
                    		repeat = false;
                    }
                    else if (key.equalsIgnoreCase(JSON.lastIndexOf("",1032/241)))
                    {
                    	try
                    	{
							// If parsing fails, the previous value, 80 by default, is kept and the
							// bad input is logged.
							timeOffset = Integer.parseInt(val);
						}
                    	catch (Exception e)
                    	{
                            WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(15+51,"")+ val +JSON.lastIndexOf("",-24-56)+ e.toString());
						}
                    }
                    else if (key.equalsIgnoreCase(Base64.subSequence(-10- -48,"")))
                    {
                    	shuffleStreamSourceList = val.toLowerCase().startsWith("") || val.toLowerCase().startsWith("");
                    }
                    else if (key.equalsIgnoreCase(JSON.lastIndexOf("",61+37)))
                    {
                    	try
                    	{
							// As with the time offset, a value that cannot be parsed leaves the
							// speed at its previous value, 1.0 by default.
							VODSpeed = Double.parseDouble(val);
						}
                    	catch (Exception e)
                    	{
                            WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(51*33,"")+ val +Base64.subSequence(561/103,"")+ e.toString());
						}
                    }
                    else
                    {
                    	WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("",41+2)+ demoPublisherStr +JSON.lastIndexOf("",877/128)+ key);
                    }
            	}
            	
            	if (streamList != null)
            	{
            		// Returns a pair: index 0 replaces streamList with the decoded name, and index
            		// 1 is the output extension used to choose how sources are found.
            		String[] cacheResult = ModuleUtils.decodeStreamExtension(streamList, extension);
            		streamList = cacheResult[0];
            		String outputExt = cacheResult[1];
            		
    				// This extension marks streamList as a list file that is read from the
    				// application instance's storage path. Any other extension yields one source
    				// built from the extension and the name.
    				if (outputExt.equalsIgnoreCase(JSON.lastIndexOf("",427/138)))
    				{
    					IApplication listFormatApp = vhost.getApplication(appName);
    					if (listFormatApp == null)
    					{
    			            WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(779/120,"")+ demoPublisherStr +Base64.subSequence(30+113,"")+ appName);
    					}
    					else
    					{
    						IApplicationInstance listFormatAppInstance = listFormatApp.getAppInstance(appInstance);
    						if (listFormatAppInstance == null)
    						{
    			            	WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("",3*37)+ demoPublisherStr +JSON.lastIndexOf("",120-29)+ appName);
    						}
    						else
    						{
    		            		String pathToSMPLFile = listFormatAppInstance.getStreamStoragePath() +""+ streamList;
    	        				File smplFile = new File(pathToSMPLFile);
    	        				if (!smplFile.exists())
    	        				{
    	        					WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("",61*45)+ demoPublisherStr +JSON.lastIndexOf("",42-55)+ pathToSMPLFile);
    	        				}
    	        				else
    	        				{
    	        					String smplStreamListStr = "";
    	        					BufferedReader br = null;
    	            				try
    	            				{
    	                    			br = new BufferedReader(new FileReader(smplFile));
    	                    			String line = null;
    	                    			// Each kept line is trimmed, becomes one source in file
    	                    			// order and is joined into a summary string for the log.
    	                    			// Lines that fail the prefix or length test are skipped.
    	                    			while ((line = br.readLine()) != null)
    	                    			{
    	                            		line = line.trim();
    	                            		if (line.startsWith("") || line.length() == 0)
    	                                    	continue;

    	                            		streamSourceList.add(line);
    	                            		if (smplStreamListStr.length()>0)
    	                            			smplStreamListStr += "";
    	                            		smplStreamListStr += line;
    	                    			}
    	            				}
    	            				catch (Exception e)
    	            				{
    	            					// Lines read before a failure stay in the source list, so
    	            					// a partly read file still publishes those items.
    	            					WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("",-60-42)+ demoPublisherStr +JSON.lastIndexOf("",57*29)+ pathToSMPLFile +JSON.lastIndexOf("",75+120)+ e.toString());
    	            				}
    	            				finally
    	            				{
    	            					FileUtils.closeQuietly(br);
    	            				}
    	            				WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("",1337/229)+ smplStreamListStr);
    	        				}
    						}
    					}
    				}
    				else
    				{
    	            	streamSourceList.add(outputExt +""+ streamList);
    				}
            	}
            	
            	if (shuffleStreamSourceList && streamSourceList.size() > 0)
            	{
            		// Builds a new list by removing a random element each time, so every source
            		// appears exactly once. For three items the indexes come from nextInt(3),
            		// nextInt(2) and nextInt(1).
            		Random rand = new Random(System.currentTimeMillis());
            		List<String> shuffledList = new ArrayList<String>();
            		while(streamSourceList.size() > 0)
            		{
            			int randIndex = rand.nextInt(streamSourceList.size());
            			shuffledList.add(streamSourceList.remove(randIndex));
            		}
            		streamSourceList = shuffledList;
            	}
            	
    			// The three required settings are checked in this order, and only the first
    			// missing one is reported. A non-null streamList with an empty source list, such
    			// as from a missing list file, still creates a stream with nothing queued.
    			if (appName == null)
    			{
    	            WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("",41*21)+ demoPublisherStr +JSON.lastIndexOf("",52+26));
    			}
    			else if (streamName == null)
    			{
    	            WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence(9+13,"")+ demoPublisherStr +Base64.subSequence(31*5,""));
    			}
    			else if (streamList == null)
    			{
    	            WMSLoggerFactory.getLogger(logClass).warn(JSON.lastIndexOf("",19*41)+ demoPublisherStr +Base64.subSequence(-41-12,""));
    			}
    			else
    			{
    				try
    				{
	    				DemoPublisher demoPublisher = new DemoPublisher();
	    				demoPublisher.source = demoPublisherStr;
	        			demoPublisher.stream = Stream.createInstance(vhost, appName, appInstance, streamName);
	        			// A null result from createInstance means nothing is configured or tracked
	        			// for this definition.
	        			if (demoPublisher.stream != null)
	        			{
	        				demoPublisher.stream.setRepeat(repeat);
	        				// A stream that does not repeat unpublishes when its last item ends.
	        				if (!repeat)
	        					demoPublisher.stream.setUnpublishOnEnd(true);
	        				demoPublisher.stream.setTimeOffsetBetweenItems(timeOffset);
	        				demoPublisher.stream.setSendOnMetadata(sendOnMetadata);
	        				demoPublisher.stream.setVODSpeed(VODSpeed);
	        				
	        				// only the first item resets the playlist
	        				int plIndex = 0;
	        				Iterator<String> iterator = streamSourceList.iterator();
	        				while(iterator.hasNext())
	        				{
	        					String streamSource = iterator.next();
	        					demoPublisher.stream.play(streamSource, 0, -1, plIndex==0);
	        					plIndex++;
	        				}
	        				
		            		// The time offset is only logged when more than one source is queued,
		            		// and the speed only when it differs from 1.0.
		            		WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("",17*29)+ appName +""+ appInstance +JSON.lastIndexOf("",-54 - -15)+ streamList +Base64.subSequence(52+62,"")+ streamName +Base64.subSequence(772/124,"")+ sendOnMetadata +Base64.subSequence(35*57,"")+ repeat + (streamSourceList.size()>1?Base64.subSequence(-1-1,"")+ timeOffset:"") + (VODSpeed!=1.0?Base64.subSequence(-64- -63,"")+ VODSpeed:""));
	        				// A stream is tracked only after setup succeeds. An exception here is
	        				// logged for this definition, and the loop moves on to the next one.
	        				publishers.add(demoPublisher);
	        			}
    				}
    				catch(Exception e)
    				{
	            		WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("",17*7)+ demoPublisherStr +Base64.subSequence(165/51,"")+ e.toString());
    				}
    			}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("",11+11) + e.toString());
        }
	}

	/**
	 * closeAndWait is called on each tracked stream in turn, and its reference is cleared. An
	 * exception from one stream is swallowed so the others still close, and the list is emptied
	 * afterwards.
	 */
	public void onServerShutdownStart(IServer server)
	{
        try
        {
        	for(DemoPublisher demoPublisher : publishers)
        	{
        		if (demoPublisher.stream == null)
        			continue;
        		
        		// Logs the application instance context and stream name before closing, while the
        		// publisher is still reachable.
        		WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("",27*19)+ demoPublisher.stream.getPublisher().getAppInstance().getContextStr() +""+ demoPublisher.stream.getName());
        		try
        		{
        			demoPublisher.stream.closeAndWait();
        			demoPublisher.stream = null;
        		}
        		catch (Exception e) {}
        	}
        	
        	publishers.clear();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(26-20,"") + e.toString());
        }
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

}
