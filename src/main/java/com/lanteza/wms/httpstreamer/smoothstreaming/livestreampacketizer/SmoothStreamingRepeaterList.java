/*
 * Keeps the ordered run of repeater items for one live stream and tracks which items form
 * completed fragments, so old fragments can be dropped while readers fetch items by sequence.
 * Every method synchronizes on a lock object supplied by the caller. addRepeaterItem numbers items
 * consecutively: a start item opens a fragment, media and end items add to its duration, the end
 * item parks it by start time, and the matching header item moves it into the completed list. trim
 * removes the oldest completed fragments and their items.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList
{
	/**
	 * Bookkeeping for one fragment: times in the items' startTime units, the duration summed from
	 * them, and the sequences of its start and end items.
	 */
	class FragmentHolder
	{
		long startTime = -1;
		long lastTime = -1;
		long endTime = -1;
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}
	
	/**
	 * Monitor that every method synchronizes on, supplied by the caller.
	 */
	private Object lock = null;
	private int capacity = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	private long nextSequence = 0;
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> fragments = new ArrayList<FragmentHolder>();
	private long totalDuration = 0;
	/**
	 * Fragments that have ended and are waiting for their header item, keyed by start time.
	 */
	private Map<Long, FragmentHolder> fragmentsByStart = new HashMap<Long, FragmentHolder>();
	@SuppressWarnings("unused")
	private int repeaterCount = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int capacity)
	{
		this.lock = lock;
		this.capacity = capacity;
	}

	/**
	 * Returns -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
    	synchronized(lock)
		{
	    	long ret = -1;
	    	int size = repeaterItems.size();
	    	if (size > 0)
	    	{
	    		SmoothStreamingRepeaterHolder holder = repeaterItems.get(size - 1);
	    		ret = holder.getSequence();
	    	}
	    	return ret;
		}
	}
	
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> items, long startSequence)
	{
    	synchronized(lock)
		{
	    	if (startSequence < 0)
	    		items.addAll(repeaterItems);
	    	else
	    	{
	    		int size = repeaterItems.size();
	    		if (size > 0)
	    		{
		    		SmoothStreamingRepeaterHolder holder1 = repeaterItems.get(0);
	    			
					long firstSequence = holder1.getSequence();
					// Sequences in the list are consecutive, so the index is the offset from the
					// first item. For example, first 40 and start 43 give index 3. A start before
					// the first item adds nothing, and a start past the last item leaves the loop
					// empty.
					int index1 = (int)(startSequence - firstSequence);
					if (index1 >=0)
					{
						for (int i = index1; i < size; i++)
						{
							holder1 = repeaterItems.get(i);
							items.add(holder1);
						}
					}
	    		}
	    		
	    	}
    	}
	}
	
	/**
	 * Drops the oldest completed fragments while keeping at least minFragments of them and more
	 * than minDuration milliseconds of total duration. The minimum is scaled to 100 ns units by
	 * 10000, so minDuration 10000 becomes 100,000,000.
	 */
	public void trim(int minFragments, int minDuration, long audioBasis)
	{
    	synchronized(lock)
		{
			if (fragments.size() <= minFragments)
			{
				return;				
			}
			
			FragmentHolder f = fragments.get(fragments.size() - 1);
			@SuppressWarnings("unused")
			long lastTime = f.endTime;
			
			@SuppressWarnings("unused")
			long scaledMinDuration = 3 * minDuration / 2;
			
			long maxSequence = -1;
			int size = fragments.size() - minFragments;
			for (int i = 0; i < size; i++)
			{
				FragmentHolder h = fragments.get(0);
				// durations are in 100 ns units
				long newDur =  (totalDuration - h.duration);
				// Stops once removing this fragment would leave the total at or below the minimum.
				if (newDur <= (minDuration * 10000L))
				{
					break;
				}
				
				totalDuration -= h.duration;
				fragments.remove(0);
				maxSequence = Math.max(maxSequence, h.endSequence);
			}
			if (maxSequence >=0)
			{
				// drop repeater items up to and including the last removed fragment
				SmoothStreamingRepeaterHolder h = null;
				// A fragment enters fragments only when its header item arrives after its end
				// item, so some item has a sequence above maxSequence. The loop removes that item
				// too, and it is put back at the front.
				for(int i = 0; ; i++)
				{
					h = repeaterItems.remove(0);	
					long s = h.getSequence();
					if (s > maxSequence)
					{
						break;
					}
				}
				repeaterItems.add(0, h);
			}
		}
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
    	synchronized(lock)
		{
			/*
			 * Repeaters:
			 * 	fragment start
			 * 		media packet
			 * 		...
			 * 		media packet
			 *  fragment end
			 *  fragment header
			 *  
			 */
			
	
			int type = holder.getRepeaterType();
			if (type == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT)
			{
				// The lists are cleared before the clear item is added, so that item becomes the
				// first one, while nextSequence keeps counting.
				repeaterItems.clear();
				fragments.clear();
				totalDuration = 0;
				currentFragment = null;
				fragmentsByStart.clear();
			}
			
			holder.setSequence(nextSequence++);
			repeaterItems.add(holder);
			
			long startTime = holder.getStartTime();
			switch (type)
			{
				case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
					if (currentFragment != null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.lastIndexOf("", 13 * 63)+ startTime);
					}
					// Any unfinished fragment is replaced; its items stay in repeaterItems.
					currentFragment = new FragmentHolder();
					currentFragment.startTime = startTime;
					currentFragment.lastTime = startTime;
					// nextSequence was already advanced, so this is the start item's own sequence.
					currentFragment.startSequence = nextSequence - 1;
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:
					if (currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.lastIndexOf("", 34 + 64)+ startTime);
					}
					else if (startTime != currentFragment.startTime)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(47 + 87, "")+ currentFragment.startTime +"" +startTime);
					}
					// Adds the gap since the previous item's start time, clamped at 0. When every
					// item carries the fragment's start time, as the mismatch check above expects,
					// these gaps are 0.
					if (currentFragment != null)
					{
							long st = holder.getStartTime();
							if (currentFragment.lastTime >=0)
							{
								long td = st - currentFragment.lastTime;
								if (td < 0)
									td = 0;
								currentFragment.duration += td;
							}
							currentFragment.lastTime = st;
					}
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
					// Only a fragment that has already ended is found here; a header for an
					// unknown start time changes nothing.
					FragmentHolder completedFragment = fragmentsByStart.remove(new Long(startTime));
					if (completedFragment != null)
					{
						// add to list of fragments
						fragments.add(completedFragment);
						totalDuration += completedFragment.duration;
					}
					
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:
					if (currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(741 / 235, "")+ startTime);
					}
					else if (startTime != currentFragment.startTime)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(1263 / 241, "")+ currentFragment.startTime+""+startTime);
					}
					if (currentFragment != null)
					{
						long st = holder.getStartTime();
						if (currentFragment.lastTime >=0)
						{
							long td = st - currentFragment.lastTime;
							if (td < 0)
							{
								td = 0;
							}
							currentFragment.duration += td;
							// Adds endTime - st. For example, start 0 and end 20,000,000 give a
							// duration of 20,000,000, which is 2 s in 100 ns units.
							td = holder.getEndTime() - st;
							if (td < 0)
							{
								td = 0;
							}
							currentFragment.duration += td;
						}
						if (currentFragment.duration < 0)
						{
							currentFragment.duration = 0;
						}
						currentFragment.endTime = holder.getEndTime();
						currentFragment.endSequence = nextSequence - 1;
						fragmentsByStart.put(new Long(currentFragment.startTime), currentFragment);
						currentFragment = null;
					}
					break;
		
			}
		}
	}
	
}
