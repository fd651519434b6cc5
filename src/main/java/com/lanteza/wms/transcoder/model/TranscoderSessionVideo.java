package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Video state of a transcoding session shared by the video decoder, scaler and encoder workers:
 * - the queue of source packets waiting to be decoded and the decoder filter (0=all, 1=key frames and the frame after, 255=none)
 * - the ring of decoder buffers: a buffer is taken when a frame is sent to the scaler and given back when the scaler is done with it
 * - the ring of encoder buffers (one set per frame size): a buffer stays taken until every encoder that was given it has encoded it
 * - the encode sessions (one per destination)
 */
public class TranscoderSessionVideo
{
	/**
	 * The packet queue, the decoder and encoder buffer counters, the scaled-frame queue, the frame
	 * sizes and the encode list are only touched under this lock. getLock lets a worker hold it
	 * across several calls, which works because Java monitors are reentrant.
	 */
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private boolean packetInProcess = false;
	private int decoderFilter = 0;
	private boolean lastDecodeKeyFrame = false;
	private boolean waitForKeyFrame = true;

	/**
	 * decoderSentFrames counts decoder buffers handed out and decoderCurrentFrame counts buffers
	 * given back. Their difference is the number in use, and getDecoderNextFrame keeps it at or
	 * below decoderTotalFrames.
	 */
	private int decoderTotalFrames = 0;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;

	private int encoderTotalFrames = 0;
	private long encoderSentFrames = 0;
	/**
	 * Maps an encoder buffer number to the number of encoders that still have to encode it. The
	 * map size is the number of encoder buffers in use.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;
	private MediaCodecInfoVideo codecInfo = null;
	private ICodecConfigInfoVideo decoderConfigInfo = null;

	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private List<TranscoderSessionVideoEncode> encodes = new ArrayList<TranscoderSessionVideoEncode>();

	public TranscoderSessionVideo()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	// encode sessions

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		// Lookup and add happen under one lock, so two callers with the same name get the same
		// session rather than two.
		synchronized(lock)
		{
			TranscoderSessionVideoEncode encode = getEncode(name);
			if (encode == null)
			{
				encode = new TranscoderSessionVideoEncode(this, name);
				encodes.add(encode);
			}
			return encode;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			for(TranscoderSessionVideoEncode encode : encodes)
			{
				if (encode.getName().equals(name))
					return encode;
			}
			return null;
		}
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate without holding the lock while sessions are
			// added.
			return new ArrayList<TranscoderSessionVideoEncode>(encodes);
		}
	}

	// source packets

	public void addPacket(TranscoderAMFPacketHolder packetHolder)
	{
		synchronized(lock)
		{
			packets.add(packetHolder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			// Returns null on an empty queue instead of throwing NoSuchElementException.
			return packets.isEmpty() ? null : packets.removeFirst();
		}
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		synchronized(lock)
		{
			return packets.isEmpty() ? null : packets.getFirst();
		}
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	// decoder buffers

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	/**
	 * returns the number of the next free decoder buffer or -1 if all decoder buffers are in use
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Buffer numbers are a running count. Example: total 4, sent 10, current 7 gives 3 in
			// use, so 10 is returned; with current 6, all 4 are in use and -1 is returned.
			if (decoderSentFrames - decoderCurrentFrame < decoderTotalFrames)
				return decoderSentFrames;
			return -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Extra calls are ignored, so current never passes sent and the in-use count never
			// goes negative.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Queued packets do not count as work while every decoder buffer is taken.
			if (getDecoderNextFrame() < 0)
				return false;
			// A packet already being processed counts as work even when the queue is empty.
			return packetInProcess || packets.size() > 0;
		}
	}

	// scaler

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			return scalerDecodedFrames.isEmpty() ? null : scalerDecodedFrames.removeFirst();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// The scaler can only proceed with both a decoded frame and a free encoder buffer.
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	// encoder buffers

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
	}

	/**
	 * returns the number of the next free encoder buffer or -1 if all encoder buffers are in use
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: total 3 with 3 counters registered gives -1 until markEncoderFrameDone
			// frees one.
			if (encoderFrameCounters.size() < encoderTotalFrames)
				return encoderSentFrames;
			return -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	/**
	 * the encoder buffer is in use until count encoders have called markEncoderFrameDone for it
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// A count of 0 or less registers nothing, so the buffer counts as free at once.
			if (count > 0)
				encoderFrameCounters.put(new Long(frame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			Long key = new Long(frame);
			Integer count = encoderFrameCounters.get(key);
			// An unknown or already finished frame is ignored, so duplicate done calls do nothing.
			if (count == null)
				return;
			// The last encoder to finish frees the buffer; earlier ones only lower the count.
			if (count.intValue() <= 1)
				encoderFrameCounters.remove(key);
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
	}

	/**
	 * nothing is waiting on any buffer anymore (all encoders are pass through): free them all
	 */
	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			// Also gives back every decoder buffer by moving current up to sent.
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	// encoder frame sizes

	private static boolean sameRect(int[] a, int[] b)
	{
		return java.util.Arrays.equals(a, b);
	}

	private static boolean sameFrameSize(TranscoderVideoFrameSize a, TranscoderVideoFrameSize b)
	{
		// Two null sizes count as equal.
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		// Arrays.equals compares element by element and treats two null arrays as equal.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.getFitMode() == b.getFitMode() &&
			a.getFourcc() == b.getFourcc() && a.getRound() == b.getRound() && sameRect(a.getCrop(), b.getCrop()) && sameRect(a.getSrcRect(), b.getSrcRect());
	}

	/**
	 * encoders that want the same frame size share one set of encoder buffers
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// Equal sizes are added once, so their encoders share one holder.
			if (getEncoderFrameSize(frameSize) == null)
				encoderFrameSizes.add(new TranscoderVideoFrameSizeHolder(frameSize));
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			for(TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
			{
				// The first matching holder is returned; a null frameSize matches a holder whose
				// size is null.
				if (sameFrameSize(holder.getVideoFrameSize(), frameSize))
					return holder;
			}
			return null;
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	// decoder info

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	// frame notifications: hooks around each decoded and scaled frame; no frame listeners are kept in this build

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}
}
