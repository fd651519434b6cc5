package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Audio state of a transcoding session shared by the audio decoder and encoder workers:
 * - the queue of source packets waiting to be decoded and the decoder filter (0=all, 255=none)
 * - the ring of decoder buffers: a decoded buffer stays in use until every encoder that was given it has encoded it
 * - the encode sessions (one per destination)
 */
public class TranscoderSessionAudio
{
	private Object lock = new Object();

	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private int decoderFilter = 0;

	private int decoderTotalFrames = 0;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	/**
	 * Maps a decoder frame number (a value of decoderSentFrames) to how many encoders still have
	 * to finish it. Each entry holds one decoder buffer.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();

	private int encoderCount = 0;
	private int passThroughCount = 0;

	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private MediaCodecInfoAudio codecInfo = null;

	private List<TranscoderSessionAudioEncode> encodes = new ArrayList<TranscoderSessionAudioEncode>();

	public TranscoderSessionAudio()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	// encode sessions

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			// A name that already exists returns its session, so each name appears at most once in
			// encodes.
			TranscoderSessionAudioEncode encode = getEncode(name);
			if (encode == null)
			{
				encode = new TranscoderSessionAudioEncode(this, name);
				encodes.add(encode);
			}
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			for(TranscoderSessionAudioEncode encode : encodes)
			{
				if (encode.getName().equals(name))
					return encode;
			}
			return null;
		}
	}

	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		synchronized(lock)
		{
			// A copy, so callers can iterate without holding the lock while sessions are added.
			return new ArrayList<TranscoderSessionAudioEncode>(encodes);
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

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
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
	 * returns the number of the next free decoder buffer or -1 if all decoder buffers are still waiting on encoders
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// Example: with 4 total buffers and 3 frames still counted, frame decoderSentFrames
			// may be decoded. With 4 counted, it returns -1. If decoderTotalFrames is 0, it always
			// returns -1.
			if (encoderFrameCounters.size() < decoderTotalFrames)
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
			// decoderCurrentFrame never runs ahead of decoderSentFrames.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work waits only if there is a source packet and also a free buffer. The nested call
			// re-enters the same lock.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	/**
	 * the decoder buffer is in use until count encoders have called markEncoderFrameDone for it
	 */
	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// A count of 0 or less records nothing, so the buffer is free at once. A second call
			// for the same frame replaces the remaining count.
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
			// An unknown frame, or one already fully done, is ignored. Extra calls cannot drive a
			// count below zero.
			if (count == null)
				return;
			// The last encoder to finish frees the buffer and advances the current frame.
			if (count.intValue() <= 1)
			{
				encoderFrameCounters.remove(key);
				if (decoderCurrentFrame < decoderSentFrames)
					decoderCurrentFrame++;
			}
			else
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			// Frees every buffer at once, whatever encoders are still pending.
			encoderFrameCounters.clear();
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

	// decoder info

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
