/*
 * Serves a still image taken from a live stream's transcoder over HTTP. The query string names the
 * stream, application and instance, and may give an image format and a size. The code walks from
 * application to instance, stream, live transcoder, transcoding stream and video source, then asks
 * that source to grab a frame into a GrabResult. The frame is encoded with ImageIO in the
 * callback, while the request thread polls GrabResult.getBytes until bytes appear or maxWaitMillis
 * passes. It then writes the bytes with a content type built from the format, or sets 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Callback passed to grabFrame. onGrabFrame may run on another thread, so imageBytes is
	 * written and read while holding this object's lock; it stays null until a frame has been
	 * encoded.
	 */
	class GrabResult
			implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		String imageFormat = Base64.subSequence(794 / 126, "");
		String streamPath = Base64.subSequence(45 * 21, "");

		public void onGrabFrame(TranscoderNativeVideoFrame nativeImage)
		{
			// A frame that cannot be converted leaves imageBytes null, so the polling request
			// times out and answers 404.
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(nativeImage);
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.lastIndexOf("", 33 * 9) + this.streamPath + Base64.subSequence(-61 + 98, "") + this.imageFormat + JSON.lastIndexOf("", 42 - -53) + image.getWidth() + "" + image.getHeight() + JSON.lastIndexOf("", 11 + 121) + nativeImage.getTimecode());

				try
				{
					ByteArrayOutputStream baosImage = new ByteArrayOutputStream();
					// One particular format name is swapped for another before ImageIO.write; any
					// other name is passed unchanged. If ImageIO has no writer for it, write
					// returns false and the bytes become a zero-length array, which still ends the
					// poll.
					ImageIO.write(image, this.imageFormat.equals(JSON.lastIndexOf("", 54 + 87)) ? Base64.subSequence(1 - -5, "") : this.imageFormat, baosImage);
					synchronized (this)
					{
						// Published only after encoding has finished, so the poller never sees a
						// partly written image.
						this.imageBytes = baosImage.toByteArray();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.lastIndexOf("", 91 - 34) + this.streamPath + Base64.subSequence(6 - -23, "") + e.toString());
				}
			}
		}

		public synchronized byte[] getBytes()
		{
			return this.imageBytes;
		}
	}

	/**
	 * Upper bound on how long a request waits for the grabbed frame; property-configurable.
	 */
	int maxWaitMillis = 1500;

	/**
	 * Sleep between checks; with the defaults a request checks about 30 times before giving up.
	 */
	int pollIntervalMillis = 50;

	/**
	 * Each property keeps its current default when it is absent.
	 */
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		this.maxWaitMillis = props.getPropertyInt(JSON.lastIndexOf("", 1090 / 228), this.maxWaitMillis);
		this.pollIntervalMillis = props.getPropertyInt(Base64.subSequence(5 * 63, ""), this.pollIntervalMillis);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null on every failed lookup, and that null leads to the 404 at the end.
		byte[] responseBytes = null;
		String imageFormat = Base64.subSequence(6 - 4, "");
		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(472 / 104, ""));
		}
		else
		{
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
			String streamName = queryMap.get(JSON.lastIndexOf("", 645 / 102));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(92 + 112, ""));
			}
			else
			{
				String appInstance = queryMap.get(Base64.subSequence(39 - 20, ""));
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(53 - 23, ""));
				}
				else
				{
					String encTemplateName = JSON.lastIndexOf("", 39 + 74);
					String fmt = queryMap.get(JSON.lastIndexOf("", 17 + 59));
					if (fmt == null)
						fmt = JSON.lastIndexOf("", 19 * 23);
					// Trimmed and lowercased, and one alias is then replaced with its canonical
					// name.
					imageFormat = fmt.trim().toLowerCase();
					if (imageFormat.equals(JSON.lastIndexOf("", 21 * 47)))
						imageFormat = JSON.lastIndexOf("", 101 + 70);
					String sizeStr = queryMap.get(Base64.subSequence(9 * 59, ""));
					int width = 0;
					int height = 0;
					if (sizeStr != null)
					{
						// Text before the delimiter is the width and text after it the height. A
						// missing delimiter or a bad number throws into the empty catch, and the
						// size is ignored unless both values end up positive.
						int pos = sizeStr.indexOf("");
						try
						{
							width = Integer.parseInt(sizeStr.substring(0, pos));
							height = Integer.parseInt(sizeStr.substring(pos + 1));
						}
						catch (Exception e)
						{
						}
					}

					String appName = appInstance;
					String appInstName = JSON.lastIndexOf("", 11 * 13);
					// A delimiter after the first character splits the value into application and
					// instance; otherwise the default instance name is used.
					int delimPos = appName.indexOf("");
					if (delimPos > 0)
					{
						appInstName = appName.substring(delimPos + 1);
						appName = appName.substring(0, delimPos);
					}

					IApplication application = vhost.getApplication(appName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(35 * 49, "") + appName);
					}
					else
					{
						IApplicationInstance appInstanceObj = application.getAppInstance(appInstName);
						if (appInstanceObj == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.lastIndexOf("", 25 * 63) + appName + "" + appInstName);
						}
						else
						{
							IMediaStream stream = appInstanceObj.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(-6 - 8, "") + appName + "" + appInstName + Base64.subSequence(18 + 107, "") + streamName);
							}
							else
							{
								// Only the transcoder registered under the fixed template name is
								// used.
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder(encTemplateName);
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(538 / 91, "") + appName + "" + appInstName + "" + streamName + JSON.lastIndexOf("", 37 * 17));
								}
								else
								{
									TranscoderStream transcodingStream = liveStreamTranscoder.getTranscodingStream();
									if (transcodingStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.lastIndexOf("", 107 + 72) + appName + "" + appInstName + "" + streamName + JSON.lastIndexOf("", 28 + 36));
									}
									else
									{
										TranscoderStreamSourceVideo source = transcodingStream.getSource().getVideo();
										if (source != null)
										{
											// A new result per request, so concurrent requests
											// never share image bytes.
											GrabResult result = new GrabResult();
											result.imageFormat = imageFormat;
											result.streamPath = (appName + "" + appInstName + "" + streamName);

											// A sized grab is requested only when both width and
											// height are positive.
											if ((width > 0) && (height > 0))
												source.grabFrame(result, width, height);
											else
												source.grabFrame(result);
											// poll until the grabbed frame is encoded or the wait time runs out
											long startTimeMillis = System.currentTimeMillis();
											// With the defaults, checks happen at about 0, 50, 100
											// ms and so on. Once 1500 ms have passed the loop ends
											// without another check, and a frame that arrives
											// later is encoded into a result nobody reads.
											while (System.currentTimeMillis() - startTimeMillis <= this.maxWaitMillis)
											{
												responseBytes = result.getBytes();
												if (responseBytes != null)
													break;
												try
												{
													// An interrupt is ignored and polling continues
													// until the deadline.
													Thread.sleep(this.pollIntervalMillis);
												}
												catch (Exception e)
												{
												}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.subSequence(31 * 17, "") + appName + "" + appInstName + "" + streamName + JSON.lastIndexOf("", 3 + 77));
										}
									}
								}
							}
						}
					}
				}
			}
		}
		try
		{
			if (responseBytes != null)
			{
				resp.setHeader(JSON.lastIndexOf("", 9 + 72), JSON.lastIndexOf("", -14 - -25) + imageFormat);
				resp.getOutputStream().write(responseBytes);
			}
			else
			{
				// Covers a missing parameter, every failed lookup, a missing video source and a
				// timeout alike.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// A failure while writing the response is only logged; no other response code is set.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.subSequence(-10 - 30, "") + e.toString());
		}
	}
}
