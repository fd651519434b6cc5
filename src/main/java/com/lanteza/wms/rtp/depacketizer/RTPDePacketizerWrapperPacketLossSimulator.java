/*
 * Passes RTP and RTCP packets to a wrapped depacketizer but drops a random share of them first, to
 * test how a stream copes with packet loss. It keeps running counts of packets seen and dropped,
 * and logs the drop rate at a fixed interval. The lifecycle calls, canHandle and
 * getReceiverReportHandler go straight to the wrapped depacketizer, so setDePacketizer must be
 * called before any of them. init reads its settings from the properties merged in by
 * setProperties, so setProperties has to come first for those settings to apply.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Random;

public class RTPDePacketizerWrapperPacketLossSimulator implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer 			depacketizer				= null;
	private WMSProperties				properties					= new WMSProperties();
	private Random						random						= null;
	private double						lossPercent					= 0;
	private boolean						needsStreamName				= true;
	private String						streamName					= "";
	private long						packetCount					= 0;
	private long						droppedCount				= 0;
	private long						lastLogTime					= -1;
	private int							logIntervalMs				= 10000;
	
	public RTPDePacketizerWrapperPacketLossSimulator()
	{
		// Seeding with the current time gives a different drop pattern on each run.
		random = new Random(System.currentTimeMillis());	
	}
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) 
	{
		depacketizer.init(rtpContext,rtpDePacketizerItem);

		// The value is a percentage, for example 2.5 for 2.5%. The default of 0 drops nothing.
		lossPercent	= properties.getPropertyDouble(JSON.lastIndexOf("", 539 / 98), lossPercent);
		logIntervalMs = properties.getPropertyInt(Base64.subSequence(589 / 106, ""), logIntervalMs); 

		WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.subSequence(707 / 107, "")+lossPercent);
	}
	public void setProperties(WMSProperties properties) 
	{
		this.depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}
	public void startup(RTPTrack track) 
	{
		depacketizer.startup(track);
	}

	public void shutdown(RTPTrack track) 
	{
		depacketizer.shutdown(track);
	}

	private void captureStreamName(RTPTrack track)
	{
		if (needsStreamName)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr()+""+stream.getStreamName();
					needsStreamName = false;
				}
			}
		}
	}
	
	private void logStats()
	{
		long currentTime = System.currentTimeMillis();
		
		// A zero or negative interval turns logging off. The first call only records the time, so
		// the first report comes on the first packet after one full interval has passed.
		if (logIntervalMs > 0 && (lastLogTime < 0 || currentTime - lastLogTime > logIntervalMs))
		{
			boolean hadLastLog = lastLogTime >= 0;
			lastLogTime = currentTime;
			if (hadLastLog)
			{
				// The result is rounded down to two decimals. For example, 7 dropped of 300 gives
				// 7*10000/300 = 233.3, which truncates to 233 and then becomes 2.33. packetCount
				// is at least 1 here because both handlers increment it before calling this
				// method. The counts are never reset, so this is the rate since the start.
				double percent = ((long)((double)droppedCount*10000/(double)packetCount))/(double)100;
				WMSLoggerFactory.getLogger(RTPDePacketizerWrapperPacketLossSimulator.class).info(Base64.subSequence(54 - -9, "")+streamName+JSON.lastIndexOf("", -7 - -38)+packetCount+""+droppedCount+JSON.lastIndexOf("", 114 + 49)+percent+"");
			}
		}
	}
	
	public void handleRTPPacket(SocketAddress localSocketAddress, RTPTrack track, byte[] packet, int offset, int length) 
	{
		captureStreamName(track);
		packetCount++;
		
		// nextInt(10000) is uniform over 0..9999, and the threshold is in hundredths of a percent.
		// At 2.5% the threshold is 250, so draws 0..249 drop the packet. Any value of 100 or more
		// drops every packet, and anything below 0.01 truncates to 0.
		if (random.nextInt(10000) < (int)(lossPercent*100)) {
			droppedCount++;
			logStats();
			return;
		}
		
		depacketizer.handleRTPPacket(localSocketAddress, track,packet,offset,length);
		
		logStats();
	}

	public void handleRTCPPacket(SocketAddress localSocketAddress, RTPTrack track, byte[] packet, int offset, int length) 
	{
		captureStreamName(track);
		// RTCP packets go into the same counts and the same drop chance as RTP packets.
		packetCount++;
		
		if (random.nextInt(10000) < (int)(lossPercent*100)) {
			droppedCount++;
			logStats();
			return;
		}
		
		depacketizer.handleRTCPPacket(localSocketAddress, track,packet,offset,length);
		
		logStats();
	}
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}
}
