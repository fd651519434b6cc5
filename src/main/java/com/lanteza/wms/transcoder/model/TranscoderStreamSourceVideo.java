/*
 * Keeps the decoder-side video settings of a source together with three hand-off queues: overlays,
 * frame grab requests and per-frame side information. Other threads fill the queues and the
 * decoding side drains them. All three queues share one lock object, while the stop logging flag
 * uses the object's own monitor instead. Producers call addOverlay, clearOverlay, grabFrame and
 * putFrameInfo. Consumers poll isOverlayAvailable or isFrameGrabAvailable, then take everything at
 * once with the getAndClear methods, or take one frame's info by timecode with getFrameInfo.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Video settings of a transcoder stream source: decoder fourcc, GPU, decoding parameters, deinterlace,
 * overlays drawn on the decoded frame, pending frame grabs and side information of the decoded frames
 */
public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Upper bound kept by trimFrameInfo; putFrameInfo itself adds without limit, so infos that are
	 * never fetched stay until trimmed.
	 */
	public static final int MAXFRAMEINFO = 300;

	private TranscoderStreamSource source = null;
	private int fourcc = 0x32315659; // 'YV12'
	private int gpuid = -1;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	/**
	 * Sorted by timecode, so trimming can drop the oldest entries first through firstKey.
	 */
	private SortedMap<Long, TranscoderVideoFrameInfo> frameInfos = new TreeMap<Long, TranscoderVideoFrameInfo>();
	private Object lock = new Object();

	public TranscoderStreamSourceVideo(TranscoderStreamSource source)
	{
		this.source = source;
	}

	public void init(TranscoderStreamSource source)
	{
		this.source = source;
		// Passes the current value as the default, so the property changes the setting only when
		// it is present.
		logDecodingParameters = source.getProperties().getPropertyBoolean("logDecodingParameters", logDecodingParameters);
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int gpuid)
	{
		this.gpuid = gpuid;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	// side information of decoded frames by timecode

	public void putFrameInfo(long timecode, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized(lock)
		{
			frameInfos.put(new Long(timecode), frameInfo);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long timecode)
	{
		synchronized(lock)
		{
			// Removes while reading, so each frame's info is handed out at most once; an unknown
			// timecode returns null.
			return frameInfos.remove(new Long(timecode));
		}
	}

	public void trimFrameInfo()
	{
		synchronized(lock)
		{
			// Example: with 305 entries the loop removes the 5 smallest timecodes and leaves 300.
			while (frameInfos.size() > MAXFRAMEINFO)
				frameInfos.remove(frameInfos.firstKey());
		}
	}

	// ITranscoderOverlayImages

	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(overlayId), overlayFrame);
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> out = null;
		synchronized(lock)
		{
			// Returns null rather than an empty map when no images are registered; otherwise it
			// returns a copy that callers can iterate without holding the lock.
			if (overlayImages.size() > 0)
			{
				out = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				out.putAll(overlayImages);
			}
		}
		return out;
	}

	// ITranscoderOverlayProvider

	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(overlayId), overlayFrame);
		}
	}

	public void clearOverlay(int overlayId)
	{
		synchronized(lock)
		{
			// Stores null under the id instead of removing it, so the clear counts as a pending
			// change: isOverlayAvailable becomes true and the next getAndClearPendingOverlays
			// hands out the id with a null frame.
			overlays.put(new Integer(overlayId), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return (overlays.size() > 0);
		}
	}

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> out = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			// Copying and clearing happen under one lock, so an overlay added at the same time
			// lands either in this batch or in the next one.
			out.putAll(overlays);
			overlays.clear();
		}
		return out;
	}

	// ITranscoderFrameGrabProvider

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			// Requests queue in arrival order until getAndClearPendingFrameGrabs drains them all
			// at once.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return (frameGrabs.size() > 0);
		}
	}

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Returns an empty list, not null, when nothing is pending.
		List<TranscoderFrameGrabHolder> out = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			out.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return out;
	}

	public String toString()
	{
		return "{TranscoderStreamSourceVideo: fourcc:" + fourcc + ", deinterlace:" + deinterlace + "}";
	}
}
