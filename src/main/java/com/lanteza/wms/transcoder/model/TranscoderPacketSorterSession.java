package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * organizes the sorting of all packets for a transcoding session and will sort them according to the timecode values 
 * setup in this mapper, also keeps track of the latest timecodes sent to the encoder/decoder 
 * so that any packets that are returned from the encoder/decoder can be looked up and mapped to the original packet sent to the encoder/decoder
 * all packets received from the decoder should be passed to this session so that the packets are properly reordered before getting encoded 
 */
public class TranscoderPacketSorterSession extends Thread{

	/**
	 * 500
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * 750ms
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * 75ms
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;
	
	/**
	 * Stores a linked list of packets for a specific stream
	 */
	class SorterStream {
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String streamName = null;
		SorterStream(String streamName)
		{
			this.streamName = streamName;			
		}
		public SorterStream clone()
		{
			SorterStream out = new SorterStream(this.streamName);
			if (this.audioPackets != null)
			{
				out.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				out.audioPackets.addAll(this.audioPackets);
			}
			if (this.videoPackets != null)
			{
				out.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				out.videoPackets.addAll(this.videoPackets);
			}
			if (this.dataPackets != null)
			{
				out.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				out.dataPackets.addAll(this.dataPackets);
			}
			
			return out;
		}
	}

	/**
	 * This class will lookup the packet timecode in the list to find out which timecode was used to submit the packet or closest timecode to use if the exact timecode match is not found 
	 */
	class SorterTimecodeMap {
		List<Long> submitTimecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object lock = new Object();
		boolean debug = false;

		final void addTimecode(long timecode)
		{	
			long currentTime = System.currentTimeMillis();
			Long timeobj = new Long(currentTime);
			Long lobj = new Long(timecode);
			if (debug)
				System.out.println(JSON.lastIndexOf("", -22 - 43)+lobj.longValue()+Base64.subSequence(629 / 106, "")+timeobj.longValue());
			synchronized(lock)
			{
				//save the submit time and timecode used for submission
				submitTimecodes.add(lobj);
				timecodeMap.put(lobj, timeobj);
				
				//remove the oldest items while over the max
				while(this.timecodeMap.size() > timcodeMapCount)
				{
					Long removeobj = submitTimecodes.remove(0);
					timecodeMap.remove(removeobj);
				}			
			}			
		}

		final long lookup(long timecode)
		{
			long out = -1;
			Long lobj = new Long(timecode);
			Long res = null;
			
			synchronized(lock)
			{
				res = this.timecodeMap.get(lobj);
				if (res == null && timecodeMap.size() > 0)
				{					
					//use closest time or if no timecodes before then use the first timecode after
					SortedMap<Long, Long> tailMap = timecodeMap.tailMap(lobj);
					SortedMap<Long, Long> headMap = timecodeMap.headMap(lobj);
					if (headMap.size() <= 0)
						res = tailMap.firstKey();
					else if (tailMap.size() <= 0)
						res = headMap.lastKey();
					else
					{
						//get the two values that are the closest to the timecode and then select the closest one
						Long tfobj = tailMap.firstKey();
						Long lfobj = headMap.lastKey();								
						if (Math.abs(timecode-tfobj.longValue()) < Math.abs(timecode-lfobj.longValue()))
							res = tfobj;
						else
							res = lfobj;									
					}
					//map the closest timecode to its submit time
					res = timecodeMap.get(res);
				}
			}
			
			if (res != null)
			{
				//get the originally submitted timecode
				out = res.longValue();
			}

			return out;
		}		
	}
	
	/**
	 * SorterListHolder keeps track of an individual list of packets in a stream so that we can find the earliest packet that can be processed the vals are 0=unknown, 8=audio, 9=video, 18=data 
	 */
	class SorterListHolder {
		LinkedList<TranscoderPacketSorterHolder> list = null;
		SorterStream stream = null;
		int kind = 0;
		public SorterListHolder(SorterStream stream, int kind, LinkedList<TranscoderPacketSorterHolder> list)
		{
			this.stream = stream;
			this.kind = kind;
			this.list = list;		
		}
	}

	/**
	 * SorterItemHolder keeps track of an individual packet taken from a stream's list so that it can be sent
	 */
	class SorterItemHolder {
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packet = null;
		
		public SorterItemHolder(SorterListHolder listHolder, TranscoderPacketSorterHolder packet)
		{
			this.listHolder = listHolder;
			this.packet = packet;
		}
	}

	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();

	protected Object lock = new Object();
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;	
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	protected long addIndex = 0;
	
	protected TranscoderSession transcoderSession = null;	
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{	
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
	}

	public void shutdown()
	{
		synchronized(this.lock)
		{
			this.running = false;
		}
	}
	
	public void addVideoSubmitTimecode(long timecode)
	{
		videoTimecodeMap.addTimecode(timecode);
	}

	public void addAudioSubmitTimecode(long timecode)
	{
		audioTimecodeMap.addTimecode(timecode);
	}

