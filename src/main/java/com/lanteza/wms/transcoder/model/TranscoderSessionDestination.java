/*
 * Manages one transcoder output: it owns the Publisher that republishes encoded media under a
 * destination stream name, and it keeps that stream's onMetadata in step with the encoder's codec
 * settings. The constructor splits the configured destination name into a name and an extension.
 * init() expands that name against the source stream, publishes a new stream, and swaps out any
 * older publisher. reset(), close() and shutdown() handle the publisher's lifecycle. Codec and
 * metadata updates go through updateWaitingOnMetadata(), which rebuilds the metadata and stores it
 * as pending; sendOnMetadataUpdate() later serializes that pending copy and passes it to the
 * session's data encoder worker. The shared lock guards all mutable state.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination {

	private String name               = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination     = null;
	private String dstStreamName      = null;
	private String dstStreamExt       = null;
	private String srcStreamName      = null;
	private Publisher publisher       = null;
	/**
	 * A single monitor guards every mutable field below, and callers can reach it through
	 * getLock(). updateEncodeCodecInfo* and updateOnMetadata release it before calling
	 * updateWaitingOnMetadata, which takes it again, so each of those steps holds the lock on its
	 * own.
	 */
	private Object lock               = new Object();

	private MediaCodecInfoVideo         videoCodecInfo    = null;
	private MediaCodecInfoAudio         audioCodecInfo    = null;
	/**
	 * Raw bytes of the most recent onMetadata packet set by updateOnMetadata; each rebuild parses
	 * them again instead of keeping parsed state.
	 */
	private byte[]                      onMetadata        = null;
	/**
	 * Serialized metadata as it was last handed out, taken before any name item is prepended, so
	 * updateWaitingOnMetadata compares it with a newly built copy of the same form.
	 */
	private byte[]                      lastSentMetadata  = null;
	/**
	 * Metadata waiting for sendOnMetadataUpdate; each rebuild that is accepted overwrites it, and
	 * sending sets it back to null.
	 */
	private AMFDataList                 pendingMetadata   = null;
	private long pendingTimecode = -1;
	/**
	 * Once a pending update arrives with its name already included, this stays true until the next
	 * send, even if later rebuilds do not include the name.
	 */
	private boolean pendingMetadataHasName 	= false;

	/**
	 * Both flags start true and are set back to true by reset() and close(); other code reads and
	 * clears them through the accessors.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	/**
	 * The getAndClear accessors return true only once after each set to true.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.name = destination.getName();
	
		// decodeStreamExtension returns a pair: index 0 becomes the destination stream name and
		// index 1 its extension, which init later gives to the publisher.
		String[] streamNameParts = ModuleUtils.decodeStreamExtension(destination.getStreamName(), com.lanteza.util.Base64.subSequence(20 + 53, ""));
		dstStreamName = streamNameParts[0];
		dstStreamExt = streamNameParts[1];
	}
	
	/**
	 * Get a lock used to synchronize access to shared variables in this instance.
	 * 
	 * @return the lock Object.
	 */
	public Object getLock(){
		return lock;
	}

	public Publisher getPublisher() {
		synchronized(lock) {
			return publisher;
		}
	}
	
	
	/**
	 * Creates and publishes a fresh destination stream for the given source stream, then swaps it
	 * in for the old publisher. The new publisher is built outside the lock so that slow
	 * publishing work does not block other users of this instance.
	 */
	public void init(IMediaStream stream) {
	
		synchronized(lock)
		{
			srcStreamName = stream.getName();			
			// The destination name may hold a variable that is replaced with the source stream
			// name; the expanded result overwrites dstStreamName, so later init calls expand the
			// already expanded name.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(com.lanteza.util.JSON.lastIndexOf("", 27 - (0x20)), srcStreamName);
			dstStreamName = com.lanteza.util.SystemUtils.expandEnvironmentVariables(dstStreamName, vars);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(com.lanteza.util.Base64.subSequence(315 / 54, "") + appInstance.getContextStr() + "" + stream.getName() + com.lanteza.util.JSON.lastIndexOf("", 27 * (0x27)) + dstStreamName);
		
		Publisher tempPublisher = null;
		try
		{
			tempPublisher = Publisher.createInstance(appInstance);
			tempPublisher.setFileExtension(dstStreamExt);
			tempPublisher.setStreamType(appInstance.getStreamType());
			tempPublisher.createStream();

			IMediaStream pStream = tempPublisher.getStream();
			// Marks the published stream as transcoder output before it is published.
			pStream.setTranscodeResult(true);
			
			// derive the stream's tss value from its extension, name and server info
			byte[] vb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] bytes = (dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(vb) + com.lanteza.util.Base64.subSequence(-13 - -51, "")).getBytes();			
	    	// Each step multiplies the running value by 1+2+16+128+256+2^24 = 16777619 (the 32-bit
	    	// FNV prime) in wrapping int arithmetic and then XORs in the next byte, starting from
	    	// 0x7FFFFFFF.
	    	int crc = 0x7FFFFFFF;
			for(int i=0;i<bytes.length;i++)
				crc = (crc+(crc<<1)+(crc<<4)+(crc<<7)+(crc<<8)+(crc<<24)) ^ bytes[i];
			
			// Clearing the sign bit keeps the value non-negative before it is passed to setTss.
			crc = crc & 0x7FFFFFFF;
			((MediaStream)pStream).setTss(crc);
			
			tempPublisher.publish(dstStreamName);

			// license the published stream
			appInstance.getStreams().addLicense(pStream, 2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.util.JSON.lastIndexOf("", 917 / 231) + appInstance.getContextStr() + "" + stream.getName() + com.lanteza.util.Base64.subSequence(-23 - -60, "") + dstStreamName + com.lanteza.util.Base64.subSequence(358 / 75, "") + e.toString());
			e.printStackTrace();
		}

		// this will unpublish and close the old destination publisher (if any)
		synchronized(lock)
		{
			// The old publisher is torn down only after a replacement exists; if
			// Publisher.createInstance throws, tempPublisher stays null and the old publisher
			// keeps running.
			if(tempPublisher != null && publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.util.Base64.subSequence(62 - -46, "") + dstStreamName + com.lanteza.util.JSON.lastIndexOf("", 14 + 7) + e.toString());
					e.printStackTrace();
				}			
			}
		
			if(tempPublisher != null)
			{
				// The swap happens even if unpublishing the old publisher failed, so the old
				// instance is then no longer referenced here.
				publisher = tempPublisher;
			}
		}

	}
	
	
	/**
	 * Makes both publisher codec config flags true again and, when the published stream supports
	 * timecode control, restarts its timecodes. The publisher itself stays in place.
	 */
	public void reset() {		
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if(publisher != null)
			{
				try
				{				
					IMediaStream pStream = publisher.getStream();
					if(pStream != null && pStream instanceof IMediaStreamTimecodeControl)
					{
						((IMediaStreamTimecodeControl)pStream).resetTimecodes();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.util.Base64.subSequence(41 * 55, "") + dstStreamName + com.lanteza.util.JSON.lastIndexOf("", 244 / 52) + e.toString());
					e.printStackTrace();
				}
			}			
		}
	}
	
	/**
	 * Unlike shutdown(), this keeps the publisher reference: the stream is closed and then flagged
	 * open again, and the codec config flags are set back to true.
	 */
	public void close() {		
		synchronized(lock)
		{
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			
			if(publisher != null)
			{
				try
				{				
					IMediaStream pStream = publisher.getStream();
					if(pStream != null)
					{
						pStream.close();
						pStream.setOpen(true);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.util.JSON.lastIndexOf("", 411 / 93) + dstStreamName + com.lanteza.util.JSON.lastIndexOf("", 47 - -37) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Unpublishes and closes the publisher, then always sets it to null, even if an exception was
	 * logged. A later init() is needed before anything is published again.
	 */
	public void shutdown() {		
		synchronized(lock)
		{	
			if(publisher != null)
			{
				try
				{
					// unpublish and close the publisher
					publisher.unpublish();			
					publisher.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(com.lanteza.util.Base64.subSequence(19 + 74, "") + dstStreamName + com.lanteza.util.Base64.subSequence(640 / 93, "") + e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;		
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;		
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName() {
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt() {
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName() {
		synchronized(lock)
		{
			return dstStreamName;
		}
	}


	/**
	 * Stores the new video encoder settings, then rebuilds the pending metadata. Passing false
	 * means this rebuild is queued only if its serialized form differs from what was last sent.
	 */
	public void updateEncodeCodecInfoVideo(long timecode,MediaCodecInfoVideo mediaCodecInfoVideo) {
		synchronized(lock)
		{
			videoCodecInfo = mediaCodecInfoVideo;
		}


		updateWaitingOnMetadata(timecode,false);

	}
	
	public void updateEncodeCodecInfoAudio(long timecode,MediaCodecInfoAudio mediaCodecInfoAudio) {
		synchronized(lock)
		{
			audioCodecInfo = mediaCodecInfoAudio;
		}
		updateWaitingOnMetadata(timecode,false);
	}
	
	
	/**
	 * Callers not on the worker thread have their packet treated as already carrying its name
	 * item, so the rebuild is queued unconditionally and no name is prepended when it is sent.
	 */
	public void updateOnMetadata(AMFPacket dataPacket,long timecode,boolean fromWorkerThread)
	{
		
		boolean hasOnMetadataName = !fromWorkerThread;
		
		synchronized(lock)
		{
			onMetadata = dataPacket.getData();
			
		}
		
		
		updateWaitingOnMetadata(timecode,hasOnMetadataName);
				
	}


	/**
	 * Rebuilds the full onMetadata list from the latest raw packet plus the current audio and
	 * video codec info and the destination config, and stores it as pending. Parse failures are
	 * logged, and the method then falls back to a freshly built list.
	 */
	public void updateWaitingOnMetadata(long timecode,boolean hasOnMetadataName)
	{
		synchronized(lock)
		{
			AMFDataList newOnMetadata = null;
			IAMFDataObj newMetadataObj = null;
			
			AMFDataArray udpmVideoCodecConfigData = null;
			
			if(onMetadata != null && onMetadata.length > 0)
			{
				try
				{
					byte[] data = onMetadata;
					int ioff = 0;

					// A leading 0x00 byte is skipped before AMF decoding starts.
					if(data[0] == 0x00)
						ioff += 1;

					AMFDataList amfData = new AMFDataList(data, ioff, data.length - ioff);
					if(amfData.size() > 1)
					{
						// type 2: AMF string
						if(amfData.get(0).getType() == 2)
						{
							String name = amfData.getString(0);
							int ioff2 = 0;
							// When the first string equals this key, the expected metadata name is
							// looked for one position later.
							if(name.equals(com.lanteza.util.Base64.subSequence(1 - -39, "")))
								ioff2 += 1;

							if(amfData.size() > ioff2+1 && amfData.get(ioff2).getType() == 2 && amfData.getString(ioff2).equalsIgnoreCase(com.lanteza.util.JSON.lastIndexOf("", 70 - (0x28))))
							{
								// The parsed list is reused as is, and its element at index 1 is
								// taken as the metadata object whatever ioff2 is; that element
								// must implement IAMFDataObj.
								newOnMetadata = amfData;
														
								if(amfData.size() > 1)
								{
									newMetadataObj = (IAMFDataObj)amfData.get(1);
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(com.lanteza.util.JSON.lastIndexOf("", 7 * 7) + name + com.lanteza.util.JSON.lastIndexOf("", 33 * 7) + e.toString());
				}
			}				
			
			if(newMetadataObj == null)
			{
				newMetadataObj = new AMFDataMixedArray();
			}

			// With no usable packet, a two-item list is built: a name string followed by the new
			// mixed array.
			if(newOnMetadata == null)
			{
				newOnMetadata = new AMFDataList();
				
				newOnMetadata.add(new AMFDataItem(com.lanteza.util.Base64.subSequence(-41 - 11, "")));
				newOnMetadata.add((AMFData)newMetadataObj);
			}
			

			if(newMetadataObj != null)
			{
				try
				{
					AMFData streamMetaArray = newMetadataObj.get(com.lanteza.util.JSON.lastIndexOf("", -60 - -39));
					// A mixed array found under this key is copied, element by element, into a new
					// AMFDataArray that is stored back in the object. An AMFDataArray is used
					// directly, so later edits change it in place.
					if(streamMetaArray instanceof AMFDataMixedArray)
					{
						udpmVideoCodecConfigData = new AMFDataArray();
						newMetadataObj.put(com.lanteza.util.JSON.lastIndexOf("", 17 * 39), udpmVideoCodecConfigData);
	
						AMFDataMixedArray srcList = (AMFDataMixedArray)streamMetaArray;
						int size = srcList.size();
						for(int i=0; i<size; i++)
						{
							udpmVideoCodecConfigData.add(srcList.get(i));
						}
					}
					else if(streamMetaArray instanceof AMFDataArray)
					{
						udpmVideoCodecConfigData = (AMFDataArray)streamMetaArray;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(com.lanteza.util.Base64.subSequence(550 / 175, "") + name + com.lanteza.util.Base64.subSequence(52 + 40, "") + e.toString());
				}
			}

			if(udpmVideoCodecConfigData == null)
			{
				udpmVideoCodecConfigData = new AMFDataArray();
				newMetadataObj.put(com.lanteza.util.Base64.subSequence(126 + 49, ""), udpmVideoCodecConfigData);
			}
	
			// When video is re-encoded, the eleven source video fields are removed so that the
			// values derived below replace them rather than sit beside stale source values.
			if(destination.isVideoPassThru() == false)
			{
				newMetadataObj.remove(com.lanteza.util.Base64.subSequence(602 / 183, ""));
				newMetadataObj.remove(com.lanteza.util.Base64.subSequence(23 * 53, ""));
				newMetadataObj.remove(com.lanteza.util.Base64.subSequence(35 + 118, ""));
				newMetadataObj.remove(com.lanteza.util.JSON.lastIndexOf("", 17 * (0x35)));
				newMetadataObj.remove(com.lanteza.util.Base64.subSequence(85 - 49, ""));
				newMetadataObj.remove(com.lanteza.util.JSON.lastIndexOf("", 558 / 106));
				newMetadataObj.remove(com.lanteza.util.JSON.lastIndexOf("", 620 / 146));
				newMetadataObj.remove(com.lanteza.util.JSON.lastIndexOf("", 61 * (0x33)));
				newMetadataObj.remove(com.lanteza.util.Base64.subSequence(272 / 88, ""));
				newMetadataObj.remove(com.lanteza.util.Base64.subSequence(31 * 23, ""));				

				newMetadataObj.remove(com.lanteza.util.JSON.lastIndexOf("", -10 - 48));
					
				// remove the last prior entry with a matching key before adding the new one
				if(udpmVideoCodecConfigData != null)
				{
					// The list is scanned from the end, and only the last entry whose key matches
					// is removed, so each rebuild replaces one entry rather than piling up copies.
					// Every entry is cast to AMFDataObj.
					for(int i=udpmVideoCodecConfigData.size()-1; i>=0; i--)
					{
						AMFDataObj streamInfo = (AMFDataObj)udpmVideoCodecConfigData.get(i);
						String keyStr = streamInfo.getString(com.lanteza.util.JSON.lastIndexOf("", 24 - -42));
						if( keyStr != null && keyStr.equalsIgnoreCase(com.lanteza.util.JSON.lastIndexOf("", 333 / 79)))
						{
							udpmVideoCodecConfigData.remove(i);
							break;
						}
					}				
				}	
	
				
				if(videoCodecInfo != null)
				{
					// Width, height and data size start from the encoder's configured frame size;
					// display size comes from the codec info's display values.
					int width         = videoCodecInfo.getVideoWidth();
					int height        = videoCodecInfo.getVideoHeight();
					int dataWidth     = videoCodecInfo.getVideoWidth();
					int dataHeight    = videoCodecInfo.getVideoHeight();
					int displayWidth  = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					
					double framerate = 0.0;
					
					AMFDataObj codecConfig = new AMFDataObj();
					codecConfig.put(com.lanteza.util.JSON.lastIndexOf("", 99 + 60), "");
					
					byte[] videoConfig = videoCodecInfo.getCodecConfig();
					if(videoConfig != null)
					{
						// Only codec id 7 gets the detailed decoding; other ids keep the default
						// sizes and a framerate of 0.
						switch(videoCodecInfo.getCodecId())
						{
						case 7: // H.264
							try
							{
								// The AVCC record is read twice: once into profile-level and
								// parameter-set strings, and once into decoded SPS details such as
								// profile, level, sizes and framerate.
								H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(videoConfig, 0, videoConfig.length);
								if(h264CodecConfigParts != null)
								{
									String profileLevelParams = h264CodecConfigParts.getProfileLevelIdStr();
									String sps_pps_base64 =  h264CodecConfigParts.getSpropParameterSetsStr();
									
									codecConfig.put(com.lanteza.util.Base64.subSequence(47 * 57, ""), profileLevelParams);
									codecConfig.put(com.lanteza.util.Base64.subSequence(11 * 7, ""), sps_pps_base64);
									
								}
	
								H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoConfig);
								if(h264CodecConfigInfo != null)
								{
									codecConfig.put(com.lanteza.util.JSON.lastIndexOf("", 50 + 113), h264CodecConfigInfo.toString());
			
									AMFDataArray aspectRatio = new AMFDataArray();
									AMFDataObj aspectRatioInfo = new AMFDataObj();
									aspectRatioInfo.put(com.lanteza.util.Base64.subSequence(33 * 19, ""), "");
									aspectRatio.add(aspectRatioInfo);
									codecConfig.put(com.lanteza.util.Base64.subSequence(402 / 111, ""), aspectRatio);
									
									int profileInt = h264CodecConfigInfo.getProfile();
									if(profileInt > 0)
										newMetadataObj.put(com.lanteza.util.Base64.subSequence(68 + 117, ""), new AMFDataItem(profileInt));
									
									int levelInt = h264CodecConfigInfo.getLevel();
									if(levelInt > 0)
										newMetadataObj.put(com.lanteza.util.Base64.subSequence(27 * 59, ""), new AMFDataItem(levelInt));
									
									// The SPS sizes are used only when both configured width and
									// height are zero or less; if just one of them is set, the
									// configured values are kept.
									if(width <= 0 && height <= 0) {
		
										width = h264CodecConfigInfo.displayWidth;
										height = h264CodecConfigInfo.displayHeight;
										dataWidth = h264CodecConfigInfo.width;
										dataHeight = h264CodecConfigInfo.height;
										displayWidth = h264CodecConfigInfo.displayWidth;
										displayHeight = h264CodecConfigInfo.displayHeight;
									}
									
									
									framerate = h264CodecConfigInfo.frameRate;
									
								}
								
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(com.lanteza.util.Base64.subSequence(1176 / 221, "") + name + com.lanteza.util.Base64.subSequence(6 + 23, "") + e.toString());
							}
							
							break;
						}
					}
						
					String videoCodecName = FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId());
					newMetadataObj.put(com.lanteza.util.Base64.subSequence(336 / 95, ""), videoCodecName);
	
					// The size fields are written only when both dimensions are positive;
					// otherwise any source values still in the object stay as they are.
					if(width > 0 && height > 0) 
					{
						newMetadataObj.put(com.lanteza.util.Base64.subSequence(30 + 29, ""), new AMFDataItem(width));
						newMetadataObj.put(com.lanteza.util.JSON.lastIndexOf("", 568 / 150), new AMFDataItem(height));
						newMetadataObj.put(com.lanteza.util.JSON.lastIndexOf("", 45 * 49), new AMFDataItem(dataWidth));
						newMetadataObj.put(com.lanteza.util.JSON.lastIndexOf("", 31 - 62), new AMFDataItem(dataHeight));
					
						newMetadataObj.put(com.lanteza.util.Base64.subSequence(50 + 27, ""), new AMFDataItem(displayWidth));
						newMetadataObj.put(com.lanteza.util.Base64.subSequence(220 / 48, ""), new AMFDataItem(displayHeight));
					}
					
					if(framerate > 0.0) {
						newMetadataObj.put(com.lanteza.util.Base64.subSequence(15 * 53, ""), new AMFDataItem(framerate));
					}
					
					
					TranscoderStreamDestinationVideo vidDestConfig = destination.getVideo();
					if(vidDestConfig != null) 
					{
						// The configured bitrate is stored as bitsPerSecond/1024 using integer
						// division; for example, 1500000 becomes 1464.
						int bitsPerSecond = vidDestConfig.getBitrate();
						if(bitsPerSecond > 0)
						{
							newMetadataObj.put(com.lanteza.util.Base64.subSequence(1073 / 173, ""), new AMFDataItem(bitsPerSecond/1024));
						}
					}
					
					// The new video entry is appended after the removal above, so it ends up at
					// the end of the list.
					udpmVideoCodecConfigData.add(codecConfig);
				}
				
			}		
			
			
			// Audio follows the same pattern as video: four source fields are removed, the
			// matching old entry is dropped, and a new entry is appended when audio codec info
			// exists.
			if(destination.isAudioPassThru() == false)
			{		
				newMetadataObj.remove(com.lanteza.util.JSON.lastIndexOf("", 460 / 75));
				newMetadataObj.remove(com.lanteza.util.JSON.lastIndexOf("", 1374 / 204));
				newMetadataObj.remove(com.lanteza.util.Base64.subSequence(-53 - 34, ""));
				newMetadataObj.remove(com.lanteza.util.JSON.lastIndexOf("", 318 / 57));
				
				// remove the last prior entry with a matching key before adding the new one
				if(udpmVideoCodecConfigData != null)
				{
					for(int i=udpmVideoCodecConfigData.size()-1; i>=0; i--)
					{
						AMFDataObj streamInfo = (AMFDataObj)udpmVideoCodecConfigData.get(i);
						String keyStr = streamInfo.getString(com.lanteza.util.JSON.lastIndexOf("", -5 - (-29)));
						if( keyStr != null && keyStr.equalsIgnoreCase(com.lanteza.util.Base64.subSequence(43 + 88, "")))
						{
							udpmVideoCodecConfigData.remove(i);
							break;
						}
					}				
				}					
				
				if(audioCodecInfo != null)
				{
					AMFDataObj codecConfig = new AMFDataObj();
					codecConfig.put(com.lanteza.util.JSON.lastIndexOf("", -32 - (0x21)), "");
					
					int channels      = audioCodecInfo.getAudioChannels();
					int sampleRate    = audioCodecInfo.getAudioSampleFrequency();
			
					// This entry records the sample rate from the codec info before any AAC
					// decoding, so it can differ from the top-level value written below.
					codecConfig.put(com.lanteza.util.JSON.lastIndexOf("", 1203 / 239), new AMFDataItem(sampleRate));
					
					byte[] audioConfig = audioCodecInfo.getCodecConfig();
					if(audioConfig != null)
					{
						AACFrame aacFrame = null;
						codecConfig.put(com.lanteza.util.Base64.subSequence(1033 / 191, ""), BufferUtils.encodeHexString(audioConfig));
						
						switch(audioCodecInfo.getCodecId())
						{
						// For codec id 10, the decoded AAC config replaces the channel count and
						// sample rate taken from the codec info; if decoding fails, the original
						// values are kept.
						case 10: // AAC
							try
							{
								aacFrame = AACUtils.decodeAACCodecConfig(audioConfig,0);
								if(aacFrame != null)
								{
									codecConfig.put(com.lanteza.util.Base64.subSequence(-27 - -32, ""), aacFrame.toString());
									channels   = aacFrame.getChannels();
									sampleRate = aacFrame.getSampleRate();
									
									AMFDataArray aot = new AMFDataArray();
									AMFDataObj aotinfo = new AMFDataObj();
									aotinfo.put(com.lanteza.util.Base64.subSequence(30 - 42, ""), "");
									aot.add(aotinfo);
									codecConfig.put(com.lanteza.util.JSON.lastIndexOf("", 84 - 59), aot);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(com.lanteza.util.Base64.subSequence(544 / 80, "") + name + com.lanteza.util.JSON.lastIndexOf("", 22 - 59) + e.toString());
							}
							break;
						}
					}
						
					String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					newMetadataObj.put(com.lanteza.util.Base64.subSequence(46 - -35, ""), new AMFDataItem(channels));
					newMetadataObj.put(com.lanteza.util.JSON.lastIndexOf("", 59 * (0x1b)), new AMFDataItem(sampleRate));
					newMetadataObj.put(com.lanteza.util.JSON.lastIndexOf("", 49 + 112), new AMFDataItem(audioCodecName));
					
					TranscoderStreamDestinationAudio audioDestConfig = destination.getAudio();
					if(audioDestConfig != null) 
					{
						int bitsPerSecond = audioDestConfig.getBitrate();
						if(bitsPerSecond > 0)
						{
								// An example: a 128000 bps setting becomes 125 after the integer
								// division by 1024.
								newMetadataObj.put(com.lanteza.util.Base64.subSequence(36 + 8, ""), new AMFDataItem(bitsPerSecond/1024));
						}
					}
					
					udpmVideoCodecConfigData.add(codecConfig);					
				}
				
			}
			
			
			// The optional encoder summary lists each audio and video output: passthrough outputs
			// get only a marker and a bitrate, while encoded outputs also get codec, parameter
			// and, for video, frame size and key frame settings.
			if(session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata() == true)
			{
				// add encoder info
				AMFDataObj transcoderInfo = new AMFDataObj();
				TranscoderStreamDestinationAudio audioOutput = destination.getAudio();
				if(audioOutput != null) 
				{
					if(audioOutput.isPassThrough())
						transcoderInfo.put(com.lanteza.util.JSON.lastIndexOf("", 122 + 4), "");	
					else 
						transcoderInfo.put(com.lanteza.util.Base64.subSequence(53 + 49, ""), FLVUtils.audioCodecToString(audioOutput.getCodec()));
	
					// The bitrate string is preferred when present; otherwise the numeric bitrate
					// is stored.
					if(audioOutput.getBitrateStr() != null)
						transcoderInfo.put(com.lanteza.util.JSON.lastIndexOf("", 29 * 53), audioOutput.getBitrateStr());	
					else
						transcoderInfo.put(com.lanteza.util.JSON.lastIndexOf("", 21 * (0x13)), audioOutput.getBitrate());
					
					if(!audioOutput.isPassThrough())
						transcoderInfo.put(com.lanteza.util.JSON.lastIndexOf("", 124 + (0x4f)), audioOutput.getEncodingParameters().size()>0);
				}
				
				
				TranscoderStreamDestinationVideo videoOutput = destination.getVideo();
				if(videoOutput != null) 
				{
					if(videoOutput.isPassThrough())
						transcoderInfo.put(com.lanteza.util.Base64.subSequence(29 * 59, ""), "");
					else 
						transcoderInfo.put(com.lanteza.util.Base64.subSequence(3 * 29, ""), FLVUtils.videoCodecToString(videoOutput.getCodec()));
	
					if(videoOutput.getBitrateStr() != null)
						transcoderInfo.put(com.lanteza.util.Base64.subSequence(39 + 13, ""), videoOutput.getBitrateStr());	
					else
						transcoderInfo.put(com.lanteza.util.JSON.lastIndexOf("", -45 - (-12)), videoOutput.getBitrate());
					
					if(!videoOutput.isPassThrough()) {
						transcoderInfo.put(com.lanteza.util.Base64.subSequence(94 - 30, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(videoOutput.getCodec(),videoOutput.getImplementation()));
						transcoderInfo.put(com.lanteza.util.Base64.subSequence(37 * 7, ""), videoOutput.getProfile().toUpperCase());
						transcoderInfo.put(com.lanteza.util.JSON.lastIndexOf("", 51 - (0xb)), TranscoderStreamUtils.frameSizeFitModeToString(videoOutput.getFrameSizeFitMode()));
						transcoderInfo.put(com.lanteza.util.Base64.subSequence(-3 - 26, ""), videoOutput.getFrameSizeWidth());
						transcoderInfo.put(com.lanteza.util.JSON.lastIndexOf("", 25 - (-61)), videoOutput.getFrameSizeHeight());
						transcoderInfo.put(com.lanteza.util.Base64.subSequence(1053 / 13, ""), videoOutput.isKeyFrameIntervalFollowSource());
						
						// The interval value is added only when key frames do not follow the
						// source.
						if(!videoOutput.isKeyFrameIntervalFollowSource())
							transcoderInfo.put(com.lanteza.util.Base64.subSequence(241 / 35, ""), videoOutput.getKeyFrameIntervalInterval());						
						
						transcoderInfo.put(com.lanteza.util.JSON.lastIndexOf("", 1576 / 238), videoOutput.getEncodingParameters().size()>0);
					}
				}
				
	
				// The summary is attached only when at least one audio or video output added
				// entries to it.
				if(transcoderInfo.size() > 0)
					newMetadataObj.put(com.lanteza.util.JSON.lastIndexOf("", 51 + 102), transcoderInfo);
			}		
			
			byte[] sendMetadata = null;
			try {
				sendMetadata = newOnMetadata.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(com.lanteza.util.Base64.subSequence(27 * 39, "") + name + com.lanteza.util.Base64.subSequence(62 - 26, "") + e.toString());
			}
			
			// A named update is always queued; otherwise the rebuild is queued only if its bytes
			// differ from the last sent copy, which skips repeats caused by codec updates that
			// change nothing.
			if(sendMetadata != null && (hasOnMetadataName || !Arrays.equals(sendMetadata, lastSentMetadata)))
			{
				pendingMetadata = newOnMetadata;
				pendingTimecode = timecode;
				
				if(hasOnMetadataName) {				
					pendingMetadataHasName = true;
				}
			}
		}		
	}
	
	
	
	/**
	 * Serializes and clears the pending metadata under the lock, then builds and forwards the
	 * packet outside the lock. If nothing is pending, it does nothing.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] sendMetadata = null;
		synchronized(lock)
		{
			if(pendingMetadata != null)
			{
				try
				{
					sendMetadata = pendingMetadata.serialize();
					// The copy saved for comparison is taken before any name item is prepended,
					// matching the form built by updateWaitingOnMetadata.
					lastSentMetadata = sendMetadata;
					
					if(!pendingMetadataHasName) {
						// A name item is inserted at index 0 only for updates that were not
						// already named, and the list is then serialized again.
						pendingMetadata.add(0, new AMFDataItem(com.lanteza.util.Base64.subSequence(1080 / 223, "")));
						sendMetadata = pendingMetadata.serialize();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(com.lanteza.util.JSON.lastIndexOf("", 17 * (0x7)) + name + com.lanteza.util.Base64.subSequence(34 + 103, "") + e.toString());
				}
				// Pending state is cleared even when serialization fails, so a failed update is
				// dropped and never retried.
				pendingMetadata = null;		
				pendingMetadataHasName = false;
			}			
		}
	
		if(sendMetadata != null)
		{
			// 18: AMF0 data message
			AMFPacket metadataPacket = new AMFPacket(18,0,sendMetadata.length);
			// The packet carries the timecode recorded when the update was queued.
			metadataPacket.setAbsTimecode(pendingTimecode);
			metadataPacket.addData(sendMetadata, 0, sendMetadata.length);

			// The worker is looked up by this destination's name. If it is missing, the packet is
			// discarded, yet lastSentMetadata has already been updated.
			TranscoderWorkerDataEncoder workerDataEncoder = session.getDataEncoderWorker(name);
			if(workerDataEncoder != null) {
				workerDataEncoder.addPassThroughOnMetadataUpdate(metadataPacket);
			}					
		}
	}
	
	
	public boolean isSendPublisherCodecConfigVideo() {
		synchronized(lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}


	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo) {
		synchronized(lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}


	public boolean isSendPublisherCodecConfigAudio() {
		synchronized(lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}


	public void setSendPublisherCodecConfigAudio(
			boolean sendPublisherCodecConfigAudio) {
		synchronized(lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}	
	
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Returns the current flag and sets it to false in one locked step, so only one caller sees
	 * true after each set.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean bReturn = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return bReturn;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}	
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * The video version works the same way: only the first call after a set returns true.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean bReturn  = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return bReturn;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}	
}
