/*
 * Sets up a live stream transcoder and passes media to a TranscoderSession. It builds a
 * TranscoderStream model from a template, then applies tuning properties. The init method loads
 * the template into the stream model, reads property overrides, and initializes the session and
 * then the stream, in that order. Packets and metadata reach the session only while the
 * LicenseHolder reports valid. Listeners added with addActionListener get lifecycle and codec
 * callbacks; each notify method works on a copy of the listener set taken under a lock and logs,
 * rather than rethrows, any exception from a listener. Construction throws LicensingException when
 * the license check fails.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Receives all packets and metadata. It is initialized at the end of init after the template
	 * is loaded, and on close and shutdown it is handled after transcodingStream.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Model filled by TranscoderStreamUtils.loadTemplate in init; isTemplateLoaded treats any
	 * non-empty state as loaded, and the same instance is handed to both init calls at the end of
	 * init.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();

	/**
	 * The four buffer counts below are defaults; init replaces each with its property value when
	 * one is set, otherwise the current value is kept.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;

	/**
	 * Milliseconds; there is no setter, so apart from this default it can change only through the
	 * property read in init.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	/**
	 * Packet sorting settings; like the buffer counts, init overrides these from properties and
	 * falls back to the values here.
	 */
	private boolean sortPackets = true;	
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
		
	private String templateName = null;		
	private String templateDir = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
	 * listener twice leaves one entry and it is notified once per event.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * Defaults for source frame rates; init may replace both from properties, and setters exist
	 * for later changes.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.00;

	/**
	 * Gate checked on every handlePacket and handleOnMetadata call; while it reports invalid,
	 * those calls do nothing.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
			
	/**
	 * Stream passed to init; setStream can replace it later.
	 */
	private IMediaStream stream = null;		
	private boolean addTranscoderInfoToOnMetadata = true;
	private boolean extractSEIDataFromDecodedStream = true;
	
	/**
	 * Starts at 1 and changes only through setTranscoderType; the String transcoderType given to
	 * init does not touch this field.
	 */
	private int transcoderType = 	1;

	/**
	 * Runs a license check before the instance can be used. It builds a string with
	 * RTMPRequestAdapter.fS from two MediaStreamBase.sinfo entries and requires two expected
	 * substrings in it. If either is absent, it throws.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			/* dynamic license decoder start */
        	String key = (String)MediaStreamBase.sinfo.get("");
        	String dec = RTMPRequestAdapter.fS(  ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
        	
        	// indexOf below zero means the required substring is absent, which fails the check.
        	if(dec.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(19*43,"")) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        	
        	if(dec.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence(193/48,"")) + ""+RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
        		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));  
			/* dynamic license decoder stop */
		}
		catch (Exception e) 
		{
			// Any failure inside the try becomes a fresh LicensingException with the same message,
			// including the two thrown above and any runtime error from the lookups or casts, so
			// callers only see this one type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Shortcut that always logs a warning when the transcoder is unavailable.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Returns true only when both system properties resolve to non-null values, the second matches
	 * one of two accepted values, and the first matches one accepted value; every other
	 * combination returns false.
	 */
	public static boolean isTranscoderAvailable(boolean checkWarning)
	{
		boolean transcodeAvailable = false;
		String arch = System.getProperty(Base64.subSequence(-35-53,""));		
		String osname = System.getProperty(Base64.subSequence(625/199,""));
		
		// Falls back to a value picked from commons-lang SystemUtils when the property is missing;
		// if none of the three OS flags is set, osname stays null and the check below fails.
		if (osname == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osname = Base64.subSequence(52-9,"");
			else if (SystemUtils.IS_OS_LINUX)
				osname = JSON.lastIndexOf("",860/216);
			else if (SystemUtils.IS_OS_MAC_OSX)
				osname = Base64.subSequence(127-78,"");
			
		}
		
		if (arch != null && osname != null && (osname.equals(JSON.lastIndexOf("",845/196)) || osname.equals(JSON.lastIndexOf("",54-(-13)))) && arch.equals(Base64.subSequence(-2-(13),"")))
			transcodeAvailable = true;

		// The warning logs both resolved values, so a null shows up in the message as the text
		// null.
		if (checkWarning && !transcodeAvailable)
		{
           	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",-61-(6)) + osname + Base64.subSequence(353/62,"") + arch);		           
		}

		return transcodeAvailable;
	}

	/**
	 * Fixed order of steps: notify listeners, run the base init, read template settings, expand
	 * the template directory, try template entries until one loads, apply property overrides, then
	 * initialize the session before the stream. Listeners get onInitStart before super.init runs,
	 * so base-class state is not set up yet when they see it.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String transcoderType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem) 
	{
		// Runs before super.init, so listeners can see the arguments but not values the base class
		// sets.
		notifyInitStart(streamName, transcoderType, appInstance, liveStreamTranscoderItem);
		
		super.init(streamName, stream, transcoderType, appInstance, liveStreamTranscoderItem);
			
		// Kept for getStream; init does not forward it anywhere else here.
		this.stream = stream;

		// use the transcode template specified for the application instance
		LiveStreamTranscoderApplicationContext transcoderApplicationContext = appInstance.getTranscoderApplicationContext();
		            
		// These overwrite any templateName or templateDir set earlier with the setters, so calling
		// those setters before init has no effect.
		templateName = transcoderApplicationContext.getTemplateName();
		templateDir = transcoderApplicationContext.getTemplateDir();

		IVHost vhost = appInstance.getVHost();
		// Placeholder values for the template directory: vhost name, vhost home path, application
		// name and application instance name, each under its own key.
		Map<String, String> transFunList = new HashMap<String, String>();
		
		transFunList.put(Base64.subSequence(37-52,""), vhost.getName());
		transFunList.put(Base64.subSequence(59*43,""), vhost.getHomePath());
		transFunList.put(Base64.subSequence(1372/230,""), appInstance.getApplication().getName());
		transFunList.put(Base64.subSequence(31*35,""), appInstance.getName());
		
		// The expanded directory replaces the raw one, so getTemplateDir returns the resolved path
		// after init.
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, transFunList);
		
		notifyInitBeforeLoadTemplate();
		
		// try each entry of the template list until one loads
		String[] templatePathSearchList = templateName.split("");
		// Tries entries in order and stops at the first one that loadTemplate accepts. If none
		// loads, init goes on anyway, and isTemplateLoaded then reports whether the stream model
		// holds anything.
		for(int i=0;i<templatePathSearchList.length;i++)
		{
			String templateNameItem = templatePathSearchList[i].trim();
			// Entries that are empty after trimming are skipped without trying any lookup.
			if(templateNameItem.length() > 0)
			{
				// Puts the stream name in place of a placeholder token, so one template entry can
				// resolve to a different template for each stream.
				String templateNameSimple = templateNameItem.replace(JSON.lastIndexOf("",91-66), streamName);
				
				String templatePathTry = null;

				// first check for URL
				if(templatePathTry == null)
				{
					// An entry that contains this marker is used directly as the template
					// location, with no existence check; loadTemplate decides whether it works.
					if(templateNameSimple.indexOf(JSON.lastIndexOf("",70+120)) >= 0)
						templatePathTry=templateNameSimple;
				}

				// next check for path
				if(templatePathTry == null)
				{
					// Checked only when no direct location matched; the directory and name are
					// joined and used only if the file exists, and then converted to a file URL.
					String templatePath = templateDir + "" + templateNameSimple;
					if((new File(templatePath)).exists())
						templatePathTry = URLUtils.pathToFileURL(templatePath);
				}

				// next check for a template served from the config URL
				if(templatePathTry==null)
				{
					// Last option, used only when Bootstrap has a config URL. It URL-encodes the
					// vhost name, a fixed value, the application name and the template name into
					// query parameters and asks TranscoderStreamUtils whether that template
					// exists. Only then does it build the location from the same vhost,
					// application and template values.
					String httpStreamerURL = Bootstrap.getConfigURL();
					if(httpStreamerURL != null)
					{
						String appName = appInstance.getApplication().getName();
						if(TranscoderStreamUtils.doesTemplateExist(
										URLUtils.appendParamsToUrl(httpStreamerURL, 
												Base64.subSequence(375/66,"") + URLUtils.encodeValue(vhost.getName()) + JSON.lastIndexOf("",36-(10)) + 
												URLUtils.encodeValue(JSON.lastIndexOf("",19-(57))) + JSON.lastIndexOf("",11*(55)) + URLUtils.encodeValue(appName) + JSON.lastIndexOf("",716/134) + 
												URLUtils.encodeValue(templateNameSimple))))
						{
							templatePathTry = URLUtils.appendParamsToUrl(httpStreamerURL, 
											Base64.subSequence(98-28,"") + URLUtils.encodeValue(vhost.getName()) + JSON.lastIndexOf("",-60-(4)) + URLUtils.encodeValue(Base64.subSequence(37*27,"")) + JSON.lastIndexOf("",691/180) + 
											URLUtils.encodeValue(appName) + Base64.subSequence(594/145,"") + URLUtils.encodeValue(templateNameSimple));
						}
					}
				}

				// A found location is logged and loaded; if loadTemplate returns false, the loop
				// moves to the next entry instead of stopping.
				if (templatePathTry != null)
				{
	               	WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence(9*13,"") + appInstance.getContextStr() + "" + streamName + JSON.lastIndexOf("",35*43) + templatePathTry);		           

					if (TranscoderStreamUtils.loadTemplate(this, transcodingStream, templatePathTry))
						break;
				}
			}
		}
		        
		notifyInitAfterLoadTemplate();

		{
			// The debug check prevents building transcodingStream.toString() when debug logging is
			// off.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			if (logger.isDebugEnabled())
			{
				logger.debug(Base64.subSequence(919/166,"") + appInstance.getContextStr() + "" + streamName + JSON.lastIndexOf("",60-(-29)) + transcodingStream.toString());
			}
		}

		{
			// Each lookup falls back to the field's current value, so with no properties set, the
			// defaults declared above stay.
			videoDecodingBuffers = super.properties.getPropertyInt(JSON.lastIndexOf("",55*(45)), videoDecodingBuffers);
			videoEncodingBuffers = super.properties.getPropertyInt(Base64.subSequence(-21-(6),""), videoEncodingBuffers);
			audioDecodingBuffers = super.properties.getPropertyInt(Base64.subSequence(21*51,""), audioDecodingBuffers);
			audioEncodingBuffers = super.properties.getPropertyInt(JSON.lastIndexOf("",-64-(-41)), audioEncodingBuffers);
			sortPackets=super.properties.getPropertyBoolean(JSON.lastIndexOf("",449/126), sortPackets);
			sortBufferSize = super.properties.getPropertyInt(Base64.subSequence(57*47,""), sortBufferSize);
			sortFlushInterval = super.properties.getPropertyInt(JSON.lastIndexOf("",647/196), sortFlushInterval);
			streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(JSON.lastIndexOf("",124+(37)), streamNameGroupDelayStartTimeout);
			sourceStreamFrameRate = super.properties.getPropertyDouble(JSON.lastIndexOf("",-9-(7)), sourceStreamFrameRate);
			sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.subSequence(51*27,""), sourceStreamMaxFrameRate);
			addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(JSON.lastIndexOf("",61-(18)), addTranscoderInfoToOnMetadata);
			extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(JSON.lastIndexOf("",-8-(-40)), extractSEIDataFromDecodedStream);
		}

		// The session is initialized before the stream; both get this transcoder and the same
		// transcodingStream instance loaded above.
		transcodingSession.init(this, transcodingStream);
		transcodingStream.init(this, transcodingStream);
			
		notifyInitStop();
	}
	
	/**
	 * Reflects only whether transcodingStream has content, not which template entry supplied it.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}

	/**
	 * Joins vhost name, application context string and stream name to identify this transcoder in
	 * messages.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * Looks up a property whose key wraps the codec's name, as FLVUtils gives it, in a fixed
	 * prefix and suffix. With no such property it returns 0; for example, an unset codec yields 0.
	 */
	public int getDecoderAudioImplementation(int audioCodecId)
	{
		int decoderType = 0; 
		String key = Base64.subSequence(7-57,"")+FLVUtils.audioCodecToString(audioCodecId)+JSON.lastIndexOf("",39*47);
		decoderType = super.properties.getPropertyInt(key, decoderType);
		return decoderType;
	}
	
	/**
	 * Same lookup as the audio version, keyed by the video codec name, also returning 0 when the
	 * property is absent.
	 */
	public int getDecoderVideoImplementation(int videoCodecId)
	{
		int decoderType = 0; 
		String key = Base64.subSequence(53*3,"")+FLVUtils.videoCodecToString(videoCodecId)+JSON.lastIndexOf("",87+(33));
		decoderType = super.properties.getPropertyInt(key, decoderType);
		return decoderType;
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * While the license is invalid, packets are dropped without logging or queueing.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if(licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}

	/**
	 * Dropped the same way as packets while the license is invalid; otherwise pts and awaitPublish
	 * go to the session unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket dataAMFPacket, long pts, boolean awaitPublish)
	{
		if(licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, dataAMFPacket, pts, awaitPublish);
	}

	/**
	 * Listeners hear about the reset before the session resets its state for the given stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * Closes the stream model before the session and, unlike shutdown, sends no listener
	 * notifications.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Shutdown sits between start and stop notifications; the stream model is shut down before the
	 * session, so onShutdownStop comes after both.
	 */
	public void shutdown(IMediaStream stream)
	{		
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
		
	/**
	 * The buffer count getters and setters below only read and write fields; init overwrites them
	 * from properties, so setter values given before init are kept only where no property is set.
	 */
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	/**
	 * Sort buffer size and flush interval defaults are 750 and 75; init may replace both from
	 * properties.
	 */
	public int getSortBufferSize() 
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize) 
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval() 
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval) 
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	/**
	 * After init this returns the name from the application context, not a value set earlier.
	 */
	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Synchronizes on the set so registration cannot race with snapshots taken during
	 * notification.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionListener)
    {
		synchronized(actionListeners) 
		{
			actionListeners.add(actionListener);
		}
    }

    /**
     * Returns false when the listener was not registered.
     */
    public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionListener)
    {
    	synchronized(actionListeners) 
    	{
        	return actionListeners.remove(actionListener);
        }
    }   
    
    /**
     * Returns null instead of an empty list when there are no listeners, which is why every notify
     * method checks for null. The copy lets callbacks run outside the lock and lets them add or
     * remove listeners without affecting the current pass.
     */
    private final List<ILiveStreamTranscoderActionNotify> getActionListenerSnapshot()
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = null;
    	synchronized(actionListeners)
    	{
    		if (actionListeners.size()>0)
    		{
    			actionListenerSnapshot = new ArrayList<ILiveStreamTranscoderActionNotify>();
    			actionListenerSnapshot.addAll(actionListeners);
    		}
    	}
    	return actionListenerSnapshot;
    }

    /**
     * First step of init, before the base class is initialized; a listener exception is logged as
     * a warning and the remaining listeners still run.
     */
    public void notifyInitStart(String streamName, String transcoderType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onInitStart(this, streamName, transcoderType, appInstance, liveStreamTranscoderItem);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(19*35,"") + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Last step of init, after both session and stream are initialized.
     */
    public void notifyInitStop()
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onInitStop(this);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-34-(-57),"") + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * First step of shutdown, before the stream model or session is shut down.
     */
    public void notifyShutdownStart()
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onShutdownStart(this);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(37*53,"") + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Last step of shutdown, after both stream and session are shut down.
     */
    public void notifyShutdownStop()
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onShutdownStop(this);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(33*43,"") + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Sent from resetStream before the session resets.
     */
    public void notifyResetStream()
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onResetStream(this);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(17+3,"") + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Sent after templateDir is expanded and before any template entry is tried.
     */
    public void notifyInitBeforeLoadTemplate()
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onInitBeforeLoadTemplate(this);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(9*37,"") + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Sent after the template search loop, whether or not any entry loaded.
     */
    public void notifyInitAfterLoadTemplate()
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onInitAfterLoadTemplate(this);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(27+13,"") + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Passes the bitrate value to each listener unchanged; failures are logged per listener like
     * the other notifications.
     */
    public void notifyCalculateSourceVideoBitrate(long sourceVideoBitrate)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onCalculateSourceVideoBitrate(this, sourceVideoBitrate);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",76+(1)) + e.toString());		           
    			}
    		}
    	}

    }

    public void notifyCalculateSourceAudioBitrate(long sourceAudioBitrate)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onCalculateSourceAudioBitrate(this, sourceAudioBitrate);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",55*(31)) + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Gives listeners the destination object itself, so they can inspect or change it when it is
     * created.
     */
    public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderDestination)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionDestinationCreate(this, transcoderDestination);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",61*(53)) + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * The create, init and setup notifications for video, audio and data encoders all follow the
     * same pattern: snapshot, call each listener, log failures.
     */
    public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode transcoderVideoEncode)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionVideoEncodeCreate(this, transcoderVideoEncode);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",478/153) + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode transcoderAudioEncode)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionAudioEncodeCreate(this, transcoderAudioEncode);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(89+(72),"") + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode transcoderDataEncode)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionDataEncodeCreate(this, transcoderDataEncode);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(35*47,"") + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode transcoderVideoEncode)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionVideoEncodeInit(this, transcoderVideoEncode);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",671/219) + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode transcoderAudioEncode)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionAudioEncodeInit(this, transcoderAudioEncode);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",5+(38)) + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionDataEncodeInit(TranscoderSessionDataEncode transcoderDataEncode)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionDataEncodeInit(this, transcoderDataEncode);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(113+24,"") + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode transcoderVideoEncode)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionVideoEncodeSetup(this, transcoderVideoEncode);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",-48-(-23)) + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode transcoderAudioEncode)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionAudioEncodeSetup(this, transcoderAudioEncode);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(109+20,"") + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Sends the encoder together with its video codec info, so listeners can match the two.
     */
    public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transcoderVideoEncode, MediaCodecInfoVideo mediaCodecInfoVideo)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionVideoEncodeCodecInfo(this, transcoderVideoEncode, mediaCodecInfoVideo);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",57*(31)) + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transcoderAudioEncode, MediaCodecInfoAudio mediaCodecInfoAudio)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionAudioEncodeCodecInfo(this, transcoderAudioEncode, mediaCodecInfoAudio);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",25*(55)) + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Decoder codec info is passed without an encoder object, since it describes the source side.
     */
    public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(14-41,"") + e.toString());		           
    			}
    		}
    	}
    }

    public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",49-(-24)) + e.toString());		           
    			}
    		}
    	}
    }

    /**
     * Register and unregister notifications pass the stream name group object to each listener.
     */
    public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onRegisterStreamNameGroup(this, streamNameGroup);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.lastIndexOf("",61*(63)) + e.toString());		           
    			}
    		}
    	}
    }

    public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
    {
    	List<ILiveStreamTranscoderActionNotify> actionListenerSnapshot = getActionListenerSnapshot();
    	
    	if (actionListenerSnapshot != null)
    	{
    		for(ILiveStreamTranscoderActionNotify actionListener : actionListenerSnapshot)
    		{
    			try
    			{
    				actionListener.onUnregisterStreamNameGroup(this, streamNameGroup);
    			}
    			catch(Exception e)
    			{
    	        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(1245/193,"") + e.toString());		           
    			}
    		}
    	}
    }

	/**
	 * Read-only here; the value is the default or the property read in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Passes the timeout to the session, which decides whether it counts as active.
	 */
	public boolean isTranscoderActive(long timeout)
	{
		return transcodingSession.isSessionActive(timeout);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Replaces the reference init stored; nothing else in this class is updated.
	 */
	public void setStream(IMediaStream stream) 
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	} 

	/**
	 * Numeric type held apart from the String type given to init.
	 */
	public int getTranscoderType()
	{
		return this.transcoderType;
	}

	public void setTranscoderType(int transcoderType) 
	{
        this.transcoderType=transcoderType;
	}
	
	/**
	 * Default true; init may change it from a property, and the setter can change it later.
	 */
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(boolean extractSEIDataFromDecodedStream)
	{
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}	
}
