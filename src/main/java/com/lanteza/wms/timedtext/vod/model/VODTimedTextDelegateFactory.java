/*
 * Creates a VOD timed text delegate by class name through reflection and initializes it with the
 * given media reader and context.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory {

	private static final Class<VODTimedTextDelegateFactory> CLASS = VODTimedTextDelegateFactory.class;

	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String timedTextDelegateClassName) {
		IVODTimedTextDelegate ttdi = null;
		try
		{
			// Loads the class by its fully qualified name and then calls its public no-argument
			// constructor.
			Class<?> delegateClass = Class.forName ( timedTextDelegateClassName );
			if(delegateClass == null)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.lastIndexOf("", 30 + 108) + timedTextDelegateClassName);
			else
			{
				// The delegate's init receives a null interface, so the delegate keeps its own
				// supportedInterface.
				ttdi = (IVODTimedTextDelegate)delegateClass.newInstance();
				if(ttdi == null)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(-65 - -7, "") + timedTextDelegateClassName);
				else
					ttdi.init(mediaReader, ctx, null);
			}
		}
		catch(Exception e)
		{
			// Any failure, such as an unknown class, a missing constructor or a class that is not
			// a delegate, is logged, and null is returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.lastIndexOf("", 10 - -18) + e.toString());
		}
		return ttdi;
	}
}
