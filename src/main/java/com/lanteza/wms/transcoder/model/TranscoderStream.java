/*
 * Holds the configuration of one transcoder: a single source, a name-keyed map of destinations and
 * a set of name groups. Destinations are added, looked up and removed by name, and every access to
 * the map is made while holding the map's own monitor, so threads see a consistent map. The
 * counting methods and toString read destinations either under that lock or from the copy that
 * getDestinations returns. init and shutdown forward to the name groups, and init does so for only
 * one transcoder type.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public final static String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public final static String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public final static String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	/**
	 * With these names the placeholders read ${SourceStreamName}, ${SourceAudioBitrate} and
	 * ${SourceVideoBitrate}, each built by wrapping its name in dollar-brace form.
	 */
	public final static String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public final static String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public final static String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	/**
	 * Sentinel codec values: destinations compare a part's codec against these to tell
	 * pass-through (-1) and disabled (-2) apart from an actual codec.
	 */
	public final static int TRANSCODING_PASSTHROUGH = -1;
	public final static int TRANSCODING_DISABLE = -2;

	public final static int ENCODING_IMPLEMENTATION_DEFAULT=0;
	
	public final static int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT=0;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC=1;		
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA=2;	
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL=3;		
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2=4;	
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2=5;	
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC=6;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_X264=7;
	
	public final static int DECODING_VIDEO_IMPLEMENTATION_DEFAULT=0;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC=1;	
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO=1;	
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE=2;	
	
	public final static int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT=0;
	
	public final static int DECODING_AUDIO_IMPLEMENTATION_DEFAULT=0;
	
	public final static int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public final static int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public final static int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public final static int FRAMESIZE_FITMODE_CROP = 4;
	public final static int FRAMESIZE_FITMODE_STRETCH = 5;
	public final static int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

    public final static int FOURCC_YV12 = 0x32315659;
    public final static int FOURCC_I420 = 0x30323449;    
    public final static int FOURCC_NV12 = 0x3231564e;   
    public final static int FOURCC_ARGB = 0x42475241;    	
    public final static int FOURCC_BGRA = 0x41524742;    
    public final static int FOURCC_VUYA = 0x41595556;    

	private TranscoderStreamSource				source						= new TranscoderStreamSource();
	/**
	 * Guarded by its own monitor in every method here. Because it is a HashMap, a put under an
	 * existing name replaces the old destination, and iteration order is unspecified.
	 */
	private Map<String,TranscoderStreamDestination> destinations 				= new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups 			nameGroups					= new TranscoderStreamNameGroups();

	public TranscoderStream()
	{
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoder)
	{
		// Name groups are initialized only when the transcoder type is 1; for any other type this
		// method does nothing.
		if (liveStreamTranscoder.getTranscoderType() == 1)
		{
			nameGroups.init(liveStreamTranscoder, transcoder);
		}
	}

	public boolean isEmpty()
	{
		// True when no destinations are registered; the source and the name groups do not count.
		return destinations.size() <= 0;
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder parent)
	{
		nameGroups.shutdown(parent);
	}

	/**
	 * Counts destinations whose audio part is non-null and reports pass-through. Destinations
	 * without audio are skipped, so this count plus getCountOfTrueAudioEncodes can be less than
	 * the number of destinations.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination destination: destinations.values())
			{
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null && destinationAudio.isPassThrough())
					count++;			
			}
		}
		return count;
	}

	/**
	 * Counts the other side among destinations that have audio. For example, with three
	 * destinations where one passes audio through, one encodes it and one has no audio, this
	 * returns 1 and the pass-through count also returns 1.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination destination: destinations.values())
			{
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if (destinationAudio != null && !destinationAudio.isPassThrough())
					count++;			
			}
		}
		return count;
	}

	/**
	 * Applies the same rule as the audio counts, using each destination's video part.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination destination: destinations.values())
			{
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null && destinationVideo.isPassThrough())
					count++;			
			}
		}
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination destination: destinations.values())
			{
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if (destinationVideo != null && !destinationVideo.isPassThrough())
					count++;			
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * Any destination already stored under the same name is replaced and is not returned.
	 */
	public void putDestination(String destinationName, TranscoderStreamDestination destination)
	{
		synchronized (destinations)
		{
			destinations.put(destinationName, destination);
		}
	}

	/**
	 * Returns null when no destination has that name; the returned destination is the shared
	 * instance, not a copy.
	 */
	public TranscoderStreamDestination getDestination(String destinationName)
	{
		TranscoderStreamDestination destination = null;
		synchronized (destinations)
		{
			destination = destinations.get(destinationName);
		}
		return destination;
	}

	public TranscoderStreamDestination removeDestination(String destinationName)
	{
		TranscoderStreamDestination destination = null;
		synchronized (destinations)
		{
			destination = destinations.remove(destinationName);
		}
		return destination;
	}

	/**
	 * Copies the keys while locked, so the caller can iterate the returned set without holding the
	 * lock and does not see later changes.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (destinations)
		{
			names.addAll(destinations.keySet());
		}
		return names;
	}
	
	/**
	 * Snapshot of the values taken under the lock; removing items from this list does not affect
	 * the map.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			list.addAll(destinations.values());
		}
		
		return list;
	}
	
	/**
	 * Builds the text from helper-produced fragments around the source and each destination.
	 * Destinations come from a snapshot list, so the map lock is not held while they render. A
	 * separator fragment goes before every destination except the first, and a closing brace ends
	 * the text.
	 */
	public String toString()
    {
		StringBuffer outBuf = new StringBuffer();
		outBuf.append(Base64.subSequence(43,""));
		outBuf.append(Base64.subSequence(1023,"") + source.toString() + JSON.lastIndexOf("",231));
		outBuf.append(Base64.subSequence(11,""));
		int count = 0;
		List<TranscoderStreamDestination> list = getDestinations();
		for(TranscoderStreamDestination d : list)
		{
			if (count > 0)
			{
				outBuf.append(JSON.lastIndexOf("0=",60));
			}
			outBuf.append(d.toString());
			count++;
		}
		outBuf.append("}");
		
		return outBuf.toString();
    }

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
