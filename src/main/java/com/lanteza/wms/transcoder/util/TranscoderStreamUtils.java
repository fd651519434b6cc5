/*
 * Loads transcoder template XML into the transcoder model, and holds the small conversions that
 * loading needs. loadTemplate parses the file and passes each matched stream element to
 * loadTemplateStream. That method builds and registers a destination, then hands its video and
 * audio elements to loadTemplateStreamVideo and loadTemplateStreamAudio. Name-group elements go
 * through loadTemplateStreamNameGroup, then its member loader, then its rendition loader. After
 * that come the source's encoding parameters, overlays and properties, and the source is
 * initialised last. The loaders log their exceptions instead of rethrowing them, so one bad
 * element does not stop its siblings. Separately, publishWEBMMetadata sends an AMF metadata
 * packet, and nativeImageToBufferedImage turns raw 4-byte-per-pixel frames into images.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers and no mutable state, so every method can be called from any thread
 * without setup; the only shared value is the logger class.
 */
public class TranscoderStreamUtils
{
	/**
	 * Passed to the logger factory on every log call, so all messages from these helpers share one
	 * logger name.
	 */
	private static final Class<TranscoderStreamUtils> LOG_CLASS = TranscoderStreamUtils.class;

	/**
	 * Returns the multiple that frame width and height are rounded to: 4 for codec id 9 and 2 for
	 * every other id, including negative ids such as the passthrough value -1.
	 */
	public static int codecIdToFrameSizeRound(int videoCodecId)
	{
		int videoSizeRound = 2;
		switch (videoCodecId)
		{
		case 9:
			videoSizeRound = 4;
			break;
		default:
			break;
		}
		return videoSizeRound;
	}

	/**
	 * Reads the four bytes lowest first, so 0x44434241 yields bytes 0x41, 0x42, 0x43, 0x44 and,
	 * under an ASCII-compatible default charset, the text "ABCD".
	 */
	public static String fourccToString(int fourcc)
	{
		String ret = Base64.subSequence(350 / 68, "");
		byte[] b = new byte[4];
		// The test is signed, so zero and any code whose top byte is 0x80 or higher return the
		// default string from above without being unpacked.
		if (fourcc > 0)
		{
			b[3] = (byte) ((fourcc >> 24) & 0xFF);
			b[2] = (byte) ((fourcc >> 16) & 0xFF);
			b[1] = (byte) ((fourcc >> 8) & 0xFF);
			b[0] = (byte) ((fourcc) & 0xFF);
			try
			{
				// new String uses the platform default charset, so non-ASCII bytes may decode
				// differently between machines; if the conversion throws, the default string is
				// returned.
				ret = new String(b);
			}
			catch (Exception ex)
			{
			}
		}
		return ret;
	}

	/**
	 * Profile id 0 maps to 66, 2 to 77 and 5 to 100; ids 1, 3, 4 and any other value fall back to
	 * 66, the same result as id 0.
	 */
	public static int videoProfileIdToNumber(int profile)
	{
		// 66: Baseline, 77: Main, 100: High
		int profileNo = 66;
		switch (profile)
		{
		case 0:
			profileNo = 66;
			break;
		case 2:
			profileNo = 77;
			break;
		case 5:
			profileNo = 100;
			break;
		default:
			break;
		}
		return profileNo;
	}

	/**
	 * Yields only 0, 2 or 5, the ids that videoProfileIdToNumber understands; unmatched text gives
	 * 0, which that method turns into 66. A null argument throws NullPointerException at the first
	 * comparison.
	 */
	public static int videoProfileToId(String profileStr)
	{
		int videoProfile = 0;
		if (profileStr.equalsIgnoreCase(Base64.subSequence(3 + 31, "")))
			videoProfile = 2;
		else if (profileStr.equalsIgnoreCase(Base64.subSequence(91 + 46, "")))
			videoProfile = 5;
		return videoProfile;
	}

