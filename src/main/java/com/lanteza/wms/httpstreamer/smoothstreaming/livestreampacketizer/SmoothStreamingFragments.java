package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The completed live fragments of one track (8 audio, 9 video, 18 data) ordered by start
 * timecode. Timecodes and durations are in 100 nanosecond units, the target durations
 * set from the packetizer properties are in milliseconds.
 */
public class SmoothStreamingFragments
{
	/**
	 * Milliseconds to 100 nanosecond units: 1 ms is 10000 units.
	 */
	private static final long MILLISTOSILVERLIGHT = 10000;

	private int type = 0;
	/**
	 * Exposed through getLock so callers can hold it across several calls; addFragment notifies
	 * waiters on it.
	 */
	private Object lock = new Object();
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();

	/**
	 * In milliseconds; trim scales it, so 50000 ms becomes 500,000,000 units.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment with an existing start timecode replaces the old one; notifyAll wakes
			// readers blocked in getFragmentBytes.
			fragments.put(new Long(startTimecode), fragment);
			lock.notifyAll();
		}
	}

	/**
	 * Removes the oldest fragments while more than the buffer target duration (measured up to
	 * compareTimecode, else up to the last fragment) and the buffer minimum fragment count remain.
	 */
	public void trim(long compareTimecode)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return;

			// A compareTimecode of zero or less measures up to the last fragment's start instead.
			long endTimecode = compareTimecode > 0 ? compareTimecode : fragments.lastKey().longValue();
			long targetDuration = smoothBufferTargetDuration * MILLISTOSILVERLIGHT;
			// The minimum count wins over duration. Example with target 500,000,000 and end
			// 600,000,000: a first fragment at 90,000,000 is removed, one at 100,000,000 stays
			// because the span equals the target.
			while(fragments.size() > smoothBufferMinFragmentCount)
			{
				Long firstKey = fragments.firstKey();
				if ((endTimecode - firstKey.longValue()) <= targetDuration)
					break;
				fragments.remove(firstKey);
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return 0;
			SmoothStreamingFragment first = fragments.get(fragments.firstKey());
			SmoothStreamingFragment last = fragments.get(fragments.lastKey());
			// Spans the first start to the last stop, gaps included.
			return last.getStopTimecode() - first.getStartTimecode();
		}
	}

	/**
	 * @return null when there are no fragments, else {first start, last stop, duration of the
	 * last minFragmentCount fragments}
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return null;

			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			SmoothStreamingFragment first = list.get(0);
			SmoothStreamingFragment last = list.get(list.size()-1);
			// A count below 1 counts as 1; with 6 fragments and a count of 4 the index is 2, so
			// ret[2] spans the last four fragments.
			int minIndex = Math.max(0, list.size() - Math.max(minFragmentCount, 1));

			long[] ret = new long[3];
			ret[0] = first.getStartTimecode();
			ret[1] = last.getStopTimecode();
			ret[2] = last.getStopTimecode() - list.get(minIndex).getStartTimecode();
			return ret;
		}
	}

	/**
	 * @return {start, stop} of each fragment that starts within [startTimecode, endTimecode)
	 * (all fragments when startTimecode is negative), widened backwards to at least
	 * minFragmentCount fragments
	 */
	public List<long[]> getTimeInfo(long startTimecode, long endTimecode, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int firstIndex = -1;
			int lastIndex = -1;
			for(int i=0;i<list.size();i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				long start = fragment.getStartTimecode();
				// A negative startTimecode turns off both bounds; endTimecode is only applied when
				// both are non-negative.
				if (startTimecode >= 0 && start < startTimecode)
					continue;
				if (startTimecode >= 0 && endTimecode >= 0 && start >= endTimecode)
					break;
				if (firstIndex < 0)
					firstIndex = i;
				lastIndex = i;
			}

			// Nothing in range: firstIndex is set past the end, so only the widening below can
			// return fragments. An empty map gives lastIndex -1 and an empty result.
			if (lastIndex < 0)
			{
				lastIndex = list.size()-1;
				firstIndex = list.size();
			}

			// Example: 5 fragments, none in range, minFragmentCount 3 gives indexes 2 to 4.
			if ((lastIndex - firstIndex + 1) < minFragmentCount)
				firstIndex = Math.max(0, lastIndex - minFragmentCount + 1);

			for(int i=firstIndex;i<=lastIndex && i>=0;i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return null;
			return fragments.get(fragments.lastKey()).getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			if (fragments.size() <= 0)
				return null;
			return fragments.get(fragments.lastKey()).getMediaInfoVideo();
		}
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean infoOnly)
	{
		return getFragmentBytes(timecode, infoOnly, 0);
	}

	/**
	 * @param timecode start timecode of the fragment
	 * @param infoOnly return only the fragment's moof box (a FragmentInfo request)
	 * @param delay milliseconds to wait for the fragment when it is not there yet
	 */
	public PacketFragmentList getFragmentBytes(long timecode, boolean infoOnly, int delay)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			Long key = new Long(timecode);
			fragment = fragments.get(key);
			// Waits only for a timecode newer than the newest fragment held, or any timecode when
			// there are none; an older missing timecode returns null at once.
			if (fragment == null && delay > 0 && (fragments.size() <= 0 || timecode > fragments.lastKey().longValue()))
			{
				long waitUntil = System.currentTimeMillis() + delay;
				// wait can return early; the remaining time is recomputed against the fixed
				// deadline on every pass.
				while(fragment == null)
				{
					long waitTime = waitUntil - System.currentTimeMillis();
					if (waitTime <= 0)
						break;
					try
					{
						lock.wait(waitTime);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the wait, and null is returned when the fragment is
						// still missing.
						break;
					}
					fragment = fragments.get(key);
				}
			}
		}

		// Read outside the lock; the returned list is the fragment's own list.
		if (fragment == null)
			return null;

		PacketFragmentList fragmentList = fragment.getFragmentList();
		if (!infoOnly)
			return fragmentList;

		// the header ends with the 8 byte mdat box header: leave it out
		PacketFragmentList infoList = new PacketFragmentList();
		List<IPacketFragment> list = fragmentList.getFragments();
		if (list.size() > 0)
		{
			IPacketFragment header = list.get(0);
			// A header of 8 bytes or less yields an empty list, not null.
			if (header.getLen() > 8)
				infoList.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen()-8));
		}
		return infoList;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