	public void addDataSubmitTimecode(long timecode)
	{
		dataTimecodeMap.addTimecode(timecode);
	}

	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder packet)
	{
		long toffs = videoTimecodeMap.lookup(packet.packetTimecode);
		if (toffs >= 0)
			packet.submitTimecode = toffs;

		synchronized(this.lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.videoPackets == null)
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			//make sure the new packet has a submitTimecode greater than or equal to the previous entry
			if (sorterStream.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lpacket = sorterStream.videoPackets.get(sorterStream.videoPackets.size()-1);
				if (packet.submitTimecode < lpacket.submitTimecode)
					packet.submitTimecode = lpacket.submitTimecode;
			}
			
			packet.addIndex = addIndex;
			sorterStream.videoPackets.add(packet);
		}
	}

	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder packet)
	{
		long toffs = audioTimecodeMap.lookup(packet.packetTimecode);
		if (toffs >= 0)
			packet.submitTimecode = toffs;

		synchronized(this.lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.audioPackets == null)
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();			

			//make sure the new packet has a submitTimecode greater than or equal to the previous entry
			if (sorterStream.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lpacket = sorterStream.audioPackets.get(sorterStream.audioPackets.size()-1);
				if (packet.submitTimecode < lpacket.submitTimecode)
					packet.submitTimecode = lpacket.submitTimecode;
			}
			packet.addIndex = addIndex;
	
			sorterStream.audioPackets.add(packet);
		}
	}

	public void addDataPacket(String streamName, TranscoderPacketSorterHolder packet)
	{
		long toffs = dataTimecodeMap.lookup(packet.packetTimecode);
		if (toffs >= 0)
			packet.submitTimecode = toffs;

		synchronized(this.lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}

			if (sorterStream.dataPackets == null)
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			//make sure the new packet has a submitTimecode greater than or equal to the previous entry
			if (sorterStream.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder lpacket = sorterStream.dataPackets.get(sorterStream.dataPackets.size()-1);
				if (packet.submitTimecode < lpacket.submitTimecode)
					packet.submitTimecode = lpacket.submitTimecode;
			}
			packet.addIndex = addIndex;
	
			sorterStream.dataPackets.add(packet);
		}
	}

	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}
	
	public String getSorterName() {
		return sorterName;
	}

	public void setSorterName(String sorterName) {
		this.sorterName = sorterName;
	}

	public void flush()
	{
		long culltime = System.currentTimeMillis()-this.bufferSize;
		long lowesttime = -1;		
		LinkedList<SorterItemHolder> packetsToSend = new LinkedList<SorterItemHolder>();
		LinkedList<SorterListHolder> sorterLists = new LinkedList<SorterListHolder>();
		
		synchronized(this.lock)
		{
			//copy all  lists from every stream
			Collection<SorterStream> sorterStreamList = this.sorterStreams.values();
			for(SorterStream sorterStream : sorterStreamList)
			{
				if (sorterStream.dataPackets != null)
					sorterLists.add(new SorterListHolder(sorterStream, 18, sorterStream.dataPackets));

				if (sorterStream.audioPackets != null)
					sorterLists.add(new SorterListHolder(sorterStream, 8, sorterStream.audioPackets));
				
				if (sorterStream.videoPackets != null)
					sorterLists.add(new SorterListHolder(sorterStream, 9, sorterStream.videoPackets));				
			}
			
			long oldAddIndex = addIndex;
			//create a new add index
			addIndex++;
			
		}
				
		//if nothing to send at this point then exit
		if (sorterLists.size() <= 0)
			return;

		//keep looping while one or more lists have items and the oldest packet submitTimecode is older than the cullTime
		boolean listReady = false;
		do {

			synchronized(this.lock)
			{
				listReady = false;
				for(SorterListHolder sorterList : sorterLists)
				{
					if (sorterList.list.size() > 0)				
					{
						if (sorterList.list.peek().submitTimecode < culltime)
						{
							listReady = true;
							break;
						}
					}
				}
			}

			if (listReady)
			{			
				
				//search for earliest packet available for now
				lowesttime = -1;
				LinkedList<SorterListHolder> earliestSorterItems = new LinkedList<SorterListHolder>();
				
				synchronized(this.lock)
				{
					for(SorterListHolder sorterList : sorterLists)
					{
						if (sorterList.list.size() <= 0)
							continue;
						
						TranscoderPacketSorterHolder packet = sorterList.list.peek();
						
						if (lowesttime < 0 || packet.packetTimecode < lowesttime)
						{							
							//reset the lowest time and earliest sorter list
							lowesttime = packet.packetTimecode;
							earliestSorterItems.clear();
						}

						if (packet.packetTimecode == lowesttime)
						{
							earliestSorterItems.add(sorterList);
						}
					}						
				}				
		
				if (earliestSorterItems.size() <= 0)
					break;

				synchronized(this.lock)
				{
					//remove earliest packet and add to packets to send
					for(SorterListHolder earliestSorterItem : earliestSorterItems)
					{
						SorterItemHolder p = new SorterItemHolder(earliestSorterItem, earliestSorterItem.list.remove());
						packetsToSend.add(p);
					}
					//clear out the earliest list
					earliestSorterItems.clear();
				}

			}

		} while(listReady);
		
		//send the packets
		if (packetsToSend.size() > 0)
		{
			for(SorterItemHolder packet : packetsToSend)
			{
				packet.packet.send();
			}
			
			//notify the adder that some packets have been sent out and now we can start adding 
			for(TranscoderWorkerSortAdder adder : this.transcoderSession.getSortAdderWorkers())
				adder.runIfNeeded();
		}		
	}	
	
	@Override
	public void run() {
		boolean shutdownNow = false;
		do{

			try{
				flush();
			}catch(Exception e){
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(JSON.lastIndexOf("", 755 / 142)+this.sorterName+Base64.subSequence(1243 / 209, "")+e.toString());
			}
			
			synchronized(this.lock)
			{
				if (!this.running)
					shutdownNow = true;
			}

			if (shutdownNow)
				break;		
			
			//delay until next poll
			try {
				Thread.sleep(flushInterval);
			} catch (Exception e) {
			}
			
			synchronized(this.lock)
			{
				if (!this.running)
					shutdownNow = true;
			}
	        
		}while(!shutdownNow);
	}
	
}
