/*
 * Turns running byte and duration totals into increments since the last log event. For each event
 * it first removes the previously published increment values, then reads the current totals from
 * WMSLoggerFactory's global log values. It publishes the difference from the last totals stored
 * for the same key. Connection events are keyed by context and connection id, and stream events
 * also by the stream's source. A key's stored totals are dropped when a particular log action
 * arrives.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Log listener that publishes, per connection and per stream, the byte and
 * duration increments since the previous log event as global log values.
 **/
public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";
	
	
	/**
	 * Holds the last totals seen for one connection key; each setter stores the new total and
	 * returns how much it grew.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		public long setCSBytes(long csBytes)
		{
			long inc = csBytes-this.csBytes;
			this.csBytes = csBytes;
			// A total that went down gives an increment of 0, but the lower value still becomes
			// the new baseline.
			if (inc < 0)
				inc = 0;
			return inc;
		}
		public long setSCBytes(long scBytes)
		{
			long inc = scBytes-this.scBytes;
			this.scBytes = scBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}
		public double setDuration(double duration)
		{
			double inc = duration-this.duration;
			this.duration = duration;
			if (inc < 0)
				inc = 0;
			// Rounded to three decimals. Example: 12.3456 − 10.0 = 2.3456, and round(2345.6) /
			// 1000.0 gives 2.346.
			return Math.round(inc * 1000.0) / 1000.0;
		}
	}
	
	/**
	 * The same increment logic as ClientLogInfo, kept per stream key.
	 */
	class StreamLogInfo
	{
		long streamCsBytes = 0;
		long streamScBytes = 0;
		double duration = 0;
		public StreamLogInfo(long streamCsBytes, long streamScBytes, double duration)
		{
			this.streamCsBytes = streamCsBytes;
			this.streamScBytes = streamScBytes;
			this.duration = duration;
		}
		public long setStreamCSBytes(long streamCsBytes)
		{
			long inc = streamCsBytes-this.streamCsBytes;
			this.streamCsBytes = streamCsBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}
		public long setStreamSCBytes(long streamScBytes)
		{
			long inc = streamScBytes-this.streamScBytes;
			this.streamScBytes = streamScBytes;
			if (inc < 0)
				inc = 0;
			return inc;
		}
		public double setDuration(double duration)
		{
			double inc = duration-this.duration;
			this.duration = duration;
			if (inc < 0)
				inc = 0;
			return Math.round(inc * 1000.0) / 1000.0;
		}
	}
	
	/**
	 * An entry lives from the first event for its key until the removing log action; keys that
	 * never get that action stay in the map.
	 */
	Map<String,ClientLogInfo> clientLogInfoMap = new HashMap<String,ClientLogInfo>();
	Map<String,StreamLogInfo> streamLogInfoMap = new HashMap<String,StreamLogInfo>();
	
	public void onLog(Level level, String category, IMediaStream stream, String mediaName, String logAction, int serverCode, String logMessage)
	{
		// Any exception, such as a null or wrong-type global value failing a cast or unboxing, is
		// swallowed. Because the removals come first, that event then carries no increment values.
		try
		{
			// Don't carry previous values forward
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 23 + 74));
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 78 - 12));
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", -42 + 88));
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 19 + 21));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(21 * 29, ""));

			if(mediaName.equals(Base64.subSequence(17 * 3, "")))
			{
				String contextStr = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(781/147, ""));
				// The connection id must be stored as an Integer; if it is missing, a
				// NullPointerException ends processing for this event.
				String connectionId = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.lastIndexOf("", -63 - -18))).toString();
				String key = contextStr+""+connectionId;

				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(389/111, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.lastIndexOf("", 11 * 63));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(315/96, ""));;
				
				long csBytesInc = 0;
				long scBytesInc = 0;
				double durationInc = 0;
					
				ClientLogInfo clientLogInfo = clientLogInfoMap.get(key);
				
				// The first event for a key only stores a baseline and publishes zeros. Example:
				// totals of 1000 and then 1500 publish 0 and then 500.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(csBytes, scBytes, duration);
					clientLogInfoMap.put(key, clientLogInfo);
				}
				else
				{
					csBytesInc = clientLogInfo.setCSBytes(csBytes);
					scBytesInc = clientLogInfo.setSCBytes(scBytes);
					durationInc = clientLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 15 * 53), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 263 / 79), new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 744 / 247), new Double(durationInc));
			
				// Dropping the entry means a later session with the same key starts again from a
				// fresh baseline.
				if (logAction.equals(Base64.subSequence(-42 - 22, "")))
					clientLogInfoMap.remove(key);
			}
			else if(mediaName.equals(JSON.lastIndexOf("", 51 * 15)))	// stream log
			{
				String contextStr = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(57 * 31, ""));
				// Unlike the connection branch, a missing context or connection id falls back to a
				// default, so stream events still get a key.
				if (contextStr == null)
					contextStr = JSON.lastIndexOf("", 714/107);
				
				String connectionId = JSON.lastIndexOf("", 62 + 24);
				
				if(WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(104 - 17, "")) != null)
					connectionId = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.lastIndexOf("", -1 - 44))).toString();

				String streamName = JSON.lastIndexOf("", 465/89);
				
				// The concatenation turns the source value into a string.
				if (stream != null)
					streamName = stream.getSrc()+"";
				
				
				String key = contextStr+""+connectionId+""+streamName;

				// The totals are still unboxed with no null check, so a missing total ends
				// processing for this event through the catch below.
				long streamCsBytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.lastIndexOf("", 62 + 107));
				long streamScBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence(55 * 47, ""));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.lastIndexOf("", 21 * 3));
				
				long streamCsBytesInc = 0;
				long streamScBytesInc = 0;
				double durationInc = 0;
					
				StreamLogInfo streamLogInfo = streamLogInfoMap.get(key);
				
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(streamCsBytes, streamScBytes, duration);
					streamLogInfoMap.put(key, streamLogInfo);
				}
				else
				{
					streamCsBytesInc = streamLogInfo.setStreamCSBytes(streamCsBytes);
					streamScBytesInc = streamLogInfo.setStreamSCBytes(streamScBytes);
					durationInc = streamLogInfo.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(15 - 47, ""), new Long(streamCsBytesInc));
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 69 + 106), new Long(streamScBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(37 * 45, ""), new Double(durationInc));
			
				// Removes the stream's baseline on the matching action, as the connection branch
				// does.
				if (logAction.equals(Base64.subSequence(391 / 74, "")))
					streamLogInfoMap.remove(key);
			}
		}
		catch (Exception e) 
		{
		}
	}

}
