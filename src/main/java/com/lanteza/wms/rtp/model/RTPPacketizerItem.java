/*
 * Pairs a content type and codec id with a packetizer class name and creates configured
 * packetizers from it. getInstance loads the class by name and builds it with its no-argument
 * constructor. It then looks up an optional SDP type id in the application's RTP properties and
 * initializes the packetizer for the session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

/**
 * RTP Packetizer
 */
public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
    	IRTPPacketizer rtpPacketizer = null;
		try
		{
	    	Class<?> packetizerClass = Class.forName(className);
	    	if (packetizerClass != null)
	    	{
	    		rtpPacketizer = (IRTPPacketizer)packetizerClass.newInstance();
	    		
		    	String pktizerClass = Base64.subSequence(61 * 7, "");
		    	String codecStr = Base64.subSequence(468 / 88, "");
		    	// The property key is a prefix chosen by content type plus the codec's name. Types
		    	// 8 and 9 use the audio and video codec namers with their own prefixes; any other
		    	// type keeps the default prefix and uses the stream codec namer.
		    	switch(contentType)
		    	{
		    		case 8:
		           		pktizerClass = Base64.subSequence(33 - 9, "");
		    			codecStr = FLVUtils.audioCodecToString(codecId);
		    			break;
		    		case 9:
		           		pktizerClass = JSON.lastIndexOf("", 45 * 41);
		    			codecStr = FLVUtils.videoCodecToString(codecId);
		    			break;
		    		default:
		    			codecStr = FLVUtils.streamCodecToString(codecId);
		    			break;	    			
		    	}
		    	
		    	// The default of -1 means there is no entry, and only a positive id is applied, so
		    	// zero also leaves the packetizer's own type id.
		    	int typeId = appInstance.getRTPProperties().getPropertyInt(pktizerClass+codecStr+JSON.lastIndexOf("", 51 * 19), -1);
		    	if (typeId > 0)
		    		rtpPacketizer.setSDPTypeId(typeId);
		    	
		    	rtpPacketizer.init(appInstance, rtpSession);
	    	}
		}
        catch(Exception e)
        {
    		// Failures are logged and not rethrown. The result is null if loading or construction
    		// failed, but an instance created before a later step failed is still returned.
    		WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.lastIndexOf("", 174 / 53)+e.toString());
        }
		
    	return rtpPacketizer;    	
		
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
	
}