	/**
	 * Returns 1 to 6 for a recognised name and 0 otherwise; loadTemplateStreamVideo treats 0 as
	 * unknown and logs a warning instead of applying it. The checks run in order and the first
	 * match wins.
	 */
	public static int frameSizeFitModeToId(String fitModeStr)
	{
		int frameSizeFitMode = 0;
		if (fitModeStr.equalsIgnoreCase(JSON.lastIndexOf("", 63 * 41)))
			frameSizeFitMode = 1;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(Base64.subSequence(13 - 63, "")))
			frameSizeFitMode = 2;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(JSON.lastIndexOf("", 122 + 121)))
			frameSizeFitMode = 3;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(Base64.subSequence(713 / 117, "")))
			frameSizeFitMode = 6;
		else if (fitModeStr.equalsIgnoreCase(Base64.subSequence(-15 - 42, "")))
			frameSizeFitMode = 4;
		else if (fitModeStr.equalsIgnoreCase(Base64.subSequence(-45 - 27, "")))
			frameSizeFitMode = 5;
		return frameSizeFitMode;
	}

	/**
	 * Reverse of frameSizeFitModeToId: ids outside 1 to 6 keep the default string.
	 * loadTemplateStreamVideo passes its result as the XML default, so a missing element
	 * round-trips back to the current mode.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitMode)
	{
		String fitModeStr = Base64.subSequence(11 - 58, "");
		switch (frameSizeFitMode)
		{
		case 1:
			fitModeStr = Base64.subSequence(419 / 91, "");
			break;
		case 2:
			fitModeStr = JSON.lastIndexOf("", 25 * 17);
			break;
		case 3:
			fitModeStr = Base64.subSequence(967 / 163, "");
			break;
		case 4:
			fitModeStr = JSON.lastIndexOf("", 583 / 134);
			break;
		case 5:
			fitModeStr = JSON.lastIndexOf("", 33 * 59);
			break;
		case 6:
			fitModeStr = Base64.subSequence(106 + 46, "");
			break;
		default:
			break;
		}
		return fitModeStr;
	}

	/**
	 * Only codec id 7 has implementation names. Every other codec id, including -1 when no codec
	 * was read, returns 0 no matter what the text says.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodecId, String encoderImplementation)
	{
		int encoderImplementationId = 0;
		// Called after lowercasing, so a null argument throws here; loadTemplateStreamVideo checks
		// for null before calling.
		encoderImplementation = encoderImplementation.toLowerCase();
		switch (videoCodecId)
		{
		case 7:
			// Prefix tests run top to bottom and the first hit wins. A new prefix that starts
			// another one must go before it, or the shorter prefix will capture it.
			if (encoderImplementation.startsWith(JSON.lastIndexOf("", 57 * 51)))
				encoderImplementationId = 4;
			else if (encoderImplementation.startsWith(Base64.subSequence(1386 / 208, "")) || encoderImplementation.startsWith(Base64.subSequence(-30 - -58, "")) || encoderImplementation.startsWith(JSON.lastIndexOf("", 53 * 35)))
				encoderImplementationId = 1;
			else if (encoderImplementation.startsWith(Base64.subSequence(239 / 44, "")))
				encoderImplementationId = 5;
			else if (encoderImplementation.startsWith(Base64.subSequence(35 * 27, "")) || encoderImplementation.startsWith(Base64.subSequence(766 / 133, "")))
				encoderImplementationId = 2;
			else if (encoderImplementation.startsWith(Base64.subSequence(51 + 14, "")))
				encoderImplementationId = 3;
			else if (encoderImplementation.startsWith(Base64.subSequence(28 + 68, "")))
				encoderImplementationId = 6;
			else if (encoderImplementation.startsWith(JSON.lastIndexOf("", -25 - -24)))
				encoderImplementationId = 7;
			break;
		default:
			break;
		}
		return encoderImplementationId;
	}

	/**
	 * Reverse mapping for codec id 7 and ids 1 to 7; any other pair keeps the default string from
	 * above.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodecId, int encoderImplementationId)
	{
		String encoderImplementation = Base64.subSequence(295 / 85, "");
		switch (videoCodecId)
		{
		case 7:
			switch (encoderImplementationId)
			{
			case 1:
				encoderImplementation = JSON.lastIndexOf("", 26 - 30);
				break;
			case 2:
				encoderImplementation = Base64.subSequence(41 + 53, "");
				break;
			case 3:
				encoderImplementation = JSON.lastIndexOf("", 379 / 85);
				break;
			case 4:
				encoderImplementation = Base64.subSequence(8 + 116, "");
				break;
			case 5:
				encoderImplementation = JSON.lastIndexOf("", 3 * 27);
				break;
			case 6:
				encoderImplementation = JSON.lastIndexOf("", 17 + 34);
				break;
			case 7:
				encoderImplementation = Base64.subSequence(32 + 97, "");
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return encoderImplementation;
	}

	/**
	 * Reads one overlay element into a new frame. Each property lookup passes the frame's current
	 * value as its default, so absent elements keep the frame's built-in values. indexSet is
	 * shared by all overlays of one list and is used to detect reused indexes.
	 */
	public static void loadConfigOverlay(Element overayEle, ITranscoderOverlayProvider streamVideo, ITranscoderOverlayImages streamImages, Set<Integer> indexSet)
	{
		TranscoderVideoOverlayFrame transcoderOverlayFrame = new TranscoderVideoOverlayFrame();

		try
		{
			// A new XPath is made per call because XPath objects are not thread-safe and these
			// helpers hold no state.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			transcoderOverlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(-52 - -34, ""), overayEle, transcoderOverlayFrame.getIndex()));
			transcoderOverlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(-27 - -38, ""), overayEle, transcoderOverlayFrame.isEnabled()));
			transcoderOverlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", 11 * 49), overayEle, transcoderOverlayFrame.getImagePath()));
			transcoderOverlayFrame.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(979 / 233, ""), overayEle, transcoderOverlayFrame.isCheckForUpdates()));
			transcoderOverlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(16 - -45, ""), overayEle, transcoderOverlayFrame.getOpacity()));

			transcoderOverlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("", 61 * 25), overayEle, transcoderOverlayFrame.getDstX()));
			transcoderOverlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(757 / 252, ""), overayEle, transcoderOverlayFrame.getDstY()));

			String dstWidthStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(60 - 13, ""), overayEle);
			if (dstWidthStr != null)
			{
				dstWidthStr = dstWidthStr.trim();
				if (!dstWidthStr.startsWith(""))
				{
					int dstWidth = -1;
					try
					{
						dstWidth = Integer.parseInt(dstWidthStr);
					}
					catch (Exception ex)
					{

					}
					transcoderOverlayFrame.setDstWidth(dstWidth);
				}
			}

			String dstHeightStr = XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", 560 / 149), overayEle);
			if (dstHeightStr != null)
			{
				dstHeightStr = dstHeightStr.trim();
				if (!dstHeightStr.startsWith(""))
				{
					int dstHeight = -1;
					try
					{
						dstHeight = Integer.parseInt(dstHeightStr);
					}
					catch (Exception ex)
					{

					}
					transcoderOverlayFrame.setDstHeight(dstHeight);
				}
			}

			String dstAlignStr = XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", -64 - -44), overayEle);
			// The alignment, index registration and hand-off to the provider all sit inside this
			// block, so an overlay element without the alignment property is parsed but never
			// added.
			if (dstAlignStr != null)
			{
				dstAlignStr = dstAlignStr.trim();
				String dstAlignList[] = dstAlignStr.split("" + "");
				int dstAlign = 0;
				for (int d = 0; d < dstAlignList.length; d++)
				{
					String dstAlignItm = dstAlignList[d].trim();

					// Empty tokens are skipped, and tokens that match no key add nothing, so
					// unknown words are ignored without a warning.
					if (dstAlignItm.length() > 0)
					{
						// Matching tokens are OR-ed together; for example, tokens mapped to 1 and
						// 0x10 give an alignment of 0x11.
						if (dstAlignItm.equalsIgnoreCase(JSON.lastIndexOf("", 55 * 9)))
							dstAlign |= 1;
						else if (dstAlignItm.equalsIgnoreCase(Base64.subSequence(57 * 33, "")))
							dstAlign |= 4;
						else if (dstAlignItm.equalsIgnoreCase(Base64.subSequence(797 / 232, "")))
							dstAlign |= 2;
						else if (dstAlignItm.equalsIgnoreCase(JSON.lastIndexOf("", 149 / 39)))
							dstAlign |= 0x10;
						else if (dstAlignItm.equalsIgnoreCase(Base64.subSequence(15 * 27, "")))
							dstAlign |= 0x40;
						else if (dstAlignItm.equalsIgnoreCase(Base64.subSequence(37 - 52, "")))
							dstAlign |= 0x20;
					}
				}
				transcoderOverlayFrame.setDstAlign(dstAlign);

				Integer index = transcoderOverlayFrame.getIndex();
				// A reused index is only logged. The overlay is still passed on with the same
				// index, so the provider and the image holder get both frames under one key.
				if (indexSet.contains(index))
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.subSequence(56 + 55, "") + transcoderOverlayFrame.getImagePath() + JSON.lastIndexOf("", 49 * 49) + index);
				indexSet.add(index);

				// The provider and the image holder are called in this order with the same frame
				// object, so both share its later changes.
				streamVideo.addOverlay(index, transcoderOverlayFrame);
				streamImages.addOverlayImage(index, transcoderOverlayFrame);
			}
		}
		catch (Exception ex)
		{
			// An exception raised before registration drops this overlay; the caller keeps going
			// with the next element.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.subSequence(25 + 76, "") + ex.toString());
		}
	}

	/**
	 * Evaluates the query relative to sourceEle and loads each hit. A fresh index set per call
	 * means duplicate-index warnings only cover one element's overlay list.
	 */
	private static void loadConfigOverlays(Element sourceEle, String xpathQueryStr, ITranscoderOverlayProvider streamVideo, ITranscoderOverlayImages streamImages)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp = xpath.compile(xpathQueryStr);
			HashSet<Integer> indexSet = new HashSet<Integer>();
			NodeList nl = (NodeList) exp.evaluate(sourceEle, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					// The query must select elements. Any other node type causes a
					// ClassCastException, which is logged and skips the remaining overlays.
					Element overayEle = (Element) nl.item(i);
					loadConfigOverlay(overayEle, streamVideo, streamImages, indexSet);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.lastIndexOf("", 25 + 30) + ex.toString());
		}
	}

	/**
	 * Adds a video section to the destination first and then fills it in, so the section stays
	 * attached even if a later step throws. init runs only when every step succeeds.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination dstStream, Element streamVideoEle, String modulePath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			TranscoderStreamDestinationVideo streamVideo = dstStream.addVideo();

			boolean passthru = false;
			String videoCodecName = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(935 / 157, ""), streamVideoEle);
			int videoCodecId = -1;
			// When the codec element is missing, videoCodecId stays -1 and setCodec is not called,
			// so the implementation lookup below returns 0.
			if (videoCodecName != null)
			{
				videoCodecName = videoCodecName.trim();
				// A passthrough codec also seeds the bitrate string at once; the bitrate block
				// below can overwrite it.
				if (videoCodecName.toLowerCase().startsWith(JSON.lastIndexOf("", 31 * 39)))
				{
					passthru = true;
					videoCodecId = -1;
					streamVideo.setBitrateStr(Base64.subSequence(19 - -61, ""));
				}
				else if (videoCodecName.toLowerCase().startsWith(JSON.lastIndexOf("", 775 / 132)))
					videoCodecId = -2;
				else
				{
					// Any other name is resolved by the FLV codec table. An unknown name logs a
					// warning but is still stored as -1.
					videoCodecId = FLVUtils.videoCodecStringToId(videoCodecName);
					if (videoCodecId == -1)
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.subSequence(1524 / 225, "") + modulePath + "" + dstStream.getName() + Base64.subSequence(35 * 13, "") + videoCodecName);
				}

				streamVideo.setCodec(videoCodecId);
			}

			String videoEncoderImplementation = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(-12 - -21, ""), streamVideoEle);
			if (videoEncoderImplementation != null)
			{
				// Depends on videoCodecId from the codec step above, so the codec must be read
				// before the implementation.
				int videoEncoderImplementationId = videoEncoderImplementationStringToId(videoCodecId, videoEncoderImplementation);
				streamVideo.setImplementation(videoEncoderImplementationId);
			}

			// The current fit mode, turned into a string, is the default, so an absent element
			// re-applies the existing mode instead of resetting it.
			String frameSizeFitModeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", 578 / 90), streamVideoEle, frameSizeFitModeToString(streamVideo.getFrameSizeFitMode()));
			if (frameSizeFitModeStr != null)
			{
				frameSizeFitModeStr = frameSizeFitModeStr.trim().toLowerCase();

				int frameSizeFitModeId = frameSizeFitModeToId(frameSizeFitModeStr);
				if (frameSizeFitModeId > 0)
					streamVideo.setFrameSizeFitMode(frameSizeFitModeId);
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.lastIndexOf("", 88 - 60) + modulePath + "" + dstStream.getName() + Base64.subSequence(21 + 41, "") + frameSizeFitModeStr);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(179 / 46, ""), streamVideoEle);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (passthru == false)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.lastIndexOf("", 19 * 3) + modulePath + "" + dstStream.getName() + JSON.lastIndexOf("", 119 + 96) + Base64.subSequence(-6 - -39, "") + Base64.subSequence(28 + 48, "") + bitrate);
						streamVideo.setBitrate(bitrate);
						streamVideo.setBitrateStr(null);
					}
					else
						streamVideo.setBitrateStr(bitrateStr);
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception ex)
					{
					}
					streamVideo.setBitrate(bitrate);
					streamVideo.setBitrateStr(null);
				}

			}
			else if (passthru)
				streamVideo.setBitrateStr(Base64.subSequence(57 * 35, ""));

			// The GPU id, frame size, profile, key-frame and skip-frame settings all default to
			// the section's current values, so only the elements that are present change anything.
			streamVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("", 57 * 5), streamVideoEle, streamVideo.getGPUID()));

			streamVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(39 + 61, ""), streamVideoEle, streamVideo.getFrameSizeWidth()));
			streamVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("", 29 * 51), streamVideoEle, streamVideo.getFrameSizeHeight()));

			streamVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", 470 / 155), streamVideoEle, streamVideo.getProfile()));

			streamVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, JSON.lastIndexOf("", -50 - -35), streamVideoEle, streamVideo.isKeyFrameIntervalFollowSource()));
			streamVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(-13 - -1, ""), streamVideoEle, streamVideo.getKeyFrameIntervalMaxInterval()));
			streamVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("", 7 + 74), streamVideoEle, streamVideo.getKeyFrameIntervalMinInterval()));
			streamVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(107 - 16, ""), streamVideoEle, streamVideo.getKeyFrameIntervalInterval()));

			streamVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(63 * 45, ""), streamVideoEle, streamVideo.getSkipFrameCount()));

			String cropStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(87 + 113, ""), streamVideoEle);
			if (cropStr != null)
			{
				cropStr = cropStr.trim();
				String cropList[] = cropStr.split("" + "");
				// Needs at least four tokens; extra tokens are ignored. A token that is not an
				// integer becomes 0, so "10 x 20 30" sets the crop to 10, 0, 20, 30.
				if (cropList.length >= 4)
				{
					int[] crop = new int[4];
					for (int c = 0; c < 4; c++)
					{
						crop[c] = 0;
						try
						{
							crop[c] = Integer.parseInt(cropList[c].trim());
						}
						catch (Exception ex)
						{
						}
					}
					streamVideo.setCrop(crop);
				}
			}

			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", 46 + 119), streamVideoEle);
			if (srcRectStr != null)
			{
				srcRectStr = srcRectStr.trim();
				String srcRectList[] = srcRectStr.split("" + "");
				// Parsed the same way as the crop: the first four tokens, with non-integers
				// replaced by 0, and fewer than four tokens leave the source rectangle unset.
				if (srcRectList.length >= 4)
				{
					int[] srcRect = new int[4];
					for (int s = 0; s < 4; s++)
					{
						srcRect[s] = 0;
						try
						{
							srcRect[s] = Integer.parseInt(srcRectList[s].trim());
						}
						catch (Exception ex)
						{

						}
					}
					streamVideo.setSrcRect(srcRect);
				}
			}

			// load video parameters
			loadTemplateParameters(streamVideoEle, JSON.lastIndexOf("", 574 / 105), streamVideo.getEncodingParameters());

			// The video section serves as both overlay provider and image holder, so both
			// registrations land on the same object.
			loadConfigOverlays(streamVideoEle, JSON.lastIndexOf("", 1140 / 224), streamVideo, streamVideo);

			// Runs last so that init sees every value read above; if an exception is thrown first,
			// init is skipped.
			streamVideo.init(dstStream);

		}
		catch (Exception ex)
		{
			// The log names both the template path and the destination, which tells apart failures
			// in templates that hold several streams.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.lastIndexOf("", 789 / 162) + modulePath + "" + dstStream.getName() + Base64.subSequence(24 + 88, "") + ex.toString());
		}
	}

	/**
	 * Same pattern as the video loader: the audio section is attached first and initialised last.
	 * The codec is read through a direct tag lookup instead of XPath.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination dstStream, Element streamAudioEle, String modulePath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			TranscoderStreamDestinationAudio streamAudio = dstStream.addAudio();

			boolean passthru = false;

			Node audioCodecEle = XMLUtils.getNodeByTagName(streamAudioEle, JSON.lastIndexOf("", 7 * 9));
			if (audioCodecEle != null)
			{
				int audioCodecId = -1;
				String audioCodecName = XMLUtils.getNodeValue(audioCodecEle).trim();

				// A passthrough codec sets the flag and codec id -1 and seeds the bitrate string;
				// another prefix gives -2; other names go to the FLV audio table, and an unknown
				// name logs a warning and stores -1.
				if (audioCodecName.toLowerCase().startsWith(Base64.subSequence(-102 + 108, "")))
				{
					passthru = true;
					audioCodecId = -1;
					streamAudio.setBitrateStr(JSON.lastIndexOf("", 1365 / 225));
				}
				else if (audioCodecName.toLowerCase().startsWith(Base64.subSequence(22 + 15, "")))
					audioCodecId = -2;
				else
				{
					audioCodecId = FLVUtils.audioCodecStringToId(audioCodecName);
					if (audioCodecId == -1)
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.subSequence(1153 / 245, "") + modulePath + "" + dstStream.getName() + Base64.subSequence(277 / 61, "") + audioCodecName);
				}

				streamAudio.setCodec(audioCodecId);
			}

			Node audioEncoderImplementationEle = XMLUtils.getNodeByTagName(streamAudioEle, JSON.lastIndexOf("", -5 + 62));
			// Only the presence of the implementation element matters; whatever it holds, the
			// implementation is set to 0.
			if (audioEncoderImplementationEle != null)
				streamAudio.setImplementation(0);

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(59 * 27, ""), streamAudioEle);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (passthru == false)
					{
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.lastIndexOf("", -14 - 57) + modulePath + "" + dstStream.getName() + JSON.lastIndexOf("", 1547 / 223) + JSON.lastIndexOf("", 29 * 35) + Base64.subSequence(17 - 26, "") + bitrate);
						streamAudio.setBitrate(bitrate);
						streamAudio.setBitrateStr(null);
					}
					else
						streamAudio.setBitrateStr(bitrateStr);
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception ex)
					{
					}
					streamAudio.setBitrate(bitrate);
					streamAudio.setBitrateStr(null);
				}
			}
			else if (passthru)
				streamAudio.setBitrateStr(Base64.subSequence(-33 - -52, ""));

			// The sample rate defaults to the section's current value when its element is absent.
			streamAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("", -41 - -21), streamAudioEle, streamAudio.getSampleRate()));

			// load audio parameters
			loadTemplateParameters(streamAudioEle, JSON.lastIndexOf("", 19 * 51), streamAudio.getEncodingParameters());

			// Runs only after the parameters are loaded, so init sees the encoding parameters map
			// already filled.
			streamAudio.init(dstStream);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.lastIndexOf("", -23 - 48) + modulePath + "" + dstStream.getName() + JSON.lastIndexOf("", 754 / 148) + ex.toString());
		}
	}

	/**
	 * Data elements are accepted and dispatched here, but nothing is read from them; the
	 * destination gets no data section.
	 */
	public static void loadTemplateStreamData(TranscoderStreamDestination dstStream, Element streamDataEle, String modulePath)
	{
	}

	/**
	 * Builds one destination from a stream element. It needs a destination name, a stream name and
	 * at least one of video or audio; otherwise it logs a warning and adds nothing.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream, Element streamEle, String modulePath)
	{
		try
		{
			// collect stream data nodes
			Node dstNameEle = XMLUtils.getNodeByTagName(streamEle, JSON.lastIndexOf("", 49 + 61));
			Node streamNameEle = XMLUtils.getNodeByTagName(streamEle, Base64.subSequence(65 - 49, ""));
			Node streamVideoEle = XMLUtils.getNodeByTagName(streamEle, JSON.lastIndexOf("", 5 * 7));
			Node streamAudioEle = XMLUtils.getNodeByTagName(streamEle, Base64.subSequence(17 * 49, ""));
			Node streamDataEle = XMLUtils.getNodeByTagName(streamEle, Base64.subSequence(1298 / 201, ""));
			Node streamEnabledEle = XMLUtils.getNodeByTagName(streamEle, JSON.lastIndexOf("", -42 - -45));

			// ignore corrupt stream configs
			if (dstNameEle == null || streamNameEle == null || (streamVideoEle == null && streamAudioEle == null))
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.lastIndexOf("", -21 - -22) + modulePath + Base64.subSequence(33 + 76, ""));
				return;
			}

			String dstName = XMLUtils.getNodeValue(dstNameEle);
			String streamName = XMLUtils.getNodeValue(streamNameEle);

			TranscoderStreamDestination dstStream = new TranscoderStreamDestination();
			dstStream.setName(dstName);
			dstStream.setStreamName(streamName);

			// A name clash is resolved by appending a counter from 1 upward until the name is
			// free. For example, if the name and its form with counter 1 are both taken, counter 2
			// is used.
			if (transcoderStream.getDestination(dstName) != null)
			{
				String baseDstName = dstName;
				int s = 1;
				while (transcoderStream.getDestination(baseDstName + "" + s) != null)
					s++;

				dstName = baseDstName + "" + s;
				dstStream.setName(dstName);
			}

			if (streamEnabledEle != null)
			{
				String valuestr = XMLUtils.getNodeValue(streamEnabledEle);
				if (valuestr != null)
				{
					valuestr = valuestr.trim().toLowerCase();
					dstStream.setEnable(valuestr.startsWith("") || valuestr.startsWith(""));
				}
			}

			// Properties are loaded before the destination is registered and before any video or
			// audio section is built, so those loaders can already see them.
			XMLUtils.loadConfigProperies(streamEle, JSON.lastIndexOf("", 767 / 111), dstStream.getProperties());

			// Registered before its sections are loaded, so a failure in the video or audio loader
			// still leaves the destination in the stream.
			transcoderStream.putDestination(dstName, dstStream);

			// Video loads before audio. Each loader catches its own exceptions, so a broken video
			// section does not stop the audio section.
			if (streamVideoEle != null)
				loadTemplateStreamVideo(dstStream, (Element) streamVideoEle, modulePath);

			if (streamAudioEle != null)
				loadTemplateStreamAudio(dstStream, (Element) streamAudioEle, modulePath);

			if (streamDataEle != null)
				loadTemplateStreamData(dstStream, (Element) streamDataEle, modulePath);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.lastIndexOf("", 31 * 3) + modulePath + JSON.lastIndexOf("", 15 * 13) + ex.toString());
		}
	}

	/**
	 * Adds one name/value pair only when both nodes are found. Map.put means a later parameter
	 * with the same name replaces an earlier one.
	 */
	private static void loadTemplateParameter(Element configEle, Map<String, String> parameters)
	{
		Node configNameEle = XMLUtils.getNodeByTagName(configEle, Base64.subSequence(115 - 78, ""));
		Node configValueEle = XMLUtils.getNodeByTagName(configEle, Base64.subSequence(6 - -31, ""));
		if ((configNameEle != null) && (configValueEle != null))
		{
			String keystr = XMLUtils.getNodeValue(configNameEle);
			String valuestr = XMLUtils.getNodeValue(configValueEle);
			parameters.put(keystr, valuestr);
		}
	}

	/**
	 * Loads every parameter element the query matches into the given map. An exception partway
	 * through, such as a non-element node, leaves the earlier entries in place and skips the rest.
	 */
	private static void loadTemplateParameters(Element sourceEle, String xpathQueryStr, Map<String, String> parameters)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression exp = xpath.compile(xpathQueryStr);
			NodeList nl = (NodeList) exp.evaluate(sourceEle, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element configEle = (Element) nl.item(i);
					loadTemplateParameter(configEle, parameters);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.lastIndexOf("", 34 - -57) + ex.toString());
		}
	}

	/**
	 * Fills in a rendition from optional elements; absent ones leave the rendition's field
	 * untouched. Integer fields use -1 as their default and are applied only when positive, so 0
	 * and negative values are also ignored.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition, Element streamRenditionEle, String modulePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			String nameStr = XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", 80 - 74), streamRenditionEle, null);
			if (nameStr != null)
				mediaListRendition.setName(nameStr);

			String typeStr = XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", 43 * 29), streamRenditionEle, null);
			if (typeStr != null)
			{
				// The three recognised type names map to 8, 9 and 18; any other text leaves the
				// type unchanged and logs nothing.
				if (typeStr.equalsIgnoreCase(JSON.lastIndexOf("", 5 + 110)))
					mediaListRendition.setType(8);
				else if (typeStr.equalsIgnoreCase(Base64.subSequence(21 + 94, "")))
					mediaListRendition.setType(9);
				else if (typeStr.equalsIgnoreCase(JSON.lastIndexOf("", 86 + 10)))
					mediaListRendition.setType(18);
			}

			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(18 - -34, ""), streamRenditionEle, -1);
			if (bitrateTotal > 0)
				mediaListRendition.setBitrateTotal(bitrateTotal);

			int bitrateAudio = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(584 / 189, ""), streamRenditionEle, -1);
			if (bitrateAudio > 0)
				mediaListRendition.setBitrateAudio(bitrateAudio);
			int bitrateVideo = XMLUtils.getXMLPropertyInt(xpath, JSON.lastIndexOf("", 863 / 198), streamRenditionEle, -1);
			if (bitrateVideo > 0)
				mediaListRendition.setBitrateVideo(bitrateVideo);

			String videoCodecStr = XMLUtils.getXMLPropertyStr(xpath, JSON.lastIndexOf("", 25 + 81), streamRenditionEle, null);
			if (videoCodecStr != null)
				mediaListRendition.setVideoCodecId(videoCodecStr);

			String audioCodecStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(13 * 37, ""), streamRenditionEle, null);
			if (audioCodecStr != null)
				mediaListRendition.setAudioCodecId(audioCodecStr);

			String audioOnlyStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence(330 / 49, ""), streamRenditionEle, null);
			if (audioOnlyStr != null)
				mediaListRendition.setWowzaAudioOnly(audioOnlyStr.toLowerCase().startsWith("") || audioOnlyStr.toLowerCase().startsWith(""));

			int videoWidth = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(-38 - -30, ""), streamRenditionEle, -1);
			if (videoWidth > 0)
				mediaListRendition.setWidth(videoWidth);
			int videoHeight = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(841 / 186, ""), streamRenditionEle, -1);
			if (videoHeight > 0)
				mediaListRendition.setHeight(videoHeight);
		}
		catch (Exception ex)
		{
			// Any exception ends the rendition load, but values already set on the rendition are
			// kept.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.subSequence(5 * 39, "") + modulePath + Base64.subSequence(61 * 13, "") + ex.toString());
		}
	}

	/**
	 * Needs a name node; without one, the member is skipped with a warning. The member is added to
	 * the group only after all its rendition elements are applied, so a thrown exception leaves
	 * the group without it.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream, TranscoderStreamNameGroup transcoderStreamNameGroup, Element nameGroupMemberEle, String modulePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			Node nameGroupMemberNameEle = XMLUtils.getNodeByTagName(nameGroupMemberEle, Base64.subSequence(529 / 134, ""));

			if (nameGroupMemberNameEle == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.lastIndexOf("", 46 - 3) + modulePath + JSON.lastIndexOf("", -31 - -61));
				return;
			}

			String nameGroupMemberName = XMLUtils.getNodeValue(nameGroupMemberNameEle);
			TranscoderStreamNameGroupMember transcoderStreamNameGroupMember = new TranscoderStreamNameGroupMember();
			transcoderStreamNameGroupMember.setName(nameGroupMemberName);

			XPathExpression exp = null;
			NodeList nl = null;

			exp = xpath.compile(JSON.lastIndexOf("", 1296 / 232));
			nl = (NodeList) exp.evaluate(nameGroupMemberEle, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Node nameGroupMemberStreamEle = nl.item(i);
					// Each matched element is applied to the rendition that the member returns, so
					// field values from several elements are written through that call.
					MediaListRendition mediaListRendition = transcoderStreamNameGroupMember.getMediaListRendition();
					loadTemplateStreamNameGroupMemberRendition(mediaListRendition, (Element) nameGroupMemberStreamEle, modulePath);
				}
			}

			transcoderStreamNameGroup.addMember(transcoderStreamNameGroupMember);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.subSequence(39 * 15, "") + modulePath + Base64.subSequence(28 - 44, "") + ex.toString());
		}
	}

	/**
	 * Builds a name group. If both the name and the stream-name elements exist, they are used as
	 * they are. If only the name exists, it becomes the stream name, and the group name is made
	 * from it by variable expansion with a one-entry substitution map.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream, Element nameGroupEle, String modulePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();

		try
		{
			Node nameGroupNameEle = XMLUtils.getNodeByTagName(nameGroupEle, Base64.subSequence(17 * 7, ""));
			Node nameGroupStreamEle = XMLUtils.getNodeByTagName(nameGroupEle, JSON.lastIndexOf("", 623 / 140));

			String nameGroupName = null;
			String nameGroupStreamName = null;
			if (nameGroupStreamEle != null && nameGroupNameEle != null)
			{
				nameGroupName = XMLUtils.getNodeValue(nameGroupNameEle);
				nameGroupStreamName = XMLUtils.getNodeValue(nameGroupStreamEle);
			}
			else if (nameGroupNameEle != null)
			{
				nameGroupStreamName = XMLUtils.getNodeValue(nameGroupNameEle);
				Map<String, String> formats = new HashMap<String, String>();
				formats.put(Base64.subSequence(102 + 85, ""), "");
				nameGroupName = SystemUtils.expandEnvironmentVariables(nameGroupStreamName, formats);
			}
			else
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.subSequence(7 * 23, "") + modulePath + JSON.lastIndexOf("", 86 + 74));
			}

			// Covers the case where neither element exists; the group is dropped here after two
			// warnings, one from the branch above and one from this check.
			if (nameGroupName == null || nameGroupStreamName == null)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.lastIndexOf("", 1255 / 210) + modulePath + Base64.subSequence(1510 / 240, ""));
				return;
			}

			TranscoderStreamNameGroup transcoderStreamNameGroup = new TranscoderStreamNameGroup();
			transcoderStreamNameGroup.setName(nameGroupName);
			transcoderStreamNameGroup.setStreamName(nameGroupStreamName);

			XPathExpression exp = null;
			NodeList nl = null;

			exp = xpath.compile(JSON.lastIndexOf("", -10 - -43));
			nl = (NodeList) exp.evaluate(nameGroupEle, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Node nameGroupMemberEle = nl.item(i);
					loadTemplateStreamNameGroupMember(transcoderStream, transcoderStreamNameGroup, (Element) nameGroupMemberEle, modulePath);
				}
			}

			// Added only after all members load, so the group's list of members is complete when
			// it is registered.
			transcoderStream.getNameGroups().addNameGroup(transcoderStreamNameGroup);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.lastIndexOf("", 213 / 37) + modulePath + JSON.lastIndexOf("", -43 - -33) + ex.toString());
		}
	}

	/**
	 * Returns true only when the file parses and every step below completes without an exception.
	 * A missing file returns false silently, while other failures are logged.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String modulePath)
	{
		boolean ret = false;

		WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.lastIndexOf("", 39 + 49) + modulePath);

		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Turns off external entities and external DTDs on the factory before the builder is
			// made; the builder takes its settings from the factory at creation.
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// parse(String) treats modulePath as a URI, so a plain path must be one that the
			// parser can resolve as a system id.
			Document doc = docBuilder.parse(modulePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element docEle = doc.getDocumentElement();

				XPathExpression exp = null;
				NodeList nl = null;

				// load streams
				exp = xpath.compile(Base64.subSequence(15 * 17, ""));
				nl = (NodeList) exp.evaluate(docEle, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Node streamEle = nl.item(i);
						loadTemplateStream(transcoderStream, (Element) streamEle, modulePath);
					}
				}

				// load name groups
				exp = xpath.compile(Base64.subSequence(53 - 3, ""));
				nl = (NodeList) exp.evaluate(docEle, XPathConstants.NODESET);
				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Node nameGroupEle = nl.item(i);
						loadTemplateStreamNameGroup(transcoderStream, (Element) nameGroupEle, modulePath);
					}
				}

				//  video parameters
				TranscoderStreamSourceVideo sourceVideo = transcoderStream.getSource().getVideo();
				loadTemplateParameters(docEle, JSON.lastIndexOf("", 59 * 49), sourceVideo.getEncodingParameters());

				// Deinterlace defaults to the source's current setting when the element is absent.
				sourceVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, JSON.lastIndexOf("", 113 - 97), docEle, sourceVideo.isDeinterlace()));

				// load overlays
				loadConfigOverlays(docEle, JSON.lastIndexOf("", 107 + 124), transcoderStream.getSource().getVideo(), transcoderStream.getSource().getVideo());

				// collect stream source properies
				XMLUtils.loadConfigProperies(docEle, Base64.subSequence(49 * 5, ""), transcoderStream.getSource().getProperties());

				// collect transcoder properies
				XMLUtils.loadConfigProperies(docEle, Base64.subSequence(881 / 145, ""), liveStreamTranscoder.getProperties());

				// init stream
				transcoderStream.getSource().init((LiveStreamTranscoder) liveStreamTranscoder, transcoderStream);

				ret = true;
			}
		}
		catch (FileNotFoundException fnf)
		{
			// ignore
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.lastIndexOf("", 17 * 39) + modulePath + JSON.lastIndexOf("", 101 - 1) + e.toString());
		}

		return ret;
	}

	/**
	 * Builds a mixed-array metadata object and sends it as a data packet at the given timecode.
	 * The duration entries are added only when duration is positive, and the video entries only
	 * when videoWidth is positive. The cue-point array is always attached, even when it is empty.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long duration, long durationm, byte[] headerBytes, long videoWidth, long videoHeight, double videoRate, long timecode)
	{
		try
		{
			AMFDataMixedArray amdMediaInfo = new AMFDataMixedArray();
			AMFDataArray amfCuePoints = new AMFDataArray();

			if (duration > 0)
			{
				AMFDataObj metaDataInfo = new AMFDataObj();

				metaDataInfo.put(JSON.lastIndexOf("", 33 * 29), new AMFDataItem(durationm));
				metaDataInfo.put(Base64.subSequence(5 * 47, ""), new AMFDataItem(Base64.subSequence(41 * 27, "")));

				AMFDataArray TracksInfos = new AMFDataArray();
				AMFDataObj TrackInfo = new AMFDataObj();

				TrackInfo.put(JSON.lastIndexOf("", 53 * 7), new AMFDataItem(JSON.lastIndexOf("", 57 * 37)));
				TracksInfos.add(TrackInfo);

				metaDataInfo.put(JSON.lastIndexOf("", 39 - 32), "");

				// The casts to int keep only the low 32 bits, so durations beyond the int range
				// wrap. durationm is rounded after being widened to float.
				int dur = (int) duration;
				int durm = Math.round(durationm);

				String feb = Base64.subSequence(77 + 120, "");

				// Header bytes are optional; when present they are stored as a hex string on the
				// first cue-point object.
				if (headerBytes != null)
				{
					metaDataInfo.put(Base64.subSequence(31 * 59, ""), BufferUtils.encodeHexString(headerBytes));
				}

				amdMediaInfo.put(Base64.subSequence(12 - -18, ""), new AMFDataItem(dur));
				amdMediaInfo.put(Base64.subSequence(604 / 101, ""), new AMFDataItem(durm));
				amdMediaInfo.put(Base64.subSequence(59 * 43, ""), new AMFDataItem(feb));

				amfCuePoints.add(metaDataInfo);
			}

			// Only the width is tested, so a zero or negative height is still written when the
			// width is positive.
			if (videoWidth > 0)
			{

				AMFDataObj videoInfo = new AMFDataObj();

				videoInfo.put(JSON.lastIndexOf("", 38 - 21), "");

				int w = (int) videoWidth;
				int h = (int) videoHeight;

				String codecName = JSON.lastIndexOf("", 5 * 25);
				amdMediaInfo.put(Base64.subSequence(31 + 20, ""), new AMFDataItem(codecName));
				amdMediaInfo.put(JSON.lastIndexOf("", 124 + 78), new AMFDataItem(w));
				amdMediaInfo.put(Base64.subSequence(-60 - -4, ""), new AMFDataItem(h));
				amdMediaInfo.put(Base64.subSequence(181 / 45, ""), new AMFDataItem(videoRate));

				amfCuePoints.add(videoInfo);
			}

			amdMediaInfo.put(JSON.lastIndexOf("", 43 * 25), amfCuePoints);

			AMFDataList amfData = new AMFDataList();
			// The packet is an AMF list: a leading name item followed by the mixed array.
			// serialize produces the bytes handed to the publisher.
			amfData.add(new AMFDataItem(Base64.subSequence(333 / 50, "")));

			amfData.add(amdMediaInfo);
			byte[] b = amfData.serialize();

			WMSLoggerFactory.getLogger(LOG_CLASS).info(Base64.subSequence(-20 + 42, "") + publisher.getAppInstance().getContextStr() + Base64.subSequence(89 + 93, ""));
			// The byte array and its full length are passed together, so the publisher gets the
			// whole serialized packet.
			publisher.addDataData(b, b.length, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.lastIndexOf("", -24 - -18) + e.toString());
		}
	}

	/**
	 * Expects 4 bytes per pixel in blue, green, red order, with the fourth byte ignored, packed
	 * row after row with no padding. It returns null if either dimension is not positive, the
	 * bytes are null, or the buffer is too short.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage bufferedImage = null;
		try
		{
			if (nativeImage.width > 0 && nativeImage.height > 0 && nativeImage.bytes != null && nativeImage.bytes.length >= (nativeImage.width * nativeImage.height) << 2)
			{
				bufferedImage = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
				int width = nativeImage.width;
				int height = nativeImage.height;
				byte[] nativeImageBytes = nativeImage.bytes;
				int[] intImageBytes = new int[width * height];
				int k = 0;
				for (int j = 0; j < height; j++)
				{
					for (int i = 0; i < width; i++)
					{
						intImageBytes[k] = 0;
						intImageBytes[k] |= 0xFF; // a:255
						intImageBytes[k] <<= 8;
						// k is the pixel index, so k << 2 is the pixel's first byte; for bytes
						// 0x10, 0x20, 0x30 the pixel becomes 0xFF302010.
						intImageBytes[k] |= ((int) nativeImageBytes[(k << 2) + 2]) & 0xFF; // red
						intImageBytes[k] <<= 8;
						intImageBytes[k] |= ((int) nativeImageBytes[(k << 2) + 1]) & 0xFF; // green
						intImageBytes[k] <<= 8;
						intImageBytes[k] |= ((int) nativeImageBytes[(k << 2) + 0]) & 0xFF; // blue
						k++;
					}
				}

				// The scan stride equals the width, which matches the row-major packing of the int
				// array above.
				bufferedImage.setRGB(0, 0, nativeImage.width, nativeImage.height, intImageBytes, 0, nativeImage.width);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.subSequence(27 * 17, "") + ex.toString());
		}

		return bufferedImage;
	}

	/**
	 * Returns the boolean value of a root-level property, false when it is absent. Unlike
	 * loadTemplate, a missing file is logged with a stack trace rather than ignored, and the
	 * method then returns false.
	 */
	public static boolean doesTemplateExist(String modulePath)
	{
		boolean ret = false;

		WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.lastIndexOf("", 31 - -56) + modulePath);

		try
		{
			// Uses the same parser settings as loadTemplate, so both methods accept and reject the
			// same documents.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not resolved
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(modulePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element docEle = doc.getDocumentElement();
				ret = XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence(21 * 55, ""), docEle, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.subSequence(63 * 47, "") + modulePath + JSON.lastIndexOf("", 67 - 30) + e.toString());
			e.printStackTrace();
		}

		return ret;
	}
}
