/*
 * Queues pass-through data packets and on-metadata updates for one output destination and forwards
 * them on a worker thread. Producers add frame holders to a list guarded by the session-data lock
 * and call runIfNeeded. run then drains the list in order. Each plain packet goes either through
 * the session packet sorter, via the sort-adder worker fetched in init, or straight to the
 * publisher, and each on-metadata packet goes to the session destination. init must run before any
 * add or send call, because it fills the session references and the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	
    private String destinationName = null;
    private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
    
	/**
	 * FIFO of pending work. It is read and written only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();

	/**
	 * Copied from the destination settings in init and exposed through isPassThrough.
	 */
	private boolean passThrough=true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerDataEncoder()
	{
		super();
	}

	
	/**
	 * Resolves the session data, session destination and sort-adder worker by destination name, so
	 * the destination must already be registered in the session. It also replaces the worker's
	 * lock with the session-data lock.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestinationData streamDestinationData)
	{
		super.init(liveStreamTranscoder);
		destinationName = streamDestinationData.getDestination().getName();
		
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
		lock = sessionData.getLock();
		
		passThrough = streamDestinationData.isPassThrough();
		this.destinationData = streamDestinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet,long timecode,boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet,timecode,isSetDataFrame));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// On-metadata packets are dropped here. They reach the destination only through
		// addPassThroughOnMetadataPacket, where the timecode and set-data flag travel with them.
		if (FLVUtils.isOnMetadataPacket(packet))
			return;
		
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			if (frameHolders.size() > 0)
				return true;
			
	    	return false;
		}
	}
	
    public String getName()
    {
		return destinationName;
    }

    public void setName(String destinationName)
    {
		this.destinationName = destinationName;
    }

	/**
	 * Returns false only when the destination update throws. The error is logged with the
	 * destination name and is not rethrown.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet,long timecode,boolean isSetDataFrame)
	{
		boolean result = false;

	    try 
	    {
	    	sessionDestination.updateOnMetadata(packet,timecode,isSetDataFrame);
	    	result = true;
		}
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.lastIndexOf("", 1080 / 254)+destinationName+JSON.lastIndexOf("", 741 / 156)+e.toString());
			e.printStackTrace();
		}	
	    
		return result;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
	    try
	    {
	    	TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
	    	// without a packet sorter the data goes straight to the publisher
	    	if (packetSorter != null)
	    	{
	    		// Wraps the whole packet as a single fragment tagged with type 18 (data) and its
	    		// absolute timecode, addressed to the sort-adder worker from init.
	    		TranscoderPacketSorterHolder dataPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender,18,packet.getAbsTimecode());
	    		dataPacketSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
	    		packetSorter.addDataPacket(destinationName, dataPacketSorterHolder);
	    	}
	    	else
	    	{
		    	// Writes under the destination lock, the same lock the sort adder holds while
		    	// publishing, so direct and sorted writes do not interleave. A missing publisher
		    	// drops the packet but still returns true.
		    	synchronized(sessionDestination.getLock())
		    	{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
			    		publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
		    	}
	    	}
	    	result = true;
		}
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(3 * 55, "")+destinationName+JSON.lastIndexOf("", -48 - 14)+e.toString());
			e.printStackTrace();
		}	

		return result;
	}
	
	/**
	 * Drains the queue until it is empty, the worker is inactive, or the count passes
	 * maxCycleCount, which allows at most maxCycleCount + 1 holders per call. Each exit clears
	 * isRunning before runIfNeeded, so that call sees the worker as stopped.
	 */
	public void run()
    {
 		int frameCount = 0;

 		while (true)
 		{
 			try
 			{
		    	TranscoderEncodeFrameHolder holder=null;
 				synchronized(lock)
 				{
 		 			if (!active)
 					{
 		 				isRunning = false;
 		 				runIfNeeded();
 		 				return;
 		 			}

 		 			if (frameCount > maxCycleCount)
 		 			{
 		 				isRunning = false;
 		 				runIfNeeded();
 		 				return;
 		 			}
 		 			
 		 			if (frameHolders.size() > 0)
 		 			{
 		 				frameCount++;
 		 				holder = frameHolders.remove(0);
 		 			}
 		 			else
 		 			{
 		 				isRunning = false;
 		 				runIfNeeded();
 		 				return;
 		 			}
 		 			
 		 		}
		    	
		    	// Sending happens outside lock so producers can keep queuing. Whichever of the
		    	// plain packet and the on-metadata packet is non-null is sent, and if both are
		    	// set, both are sent.
		    	if (holder.packet != null)
		    		this.sendPassThroughPacket(holder.packet);
		    	if (holder.onMetadataPacket != null)
		    		this.sendPassThroughOnMetadataPacket(holder.onMetadataPacket, holder.timecode, holder.isSetDataFrame);
		    	// Runs after every holder, whatever the holder carried.
		    	sessionDestination.sendOnMetadataUpdate();
 			}
 			catch (Exception e)
    		{
    			// An exception ends only the current holder, and the loop continues with the next
    			// one.
    			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.lastIndexOf("", 63 * 53)+e.toString());
    			e.printStackTrace();
    		}
 		}
    }

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
