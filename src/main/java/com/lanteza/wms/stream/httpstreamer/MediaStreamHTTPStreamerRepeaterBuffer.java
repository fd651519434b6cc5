/*
 * Acts as the live buffer for a stream that is repeated through a live stream packetizer. It
 * starts with a placeholder receiver. Once repeating is set up, it finds the packetizer definition
 * on the vhost, loads the receiver class that the definition names, creates it by reflection, and
 * installs it. init must run before initLiveStreamRepeating. Every failure path logs and returns,
 * which keeps whatever receiver was already set.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract {
	public MediaStreamHTTPStreamerRepeaterBuffer() {
	}

	@Override
	public void init(MediaStreamMap parent, int streamId, WMSProperties props) {
		// default receiver; replaced in initLiveStreamRepeating
		liveReceiver = new NullLiveReceiver();
		super.init(parent, streamId, props);
	}

	@Override
	public void initLiveStreamRepeating(String sourceStreamBindName, String liveStreamPacketizer) {
		// The base repeating setup runs first, and only then is a receiver chosen.
		super.initLiveStreamRepeating(sourceStreamBindName, liveStreamPacketizer);
		
        try 
        {
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// If the app instance, vhost or packetizer list is null, the method returns without
			// logging and the placeholder receiver stays in place.
			if(appInstance!=null)
			{
				IVHost vhost = appInstance.getVHost();
				if(vhost!=null)
				{
					LiveStreamPacketizerList cupertinoPacketizerList = vhost.getLiveStreamPacketizerList();
					if(cupertinoPacketizerList != null )
					{
				        LiveStreamPacketizerItem packetizerDef = cupertinoPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizer);
				        // An unknown packetizer name is only warned about, so the stream keeps its
				        // placeholder receiver.
				        if(packetizerDef == null)
				        {
				        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence(36 + 117, "")+getContextStr()+Base64.subSequence(350 / 74, "")+liveStreamPacketizer);
				        	return;
				        }
				        
				        String liveReceiverClass = packetizerDef.getLiveRepeaterReceiverClass();
				        // A definition without a repeater receiver class ends the setup here. In
				        // that case the warning prints the class as null.
				        if(liveReceiverClass == null)
				        {
				        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.lastIndexOf("", 1112 / 181)+getContextStr()+Base64.subSequence(83 + 104, "")+liveReceiverClass);
				        	return;
				        }
				        else
				        {
				        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.subSequence(29*21, "")+getContextStr()+Base64.subSequence(66+21, "")+liveReceiverClass);
				        }
						ILiveReceiver liveReceiverObj = null;
				        try
				        {
				        	// The class must have an accessible no-argument constructor and must
				        	// implement ILiveReceiver. A missing class, a failed instantiation or
				        	// a failed cast is caught below, and liveReceiverObj then stays null.
				        	Class<?> clsClass = Class.forName(liveReceiverClass);
				        	if(clsClass!=null)
				        		liveReceiverObj = (ILiveReceiver)clsClass.newInstance();
				        	else
				        	{
					        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence(60-23, "")+getContextStr()+Base64.subSequence(5*47, "")+liveReceiverClass);
					        	return;
				        	}
				        }
				        catch (Exception e) 
				        {
				        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.subSequence(-45-45, "")+getContextStr()+Base64.subSequence(23*25, "")+e.toString());
				        }
				        
				        // This check is reached after a caught loading failure, so that case logs
				        // both an error and this warning before returning.
				        if(liveReceiverObj == null) {
			            	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.subSequence(21-13, "")+getContextStr()+Base64.subSequence(-43-49, "")+liveReceiverClass);		
			            	return;
				        }

		                // The field is assigned before init(this). If init throws, the new
		                // receiver is still installed and the outer catch logs the exception.
		                this.liveReceiver = liveReceiverObj;
	                	liveReceiverObj.init(this);
					}
				}
			}
        }
        catch (Exception e) 
        {
        	// Catches anything else thrown during the lookup, such as a failure in getStreams or
        	// in the packetizer lookup, so setup never throws to the caller.
        	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.lastIndexOf("", 987 / 199)+getContextStr()+JSON.lastIndexOf("", -18-31)+e.toString());
        }
	}
}
