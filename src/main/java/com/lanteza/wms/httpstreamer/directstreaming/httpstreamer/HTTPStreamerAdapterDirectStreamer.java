/*
 * Reads timeout, write-limit and debug settings during init, then handles requests arriving on a
 * MINA IoSession. The service method dispatches on the request type: only data requests are
 * wrapped as HTTPStreamerRequest/HTTPStreamerResponse, checked by checkValidRequest and passed to
 * onRequest. onRequest decodes a URL taken from one request header into app, instance and stream
 * names, finds the matching application context and binds it to the current thread. As an
 * IHTTPSessionFactory, the adapter also builds its session objects.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> thisClass = HTTPStreamerAdapterDirectStreamer.class;
	
	protected boolean debugLog = false;
	/**
	 * Defaults that apply unless init finds a matching adapter property.
	 */
	protected int maxWrittenIdleTimeout = 8000;
    protected int maxPendingWriteBytes = 2097152;
    
	public HTTPStreamerAdapterDirectStreamer()
	{
		super();
	}

	@Override
	public void init()
	{
		super.init();
		// Runs after super.init(), so the base setup is finished before the protocol value and
		// properties here are applied.
		setSessionProtocol(6);
		// Each read passes the current field value as its default, so an absent property keeps the
		// value set above.
		maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.subSequence(19 - 30, ""), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(Base64.subSequence(-60 + 66, ""),maxPendingWriteBytes);
		debugLog = getProperties().getPropertyBoolean(Base64.subSequence(377 / 77, ""), debugLog);
		// The two vhost lookups take the adapter value as their default, so a vhost setting
		// overrides the adapter one and the last lookup wins.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.lastIndexOf("", -40 - 27), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.subSequence(1477 / 231, ""), debugLog);
		
		// An enabled debug logger forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
			debugLog = true;
	}

	public boolean canHandle(String httpPath)
	{
		// Only the part of the path before the first separator reaches the base class check.
		int i = httpPath.indexOf("");
		if (i >= 0)
			httpPath = httpPath.substring(0, i);
		boolean canHandleFlag = super.canHandle(httpPath);
		if (debugLog)
			WMSLoggerFactory.getLogger(thisClass).debug(JSON.lastIndexOf("", 59 - -49)+httpPath+Base64.subSequence(40 - -38, "")+canHandleFlag);
		return canHandleFlag;
	}	
	
	/**
	 * Every exception is caught and logged here, so none reaches the caller; idle and unknown
	 * request types are only printed.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long requestTime = System.currentTimeMillis();
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(120 - 90,""));
			IVHost vhost = request.getVHost();
	
			if (request.getType() == RtmpRequestMessage.TYPE_IDLE)
			{			
				System.out.println(JSON.lastIndexOf("", 84 - 74));
			}
			else if (request.getType() == RtmpRequestMessage.TYPE_DATA)
			{
				System.out.println(JSON.lastIndexOf("", 63 * 19));

				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
				// On a failed check the response code is already set, so the method returns
				// without calling onRequest.
				if (!checkValidRequest(httpRequest, httpResponse))
					return;
				
				onRequest(requestTime, session, vhost, httpRequest, httpResponse);					
				return;
			}
			else
			{
				System.out.println(Base64.subSequence(59 * 57, ""));
			}
			return;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.lastIndexOf("", 53 * 39)+e.toString());
			e.printStackTrace();
			return;
		}
	}

	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse) {
		boolean isValid = true;

		// If any one of these five headers is present, the request is rejected with 501 and the
		// HEAD flag is never copied to the response.
		if (httpRequest.getHeader(Base64.subSequence(1091 / 204, "")) != null || httpRequest.getHeader(Base64.subSequence(-24 - 63, "")) != null 
				|| httpRequest.getHeader(Base64.subSequence(58 - 56, "")) != null || httpRequest.getHeader(JSON.lastIndexOf("", 640 / 210))!=null
				|| httpRequest.getHeader(Base64.subSequence(961 / 154, ""))!=null) {
			httpResponse.setResponseCode(501);
			isValid = false;
		}
		else
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		 // This header is set on both valid and rejected responses.
		 httpResponse.setHeader(Base64.subSequence(118 - 34, ""), "");
		return isValid;
	}
			
	protected void onRequest(long requestTime, IoSession session, IVHost vhost, HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse) {	
		int remCelNum = 0;
		int samplesInBuffer = 0;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(125 + 18,""));
		long bufferPaddingMS = -1; 
		long maxWrittenQueueMS = -1; 
		
		try
		{
			String qpURL = httpRequest.getHeader(JSON.lastIndexOf("", 58 - -23));
			// A request without this header skips all lookups and leaves the response as it is.
			if (qpURL != null)			
			{
				qpURL = HTTPStreamerUtils.urlDecode(qpURL);

				// The header value is URL-decoded first, so escaped characters in the app or
				// stream names are resolved before parsing.
				WebMStreamingURL webMStreamingURL = new WebMStreamingURL(qpURL,true);
				System.out.println(JSON.lastIndexOf("", 125 - 33)+qpURL);
				
				String appName=null,appInstance=null,streamName=null;
				appName = webMStreamingURL.getAppName();	
				appInstance = webMStreamingURL.getAppInstanceName();
				streamName = webMStreamingURL.getStreamName();
				String cookies = httpRequest.getHeader(JSON.lastIndexOf("", 760 / 141));
				// Any cookie header gets a prefix; if it is absent, cookies is an empty string
				// rather than null.
				if(cookies != null) {
					cookies = Base64.subSequence(-44 - 8, "") + cookies;
				} else
					cookies = "";
				HTTPUtils.splitQueryStr(webMStreamingURL.getQueryStr());
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstance, getAdapterName(), true);
				// A missing application context is logged with the URL, app and instance names,
				// and the request ends without a thread context.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence(47 * 7, "")+qpURL+Base64.subSequence(117 + 20, "")+appName+""+appInstance);
					return;
				}
				if (appContext != null)
				{
					setThreadContext(appContext.getAppInstance());
				}
				System.out.println(JSON.lastIndexOf("", -64 - 2)+ streamName);
			}
			return;			
		}
		catch (Exception e)
		{
			// Exceptions from decoding or the context lookup are logged and the stack trace
			// printed.
			WMSLoggerFactory.getLogger(thisClass).error(JSON.lastIndexOf("", 17 + 80)+e.toString());
			e.printStackTrace();
		}
	
	}

	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Each call returns a new HTTPStreamerSessionDirect, so sessions share no instance.
		return new HTTPStreamerSessionDirect();
	}
	
}
