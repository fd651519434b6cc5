/*
 * Builds a live-stream DVR recorder from a definition item by loading the named class
 * reflectively, creating an instance, and then wiring it to the stream's application instance. The
 * application instance is notified before the recorder's own init runs and again after it. Any
 * failure is logged and the method returns null.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		try
		{
			String streamName = stream.getName();
			String dvrRecorderName = dvrRecorderItem.getName();
			String className = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			// A class that cannot be found makes Class.forName throw, so that case is handled by
			// the catch block below.
			Class<?> cls = Class.forName(className);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(13 - -28, "") + className);
			}
			else
			{
				// This needs an accessible no-argument constructor, and a class not implementing
				// ILiveStreamDvrRecorder fails the cast. Both cases end in the catch block.
				liveStreamDvrRecorder = (ILiveStreamDvrRecorder)cls.newInstance();
				if (liveStreamDvrRecorder == null)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(570 / 173, "") + className);
				else
				{
					appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
					liveStreamDvrRecorder.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence(124, "") + e.toString());
		}
		return liveStreamDvrRecorder;
	}
}
