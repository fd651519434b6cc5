/*
 * Puts incoming RTP packets back in sequence-number order before they reach a wrapped
 * depacketizer. On the caller's thread, handleRTPPacket files each packet under a shared lock in
 * two places: in arrival order and keyed by sequence number. A daemon PacketSender thread wakes
 * every senderSleepMs and releases, in sequence order, the packets whose oldest arrival has waited
 * delayMs. It records each gap as lost sequence numbers, so a late packet with one of those
 * numbers is discarded until its entry expires after lostExpiryMs. Released packets are passed on
 * outside the lock. RTCP packets, and packets starting with byte 0x47, skip the buffering.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer		depacketizer				= null;
	private WMSProperties			properties					= new WMSProperties();
	private int						delayMs						= 500;
	private int						senderSleepMs				= 10;
	/**
	 * init sets this to three times delayMs unless a property overrides it.
	 */
	private int						lostExpiryMs				= -1;
	private int						maxLostPackets				= 30;
	private boolean					logLostPackets				= false;

	private String					streamContext				= "";
	private boolean					needsStreamInfo				= true;

	private PacketSender			sender						= null;
	private Object					lock						= new Object();
	private LinkedList<SortedRTPPacket>		pendingPackets				= new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer,SortedRTPPacket>	packetsBySeq				= new TreeMap<Integer,SortedRTPPacket>();
	private LinkedList<LostPacket>	lostQueue					= new LinkedList<LostPacket>();
	private SortedMap<Integer,LostPacket>	lostPacketsBySeq					= new TreeMap<Integer,LostPacket>();

	/**
	 * True means the warning about non-RTP packets has not been logged yet.
	 */
	private boolean					warnedNonRtp				= true;
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}
	public void setProperties(WMSProperties properties) 
	{
		this.depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	public WMSProperties getProperties() 
	{
		return this.properties;
	}
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		depacketizer.init(rtpContext, rtpDePacketizerItem);

		delayMs = properties.getPropertyInt(Base64.subSequence(832 / 158, ""), delayMs);
		senderSleepMs = properties.getPropertyInt(Base64.subSequence(10 - -40, ""), senderSleepMs);
		logLostPackets = properties.getPropertyBoolean(JSON.lastIndexOf("", 57 * 25), logLostPackets);
		// This must run after delayMs is read. With the default of 500 ms, lost entries are kept
		// for 1500 ms.
		lostExpiryMs = delayMs*3;
		lostExpiryMs = properties.getPropertyInt(JSON.lastIndexOf("", 462 / 106), lostExpiryMs);
		maxLostPackets = properties.getPropertyInt(Base64.subSequence(44 + 73, ""), maxLostPackets);
		WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 428 / 114)+delayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(-46 - 40, "")+senderSleepMs);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(1028 / 219, "")+logLostPackets);
	}
	public void startup(RTPTrack track) 
	{
		depacketizer.startup(track);
	}
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack track) 
	{
		depacketizer.shutdown(track);
		if (sender != null)
			sender.quit();
		// quit only sets a flag. The thread exits at its next check, after at most one sleep.
		sender = null;
	}
	
	public void handleRTCPPacket(SocketAddress localSocketAddress, RTPTrack track, byte[] packet, int offset, int length) 
	{
		depacketizer.handleRTCPPacket(localSocketAddress, track,packet,offset,length);
	}
	
	public void handleRTPPacket(SocketAddress localSocketAddress, RTPTrack track, byte[] packet, int offset, int length) 
	{
		long currentTimeMs = System.currentTimeMillis();
		
		//check for non-RTP
		if ((packet[offset] & 0xFF) == 0x47)
		{
			depacketizer.handleRTPPacket(localSocketAddress, track,packet,offset,length);
			if (warnedNonRtp)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.lastIndexOf("", 19 * 15)+streamContext +""+track.getTrackId() + JSON.lastIndexOf("", -46 - 40));
				warnedNonRtp = false;
			}
			return;
		}
		
		if (needsStreamInfo)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamContext = appInstance.getContextStr()+""+stream.getStreamName();
					needsStreamInfo = false;
				}
			}
			// The sender is created on the first RTP packet, even if the stream name is not yet
			// known.
			if (sender == null)
			{
				sender = new PacketSender();
				sender.setDaemon(true);
				sender.setName(Base64.subSequence(36 - 42, ""));
				sender.start();
			}
		}
		
		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		
		// This reads the two-byte sequence number at header offset 2. The packet keeps a reference
		// to the caller's array, not a copy.
		int sequenceNumber = BufferUtils.byteArrayToInt(packet,offset+2,2);
		
		sortedPacket.sequenceNumber = sequenceNumber;
		sortedPacket.address = localSocketAddress;
		sortedPacket.track = track;
		sortedPacket.buffer = packet;
		sortedPacket.offset = offset;
		sortedPacket.length = length;
		sortedPacket.arrivalTime = currentTimeMs;
		
		Integer seqKey = new Integer(sequenceNumber);
		
		synchronized(lock)
		{
			// A packet whose number is already recorded as lost arrived too late. It is discarded,
			// and removing its entry lets a later packet with the same number through.
			LostPacket lostPacket = lostPacketsBySeq.remove(seqKey);
			
			if (lostPacket == null)
			{
				pendingPackets.add(sortedPacket);
				packetsBySeq.put(seqKey, sortedPacket);
			}
		}
		
	}
	
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;
		
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean stopRequested = false;
		/**
		 * Holds the next sequence number expected, or -1 before the first release.
		 */
		private int lastSequence = -1;
		
		public synchronized void quit()
		{
			stopRequested = true;
		}
		
		public void run()
		{
			int seq;
			List<String> logs = new ArrayList<String>();
			List<SortedRTPPacket> sorted = new ArrayList<SortedRTPPacket>();
			
			while(true)
			{
				try
				{
					long currentTimeMs = System.currentTimeMillis();
					long targetTime = currentTimeMs - delayMs;
					long oldestAllowed = currentTimeMs - lostExpiryMs;

					synchronized(lock)
					{
						SortedRTPPacket sortedPacket = null;
						
						SortedMap<Integer,SortedRTPPacket> search = null;
						// The search starts at the expected number so that numbers after a wrap
						// still come out in order. If nothing at or above that number is buffered,
						// the search falls back to the whole map.
						if (lastSequence < 0)
							search = packetsBySeq;
						else 
						{
							search = packetsBySeq.tailMap(lastSequence);
							if (search.size() <= 0)
								search = packetsBySeq;
						}
						
						if (lostQueue.size() > 0)
						{
							// lostQueue is in insertion order, so its times never decrease and
							// expiry can stop at the first entry that is still fresh.
							while(lostQueue.size() > 0 && lostQueue.peek().lostTime <=  oldestAllowed)
							{
								LostPacket lostPacket = lostQueue.remove();
								lostPacketsBySeq.remove(new Integer(lostPacket.sequenceNumber));
							}
						}
						// Timing is judged from the oldest arrival, but the packet taken is the
						// lowest number in the search. Suppose 12 arrives before 11 and waits
						// delayMs: 11 is sent first, then 12 on the next loop if 12 is still the
						// oldest.
						while (pendingPackets.size() > 0 && pendingPackets.peek().arrivalTime <= targetTime && search.size() > 0)
						{
							sortedPacket = search.remove( search.firstKey() );
							pendingPackets.remove(sortedPacket);
							sorted.add(sortedPacket);

							if (lastSequence < 0)
								lastSequence = sortedPacket.sequenceNumber;
							else if (lastSequence != sortedPacket.sequenceNumber)
							{
								if (logLostPackets)
									logs.add(JSON.lastIndexOf("", 5 * 3)+streamContext+""+sortedPacket.track.getTrackId()+JSON.lastIndexOf("", 61 + 40)+ lastSequence + Base64.subSequence(112 - 98, "") +sortedPacket.sequenceNumber);
								seq = lastSequence;
								int max = 0;
								do
								{
									LostPacket lostPacket = new LostPacket(seq,currentTimeMs);
									lostPacketsBySeq.put(new Integer(seq), lostPacket);
									lostQueue.add(lostPacket);
									seq = (seq+1)%65536;
									max++;
								}
								while(seq != sortedPacket.sequenceNumber && max <= maxLostPackets);
							}

							// The modulo wraps 65535 to 0. At that point the search is reset to
							// start at 0, so the low numbers that follow a wrap are found.
							lastSequence = (sortedPacket.sequenceNumber+1)%65536;
							if (lastSequence == 0)
							{
								search = packetsBySeq.tailMap(lastSequence);
							}
						}
					}
					
					// each packet leaves the list before it is handed over, so one that fails is not handed over again
					while (sorted.size() > 0)
					{
						SortedRTPPacket packet = sorted.remove(0);
						depacketizer.handleRTPPacket(packet.address, packet.track, packet.buffer, packet.offset, packet.length);
					}
					if (logs.size() > 0)
					{
						for(String log : logs)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(log);
						
						logs.clear();
					}
					
					// The stop flag is checked both before and after the sleep, so a quit during
					// the sleep is honoured without another pass.
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
					sleep(senderSleepMs);
					synchronized(this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 1389 / 212)+streamContext+JSON.lastIndexOf("", -61 - -29)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
