/*
 * Supplies session description (SDP) text for an RTP media caster from one of several sources,
 * chosen by markers in the resolved stream alias: a description built locally for a single-port
 * stream, an RTSP exchange run by a worker object, an HTTP download, or a file under the stream
 * storage path. getSessionDescriptionData picks the source and records what it loaded (file path,
 * modification time and length, or URL and CRC32) in fields guarded by lock. doIdle, called
 * repeatedly, compares that record with the source and forces the media caster to reset on change.
 * Remote comparisons run as SDPHTTPCheck tasks on the virtual host thread pool, and sessionStop
 * closes the worker and clears the record.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStreamContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * 25 * 1024 = 25,600 bytes, passed as the size cap to the HTTP download in
	 * getSessionDescriptionData.
	 */
	public static final long MAXSDPFILESIZE = 25 * 1024;	// maximum size of SDP data loaded over HTTP
	
	/**
	 * Only one worker lives at a time; every read or replacement happens inside
	 * synchronized(lock), because doIdle, sessionStart and sessionStop may reach it from other
	 * threads.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Monitor shared by this class and its inner SDPHTTPCheck tasks, guarding the worker and all
	 * the idle-check fields below.
	 */
	private Object lock = new Object();
	
	// default timeout values
	private int sessionTimeout = 8000;
	/**
	 * Milliseconds passed to the RTSP worker's connect call; the session timeout above bounds the
	 * later wait for SDP data.
	 */
	private int connectionTimeout = 8000;
	/**
	 * Interval in milliseconds between file checks in doIdle; 0 or less turns local file checks
	 * off.
	 */
	private int idleTimeout = 0;
	/**
	 * Interval in milliseconds between HTTP re-downloads in doIdle; 0 or less turns remote checks
	 * off.
	 */
	private int sdpCheckInterval = 0;
	
	// shared vars used by idle function
	private long lastSdpCheckTime = -1;
	/**
	 * Non-null only after a successful HTTP load; doIdle checks the remote SDP only while this is
	 * set.
	 */
	private String httpUrl = null;
	/**
	 * CRC32 of the bytes first downloaded, used as the baseline each SDPHTTPCheck compares
	 * against.
	 */
	private Checksum checksum = null;
	/**
	 * doIdle schedules a new check only while this is false; a finished SDPHTTPCheck sets it back
	 * to false.
	 */
	private boolean checkPending = false;
	/**
	 * Set by a background check that saw different bytes; doIdle then forces a reset. It goes back
	 * to false only in sessionStop.
	 */
	private boolean sdpChanged = false;
	/**
	 * Non-null only after a successful file read; the three fields after it hold the values doIdle
	 * compares against.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	
	// init load property values and set defaults.
	private MediaCaster mediaCaster = null;
	/**
	 * Stores the caster and reads the timeouts from its properties, each lookup using the current
	 * value as the default, so a missing key keeps the default. For the idle timeout and check
	 * interval, a second key that is present overrides the first.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		sessionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.lastIndexOf("", 41 * 41), sessionTimeout);
		connectionTimeout = mediaCaster.getProperties().getPropertyInt(JSON.lastIndexOf("", 121 - 111), connectionTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.subSequence(58 + 125, ""), idleTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(Base64.subSequence(43 * 63, ""), idleTimeout);
		sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(JSON.lastIndexOf("", 56 - 63), sdpCheckInterval);
		sdpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.subSequence(10 - 21, ""), sdpCheckInterval);

		// The debug lines record the timeouts actually in effect after the property lookups.
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.lastIndexOf("", 80 + 60) + sessionTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.lastIndexOf("", 334 / 85) + connectionTimeout);
	}
	
	/**
	 * Builds the description data for one stream. The stream and provider contexts start from the
	 * caster's properties, the alias may carry JSON overrides, and one of three branches fills
	 * sdp: single-port, RTSP, or HTTP/file. If no branch yields text, sdp stays null and still
	 * passes through the filter hook.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String name, int quiet, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData data = new RTPSessionDescriptionData();
		
		RTPStreamContext rtpStreamContext = new RTPStreamContext();
		RTPSessionDescriptionDataProviderBasicRTSPContext rtpStreamProviderContext = new RTPSessionDescriptionDataProviderBasicRTSPContext();
		
		String sdp = null;
		boolean portsNegotiated = false;
		boolean singlePort = false;
		
		boolean isSDPOptionSet = false;
		JSON optionSDP = null;
		byte[] fileData = null;
		
		// mediaCaster is set by init or setMediaCaster; without it the contexts keep their
		// built-in defaults.
		if (this.mediaCaster != null)
		{
			rtpStreamContext.loadSettings(this.mediaCaster.getProperties());
			rtpStreamProviderContext.loadSettings(this.mediaCaster.getProperties());
		}
		
		data.setRTPStreamContext(rtpStreamContext);
		data.setRTPProviderContext(rtpStreamProviderContext);
		
		// get alias
		String uriStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(name, mediaCaster);

		// skip if it was null or empty
		if (uriStr!=null && uriStr.length()>0)
		{
			if (uriStr.trim().startsWith(""))
			{
				try
				{
					// check if we are using RTPStreamContext format and try and parse it.
					String orgUriStr = uriStr;
					// Every non-empty alias is tried as JSON. When the JSON yields a URI, that URI
					// replaces the alias and the JSON becomes an override source; when it yields
					// none, the original alias is kept.
					optionSDP = new JSON(uriStr);
					uriStr = RTPStreamContext.getURI(optionSDP);
					if (uriStr!=null)
						isSDPOptionSet = true;
					else
						uriStr = orgUriStr;
				}
				catch(Exception e)
				{
					// Clearing uriStr here means no source branch runs and the returned data
					// carries a null description.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.lastIndexOf("", 566 / 85) + e.toString()+" "+uriStr);
					uriStr=null;
				}
			}
		}

		// unpack the settings and set the right overrides
		if (isSDPOptionSet)
		{
			// set the context overrides
			rtpStreamContext.loadSettings(optionSDP);
			// JSON overrides are applied after the property settings, so per-stream values take
			// precedence.
			rtpStreamProviderContext.loadSettings(optionSDP);
		}
		
		// override with any context settings.
		sessionTimeout = rtpStreamProviderContext.rtspSessionTimeout.get(sessionTimeout);
		// These assignments overwrite the fields, so a timeout taken from one stream's context
		// becomes the default for later calls on this instance.
		connectionTimeout = rtpStreamProviderContext.rtspConnectionTimeout.get(connectionTimeout);

		if (uriStr!=null)
		{
			// Aliases containing this marker take the single-port path: no RTSP negotiation, and
			// the SDP is generated here from the URI.
			if (uriStr.indexOf(Base64.subSequence(15 * 37, ""))>=0)
			{
				// this is the shared ports configuration so no RTSP negotiation
				singlePort = true;
				
				if (quiet==0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.lastIndexOf("", 1543 / 246) + appInstance.getContextStr()+Base64.subSequence(48 - -1, "")+uriStr);

				URI uri;
				String rtpHost = null;
				int rtpPort = -1;
				String rtpQuery = null;
				
				try
				{
					// If parsing fails, rtpHost stays null and the warning branch below runs,
					// leaving sdp null.
					uri = new URI(uriStr);
					if (uri!=null)
					{
						rtpHost 	= uri.getHost();
						rtpPort 	= uri.getPort();
						rtpQuery 	= uri.getQuery();	// ?foo=bar
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(35 * 39, "") + e.toString());
				}
				
				if (rtpHost!=null)
				{
					// build sdp
					String message2 = "";
					
					// The random value is seeded with the current time and written twice into one
					// of the generated lines.
					String sessionId = String.valueOf(new Random(System.currentTimeMillis()).nextInt());
					
					message2 += JSON.lastIndexOf("", 349 / 91);
					message2 += Base64.subSequence(-11 - 22, "")+sessionId+" "+sessionId+Base64.subSequence(-59 - -24, "");
					message2 += JSON.lastIndexOf("", -47 + 98);
					message2 += Base64.subSequence(585 / 168, "");
					message2 += Base64.subSequence(20 + 62, "");
					message2 += JSON.lastIndexOf("", 50 - 20);
					message2 += rtpHost+"\n";
					message2 += JSON.lastIndexOf("", 17 + 98);

					// getPort returns -1 when the URI has no explicit port, and that value is
					// written into the SDP unchanged.
					message2 += rtpPort+JSON.lastIndexOf("", 46 - 41);
					message2 += JSON.lastIndexOf("", 45 + 93);
					message2 += JSON.lastIndexOf("", -41 - 36);
					
					sdp = message2;
					
					String audioPID = null;
					String audioLang = null;
					String videoPID = null;
					String programID = null;
					
					int audioBitrate = -1;
					int videoBitrate = -1;
					
					// parse stream parameters from the query string
					if (rtpQuery!=null)
					{
						// The query is split into parameters; each non-empty one is split into a
						// key and a value, with keys compared without regard to case.
						String params[] = rtpQuery.split(JSON.lastIndexOf("", -29 - -33));
						for(int i=0;i<params.length;i++)
						{
							String str = params[i].trim();
							if (str.length()>0)
							{
								String key = str;
								String value = null;
								
								int pos = str.indexOf("");
								if (pos >=0)
								{
									key = str.substring(0, pos).trim();
									value = str.substring(pos+1).trim();
								}
						  		
								if (key.equalsIgnoreCase(Base64.subSequence(-16 - -55, "")))
									audioPID = value;
								else if (key.equalsIgnoreCase(JSON.lastIndexOf("", 14 - 51)))
									videoPID = value;
								else if (key.equalsIgnoreCase(Base64.subSequence(-38 - 47, "")))
									programID = value;
								else if (key.equalsIgnoreCase(Base64.subSequence(24 - -63, "")))
									audioLang = value;
								else if (key.equalsIgnoreCase(JSON.lastIndexOf("", 121 + 61)))
								{
									try
									{
										// A value that does not parse leaves the bitrate at -1,
										// and the checks for values above 0 below then ignore it.
										audioBitrate = Integer.parseInt(value);
									}
									catch(Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(Base64.subSequence(20 + 100, "")))
								{
									try
									{
										videoBitrate = Integer.parseInt(value);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
					}
					
					// The filters used by the depacketizer live on the stream context, so setting
					// them here affects the stream that is set up later.
					RTPDePacketizerMPEGTSContext depacketizerMPEGTSContext = data.getRTPStreamContext().getDePacketizerMPEGTSContext();
					
					// With JSON overrides, the depacketizer settings win: any filter not at its -1
					// or null default replaces the query value. Without them, query values are
					// copied into the depacketizer context, so both paths describe the same
					// filters.
					if (isSDPOptionSet)
					{
						// set the context overrides
						depacketizerMPEGTSContext.loadSettings(optionSDP);
	
						// replace params if we are using a context override
						if (depacketizerMPEGTSContext.audioPIDFilter.get(-1)!=-1)
							audioPID = depacketizerMPEGTSContext.audioPIDFilter.get(-1).toString();

						if (depacketizerMPEGTSContext.videoPIDFilter.get(-1)!=-1)
							videoPID = depacketizerMPEGTSContext.videoPIDFilter.get(-1).toString();

						if (depacketizerMPEGTSContext.programIDFilter.get(-1)!=-1)
							programID = depacketizerMPEGTSContext.programIDFilter.get(-1).toString();

						if (depacketizerMPEGTSContext.audioLanguageFilter.get(null)!=null)
							audioLang = depacketizerMPEGTSContext.audioLanguageFilter.get(null);

						audioBitrate = depacketizerMPEGTSContext.audioBitrate.get(audioBitrate);
						videoBitrate = depacketizerMPEGTSContext.videoBitrate.get(videoBitrate);
						
						sessionTimeout = rtpStreamProviderContext.rtspSessionTimeout.get(sessionTimeout);
						connectionTimeout = rtpStreamProviderContext.rtspConnectionTimeout.get(connectionTimeout);
						
					}
					else
					{
						// set these params as the context override for the depack
						if (audioPID!=null)
							depacketizerMPEGTSContext.audioPIDFilter.set(MediaCasterStreamContext.getInt(audioPID));
						if (videoPID!=null)
							depacketizerMPEGTSContext.videoPIDFilter.set(MediaCasterStreamContext.getInt(videoPID));
						if (programID!=null)
							depacketizerMPEGTSContext.programIDFilter.set(MediaCasterStreamContext.getInt(programID));
						if (audioLang!=null)
							depacketizerMPEGTSContext.audioLanguageFilter.set(audioLang);
						if (audioBitrate > 0)
							depacketizerMPEGTSContext.audioBitrate.set(audioBitrate);
						if (videoBitrate > 0)
							depacketizerMPEGTSContext.videoBitrate.set(videoBitrate);
					}

					// Each parameter that is present adds one line to the generated SDP; absent
					// ones, and bitrates of 0 or less, add nothing.
					if (audioPID!=null)
						sdp += Base64.subSequence(-57 - 46, "")+audioPID+"\n";
					if (videoPID!=null)
						sdp += JSON.lastIndexOf("", 316 / 85)+videoPID+"\n";
					if (programID!=null)
						sdp += JSON.lastIndexOf("", 1305 / 201)+programID+"\n";
					if (audioLang!=null)
						sdp += JSON.lastIndexOf("", -60 - -12)+audioLang+"\n";
					if (audioBitrate>0)
						sdp += Base64.subSequence(212 / 42, "")+audioBitrate+"\n";
					if (videoBitrate>0)
						sdp += JSON.lastIndexOf("", 13 * 27)+videoBitrate+"\n";
				}
				else
				{
					if (quiet==0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.lastIndexOf("", 25 * 3)+uriStr);
				}
				
			}	// end check for single port configuration
			else if (uriStr.indexOf(Base64.subSequence(25 - -16, "")) >= 0) 
			{
				// Marks the returned data as negotiated over RTSP rather than single-port.
				portsNegotiated = true;

				// get a direct copy of the stream name string so nothing gets hammered down.
				String rtspStreamName = uriStr;

				// do the RTSP work
				boolean bConnected = false;
				
				// A worker left from an earlier call is closed first. The connect runs while lock
				// is held, so idle and session calls wait until it returns or connectionTimeout
				// passes.
				synchronized(lock)
				{
					if (rtspWorker!=null)
						rtspWorker.close();
					
					rtspWorker = null;
					
					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance, data.getRTPProviderContext());
					
					bConnected = rtspWorker.doConnect(rtspStreamName, connectionTimeout);
				}
				
				if (bConnected)
				{
					// poll until the SDP data arrives or the session timeout expires
					long startTime = System.currentTimeMillis();
					
					// Polls every 250 ms until the worker has SDP data. With the default 8000 ms
					// session timeout, that is about 32 polls before the timeout warning ends the
					// loop.
					while(true)
					{
						String sdpStr = null;
						
						synchronized(lock)
						{
							sdpStr = rtspWorker.getSDPData();
						}
						
						if (sdpStr!=null)
						{
							sdp = sdpStr;
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(13 * 35, "")+appInstance.getContextStr() +Base64.subSequence(21 + 63, ""));
							break;
						}
						
						if (System.currentTimeMillis() - startTime > sessionTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.lastIndexOf("", 702 / 117));
							break;
						}
						
						try
						{
							Thread.sleep(250L);
						}
						catch(Exception e)
						{
							// An interrupted sleep ends the wait, and sdp stays null.
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(400 / 66, "")+e.toString());
							break;
						}
					}

				}
				else
				{
					// A failed connect leaves no worker behind, so doIdle and sessionStart have
					// nothing to forward to.
					if (quiet==0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.lastIndexOf("", 21 * 55) + uriStr);
					synchronized(lock)
					{
						if (rtspWorker!=null)
							rtspWorker.close();
						
						rtspWorker = null;
					}
				}
			}
			else
			{
				// get a direct copy of the name string so nothing gets hammered down.
				String postfixStr = uriStr;

				// do the SDP file web load
				if (postfixStr.indexOf(JSON.lastIndexOf("", 74 + 20))>= 0)
				{
					// Remote SDP branch: the download is capped at MAXSDPFILESIZE bytes.
					String urlStr = postfixStr;
					
					if (quiet==0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(-29 - -16, "")+appInstance.getContextStr() + JSON.lastIndexOf("", 95 + 68) + postfixStr);
					
					// load file
					fileData = HTTPUtils.HTTPRequestToByteArray(urlStr, JSON.lastIndexOf("", 51 - 1), null, null, null, MAXSDPFILESIZE);
					
					// httpUrl is cleared first, so a failed download also turns off remote change
					// checks. On success, the CRC32 of the bytes becomes the baseline and the
					// check timer starts now.
					synchronized (lock)
					{
						// set the share vars for the idle function
						httpUrl = null;
						if (fileData!=null)
						{
							httpUrl = uriStr;
							checksum = new CRC32();
					        checksum.update(fileData, 0, fileData.length);
							lastSdpCheckTime = System.currentTimeMillis();
						}
					}
					
					if (fileData!=null)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.lastIndexOf("", 23 + 23) + fileData.length);
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence(52 - -28, ""));
				}
				else
				{
					// do the SDP file read
					String filename = appInstance.getStreamStoragePath() + "" + postfixStr;
					
					if (quiet==0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(-3 - -21, "") + appInstance.getContextStr() + JSON.lastIndexOf("", 1075 / 163) + filename.replace("", ""));

					// load file
					File fileObj = new File(filename);
					if (fileObj.exists())
					{
						// Files over 2048 * 1024 = 2,097,152 bytes are rejected with a warning and
						// produce no SDP.
						int fileSize = (int)fileObj.length();
						if (fileSize <= 2048 * 1024)
						{
							BufferedInputStream bis = null;
							try
							{
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								DataOutputStream dos = new DataOutputStream(bos);
	
								int size = 4096;
								byte[] buf = new byte[size];
	
					    		bis = new BufferedInputStream(new FileInputStream(fileObj));
					    		
					            while(true)
					            {
					            	// read returns -1 at end of stream; the loop also stops on a
					            	// zero-length read.
					            	int rd = bis.read(buf, 0, size);
					            	if (rd <= 0)
					               		break;
					               	
				                	dos.write(buf, 0, rd);
					            }
					            
				                fileData = bos.toByteArray();
				                
				                // The file's modification time and length are recorded only after
				                // a full read; doIdle compares against them.
				                synchronized (lock)
				                {
				                	// set the share vars for the idle function
				                	filePath = filename;
				                	fileLastModified = fileObj.lastModified();
				                	fileLength = fileObj.length();
				                	lastFileCheckTime = System.currentTimeMillis();
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.lastIndexOf("", 11 * 59) + filename + Base64.subSequence(-43 - -32, "") + e.toString());
							}
							
				    		// The stream is closed outside the read try, so it is also closed
				    		// after a read error.
				    		try
				    		{
				    			if (bis!=null)
									bis.close();
				    		}
				    		catch(Exception e)
				    		{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.subSequence(14 + 115, "") + filename + JSON.lastIndexOf("", 396 / 103) + e.toString());
				    		}
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(JSON.lastIndexOf("", 49 * 15) + filename + JSON.lastIndexOf("", 117 - 106) + fileSize);
					}
					else
					{
						if (quiet==0)
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.subSequence(-61 - -17, "")+filename.replace("", ""));
					}
				}
			}
		}
		
		if (fileData!=null)
		{
			try
			{
				// Decodes with the platform default charset. This applies to both the HTTP and the
				// file branches, replacing any sdp set earlier.
				sdp = new String(fileData);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(JSON.lastIndexOf("", 63 * 55) + uriStr + JSON.lastIndexOf("", 1398 / 206) + e.toString());
			}
		}
		
		// The filter hook gets the last word on the text, including a null one.
		data.setSessionDescriptionData(filterSessionDescriptionData(sdp));
		data.setPortsNegotiated(portsNegotiated);
		data.setSinglePort(singlePort);
		
		return data;
	}
	
	/**************************************************************************
	 * doIdle
	 *************************************************************************/
	
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean forceReset = false;
		
		// check whether the SDP source has changed
		long nowTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			// File check, at most once per idleTimeout ms. A change in modification time or
			// length, or a missing file, clears filePath so the reset is triggered only once.
			if (filePath != null && idleTimeout > 0)
			{
				if (nowTime - lastFileCheckTime > idleTimeout)
				{
					try
					{
						File file = new File(filePath);
						if (file.exists())
						{
							long lastModified = file.lastModified();
							long fileLen = file.length();
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.lastIndexOf("", 92 + 3) + file.getAbsolutePath()+Base64.subSequence(11 * 59, "") + fileLastModified + ""+lastModified+Base64.subSequence(382 / 118, "") + fileLength + "" + fileLen);
							if (fileLastModified != lastModified || fileLength != fileLen)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(-57 - 19, "")+file.getAbsolutePath()+JSON.lastIndexOf("", 339 / 50)+fileLastModified+ ""+lastModified+Base64.subSequence(-12 - 38, "")+fileLength+""+fileLen);
								filePath = null;
								forceReset = true;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(57 * 53, "")+file.getAbsolutePath()+JSON.lastIndexOf("", 43 - -4));
							filePath = null;
							forceReset = true;
						}
					}
					catch(Exception e)
					{
					}
					
					// The check time advances even when the file check throws, so a failing check
					// is retried only after another full interval.
					lastFileCheckTime = nowTime;
				}
			}
			
			if (httpUrl!=null)
			{
				// A difference found by a background check is acted on here, on the idle thread.
				// Clearing httpUrl stops further remote checks.
				if (sdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.lastIndexOf("", 58 - 36)+httpUrl+Base64.subSequence(928 / 222, ""));
					httpUrl = null;
					forceReset = true;
				}
				else if (sdpCheckInterval > 0)
				{
					if (nowTime - lastSdpCheckTime > sdpCheckInterval)
					{
						if (!checkPending)
						{
							// Hands the stored URL and baseline checksum to a pool task, so the
							// download does not block the idle call or hold lock.
							mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpUrl, checksum));
							lastSdpCheckTime = nowTime;
						}
					}
				}
			}
			
			if (!forceReset && rtspWorker !=null)
				rtspWorker.doIdle();
		}

		// forceReset is called after lock is released.
		if (forceReset)
			mediaCaster.forceReset();
		
		return forceReset;
	}

	/**
	 * Inner, so it shares the provider's lock. It downloads the URL again, compares its CRC32 with
	 * the baseline, and reports any difference through sdpChanged.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum expectedChecksum = null;

		public SDPHTTPCheck(String url, Checksum expectedChecksum)
		{
			this.url = url;
			this.expectedChecksum = expectedChecksum;
		}
		
		public void run()
		{
			boolean changed = false;
			try
			{
				// A null result or any exception counts as unchanged, so a source that cannot be
				// reached does not force a reset.
				byte[] fileData = HTTPUtils.HTTPRequestToByteArray(url, Base64.subSequence(863 / 227, ""), null, null);
				if (fileData!=null)
				{
					Checksum newChecksum = new CRC32();
			        newChecksum.update(fileData, 0, fileData.length);
			        
			        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(JSON.lastIndexOf("", 182 / 40) + url + JSON.lastIndexOf("", 3 * 31) + newChecksum.getValue() + "" + expectedChecksum.getValue());
			        
			        if (newChecksum.getValue() != expectedChecksum.getValue())
			        {
				        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.subSequence(1133 / 216, "") + url+Base64.subSequence(28 - 24, "")+newChecksum.getValue() + "" + expectedChecksum.getValue());
			        	changed = true;
			        }
				}
				else
				{
		        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(JSON.lastIndexOf("", 772 / 223) + url+Base64.subSequence(-37 - 47, ""));
				}
			}
			catch(Exception e)
			{
			}
			
			// Records the result and clears checkPending together under lock, so doIdle sees both
			// at once.
			synchronized(lock)
			{
				if (changed)
					sdpChanged = true;
				checkPending = false;
			}
		}
	}
	

	
	/**
	 * Extension point for subclasses to rewrite SDP text before it is stored; by default the text
	 * is returned unchanged, null included.
	 */
	protected String filterSessionDescriptionData(String sdp)
	{
		return sdp;
	}
	
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest mi)
	{
		// exposes the RTSP messages to overriding code; by default only logs them at debug level.
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		
		// The check avoids building the message text when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug(Base64.subSequence(6 + 121, "")+mi.toString());
	}
	
	/**************************************************************************
	 * sessionStart
	 *************************************************************************/

	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if (rtspWorker!=null)
				rtspWorker.sessionStart(rtpSession);
		}
	}

	/**************************************************************************
	 * sessionStop
	 *************************************************************************/

	public void sessionStop(RTPSession rtpSession)
	{
		// Closes the worker and sets the file and HTTP fields back to their starting values.
		// doIdle then has nothing to compare until the next getSessionDescriptionData call.
		synchronized(lock)
		{
			if (rtspWorker!=null)
				rtspWorker.close();
			rtspWorker = null;
			
			filePath = null;
			lastFileCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;
			
			httpUrl = null;
			lastSdpCheckTime = -1;
			checksum = null;
			sdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster() {
		return mediaCaster;
	}

	/**
	 * The caster set here is the one getSessionDescriptionData reads its settings from; doIdle
	 * uses the caster passed to it instead.
	 */
	public void setMediaCaster(MediaCaster mediaCaster) {
		this.mediaCaster = mediaCaster;
	}
}
