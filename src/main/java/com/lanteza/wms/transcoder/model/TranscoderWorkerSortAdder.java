/*
 * Publishes the packets that the session packet sorter has ordered for one destination.
 * addSorterPacket only appends a holder to a list under the session-data lock. run later removes
 * holders one at a time and, depending on packet type, writes their fragments to the destination's
 * publisher as audio, video or data. Each write holds the destination lock, which the data encoder
 * also takes for its direct writes. init must run first to resolve the destination and the lock by
 * name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Pending holders in arrival order, guarded by lock.
	 */
	List<TranscoderPacketSorterHolder> holders = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public TranscoderWorkerSortAdder()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			if (holders.size() > 0)
				return true;
			
			return false;
		}
	}

	/**
	 * Only appends under lock. It does not schedule the worker itself.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder)
	{
		synchronized (lock)
		{
			holders.add(packetSorterHolder);
		}
	}

	/**
	 * Announces the fragment count and timecode with startVideoData, then streams each fragment's
	 * buffer slice with addVideoDataInc. All of this happens inside the destination lock, so the
	 * fragments of one packet stay together. With no publisher, the packet is dropped and true is
	 * still returned. false means an exception was caught and logged.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean result = false;
    	try 
    	{
	    	synchronized(sessionDestination.getLock())
	    	{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(packetSorterHolder.fragmentList.size(),packetSorterHolder.packetTimecode);
					// The raw List cast lets the internal fragment list be read as IPacketFragment
					// elements. The cast is unchecked, so an element of another type fails here
					// and is caught below.
					for(IPacketFragment fragment: (List<IPacketFragment>)(List)packetSorterHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
					
				}
	    	}
	    	result = true;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.subSequence(89 - 21, "")+destinationName+JSON.lastIndexOf("", 470 / 126)+e.toString());
    	}
		return result;
	}
	/**
	 * Same sequence as addVideo, using the audio start and append calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean result = false;
    	try 
    	{
	    	synchronized(sessionDestination.getLock())
	    	{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(packetSorterHolder.fragmentList.size(),packetSorterHolder.packetTimecode);
					for(IPacketFragment fragment: (List<IPacketFragment>)(List)packetSorterHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
	    	result = true;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(JSON.lastIndexOf("", 1080 / 174)+destinationName+JSON.lastIndexOf("", 41 * 59)+e.toString());
    	}
		return result;

	}

	/**
	 * Same sequence as addVideo for data packets, such as the type 18 holders queued by the data
	 * encoder. This method also prints the stack trace.
	 */
	public boolean addData(TranscoderPacketSorterHolder packetSorterHolder)
	{
		boolean result = false;
    	try 
    	{
	    	synchronized(sessionDestination.getLock())
	    	{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(packetSorterHolder.fragmentList.size(),packetSorterHolder.packetTimecode);
					for(IPacketFragment fragment: (List<IPacketFragment>)(List)packetSorterHolder.fragmentList.getFragmentsInternal())
					{
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
	    	}
	    	result = true;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.subSequence(45 * 5, "")+destinationName+Base64.subSequence(-53 - -38, "")+e.toString());
			e.printStackTrace();
    	}
		return result;

	}
	
	/**
	 * Drains the whole list with no cycle limit and no active check. The lock is held only while
	 * removing a holder, so publishing does not block addSorterPacket.
	 */
	public void run()
	{
		while(true)
		{
			TranscoderPacketSorterHolder packetPacketSorterHolder = null;

			synchronized (lock)
			{
				if (!(holders.size() > 0))
				{
					isRunning = false;
					break;
				}

				packetPacketSorterHolder = holders.remove(0);
			}
			
			// 8 = audio, 9 = video, 18 = data
			switch (packetPacketSorterHolder.packetType)
			{
				case 8: this.addAudio(packetPacketSorterHolder); break;
				case 9: this.addVideo(packetPacketSorterHolder); break;
				// Type values that match no case are discarded without a log.
				case 18: this.addData(packetPacketSorterHolder); break;
			}
		}
	}

}
