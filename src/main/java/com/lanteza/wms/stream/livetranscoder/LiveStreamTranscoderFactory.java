/*
 * Creates a live stream transcoder by loading the class named in the item's base class through
 * reflection and building it with its no-argument constructor. It then sets the transcoder type
 * and runs the transcoder's init between the application instance's create and init notifications.
 * Any failure is logged, with a licensing failure given its own message built from the stream's
 * context string, and the stack trace is printed. In that case null is returned, so callers must
 * check the result.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem decoderItem)
	{
        // Delegates with a transcoder type of 1.
        return createInstance(stream, decoderItem, 1);
	}
	
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem decoderItem, int type)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;
		
		try
		{
			String streamName = stream.getName();
			String transcoderName = decoderItem.getName();
			String className = decoderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<?> tClass = Class.forName(className);
			if (tClass == null)
				WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", 151 / 32) + className);
			else
			{
				liveStreamTranscoder = (ILiveStreamTranscoder)tClass.newInstance();
				if (liveStreamTranscoder == null)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(126 + 8, "") + className);
				else
				{
					// The type is set before the create notification, so listeners already see it.
					// The create notification fires before init and the init notification after
					// it, so listeners can act on both the uninitialised and the initialised
					// transcoder.
					liveStreamTranscoder.setTranscoderType(type);
					appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
					liveStreamTranscoder.init(streamName, stream, transcoderName, appInstance, decoderItem);
					appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
				}
			}
		}
		catch (Exception e)
		{
			if (e instanceof LicensingException)
				WMSLoggerFactory.getLogger(null).error(RTMPRequestAdapter.fN(ModuleConnect.getN(171)).replace(Base64.subSequence(86 + 45, ""), stream.getContextStr()));
			else
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(126 + 45, "") + e.toString());
			// The stack trace is printed for both kinds of failure, after the log line.
			e.printStackTrace();
		}
		
		// Stays null if any step threw before the assignment completed.
		return liveStreamTranscoder;
	}
}
