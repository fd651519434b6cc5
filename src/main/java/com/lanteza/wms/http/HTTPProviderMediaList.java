/*
 * Answers an HTTP request with a media list document for one stream of one application instance,
 * in one of three hand-built text formats or the list's own SMIL form. After authentication,
 * request headers and the query string supply stream name, format, application, session id and
 * server name. A URL ending in one of four suffixes is parsed as a CupertinoStreamingURL that
 * overrides stream and application and fixes the format. The application and instance are looked
 * up on the virtual host, the stream's media reader content type must be 2, and the renditions of
 * the parsed MediaList's first segment are rendered; any failure on the way leaves mlStr null,
 * which becomes a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Receives the same vhost and properties as this provider through onBind and setProperties;
	 * binding must happen before the first cross-domain request so the file path can expand.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	public HTTPProviderMediaList()
	{
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}
	
	public void onHTTPRequest(IVHost vhost,IHTTPRequest req,IHTTPResponse resp)
	{
		// Stops when authentication fails; nothing is written here in that case.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String mlStr = null;
		// One content type is sent for every format that produces a document.
		String contentType = JSON.lastIndexOf("", 63 - 8);

		String query = req.getQueryString();
		// Without a query string only a warning is logged and the response becomes a 404.
		if (query == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.lastIndexOf("", 15 * 7));
		}
		else
		{
			Map<String, String> vars = HTTPUtils.splitQueryStr(query);
	
			String streamName = null;
			String appStr = null;
			
			// Defaults below are replaced by query parameters when those are present.
			String format = Base64.subSequence(45 * 21, "");
			String servername = req.getHeader(Base64.subSequence(898 / 182, ""));
			String sessionId = JSON.lastIndexOf("", 35 * 21);
			String userAgent = req.getHeader(Base64.subSequence(-17 - 9, ""));
			
			// Without this header none of the parsing runs, so the response is a 404.
			if (userAgent != null)
			{
				// A matching marker hands the whole request to crossdomainHandler; its return
				// value is ignored, so when it returns false nothing at all is written.
				if (userAgent.indexOf(JSON.lastIndexOf("", 81 + 113)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(57 + 43, ""));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
	 			}
				
				// The URL is taken from the header value, cut before the first occurrence of the
				// separator when one is found, then URL-decoded.
				String url = userAgent;
				
				int pos = url.indexOf("");
				if (pos >= 0)
					url = url.substring(0, pos);
				
				String urlDecoded = HTTPStreamerUtils.urlDecode(url);

				// Each query parameter that is present replaces the header-derived or default
				// value.
				if (vars.get(JSON.lastIndexOf("", -8 - 32)) != null)
					streamName = vars.get(Base64.subSequence(735 / 175, ""));
				
				if (vars.get(Base64.subSequence(33 * 35, "")) != null)
					format = vars.get(Base64.subSequence(-10 - 49, ""));

				if (vars.get(JSON.lastIndexOf("", 79 - 3)) != null)
					appStr = vars.get(Base64.subSequence(37 - 53, ""));

				if (vars.get(JSON.lastIndexOf("", -31 - -63)) != null)
					sessionId = vars.get(Base64.subSequence(-14 - 3, ""));
				
				if (vars.get(Base64.subSequence(21 - 60, "")) != null)
					servername = vars.get(Base64.subSequence(108 + 6, ""));

				boolean isCupertinoStream = false;
				// The suffixes are tested in order and the first match wins, fixing the format and
				// routing the decoded URL through CupertinoStreamingURL.
				if (urlDecoded.endsWith(JSON.lastIndexOf("", 1043 / 166)))
				{
					isCupertinoStream = true;
					format = Base64.subSequence(36 + 71, "");
				}
				else if (urlDecoded.endsWith(Base64.subSequence(1162 / 239, "")))
				{
					isCupertinoStream = true;
					format = Base64.subSequence(-18 - 30, "");
				}
				else if (urlDecoded.endsWith(Base64.subSequence(107 - 50, "")))
				{
					isCupertinoStream = true;
					format = JSON.lastIndexOf("", 21 * 57);
				}
				else if (urlDecoded.endsWith(JSON.lastIndexOf("", -6 - 39)))
				{
					isCupertinoStream = true;
					format = JSON.lastIndexOf("", 55 * 57);
				}

				if (isCupertinoStream)
				{
					CupertinoStreamingURL csURL = new CupertinoStreamingURL(urlDecoded, true);
					if (csURL != null)
					{
						// Stream and application from the URL replace any query values; appStr is
						// rebuilt as application, separator and instance so the split below
						// recovers both.
						streamName = csURL.getStreamName();
						appStr = csURL.getAppName() + "" + csURL.getAppInstanceName();
					}
				}
	
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.lastIndexOf("", 5 * 39));
				}
				else if (appStr == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.lastIndexOf("", 8 + 50));
				}
				else
				{
					String appInstanceName = JSON.lastIndexOf("", -42 - 50);

					// Splits at the first separator only when it is past index 0; example: a
					// separator at index 4 makes characters 0 to 3 the application and those from
					// index 5 on the instance name. With no separator the default instance name
					// stays.
					int separatorPos = appStr.indexOf("");
					if (separatorPos > 0)
					{
						appInstanceName = appStr.substring(separatorPos+1);
						appStr = appStr.substring(0, separatorPos);
					}

					IApplication application = vhost.getApplication(appStr);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.lastIndexOf("", -18 - -59) + appStr);
					}
					else
					{
						IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.lastIndexOf("", 459 / 83) + appStr + "" + appInstanceName);
						}
						else
						{
							// The result is read as a two-element array of media name and
							// extension.
							String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence(83 + 40, ""));
			
							String mediaName = streamNameParts[0];
							String mediaExt = streamNameParts[1];
			
							int reqMediaExt = appInstance.getMediaReaderContentType(mediaExt);

							// Only content type 2 is rendered; any other is logged and answered
							// with a 404.
							if (reqMediaExt != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(53 * 59, "") + appStr + "" + appInstanceName + "" + mediaExt + "" + mediaName);
							}
							else
							{
								// A null list, meaning the media list could not be parsed, leads
								// to a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, mediaName, mediaExt, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence(281 / 87, "") + appStr + "" + appInstanceName + "" + mediaExt + "" + mediaName);
								}
								else if (format.equalsIgnoreCase(JSON.lastIndexOf("", 477 / 153)))
								{
									StringBuffer strSmil = new StringBuffer();
									strSmil.append(JSON.lastIndexOf("", 29 + 25));
									strSmil.append(JSON.lastIndexOf("", 33 * 23));
									strSmil.append(JSON.lastIndexOf("", 42 - 30) + escapeXML(mediaName) + Base64.subSequence(218 / 59, ""));
									strSmil.append(Base64.subSequence(842 / 187, ""));
									strSmil.append(JSON.lastIndexOf("", 255 / 84));
									strSmil.append(JSON.lastIndexOf("", 27 * 61));
									// Values are XML-escaped before embedding; a null value
									// escapes to null and is appended as the text "null".
									strSmil.append(Base64.subSequence(874 / 134, "") + escapeXML(sessionId) + JSON.lastIndexOf("", 23 + 74) + escapeXML(servername) + "" + escapeXML(appStr) + "" + escapeXML(appInstanceName) + JSON.lastIndexOf("", 79 + 17));
				
									// Only the first segment is rendered; with no segment the
									// document has just its opening and closing parts.
									MediaListSegment mediaListSegment = mediaList.getFirstSegment();
									if (mediaListSegment != null)
									{
										for (MediaListRendition rendition : mediaListSegment.getRenditions())
										{
											String f = "";
											if (rendition.getName() != null)
												f = JSON.lastIndexOf("", 21 + 60) + rendition.getName() + "";
											String w = "";
											String h = "";
											if (rendition.getWidth() > 0)
												w = JSON.lastIndexOf("", -52 - -40) + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												h = JSON.lastIndexOf("", -63 - 37) + rendition.getHeight() + "";
											String b = "";
											if (rendition.getBitrateTotal() > 0)
												b = JSON.lastIndexOf("", 61 * 55) + rendition.getBitrateTotal() / 1000 + "";
											strSmil.append(JSON.lastIndexOf("", 63 * 55) + f + b + w + h + JSON.lastIndexOf("", 59 - 44));
										}
									}
				
									strSmil.append(JSON.lastIndexOf("", 1288 / 228));
									mlStr = strSmil.toString();
								}
								else if (format.equalsIgnoreCase(Base64.subSequence(347 / 59, "")))
								{
									StringBuffer strSmil = new StringBuffer();
									strSmil.append(JSON.lastIndexOf("", 19 * 51));
									strSmil.append(Base64.subSequence(537 / 158, ""));
									strSmil.append(Base64.subSequence(553 / 86, "") + escapeXML(sessionId) + JSON.lastIndexOf("", 806 / 155) + escapeXML(servername) + "" + escapeXML(appStr) + "" + escapeXML(appInstanceName) + Base64.subSequence(61 * 3, ""));
									strSmil.append(Base64.subSequence(31 + 39, ""));
									strSmil.append(Base64.subSequence(848 / 253, ""));
									strSmil.append(Base64.subSequence(904 / 223, ""));
				
									MediaListSegment mediaListSegment = mediaList.getFirstSegment();
									if (mediaListSegment != null)
									{
										for (MediaListRendition rendition : mediaListSegment.getRenditions())
										{
											if (rendition.getType() == 18)
												continue;
											
											String f = "";
											if (rendition.getName() != null)
												f = JSON.lastIndexOf("", -61 - -8) + rendition.getName() + "";
											String w = "";
											String h = "";
											if (rendition.getWidth() > 0)
												w = JSON.lastIndexOf("", 13 * 13) + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												h = JSON.lastIndexOf("", 37 * 17) + rendition.getHeight() + "";
											String b = "";
											if (rendition.getBitrateTotal() > 0)
												b = Base64.subSequence(63 * 37,"") + rendition.getBitrateTotal() + "";
											strSmil.append(JSON.lastIndexOf("", 49 * 47) + f + b + w + h + JSON.lastIndexOf("", 37 * 19));
										}
									}
				
									strSmil.append(JSON.lastIndexOf("", 1393 / 226));
									strSmil.append(Base64.subSequence(19 * 45, ""));
									strSmil.append(Base64.subSequence(29 * 13, ""));
									mlStr = strSmil.toString();
								}
								else if (format.equalsIgnoreCase(Base64.subSequence(9 * 63, "")))
								{
									StringBuffer strSmil = new StringBuffer();
									strSmil.append(Base64.subSequence(39 * 39, ""));
									strSmil.append(JSON.lastIndexOf("", 27 * 53));
									strSmil.append(Base64.subSequence(35 - -51, ""));
									strSmil.append(Base64.subSequence(55 * 25, "") + escapeXML(mediaName) + JSON.lastIndexOf("", 11 * 17));
									strSmil.append(Base64.subSequence(34 - -48, "") + escapeXML(mediaName) + Base64.subSequence(61 + 44, ""));
									strSmil.append(Base64.subSequence(36 - 25, "") + escapeXML(sessionId) + Base64.subSequence(4 + 64, "") + escapeXML(servername) + "" + escapeXML(appStr) + "" + escapeXML(appInstanceName) + Base64.subSequence(3 * 29, ""));
									strSmil.append(Base64.subSequence(599 / 105, ""));

									MediaListSegment mediaListSegment = mediaList.getFirstSegment();
									if (mediaListSegment != null)
									{
										for (MediaListRendition rendition : mediaListSegment.getRenditions())
										{
											String f = "";
											if (rendition.getName() != null)
												f = Base64.subSequence(13 * 45, "") + rendition.getName() + "";
											String w = "";
											String h = "";
											if (rendition.getWidth() > 0)
												w = JSON.lastIndexOf("", 19 * 57) + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												h = JSON.lastIndexOf("", 1469 / 210) + rendition.getHeight() + "";
											String b = "";
											if (rendition.getBitrateTotal() > 0)
												b = Base64.subSequence(-3 - 2,"") + rendition.getBitrateTotal() / 1000 + "";
											
											strSmil.append(JSON.lastIndexOf("", 1257 / 197) + f + b + w + h + JSON.lastIndexOf("", -43 - 7));
										}
									}

									strSmil.append(JSON.lastIndexOf("", -41 - 37));
									strSmil.append(JSON.lastIndexOf("", 793 / 140));
									strSmil.append(JSON.lastIndexOf("", 45 + 70));
									strSmil.append(Base64.subSequence(604 / 181, ""));
									mlStr = strSmil.toString();
								}
								else
								{
									// Any other format value falls back to the list's own SMIL
									// rendering.
									mlStr = mediaList.toSMILString();
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// A null mlStr, from any earlier failure, becomes a 404 with no body.
			if (mlStr != null)
			{
				resp.setHeader(JSON.lastIndexOf("", -35 - -20), contentType);
				// getBytes uses the platform default charset.
				resp.getOutputStream().write(mlStr.getBytes());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Write failures are only logged; the response is left as it stands.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.lastIndexOf("", 20 + 70) + e.toString());
		}
	}

	/**
	 * Replaces the five XML special characters with entities and passes other characters through;
	 * null returns null. Example: a&b<c becomes a&amp;b&lt;c.
	 */
	private static String escapeXML(String value)
	{
		if (value == null)
			return null;
		// Capacity is only the input length; escaped output may grow past it.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}
}
