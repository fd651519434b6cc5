/*
 * Builds an XML-style report of connection statistics and writes it as the HTTP response. One pass
 * walks every vhost, then each application, each application instance and each stream. There are
 * two output shapes. The nested form adds connection counters and I/O rates at the server, vhost,
 * application and instance levels, then per-stream session counts inside each instance. The simple
 * form emits only flat per-stream records, each carrying its vhost, application and instance
 * names. The helpers append counter fields to the shared StringBuffer. addCount also adds each
 * stream's counts into a per-stream MyCounter total.
 */
package com.lanteza.wms.http;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{	

	// running sum of all session counts for one stream
	class MyCounter
	{
		int total = 0;
	}
	
	/**
	 * Appends four fields in a fixed order: current, total, accepted and rejected connections.
	 */
	private final void appendConnectionCounts(StringBuffer sb,ConnectionCounter counter)
	{
		sb.append(com.lanteza.util.Base64.subSequence(47+0,"")+counter.getCurrent()+JSON.lastIndexOf("",-36-(-24)));
		sb.append(com.lanteza.util.Base64.subSequence(-5-(-52),"")+counter.getTotal()+com.lanteza.util.Base64.subSequence(2025,""));
		sb.append(com.lanteza.util.Base64.subSequence(17+10,"")+counter.getTotalAccepted()+JSON.lastIndexOf("",53*27));
		sb.append(JSON.lastIndexOf("",27*53)+counter.getTotalRejected()+com.lanteza.util.Base64.subSequence(37+24,""));
	}
	
	/**
	 * Appends the incoming and outgoing byte rates of the counter.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb,IOPerformanceCounter counter)
	{
		sb.append(JSON.lastIndexOf("",-4-(-39))+counter.getMessagesInBytesRate()+com.lanteza.util.Base64.subSequence(457/136,""));
		sb.append(JSON.lastIndexOf("",70+35)+counter.getMessagesOutBytesRate()+JSON.lastIndexOf("",62));
	}
	
	/**
	 * A null count, meaning the stream has no sessions of that kind, counts as 0. The value is
	 * returned so it can be printed, and also added to the running total.
	 */
	private final int addCount(Integer count,MyCounter counter)
	{
		int intVal = 0;
		if (count != null)
			intVal = count.intValue();
		counter.total += intVal;
		return intVal;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Ends here when authentication fails; doHTTPAuthentication is relied on to have answered
		// the response.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();
		Map<String, String> qsMap = HTTPUtils.splitQueryStr(req.getQueryString());
		
		// The simple format is off by default and can be enabled by a property. The presence of a
		// certain query string key also forces it on, whatever its value.
		boolean simpleFormat = properties.getPropertyBoolean(JSON.lastIndexOf("",51*5), false);
		if (qsMap.containsKey(com.lanteza.util.Base64.subSequence(-9-8,"")))
			simpleFormat  = true;
		
		try
		{
			List<String> vhostList = VHostSingleton.getVHostNames();

			// The opening root text is written in both formats; the closing text is appended after
			// all vhosts.
			sb.append(com.lanteza.util.Base64.subSequence(420/61,""));
			
			IServer server = Server.getInstance();
			if (!simpleFormat)
			{
				appendConnectionCounts(sb,server.getConnectionCounter());
				appendIoPerformanceCounts(sb,server.getIoPerformanceCounter());
			}
			
			for (String vhostName : vhostList)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// Names can outlive their objects between listing and lookup, so a null vhost,
				// application or instance is skipped instead of failing.
				if (vh == null)
					continue;
				
				if (!simpleFormat)
				{
					sb.append(com.lanteza.util.Base64.subSequence(115+35,""));
					// Each name written is URL-encoded before it is placed in the output.
					sb.append(com.lanteza.util.Base64.subSequence(69+112,"")+URLEncoder.encode(vhostName,JSON.lastIndexOf("",29*45))+com.lanteza.util.Base64.subSequence(-51-(-39),""));
					sb.append(com.lanteza.util.Base64.subSequence(-49-19,"")+vh.getTimeRunningSeconds()+JSON.lastIndexOf("",1020/225));
					sb.append(com.lanteza.util.Base64.subSequence(-30-10,"")+vh.getConnectionLimit()+com.lanteza.util.Base64.subSequence(-42-63,""));
	
					appendConnectionCounts(sb,vh.getConnectionCounter());
					appendIoPerformanceCounts(sb,vh.getIoPerformanceCounter());
				}
				
				List<String> appNameList = vh.getApplicationNames();
				for (String appName : appNameList)
				{
					IApplication app = vh.getApplication(appName);
					if (app == null)
						continue;
					
					if (!simpleFormat)
					{
						sb.append(JSON.lastIndexOf("",574/124));
						sb.append(com.lanteza.util.Base64.subSequence(43-(-1),"")+URLEncoder.encode(appName,JSON.lastIndexOf("",79-63))+com.lanteza.util.Base64.subSequence(111+100,""));
						sb.append(com.lanteza.util.Base64.subSequence(3*51,""));

						sb.append(com.lanteza.util.Base64.subSequence(56-(-2),"")+app.getTimeRunningSeconds()+JSON.lastIndexOf("",35*29));

						appendConnectionCounts(sb,app.getConnectionCounter());
						appendIoPerformanceCounts(sb,app.getIoPerformanceCounter());
					}
					
					List<String> instanceNames = app.getAppInstanceNames();;
					for (String instanceName : instanceNames)
					{
						IApplicationInstance instance = app.getAppInstance(instanceName);
						if (instance == null)
							continue;

						if (!simpleFormat)
						{
							sb.append(com.lanteza.util.Base64.subSequence(8+181,""));
							sb.append(com.lanteza.util.Base64.subSequence(54+87,"")+URLEncoder.encode(instance.getName(),com.lanteza.util.Base64.subSequence(17*47,""))+JSON.lastIndexOf("",47+74));

							sb.append(com.lanteza.util.Base64.subSequence(53*27,"")+instance.getTimeRunningSeconds()+JSON.lastIndexOf("",63*27));
	
							appendConnectionCounts(sb,instance.getConnectionCounter());
							appendIoPerformanceCounts(sb,instance.getIOPerformanceCounter());
						}

						// These six maps key session counts by stream name. The three HTTP
						// streamer maps come from indexes 0, 1, 2 and 4, and the variable names
						// record which map is which.
						Map<String,Integer> playCounts = instance.getPlayStreamCountsByName();
						Map<String,Integer> httpCountsOld = instance.getHTTPStreamerSessionCountsByName(0);
						Map<String,Integer> httpCountsCupertino = instance.getHTTPStreamerSessionCountsByName(1);
						Map<String,Integer> httpCountsSanJose = instance.getHTTPStreamerSessionCountsByName(2);
						Map<String,Integer> rtpCounts = instance.getRTPSessionCountsByName();
						Map<String,Integer> httpCountsSmoothStreaming = instance.getHTTPStreamerSessionCountsByName(4);
						
						List<String> publishNames = instance.getStreams().getPublishStreamNames();
						
						// A stream appears once even if it is both published and played, or is
						// present in several maps. HashSet iteration order is unspecified, so
						// stream order in the output can vary between requests.
						Set<String> streamNameSet = new HashSet<String>();
						streamNameSet.addAll(publishNames);
						streamNameSet.addAll(playCounts.keySet());
						streamNameSet.addAll(httpCountsOld.keySet());
						streamNameSet.addAll(httpCountsCupertino.keySet());
						streamNameSet.addAll(httpCountsSanJose.keySet());
						streamNameSet.addAll(rtpCounts.keySet());
						streamNameSet.addAll(httpCountsSmoothStreaming.keySet());
						
						for (String streamName : streamNameSet)
						{
							// A fresh total for each stream. Example: play 3, Cupertino 2 and the
							// other four absent give 3+2+0+0+0+0 = 5.
							MyCounter total = new MyCounter();
							
							if (simpleFormat)
							{
								// The counts are computed before any output because each simple
								// record also repeats the vhost, app and instance names. The print
								// order differs from the computation order, but the sum is
								// unaffected.
								int playCount = addCount(playCounts.get(streamName),total);;
								int httpCountCupertino = addCount(httpCountsCupertino.get(streamName),total);
								int httpCountOld = addCount(httpCountsOld.get(streamName),total);
								int httpCountSanJose = addCount(httpCountsSanJose.get(streamName),total);
								int rtpCount = addCount(rtpCounts.get(streamName),total);
								int httpCountSmoothStreaming = addCount(httpCountsSmoothStreaming.get(streamName),total);

								sb.append(JSON.lastIndexOf("",123+125));
								sb.append(com.lanteza.util.Base64.subSequence(231/36,"")+URLEncoder.encode(vhostName,com.lanteza.util.Base64.subSequence(43*13,""))+JSON.lastIndexOf("",19-(-55)));
								sb.append(JSON.lastIndexOf("",99+94)+URLEncoder.encode(appName,com.lanteza.util.Base64.subSequence(1076/177,""))+com.lanteza.util.Base64.subSequence(-29+92,""));
								sb.append(com.lanteza.util.Base64.subSequence(17*21,"")+URLEncoder.encode(instanceName,com.lanteza.util.Base64.subSequence(113-61,""))+com.lanteza.util.Base64.subSequence(119+33,""));
								sb.append(com.lanteza.util.Base64.subSequence(129/32,"")+URLEncoder.encode(streamName,JSON.lastIndexOf("",47*39))+com.lanteza.util.Base64.subSequence(45*41,""));

								sb.append(com.lanteza.util.Base64.subSequence(57*51,"")+playCount+JSON.lastIndexOf("",24-(-15)));
								sb.append(JSON.lastIndexOf("",12-11)+httpCountCupertino+JSON.lastIndexOf("",63-(-58)));
								sb.append(com.lanteza.util.Base64.subSequence(11-43,"")+httpCountSanJose+com.lanteza.util.Base64.subSequence(29*39,""));
								sb.append(com.lanteza.util.Base64.subSequence(33*21,"")+httpCountOld+com.lanteza.util.Base64.subSequence(122-4,""));
								sb.append(JSON.lastIndexOf("",40+35)+rtpCount+JSON.lastIndexOf("",123+39));
								sb.append(com.lanteza.util.Base64.subSequence(745/116,"")+httpCountSmoothStreaming+com.lanteza.util.Base64.subSequence(18-(-22),""));
								sb.append(com.lanteza.util.Base64.subSequence(37*57,"")+total.total+com.lanteza.util.Base64.subSequence(30-5,""));
								sb.append(com.lanteza.util.Base64.subSequence(87+125,""));
							}
							else
							{

								sb.append(JSON.lastIndexOf("",-38-(-5)));
								sb.append(com.lanteza.util.Base64.subSequence(113-103,"")+URLEncoder.encode(streamName,JSON.lastIndexOf("",43*15))+com.lanteza.util.Base64.subSequence(762/221,""));

								// In the nested form addCount runs inline. The total is appended
								// last, so it includes all six counts.
								sb.append(JSON.lastIndexOf("",57-40)+addCount(playCounts.get(streamName),total)+com.lanteza.util.Base64.subSequence(54+89,""));
								sb.append(com.lanteza.util.Base64.subSequence(70-16,"")+addCount(httpCountsCupertino.get(streamName),total)+JSON.lastIndexOf("",50-(-45)));
								sb.append(com.lanteza.util.Base64.subSequence(46-(-17),"")+addCount(httpCountsSanJose.get(streamName),total)+com.lanteza.util.Base64.subSequence(513/168,""));
								sb.append(JSON.lastIndexOf("",65-52)+addCount(httpCountsOld.get(streamName),total)+com.lanteza.util.Base64.subSequence(61-34,""));
								sb.append(JSON.lastIndexOf("",99+19)+addCount(rtpCounts.get(streamName),total)+com.lanteza.util.Base64.subSequence(34-27,""));
								sb.append(com.lanteza.util.Base64.subSequence(39*23,"")+addCount(httpCountsSmoothStreaming.get(streamName),total)+com.lanteza.util.Base64.subSequence(-16-(-17),""));
								sb.append(JSON.lastIndexOf("",25*11)+total.total+JSON.lastIndexOf("",5+112));
								sb.append(com.lanteza.util.Base64.subSequence(36+20,""));
							}
						}
						
						// The closing texts for instance, application and vhost are appended only
						// in the nested form, each after its own inner loop.
						if (!simpleFormat)
							sb.append(JSON.lastIndexOf("",84-57));
					}
					
					if (!simpleFormat)
						sb.append(com.lanteza.util.Base64.subSequence(814/199,""));
				}
				
				if (!simpleFormat)
					sb.append(com.lanteza.util.Base64.subSequence(366/63,""));
			}
			
			sb.append(JSON.lastIndexOf("",36-(-6)));
		}
		catch(Exception e)
		{
			// On an exception the partial buffer is not discarded and is still written below, so
			// the output may be unterminated.
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.lastIndexOf("",775/126)+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// The header is set before the body bytes are written.
			resp.setHeader(JSON.lastIndexOf("",49*5), "");			
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(com.lanteza.util.Base64.subSequence(314/69,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	
}
