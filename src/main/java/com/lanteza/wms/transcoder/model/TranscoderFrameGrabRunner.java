/*
 * Wraps one grabbed native video frame and its holder as a Runnable, so that the holder's grab
 * result callback is invoked when run() executes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

/**
 * Passes a grabbed TranscoderNativeVideoFrame to the grab result of a frame grab holder
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame frame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame frame)
	{
		this.grabHolder = grabHolder;
		this.frame = frame;
	}

	@Override
	public void run()
	{
		// Nothing happens when the frame or the holder's callback is null. The holder itself must
		// be non-null, or this line throws.
		if (this.frame != null && this.grabHolder.grabResult != null)
		{
			// Exceptions from the callback are logged with their text and swallowed, so they never
			// escape run().
			try
			{
				this.grabHolder.grabResult.onGrabFrame(this.frame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence(78 + 108, "")+e.toString());
			}
		}
	}
}
