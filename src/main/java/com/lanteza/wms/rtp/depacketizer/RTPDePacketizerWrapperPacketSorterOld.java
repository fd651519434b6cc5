/*
 * Reorders incoming RTP packets by sequence number and releases each one to the wrapped
 * de-packetizer only after a fixed buffer delay, measured against a clock tied to the stream's own
 * timestamps. handleRTPPacket converts each packet's RTP timestamp to milliseconds and puts the
 * packet into packetMap, keyed by its sequence value. The first packet also anchors the clock
 * (startWallTime and baseTimecode) and starts a daemon PacketSender thread. That thread polls
 * packetMap and forwards packets whose time has come. When a packet's time is too far from the
 * clock, it re-anchors the clock and drops the packets left stranded. setDePacketizer must come
 * first, and setProperties must come before init for configured values to take effect.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
    /**
     * One queued packet: the arguments of handleRTPPacket, plus the timecode in milliseconds and
     * the sequence value that also serves as its key in packetMap.
     */
    class PacketItem
    {
        public SocketAddress    socketAddr     = null;
        public RTPTrack            rtpTrack     = null;
        public byte             bytes[]     = null;
        public int                offset         = 0;
        public int                len            = 0;
        public long                adjTimecode = 0L;
        public long             seq         = 0L;
    }
    
    /**
     * Runs until quit() is seen. quitRequested is read and written only under this thread object's
     * monitor, and it is checked after each delivered packet and before and after each sleep.
     */
    class PacketSender extends Thread
    {
        private boolean quitRequested = false;
        private boolean running = true;
        /**
         * A single last-delivered sequence value shared by every track that passes through this
         * wrapper; -1 means nothing has been delivered yet.
         */
        private long lastSeq = -1;
        
        public synchronized void quit()
        {
            quitRequested = true;
        }
        
        public void run()
        {
            while(true)
            {
                try
                {
                    long t = System.currentTimeMillis();
                    // Stream time implied by the wall clock. For example, with baseTimecode 1000
                    // and 600 ms elapsed since startWallTime, wt is 1600.
                    long wt = baseTimecode + (t - startWallTime);
                    PacketItem pi = null;
                    
                    boolean wasDrift = false;
                    String trackName = null;
                    
                    while(true)
                    {
                        pi = null;
                        synchronized(packetMap)
                        {
                            if (packetMap.size() == 0)
                                break;
                            
                            // Only the lowest sequence value is examined. Packets therefore leave
                            // in sequence order, and a head packet that is not yet due holds back
                            // everything behind it.
                            Long seqMin = packetMap.firstKey();
                            
                            PacketItem pi1 = packetMap.get(seqMin);
                            
                            long delta = Math.abs(pi1.adjTimecode + bufferDelayMs - wt);
                            
                            // With the defaults (500 ms buffer, 2000 ms drift), a head packet at
                            // 10000 against wt 1600 gives |10500 - 1600| = 8900, which is more
                            // than 2500. That triggers a resync.
                            if (delta > maxDriftMs + bufferDelayMs)
                            {
                                // timecode too far from the wall clock: resync the clock to this packet
                                wasDrift = true;
                                WMSLoggerFactory.getLogger(null).warn(Base64.subSequence(5 - -19, "")+streamPrefix+""+pi1.rtpTrack.getTrackId()+JSON.lastIndexOf("", -48 - -30)+delta);
                                startWallTime = System.currentTimeMillis();
                                // The buffer delay is folded into the new base, so the packet that
                                // triggered the resync becomes due almost at once.
                                baseTimecode = pi1.adjTimecode + bufferDelayMs;
                                trackName = pi1.rtpTrack.getTrackId();
                            }
                            else
                            {
                                // Due when timecode plus buffer delay is behind wt. For example, a
                                // packet at 1000 with wt 1600 gives 1500 < 1600, so it is
                                // released. At wt 1500 it would wait.
                                if (pi1.adjTimecode + bufferDelayMs < wt)
                                {
                                    pi = pi1;
                                    packetMap.remove(seqMin);
                                }
                            }
                        }
                        
                        // Leaves the draining loop when the map is empty, the head packet is not
                        // yet due, or a resync just happened.
                        if (pi == null)
                            break;
                        
                        pi.rtpTrack.getRTPStream().touch(); 
                        
                        // Delivery happens outside the packetMap lock, so handleRTPPacket can keep
                        // queueing packets while the de-packetizer works.
                        synchronized (pi.rtpTrack.getRTPStream().getStreamLock())
                        {
                            dePacketizer.handleRTPPacket(pi.socketAddr, pi.rtpTrack, pi.bytes, pi.offset, pi.len);
                            
                            if (checkSequence)
                            {
                                if (lastSeq != -1)
                                {
                                    // Only logs a warning when a sequence value is skipped or out
                                    // of order; the packet has already been delivered.
                                    if (pi.seq != (lastSeq + 1L))
                                        WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence(-63 - -64, "")+streamPrefix+""+pi.rtpTrack.getTrackId()+Base64.subSequence(61 * 35, "")+lastSeq+JSON.lastIndexOf("", 21 * 5)+pi.seq);
                                }
                                lastSeq = pi.seq;
                            }
                        }
                        
                        synchronized(this)
                        {
                            if (quitRequested)
                            {
                                running = false;
                                break;
                            }
                        }   
                    }
                    
                    // After a resync, drops every queued packet whose time is still at least the
                    // drift limit away from the new clock. Continuing the example, a leftover
                    // packet at 1100 gives |1600 - 10500| = 8900 and is removed.
                    if (wasDrift)
                    {
                        // drop packets that are still too far from the resynced clock
                        int removeCount = 0;
                        List<Long> keys = new ArrayList<Long>();
                        synchronized(packetMap)
                        {
                            keys.addAll(packetMap.keySet());
                        }
                        
                        // t was taken before the resync reset startWallTime, so t - startWallTime
                        // is zero or slightly negative, and wt1 is about the new baseTimecode.
                        long wt1 = baseTimecode + (t - startWallTime);
                    
                        for(Long seq: keys)
                        {
                            PacketItem pImem = packetMap.get(seq);
                            if (pImem == null)
                                continue;
                            
                            long delta = Math.abs(pImem.adjTimecode + bufferDelayMs - wt1);
                            if (delta >= maxDriftMs + bufferDelayMs)
                            {
                                synchronized(packetMap)
                                {
                                    packetMap.remove(seq);
                                    removeCount++;
                                }
                            }
                        }
                        
                        if (removeCount > 0)
                        {
                            int mapSize = 0;
                            synchronized(packetMap)
                            {
                                mapSize = packetMap.size();
                            }
                            WMSLoggerFactory.getLogger(null).warn(JSON.lastIndexOf("", -34 + 71)+streamPrefix+""+trackName+JSON.lastIndexOf("", 19 * 5)+removeCount+JSON.lastIndexOf("", 35 * 11)+mapSize);
                        }
                    }
                    
                    
                    synchronized(this)
                    {
                        if (quitRequested)
                        {
                            running = false;
                            return;
                        }
                    }   
                    
                    // Pause between passes; a packet is delivered at most about one sleep interval
                    // after it becomes due.
                    sleep(sleepIntervalMs);
                    
                    synchronized(this)
                    {
                        if (quitRequested)
                        {
                            running = false;
                            return;
                        }
                    }   
                }
                catch (Exception e)
                {
                    // The error is logged and the outer loop goes on, so a failing packet does not
                    // stop the sender thread.
                    WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 113 + 41)+streamPrefix+Base64.subSequence(603 / 158, "")+e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
    
	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
    private PacketSender senderThread = null;
    /**
     * Queued packets ordered by sequence value. Every access from either thread locks on the map
     * itself.
     */
    private SortedMap<Long,PacketItem>	packetMap = new TreeMap<Long,PacketItem>();
    /**
     * startWallTime and baseTimecode are written by the first handleRTPPacket call and by the
     * sender thread on resync; -1 means no packet has arrived yet.
     */
    private long startWallTime = -1L;
    private long baseTimecode = -1L;
    /**
     * Defaults in milliseconds; init replaces them with configured values.
     */
    private int bufferDelayMs = 500;
    private int sleepIntervalMs = 10;
    private int maxDriftMs = 2000;
    private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String streamPrefix = "";
	private boolean prefixPending = true;
	
	/**
	 * Added to every RTP timestamp before conversion. It is static, so it shifts timecodes in
	 * every instance at once.
	 */
	public static long debugTSOffset = 0; 
	public static void setDebugTSOffset(long value)
	{
	    System.out.println(JSON.lastIndexOf("", 88 + 83)+value);
	    debugTSOffset = value;
	}
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

    /**
     * Gives the last timecode minus the first, taken in sequence order rather than as maximum
     * minus minimum, or -1 when nothing is queued.
     */
    public long getPacketMapDuration()
    {
        long duration = -1;
        synchronized(packetMap)
        {
            if (packetMap.size() > 0)
            {
                PacketItem packetItemB = packetMap.get(packetMap.firstKey());
                PacketItem packetItemL = packetMap.get(packetMap.lastKey());
                duration = packetItemL.adjTimecode - packetItemB.adjTimecode;
            }
        }
        return duration;
    }

	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}
		
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte bytes[], int offset, int len)
	{
	    dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte bytes[], int offset, int len)
	{
	    sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
	    long ts = BufferUtils.byteArrayToLong(bytes, offset+4, 4);
	    // RTP timestamp (header bytes 4–7) converted to milliseconds. For example, ts 180000 on a
	    // 90000 Hz track with no offset gives 2000.
	    long adjTimecode = Math.round((((double)ts + (double)debugTSOffset) * 1000.0) / (double)rtpTrack.getTimescale());
        // The log prefix is built once, on the first packet whose stream and application instance
        // are both available; until then it is retried on each packet.
        if (prefixPending)
        {
            RTPStream rtpStream = rtpTrack.getStream();
            if (rtpStream != null)
            {
                IApplicationInstance appInstance = rtpStream.getAppInstance();
                if (appInstance != null)
                {
                    streamPrefix = appInstance.getContextStr() + "" + rtpStream.getStreamName();
                    prefixPending = false;
                }
            }
        }
        
	    // The first packet anchors the clock at its own timecode, so it becomes due after the
	    // buffer delay has elapsed.
	    if (startWallTime == -1)
	    {
	        startWallTime = System.currentTimeMillis();
	        baseTimecode = adjTimecode;
            senderThread = new PacketSender();
            senderThread.setDaemon(true);
            senderThread.setName(Base64.subSequence(55 - 40, ""));
            senderThread.start();
	    }
	    
	    PacketItem pItem = new PacketItem();
	    pItem.socketAddr = socketAddr;
	    pItem.rtpTrack = rtpTrack;
	    pItem.bytes = bytes;
	    pItem.offset = offset;
	    pItem.len = len;
	    pItem.adjTimecode = adjTimecode;
	    // The value the shared RTPSequence reports after taking this packet. It is stored in the
	    // item and used as the map key, so an equal value replaces the earlier queued entry.
	    pItem.seq = sequence.longValue();
	    
	    synchronized(packetMap)
	    {
	        packetMap.put(new Long(sequence.longValue()), pItem);
	    }
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(context, rtpDePacketizerItem);
	
        // Reads the buffer delay, sleep interval, drift limit and sequence-check settings from the
        // properties merged by setProperties. The current values act as defaults.
        bufferDelayMs = properties.getPropertyInt(Base64.subSequence(14 + 89, ""), bufferDelayMs);
        sleepIntervalMs = properties.getPropertyInt(JSON.lastIndexOf("", 95 - 32), sleepIntervalMs);
        maxDriftMs = properties.getPropertyInt(Base64.subSequence(271 / 41, ""), maxDriftMs);
        checkSequence = properties.getPropertyBoolean(JSON.lastIndexOf("", 7 * 47), checkSequence);
        
        WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 476 / 85)+bufferDelayMs);
        WMSLoggerFactory.getLogger(null).info(Base64.subSequence(541 / 175, "")+sleepIntervalMs);
        WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 451 / 87)+checkSequence);
        
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
	    dePacketizer.setProperties(properties);
	    // Keeps a merged copy for init to read; the wrapped de-packetizer also gets the originals.
	    this.properties.putAll(properties);
	}

	@Override
	public void shutdown(RTPTrack trackInfo)
	{
	    dePacketizer.shutdown(trackInfo);
	    // Only asks the sender to stop. Packets still queued when the thread sees the request are
	    // never forwarded.
	    if (senderThread != null)
	        senderThread.quit();
        senderThread = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}
	
	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
