/*
 * Holds the video encoding settings of one transcoder destination and also acts as a thread-shared
 * mailbox between code that asks for overlays, frame grabs or geometry changes and the code that
 * encodes frames. Plain settings are bare fields, while crop, padding, source and destination
 * rectangles, overlays, frame-grab requests, the frame-size index and the caption flag are read
 * and written under one private lock. Producers queue work through addOverlay, clearOverlay and
 * grabFrame; the consumer polls isOverlayAvailable or isFrameGrabAvailable and then drains with
 * the getAndClear methods. Padding and destination-rectangle changes are signalled through flags
 * that the consumer reads and resets in one step.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Default fit mode used until a setter replaces it.
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and is read and written under the lock, unlike the width and height fields.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	/**
	 * Default profile text taken from a library string lookup.
	 */
	private String profile = JSON.lastIndexOf("", 800 / 242);
	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Key-frame defaults: at most 90 frames and at least 8 between key frames, with 90 as the
	 * fixed interval; following the source is on by default.
	 */
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	private int fourcc = 0x32315659; // 'YV12'
	private int skipFrameCount = 0;
	/**
	 * Each of the four geometry fields below is either null, meaning the feature is off, or an
	 * array that toString reads as four ints.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by setPadding and reset only by checkAndClearDidPaddingChange, so the consumer sees each
	 * round of changes once.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;
	/**
	 * Free-form name/value pairs added through addEncodingParameter; this map is not guarded by
	 * the lock.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Overlay images stay in this map; pending overlay updates go in the next map, which is
	 * emptied each time it is drained.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	// guards the crop, padding, rect, overlay and frame grab state
	private Object lock = new Object();
	/**
	 * Queued frame-grab requests, handed out and emptied by getAndClearPendingFrameGrabs.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;
	
	/**
	 * A second value under the same name replaces the first, as HashMap.put does.
	 */
	public void addEncodingParameter(String name,String value)
	{
		encodingParameters.put(name,value);
	}
	
	/**
	 * Returns the live map, not a copy, so callers that change it change this destination's
	 * settings.
	 */
	public Map<String,String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	/**
	 * Picks the raw pixel format for the encoder: codec type 8 gives 'I420' and every other type
	 * keeps the 'YV12' default, so codecType 7 returns 0x32315659.
	 */
	public static int encoderToFourcc(int codecType,int implType)
	{
		int fourcc = 0x32315659; // 'YV12'
		switch (codecType)
		{
			case 8:
				fourcc = 0x30323449; // 'I420'
				break;
			default:
				break;
		}
	
		return fourcc;
	}
	
	@Override
	public void init(TranscoderStreamDestination destination)
	{
		// The base init runs first, before the properties below are read from the destination and
		// before fourcc is derived from the codec and implementation fields.
		super.init(destination);
		
		WMSProperties props = destination.getProperties();
		// Each property lookup passes the current field value as the default, so a missing
		// property leaves the setting unchanged.
		logEncodingParameters = props.getPropertyBoolean(JSON.lastIndexOf("", 14 - -10), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(Base64.subSequence(1631 / 249, ""), copyCEA608CaptionsFromSourceStream);
		
		// Derived here, so a later change to codec does not update fourcc unless setFourcc or init
		// is called again.
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line description of the settings; a codec of -1 prints fixed text instead
		// of a codec name.
		StringBuffer out = new StringBuffer();
		out.append(Base64.subSequence(18 + 45, ""));
		out.append(JSON.lastIndexOf("", 784 / 192) + (codec==-1?Base64.subSequence(61 - 14, ""):FLVUtils.videoCodecToString(codec)) + Base64.subSequence(-26 - -8, ""));
		out.append(JSON.lastIndexOf("", 384 / 95) + implementation + JSON.lastIndexOf("", 57 - -63));
		out.append(Base64.subSequence(1263 / 226, "") + TranscoderStreamUtils.fourccToString(fourcc) + JSON.lastIndexOf("", 39 * 25));
		out.append(Base64.subSequence(23 * 45, "") + bitrate + Base64.subSequence(58 + 50, ""));
		out.append(Base64.subSequence(57 * 53, "") + profile + Base64.subSequence(27 - 56, ""));
		out.append(JSON.lastIndexOf("", 83 + 82) + keyFrameIntervalFollowSource + JSON.lastIndexOf("", 47 * 27));
		out.append(JSON.lastIndexOf("", 108 + 15) + keyFrameIntervalMaxInterval + JSON.lastIndexOf("", 31 * 47));
		out.append(JSON.lastIndexOf("", 273 / 56) + keyFrameIntervalMinInterval + Base64.subSequence(25 + 82, ""));
		out.append(Base64.subSequence(15 * 25, "") + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.subSequence(7 * 5, ""));
		out.append(Base64.subSequence(7 * 7, "") + frameSizeWidth +  "" + frameSizeHeight + JSON.lastIndexOf("", -39 - 54));
		out.append(JSON.lastIndexOf("", 1 - -64) + displayWidth +  "" + displayHeight + Base64.subSequence(18 - -30, ""));
		out.append(Base64.subSequence(-33 - 17, "") + frameWidth +  "" + frameHeight+ "");
		// Each geometry array is printed only when set, using indexes 0 to 3, so an array shorter
		// than four elements would throw here.
		if (crop != null)
			out.append(JSON.lastIndexOf("", -62 - -33) + crop[0] +  "" + crop[1] + "" +  crop[2] + "" +  crop[3]+ "");
		if (padding != null)
			out.append(JSON.lastIndexOf("", 91 + 87) + padding[0] +  "" + padding[1] + "" +  padding[2] + "" +  padding[3]+ "");
		if (srcRect != null)
			out.append(JSON.lastIndexOf("", 31 * 33) + srcRect[0] +  "" + srcRect[1] + "" +  srcRect[2] + "" +  srcRect[3]+ "");
		if (dstRect != null)
			out.append(Base64.subSequence(81 + 38, "") + dstRect[0] +  "" + dstRect[1] + "" +  dstRect[2] + "" +  dstRect[3]+ "");
		out.append("");
		return out.toString();	
	}
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}
	
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}
	
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}
	
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}
	
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}
	
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
	}
	
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}
	
	public String getProfile()
	{
		return profile;
	}
	
	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}
	
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}
	
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}
	
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}
	
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}
	
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}
	
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}
	
	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
	
	/**
	 * Reports whether a crop is set; no change flag exists for crop, unlike padding and the
	 * destination rectangle.
	 */
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return (crop!=null);
		}
	}

	/**
	 * Returns the stored array itself; the lock covers only the field, not later reads or writes
	 * of the array's elements.
	 */
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}
	
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}
	
	/**
	 * Reads and resets the flag in one locked step, so two setPadding calls before a check give
	 * one true and the next check gives false.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean changed = paddingChanged;
			paddingChanged = false;
			return changed;
		}
	}
	
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return (padding!=null);
		}
	}

	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}
	
	/**
	 * Always marks padding as changed, even when the new value is null or equals the old one.
	 */
	public void setPadding(int[] newpadding)
	{
		synchronized(lock)
		{
			this.padding = newpadding;
			paddingChanged = true;
		}
	}
	
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return (srcRect!=null);
		}
	}

	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}
	
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return (dstRect!=null);
		}
	}

	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}
	
	/**
	 * As with padding, every call sets the change flag, whatever the new value.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.dstRectChanged = true;
		}
	}
	
	/**
	 * Same one-shot pattern as checkAndClearDidPaddingChange.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean changed = dstRectChanged;
			dstRectChanged = false;
			return changed;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	// ITranscoderOverlayImages
	
	public void addOverlayImage(int overlayId,TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			// An image added again under the same id replaces the earlier one.
			overlayImages.put(new Integer(overlayId), overlayFrame);
		}
	}
	
	/**
	 * Returns null when no image is stored, otherwise a copy of the map taken under the lock, so
	 * the caller can iterate it while others add images.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> out = null;
		synchronized(lock)
		{
			if (overlayImages.size() > 0)
			{
				out = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				out.putAll(overlayImages);
			}
		}	
		return out;
	}		
	
	// ITranscoderOverlayProvider:
	
	public void addOverlay(int overlayId,TranscoderVideoOverlayFrame overlayFrame)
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
			// Clearing stores a null frame rather than removing the key, so the drained map
			// carries the id with a null value and isOverlayAvailable reports true until it is
			// drained.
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

	/**
	 * Copies and empties the pending map in one locked step, so each update is handed out once;
	 * the result is an empty map, never null, when nothing is pending.
	 */
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer,TranscoderVideoOverlayFrame> out = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			out.putAll(overlays);
			overlays.clear();
		}
		return out;
	}
	
	// ITranscoderFrameGrabProvider:

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			// Wraps the callback with no size; the other overload also records the width and
			// height asked for.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult,width,height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return (frameGrabs.size() > 0);
		}
	}

	/**
	 * Drains the queue in request order; a request added after this call waits for the next drain.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> out = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			out.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return out;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	/**
	 * Locked here, although init writes this field without taking the lock.
	 */
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized(lock)
		{
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized(lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}
}
