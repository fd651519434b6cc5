/*
 * Holds the per-track state and helpers shared by RTP depacketizers. It strips RTP padding and
 * header extensions, publishes codec ids once, filters RTP and RTCP packets by source host and
 * SSRC, warns at intervals while RTCP sync is absent, and loads an optional RTCP event listener
 * class named in properties. Properties must be merged with setProperties before init, because
 * init reads from them. The base handleRTPPacket matches each packet's sequence number against the
 * track's RTP-Info sequence. On a match it hands the RTCP handler one wall-clock/RTP-timestamp
 * pair and clears the pending sequence, so this sync happens only once.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";
		
	protected RTPContext rtpContext = null;
    protected RTPDePacketizerItem rtpDePacketizerItem = null;
    /**
     * The SSRC is shared by the RTP and RTCP checks, and -1 means not yet learned. The first
     * checked packet of either kind fixes it, so the RTCP sender SSRC must equal the RTP SSRC.
     */
    private long ssrc = -1;
    /**
     * One flag covers the RTP address, RTP SSRC and RTCP address warnings, so only the first of
     * those is ever logged. The RTCP SSRC warning has its own flag.
     */
    private boolean mismatchWarned = false;
    private boolean rtcpMismatchWarned = false;
    protected boolean debugLog = false;
    /**
     * The check settings are read from the track's stream on the first packet and never re-read.
     */
    private boolean rtpCheckPending = true;
    private boolean rtpCheckSSRC = true;
    private String rtpRemoteHost = null;
    private boolean rtcpCheckPending = true;
    private boolean rtcpCheckSSRC = true;
    private String rtcpRemoteHost = null;    
    /**
     * This is in milliseconds, and zero or a negative value turns the warning off. init may
     * replace it from properties.
     */
    protected int rtcpMissingWarningTime = 6000;
    /**
     * Stays -1 until the first call to checkRTCPMissingWarning starts the clock.
     */
    protected long lastRTCPCheckTime = -1;

    /**
     * setProperties merges into this map rather than replacing it, so defaults and earlier entries
     * survive unless a key is overwritten.
     */
    protected WMSProperties properties = new WMSProperties();
    protected RTCPHandler rtcpHandler = new RTCPHandler(this);
    protected boolean setVideoCodecId = false;
    protected boolean setAudioCodecId = false;
    
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * Bit 5 of the first header byte is the RTP padding flag, and the packet's last byte gives the
	 * pad length. For example, dataSize 172 with a final byte of 4 returns 168. A count larger
	 * than the packet clamps the result to 0. Only the length changes; the offset stays the same.
	 */
	protected int removeRTPPadding(byte[] packet, int offset, int dataSize)
	{
		int len = dataSize;

		// handle padding
		if (dataSize > 0 && ((packet[offset + 0] >> 5) & 1) == 1)
		{
			int paddingCount = 0xff & packet[offset + (dataSize - 1)];
			len -= paddingCount;
			if (len < 0)
				len = 0;
		}
		
		return len;
	}

	/**
	 * Only the first call on an instance has any effect; later calls with another id or track are
	 * ignored.
	 */
	protected void setVideoCodecId(RTPTrack track, int codecId)
	{
		if (!setVideoCodecId)
		{
			track.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack track, int codecId)
	{
		if (!setAudioCodecId)
		{
			track.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}
    
    public void setProperties(WMSProperties properties)
    {
    	this.properties.putAll(properties);
    }
    
    public WMSProperties getProperties()
    {
    	return properties;
    }

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		// The value read from properties defaults to the current field value, 6000 unless changed.
		rtcpMissingWarningTime = this.properties.getPropertyInt(Base64.subSequence(41 * 3, ""), rtcpMissingWarningTime);
		initDebugLog();
	}

	protected void initDebugLog()
	{
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}
	
	/**
	 * The first call only records the time. Later calls warn at most once per interval and then
	 * restart the clock. With 6000 ms, a call at t=0 starts the clock, and a call at t=6001 warns
	 * and resets it.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if (rtcpMissingWarningTime>0 && System.currentTimeMillis()-lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(42 - -46, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}		
	}

    /**
     * Fails if host checking is on and the sender's host differs from the host of the first
     * packet, or if SSRC checking is on and bytes 8–11 differ from the learned SSRC. If the first
     * packet's address was not an InetSocketAddress, no host is recorded and later packets pass
     * the address test.
     */
    public boolean checkRTPSSRC(SocketAddress remoteAddress, RTPTrack track,
    		byte[] packet, int offset, int dataSize)
    {
    	if (rtpCheckPending)
    	{
    		rtpCheckSSRC = track.getRTPStream().isCheckSSRC();
    		if (track.getRTPStream().isCheckIpAddr())
    		{
                if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
                	rtpRemoteHost = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
    		}

    		rtpCheckPending = false;
    	}
    	
    	boolean addressPass = true;
    	if (rtpRemoteHost != null)
    	{    	
            if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
        	{
        		String remoteHostname = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
        		if (!remoteHostname.equals(rtpRemoteHost))
    				addressPass = false;
        	}
    		if (!addressPass && !mismatchWarned)
    		{
    			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.lastIndexOf("", 208 / 46)+((InetSocketAddress)remoteAddress).getAddress().getHostAddress()+""+rtpRemoteHost);
    			mismatchWarned = true;
    		}
    	}

		boolean ssrcPass = true;
    	if (rtpCheckSSRC)
    	{
    		ssrcPass = false;

    		// The RTP header keeps the SSRC at bytes 8–11, which assumes at least 12 bytes of
    		// data.
    		long packetSSRC = BufferUtils.byteArrayToLong(packet, offset+8, 4);
    		if (ssrc==-1)
    		{
    			ssrc = packetSSRC;
    			ssrcPass = true;
    		}
    		else if (packetSSRC == ssrc)
    			ssrcPass = true;

    		if (!ssrcPass && !mismatchWarned)
    		{
    			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.lastIndexOf("", 50 - 38)+Long.toHexString(ssrc)+""+Long.toHexString(packetSSRC));
    			mismatchWarned = true;
    		}    			
    	}

    	return addressPass && ssrcPass;
    }

    /**
     * Uses the same rules as checkRTPSSRC, except that the sender SSRC sits at bytes 4–7 of the
     * RTCP header and the host is learned separately.
     */
    public boolean checkRTCPSSRC(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int dataSize)
    {
    	if (rtcpCheckPending)
    	{
    		rtcpCheckSSRC = track.getRTPStream().isCheckSSRC();
    		if (track.getRTPStream().isCheckIpAddr())
    		{
                if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
                	rtcpRemoteHost = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
    		}

    		rtcpCheckPending = false;
    	}
    	
    	boolean addressPass = true;
    	if (rtcpRemoteHost != null)
    	{    	
            if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
        	{
        		String remoteHostname = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
        		if (!remoteHostname.equals(rtcpRemoteHost))
    				addressPass = false;
        	}
    		if (!addressPass && !mismatchWarned)
    		{
    			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.lastIndexOf("", 29 * 15)+((InetSocketAddress)remoteAddress).getAddress().getHostAddress()+""+rtcpRemoteHost);
    			mismatchWarned = true;
    		}
    	}

		boolean ssrcPass = true;
    	if (rtcpCheckSSRC)
    	{
    		ssrcPass = false;

    		long packetSSRC = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
    		if (ssrc == -1)
    		{
    			ssrc = packetSSRC;
    			ssrcPass = true;
    		}
    		else if (packetSSRC == ssrc)
    			ssrcPass = true;

    		if (!ssrcPass && !rtcpMismatchWarned)
    		{
    			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence(29 * 7, "")+Long.toHexString(ssrc)+""+Long.toHexString(packetSSRC));
    			rtcpMismatchWarned = true;
    		}    			
    	}

    	return addressPass && ssrcPass;
    }

	/**
	 * Acts only when the stream has an application instance and the property names a class. That
	 * class is created through its no-argument constructor, given the timecode provider and
	 * registered with the handler. Any exception is logged and no listener is added.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			String className = properties.getPropertyStr(JSON.lastIndexOf("", 13 * 53));
			if (className != null)
			{
				try
				{
					Class clazz = Class.forName(className);
					if (clazz != null)
					{
						IRTCPEventNotify rtcpEventNotify = (IRTCPEventNotify) clazz.newInstance();
						if (rtcpEventNotify != null)
						{
							rtcpEventNotify.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpEventNotify);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.subSequence(38 - 32, "") + className);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.lastIndexOf("", 10 + 102) + className);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.lastIndexOf("", 41 - 22) + e.toString());
				}
			}

		}
	}
	
	/**
	 * Bit 4 of the first byte is the extension flag. The extension header starts at offset+skip,
	 * and its bytes 2–3 give a length in 32-bit words, so (length+1)*4 bytes are skipped. For
	 * example, skip 12 with length 2 becomes 24. If the result reaches or passes dataSize, the
	 * original skip is returned instead.
	 */
	public int skipRTPExtensions(byte[] packet, int offset, int dataSize, int skip)
	{
		int newSkip = skip;
		
		boolean hasExtension = ((packet[offset+0] >> 4) & 1) == 1;
		if (hasExtension)
		{
			// extension header is 4 bytes followed by its length in 32-bit words
			newSkip += (((packet[offset + newSkip + 2] & 0xff) << 8) + (packet[offset + newSkip + 3] & 0xff) + 1) << 2;
			
			if (newSkip >= dataSize)
				newSkip = skip;
		}
		
		return newSkip;
	}

	public RTPReceiverReportHandler getReceiverReportHandler(){
		return receiverReportHandler;
	}
    
	/**
	 * A negative RTP-Info sequence means no sync is pending. Packets shorter than a 12-byte header
	 * are ignored.
	 */
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int dataSize)
	{
		long intListenerUDPport = track.getRTPInfoSeq();
		
		if (intListenerUDPport >= 0 && dataSize >= 12) {
			long intRTPSeqNo = BufferUtils.byteArrayToLong(packet, offset+2, 2);

			if (intRTPSeqNo == intListenerUDPport) 
			{

				long intW3CTime = BufferUtils.byteArrayToLong(packet, offset+4, 4);

				long longWowzaNTPTime = track.getRTPInfoNTPTime();
				
				byte blnNTPBA[] = new byte[9];
				blnNTPBA[0] = 0;
				BufferUtils.longToByteArray(longWowzaNTPTime, blnNTPBA, 1, 8);
				
				// The leading zero byte keeps the 64-bit NTP value unsigned. Dividing by 2^32
				// gives seconds with a fraction, and multiplying by 1000 gives milliseconds. For
				// example, 0x0000000180000000 becomes 1.5 s, which is 1500 ms.
				BigInteger bigInteger = new BigInteger(blnNTPBA);
				BigDecimal bigDecimal = new BigDecimal(bigInteger);				
				BigDecimal bigDivisor = new BigDecimal(4294967296L);				
				long wallClock = Math.round(bigDecimal.divide(bigDivisor).doubleValue() * 1000);
				
				rtcpHandler.setTimeSyncValues(track, wallClock, intW3CTime);
				
				// Clearing the sequence stops later packets with the same number from re-syncing.
				track.setRTPInfoSeq(-1L);
			}
		}
	}		

	/**
	 * Does nothing here; subclasses supply the RTCP handling.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int dataSize)
	{
	}

}
