/*
 * Streams the DVR repeater items of a live stream to a downstream connection, acting as a live
 * player whose play call is polled again and again. Each play call finds the stream's DVR manager
 * and checks that its default store can play. When the store is encrypted, it also checks that a
 * repeater shared secret exists. It then fetches the items after nextSequence, or a change message
 * plus the initial items when the packetizer id changes. packetOutput serializes each item and
 * writes it either as RTMP chunks or wrapped in a WOWZ session. The fields nextSequence,
 * lastPacketizerId and lastSendTime carry state between calls, init must run before play, and
 * close releases the stream lock taken on the first play.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{	
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	
	private boolean debugLogging = false;   
    private IMediaStream mediaStream = null;
    private String packetizerName = null;
    private String repeaterName = null;
    /**
     * Sequence number to ask the DVR manager for next. It is -1 until an item is sent, and again
     * after a packetizer change, when the initial items are fetched instead.
     */
    private long nextSequence = -1;
    /**
     * Scratch buffer for building chunk headers. checkWorkBuffer grows it to at least the client's
     * send chunk size, and it is never shrunk.
     */
    private byte[] workBuffer = null;
    private int sendChunkSize = 0;
    /**
     * Id of the live packetizer seen on the last play call. It starts at -1, so the first call
     * takes the packetizer-change path.
     */
    private int lastPacketizerId = -1;
    
    /**
     * Holds the repeater stream lock taken on the first play when a live packetizer exists; close
     * releases it.
     */
    private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	private boolean hasLivePacketizer = false;
	private IApplicationInstance appInstance = null;
	/** the first time we try to play */
	private boolean firstPlay = true;
	/** used to log the store warning once */
	private boolean storeWarningPending = true;
	/** used to log the warning once, encryption support required */
	private boolean encryptionWarningPending = true;
	/** max time in ms without items before a heart beat item is sent */
	private int heartBeatIntervalMs = 4000;
	/**
	 * Time in ms of the last call that sent items. It stays -1 until then, which keeps heartbeats
	 * off before anything has been sent.
	 */
	private long lastSendTime = -1;
	/**
	 * Application, instance and stream name prefix for log lines, built once in init.
	 */
	private String contextStr = "";
	
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		mediaStream = stream;
		packetizerName = mediaStream.getLiveStreamPacketizer();
		repeaterName = mediaStream.getLiveStreamRepeater();
		
		appInstance = streamMap.getAppInstance();
		
		WMSProperties props = appInstance.getDvrProperties();
		
		// Both settings come from the application's DVR properties and keep the field defaults
		// when they are unset.
		heartBeatIntervalMs = props.getPropertyInt(Base64.subSequence(57 * 15, ""), heartBeatIntervalMs);
		debugLogging = props.getPropertyBoolean(JSON.lastIndexOf("", 125 + 112), debugLogging);
		
		// Whether the application has a live packetizer under the repeater name; this decides
		// whether play takes the stream lock.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);
		
		// Must come after mediaStream and appInstance are assigned above, because buildContextStr
		// reads both.
		contextStr = buildContextStr();

		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(107 + 93, ""),Base64.subSequence(843 / 121, ""), getContextStr(), packetizerName, repeaterName,hasLivePacketizer));
		}
	}

	/**
	 * Unlocks the repeater streams for the application instance before the base class closes,
	 * whether or not play took the lock.
	 */
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Grows workBuffer to len bytes when it is missing or smaller. A larger buffer is kept, and
	 * the contents are not carried over on resize.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean resize = false;

		if (workBuffer == null)
			resize = true;
		else if (workBuffer.length < len)
			resize = true;

		if (resize)
			workBuffer = new byte[len];
	}
	
	// empty method
	public int play(IMediaStream stream, OutputStream outStream, AMFObj reqObj, AMFObj response, AMFObj resObj, long[] lastBufferLength)
	{
		return 0;
	}

	/**
	 * Called repeatedly to push any new repeater items to outStream. Returns the bytes written
	 * this call, or 0 when the manager or store is unavailable, a needed secret is missing, or
	 * there is nothing to send.
	 */
	public int play(OutputStream outStream, AMFObj reqObj, AMFObj rptObj, AMFObj amfObj, long lastBufferLength[])
	{
		int bytesSent = 0;
		// The lock is attempted only once per player; firstPlay stays false afterwards even when
		// no live packetizer was found.
		if (firstPlay)
		{
			if (debugLogging)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", 63 * 35),Base64.subSequence(657 / 170, ""),getContextStr(),hasLivePacketizer));
			}
			if (hasLivePacketizer)
			{
				//map the stream using first stream name
				String streamName = mediaStream.getName();
				// The lock key is the media caster name mapped from this stream's name.
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String groupName = JSON.lastIndexOf("", 5 + 70);
				streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, packetizerName, repeaterName, groupName);
			} 
			firstPlay = false;
		}	

		// size the work buffer to the client's chunk size
		sendChunkSize = ((Client) this.mediaStream.getClient()).getSendChunkSize();

		// The chunk size is read on every call, so a change in the client's chunk size takes
		// effect on the next send.
		checkWorkBuffer(sendChunkSize);

		List<DvrRepeaterHolder> repeaterItems = null;
		try
		{
			String streamName = mediaStream.getName();
			// A null manager ends the call with nothing sent.
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
			ILiveStreamPacketizer streamDVR = dvrStreamManager;
			if (streamDVR == null)
			{
				if (storeWarningPending)
				{
					storeWarningPending = false;
				}
				return bytesSent;
			} 
			
			// get the default streaming store
			IDvrStreamStore store = dvrStreamManager.getDefaultStreamingStore();
			// Each warning is logged once per run of failures. Its pending flag is cleared after
			// logging and set again only when a call gets past all the checks.
			if (store == null || !store.canPlay())
			{
				if (storeWarningPending)
				{
					String mediaStreamName = appInstance.getApplication().getName()+""+ appInstance.getName()+ ""+ streamName;
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 658 / 215),Base64.subSequence(55 + 49, ""), mediaStreamName, store));
					storeWarningPending = false;
				}
				return bytesSent;
			}

			// see if we have a sharedSecret for repeater
			String repeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();

			// An encrypted store needs a non-empty repeater shared secret to serialize items;
			// without one nothing is sent.
			if (StringUtils.isEmpty(repeaterSharedSecret) && store.hasEncryption())
			{
				// we need a repeater password and don't have one so write warning and return
				if (encryptionWarningPending)
				{
					String mediaStreamName = appInstance.getApplication().getName()+""+ appInstance.getName()+ ""+ streamName;
					WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.lastIndexOf("", 362 / 54),Base64.subSequence(59 * 55, ""), mediaStreamName, JSON.lastIndexOf("", -59 - -54)));
					encryptionWarningPending = false;
				}
				return bytesSent;
			}

			// Re-arming both flags here means a later store or secret failure is logged again.
			storeWarningPending = true;
			encryptionWarningPending = true;

			repeaterItems = new ArrayList<DvrRepeaterHolder>();

			// see if we switched live packetizers
			int packetizerId = streamDVR.getLiveStreamPacketizerId();

			// A changed packetizer id, including the first call when lastPacketizerId is -1,
			// restarts the sequence. It then sends a message item followed by the manager's
			// initial items instead of the items after nextSequence.
			if (lastPacketizerId != packetizerId)
			{
				if (debugLogging)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(43 * 51, ""), JSON.lastIndexOf("", 3 * 23),
							this.mediaStream.getContextStr(), lastPacketizerId, packetizerId));
				}
				nextSequence = -1;

				// create a message item signalling the packetizer change
				String headerText = lastPacketizerId > 0 ? JSON.lastIndexOf("", 57 * 33) : JSON.lastIndexOf("", 1278 / 192);
				DvrRepeaterHolder headerRepeaterItem = DvrRepeaterHolder.createRepeaterMessage(headerText);
				repeaterItems.add(headerRepeaterItem);
				dvrStreamManager.getInitialRepeaterItems(repeaterItems);
			} 
			else
			{
				// Appends the items from nextSequence onward to the list.
				dvrStreamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
			}
			lastPacketizerId = packetizerId;

			// Heartbeat example: with a 4000 ms interval and the last send 4500 ms ago, an empty
			// poll asks an active manager to add a heartbeat item. It then reads again from
			// nextSequence so the heartbeat is sent now. An interval of 0 or less turns this off.
			if (heartBeatIntervalMs > 0 && repeaterItems.size() == 0
					&& (lastSendTime > 0 && (System.currentTimeMillis() - lastSendTime) > heartBeatIntervalMs))
			{
				// no repeater items found, so send the heart beat
				// but don't send it if we haven't sent any items yet
				if (dvrStreamManager.isActive())
				{
					dvrStreamManager.addRepeaterHeartBeatItem();
					dvrStreamManager.getRepeaterItemsDvr(repeaterItems, nextSequence);
				}
			}

			int repCcnt = repeaterItems.size();

			if (repCcnt > 0)
			{
				// send the data
				bytesSent += sendRepeaterItems(repeaterItems, repeaterSharedSecret, outStream, reqObj, rptObj, amfObj, lastBufferLength);

				// update next sequence from the last item sent
				DvrRepeaterHolder repItem = repeaterItems.get(repCcnt - 1);
				// The next poll starts one past the sequence of the last item in the list, so last
				// sequence 41 gives 42.
				nextSequence = repItem.getSequence();
				nextSequence += 1;
				lastSendTime = System.currentTimeMillis();
			}

		} catch (Exception ex)
		{
			// Any exception is logged with the context string and its stack trace printed, and the
			// call returns the bytes counted so far.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", -17 - -45)+ getContextStr()+Base64.subSequence(102 - 48, "")+ ex.toString());
			ex.printStackTrace();
		}
		return bytesSent;
	}

	/**
	 * Returns true without doing anything; items are sent only by the five-argument play.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each item with the shared secret and writes it through packetOutput, with
	 * rtmpHeaderInfo as the channel header state; items that serialize to null are skipped. An
	 * exception is logged, ends the loop and returns the bytes counted so far.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterItems, String repeaterSharedSecret, OutputStream outStream, AMFObj chunkInfo, AMFObj rtmpHeaderInfo,
			AMFObj clientInfo, long[] lastBufferLength)
	{
		int totalSent = 0;
		try
		{
			// send each item
			for (int i = 0; i < repeaterItems.size(); i++)
			{
				DvrRepeaterHolder repeaterHolder = repeaterItems.get(i);
				DvrRepeaterHolderSerialized repeaterItemSerialized = repeaterHolder.serialize(repeaterSharedSecret);
				if (repeaterItemSerialized == null)
					continue;
				totalSent += packetOutput(outStream, repeaterItemSerialized.getHeader(), repeaterItemSerialized.getHoffset(), repeaterItemSerialized.getHlen(), 
						repeaterItemSerialized.getData(), repeaterItemSerialized.getDoffset(), repeaterItemSerialized.getDlen(), repeaterItemSerialized.getTimecode(), repeaterItemSerialized.getType(), rtmpHeaderInfo, workBuffer, sendChunkSize);

			}
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(27 * 21, "")+ getContextStr()+JSON.lastIndexOf("", 46 - 33)+ ex.toString());
		}

		return totalSent;
	}

	/**
	 * Writes one message of hlen header bytes and dlen data bytes. The timecode is sent relative
	 * to clientInfo's last absolute timecode unless clientInfo is new or the timecode goes
	 * backwards. With an absolute timecode of 1000, 1040 is sent as relative 40, while 990 is sent
	 * as absolute 990. When getProtocol returns 4 the WOWZ session frames the message in one
	 * piece; otherwise it goes out as RTMP chunks of at most sendChunkSize payload bytes.
	 */
	public int packetOutput(OutputStream outStream, byte[] header, int hOffset, int hlen, byte[] byteBuffer, int doffset, int dlen, long timecode, int type, AMFObj clientInfo, byte[] workBuffer, int sendChunkSize)
	{
		int totalSent = 0;
		try
		{

			int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
			int csid = clientInfo.getId();
			int src = 1;
			int len = hlen + dlen;
			boolean isAbsTimecode = clientInfo.isNew();
			IFasterByteArrayWriteReference iFBAOS = null;
			if (outStream instanceof IFasterByteArrayWriteReference)
				iFBAOS = (IFasterByteArrayWriteReference) outStream;
			// a timecode going backwards is sent as absolute
			if (!isAbsTimecode)
				isAbsTimecode = timecode < clientInfo.getAbsTimecode();

			// relative to the last absolute timecode unless sent as absolute
			long sendTimecode = isAbsTimecode ? timecode : timecode - clientInfo.getAbsTimecode();

			// Storing the new absolute timecode and clearing the new flag makes the next message
			// on this channel relative to this one.
			clientInfo.setAbsTimecodeLong(timecode);
			clientInfo.setNew(false);

			boolean isAbsTimecodeTmp = isAbsTimecode;	// keep isAbsTimecode value

			// The value is masked to the 24 bits of the header field, and an all-ones result is
			// written as 0.
			long convertedTimecode = sendTimecode & 0x0FFFFFFL;		// convert to 24bit
			if (convertedTimecode == 0x0FFFFFFL)
				convertedTimecode = 0L;

			if (protocol == 4)
			{
				// use rtmp wrapped source
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(outStream);
				
				// The WOWZ header carries the full sendTimecode and length. The returned total
				// counts the session's start, header and stop bytes along with the payload.
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = csid;
				wowzHeader.timecode = sendTimecode;
				wowzHeader.isTimecodeAbs = isAbsTimecodeTmp;
				wowzHeader.size = len;
				wowzHeader.type = type;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
				
				clientInfo.setSize(len);
				clientInfo.setType(type);
				clientInfo.setTimecode(isAbsTimecode ? 0 : sendTimecode);
				clientInfo.setLastSentAbsTimecode(isAbsTimecode);
				clientInfo.setSrc(src);

				totalSent += session.sendStart(outStream);
				totalSent += session.writeHeader(outStream,wowzHeader);
				if (len > 0)
				{
					if (iFBAOS != null)
					{
						if (hlen > 0)
							iFBAOS.write(header, hOffset, hlen, true);
						if (dlen > 0)
							iFBAOS.write(byteBuffer, doffset, dlen, true);
					} 
					else
					{
						if (hlen > 0)
							outStream.write(header, hOffset, hlen);
						if (dlen > 0)
							outStream.write(byteBuffer, doffset, dlen);
					}
					totalSent += len;
				}
				totalSent += session.sendStop(outStream);
			} else
			// use rtmp source
			{
				int headerSize = 0;
				boolean isExtendedTimecode = false;
				headerSize = 1;
				// Header layout is the channel id byte, a three-byte big-endian timecode, a
				// three-byte big-endian length and one type byte, then optionally the source as
				// four little-endian bytes. For example, timecode 40 and length 305 give 00 00 28
				// and 00 01 31. The header is 8 bytes, or 12 with the source.
				workBuffer[0] = (byte) (csid & 0xFF);
				if (convertedTimecode >= 0x0FFFFFFL)
				{
					workBuffer[1] = ((byte) 0xFF);
					workBuffer[2] = ((byte) 0xFF);
					workBuffer[3] = ((byte) 0xFF);
					headerSize += 3;
					isExtendedTimecode = true;
				} 
				else
				{
					workBuffer[1] = ((byte) ((convertedTimecode >> 16) & 0xFF));
					workBuffer[2] = ((byte) ((convertedTimecode >> 8) & 0xFF));
					workBuffer[3] = ((byte) (convertedTimecode & 0xFF));
					headerSize += 3;
				}
				workBuffer[headerSize++] = (byte) ((len >> 16) & 0xFF);
				workBuffer[headerSize++] = (byte) ((len >> 8) & 0xFF);
				workBuffer[headerSize++] = (byte) (len & 0xFF);
				workBuffer[headerSize++] = (byte) (type);

				clientInfo.setSize(len);
				clientInfo.setType(type);
				clientInfo.setTimecode(isAbsTimecode ? 0 : sendTimecode);
				// Source bytes are added when the timecode is absolute or the channel's last
				// source differs, which makes headerSize 12.
				if (isAbsTimecodeTmp || clientInfo.getSrc() != src)
				{
					workBuffer[headerSize++] = (byte) (src & 0xFF);
					workBuffer[headerSize++] = (byte) ((src >> 8) & 0xFF);
					workBuffer[headerSize++] = (byte) ((src >> 16) & 0xFF);
					workBuffer[headerSize++] = (byte) ((src >> 24) & 0xFF);
					clientInfo.setSrc(src);
				}
				clientInfo.setLastSentAbsTimecode(isAbsTimecode);

				// Channel ids of 64 and above use RTMP's extended basic header, with the id minus
				// 64 in little-endian order. It is two bytes for ids up to 319 and three bytes
				// beyond that. For example, csid 70 writes the bytes 40 06 before the rest of the
				// header.
				if (csid >= 64)
				{
					int csidExt = csid - 64;
					int csidLen = csidExt > 255 ? 3 : 2;
					byte[] RTMPCSID = new byte[csidLen];
					// A 12-byte header keeps form bits 00 (full header with source), while a
					// shorter one is marked with 0x40.
					if (headerSize < 12)
						RTMPCSID[0] = ((byte) (0x40 + (csidLen - 2))); // prepend form identifier
					RTMPCSID[1] = ((byte) (csidExt & 0xFF));
					if (csidLen == 3)
						RTMPCSID[2] = ((byte) ((csidExt >> 8) & 0xFF));

					if (iFBAOS != null)
					{
						iFBAOS.write(RTMPCSID, 0, csidLen, true);
						byte[] workBuffer2 = new byte[headerSize - 1];
						System.arraycopy(workBuffer, 1, workBuffer2, 0, headerSize - 1);
						iFBAOS.write(workBuffer2, 0, workBuffer2.length, true);
					} else
					{
						outStream.write(RTMPCSID, 0, csidLen);
						outStream.write(workBuffer, 1, headerSize - 1);
					}
					// The one-byte channel field is replaced by csidLen bytes, so an 8-byte header
					// with a 2-byte id adds 9.
					totalSent += (headerSize + csidLen) - 1;

				} else
				{
					// Form bits 0x40 mark the 8-byte header without a source; a 12-byte header
					// leaves the byte as it is.
					if (headerSize < 12)
						workBuffer[0] |= 0x40;		// prepend form identifier (except header)
					if (iFBAOS != null)
					{
						byte[] workBuffer2 = new byte[headerSize];
						System.arraycopy(workBuffer, 0, workBuffer2, 0, headerSize);
						iFBAOS.write(workBuffer2, 0, workBuffer2.length, true);
					} else
						outStream.write(workBuffer, 0, headerSize);

					totalSent += headerSize;	// track new bytes sent
				}

				// write extended timecode if used
				if (isExtendedTimecode)
				{
					workBuffer[0] = (byte) ((sendTimecode >> 24) & 0xFF);
					workBuffer[1] = (byte) ((sendTimecode >> 16) & 0xFF);
					workBuffer[2] = (byte) ((sendTimecode >> 8) & 0xFF);
					workBuffer[3] = (byte) (sendTimecode & 0xFF);
					headerSize = 4;
					if (iFBAOS != null)
					{
						byte[] workBuffer2 = new byte[headerSize];
						System.arraycopy(workBuffer, 0, workBuffer2, 0, headerSize);
						iFBAOS.write(workBuffer2, 0, workBuffer2.length, true);
					} else
						outStream.write(workBuffer, 0, headerSize);
					totalSent = headerSize;
				}

				// The payload is split into chunks of at most sendChunkSize bytes, taken from the
				// header array first and then the data array. For example, with chunk size 128,
				// hlen 5 and dlen 300, the first chunk holds 5 header and 123 data bytes. Chunks
				// of 128 and 49 data bytes follow, each after a continuation header.
				if (len > 0)
				{
					int totalLen = hlen + dlen;
					int hsent = 0; // bytes sent from header
					int dsent = 0; // bytes sent from byteBuffer
					do
					{
						// Every chunk after the first is preceded by a continuation basic header
						// with form bits 11 (0xC0), in the same one-, two- or three-byte form as
						// the first.
						if ((hsent + dsent) > 0)
						{
							if (csid >= 64)
							{
								int csidExt = csid - 64;
								int csidLen = csidExt > 255 ? 3 : 2;
								workBuffer[0] = (byte) (0xC0 + (csidLen - 2));
								workBuffer[1] = (byte) (csidExt & 0xFF);
								if (csidLen == 3)
									workBuffer[2] = (byte) ((csidExt >> 8) & 0xFF);
								if (iFBAOS != null)
								{
									byte[] workBuffer2 = new byte[csidLen];
									System.arraycopy(workBuffer, 0, workBuffer2, 0, csidLen);
									iFBAOS.write(workBuffer2, 0, workBuffer2.length, true);
								} else
									outStream.write(workBuffer, 0, csidLen);
								totalSent += csidLen;

							} else
							{
								workBuffer[0] = (byte) ((csid & 0xFF) | 0xC0);
								if (iFBAOS != null)
								{
									byte[] workBuffer2 = new byte[1];
									System.arraycopy(workBuffer, 0, workBuffer2, 0, 1);
									iFBAOS.write(workBuffer2, 0, workBuffer2.length, true);
								} else
									outStream.write(workBuffer, 0, 1);

								totalSent += 1; // track new bytes sent
							}
							// write extended timecode if used
							if (isExtendedTimecode)
							{
								workBuffer[0] = (byte) ((sendTimecode >> 24) & 0xFF);
								workBuffer[1] = (byte) ((sendTimecode >> 16) & 0xFF);
								workBuffer[2] = (byte) ((sendTimecode >> 8) & 0xFF);
								workBuffer[3] = (byte) (sendTimecode & 0xFF);
								headerSize = 4;
								if (iFBAOS != null)
								{
									byte[] workBuffer2 = new byte[headerSize];
									System.arraycopy(workBuffer, 0, workBuffer2, 0, headerSize);
									iFBAOS.write(workBuffer2, 0, workBuffer2.length, true);
								} else
									outStream.write(workBuffer, 0, headerSize);
								totalSent = headerSize;
							}
						}

						// send chunk
						int sent = sendChunkSize;
						// The last chunk is cut to the bytes remaining.
						if (sent > (totalLen - (hsent + dsent)))
							sent = totalLen - (hsent + dsent);
						if (sent > 0 && hsent < hlen)
						{
							int sentFromBufHeader = sent;
							if (sentFromBufHeader > (hlen - hsent))
								sentFromBufHeader = hlen - hsent;

							if (iFBAOS != null)
								iFBAOS.write(header, hOffset + hsent, sentFromBufHeader, true);
							else
								outStream.write(header, hOffset + hsent, sentFromBufHeader);
							hsent += sentFromBufHeader;
							totalSent += sentFromBufHeader;
							sent -= sentFromBufHeader;
						}

						// Data bytes fill whatever room the header bytes left in this chunk.
						if (sent > 0 && dsent < dlen)
						{
							int sentFromBuf = sent;
							if (sentFromBuf > (dlen - dsent))
								sentFromBuf = dlen - dsent;

							if (iFBAOS != null)
								iFBAOS.write(byteBuffer, doffset + dsent, sentFromBuf, true);
							else
								outStream.write(byteBuffer, doffset + dsent, sentFromBuf);
							dsent += sentFromBuf;
							totalSent += sentFromBuf;
							sent -= sentFromBuf;
						}
					} while ((hsent + dsent) < totalLen); // loop while have data).
				}
			}

		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 949 / 170)+ getContextStr()+Base64.subSequence(-56 - -19, "")+ ex.toString());
			ex.printStackTrace();
		}
		return totalSent;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	/**
	 * Joins the application name, instance name and stream name without separators. Each part has
	 * its own try, so a failure reading one part still leaves the other in the string.
	 */
	private final String buildContextStr()
	{
		String ret = "";
		try
		{
			if (this.appInstance != null)
				ret = this.appInstance.getApplication().getName() + "" + this.appInstance.getName();
		} catch (Exception e)
		{
		}
		try
		{
			if (this.mediaStream != null)
				ret += "" + this.mediaStream.getName();
		} catch (Exception e)
		{
		}
		return ret;
	}
}
