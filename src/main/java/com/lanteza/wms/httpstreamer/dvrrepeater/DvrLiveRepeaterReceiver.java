/*
 * Receives live video data that carries DVR repeater messages, rebuilds each message from its
 * fragments, and applies it to the DVR stream manager for the stream. addVideoData adds fragments
 * to videoBuffer until inLevel bytes have arrived. It then decodes a DvrRepeaterHolder and
 * dispatches on its repeater type to manifest, purge, state, attribute or reset calls. close and
 * resetTimecodes only set resetPending under lock, and the next video call drops any partial
 * message and recreates the packetizer as a repeater edge. Audio and data calls only move their
 * byte counters and store nothing.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;

	/**
	 * Read from the DVR properties in init, with false as the fallback value.
	 */
	private boolean debugEnabled = false;
	private IMediaStream stream = null;
	/**
	 * Holds the message being rebuilt, sized from the inLevel of its first fragment, and is null
	 * between messages.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts true, so the first video fragment also resets the packetizer.
	 */
	private boolean resetPending = true;
	/**
	 * Stays true until the warning about encrypted data with no shared secret has been logged
	 * once, then becomes false so the warning is not repeated.
	 */
	private boolean encryptionWarned = true;

    /**
     * Guards resetPending, videoBuffer and videoLevel, which both reset calls and video calls
     * touch.
     */
    private Object lock = new Object();

	@Override
	public void init(IMediaStream s)
	{
		super.init(s);
		stream = s;
		appInstance = stream.getStreams().getAppInstance();
		debugEnabled = appInstance.getDvrProperties().getPropertyBoolean(Base64.subSequence(39 * 25, ""), debugEnabled);
		
		streamName = stream.getName();
		// Works from the parsed base name. If that name contains the marker substring it is
		// decoded by LiveMediaStreamURL, and a null result leaves streamName as the full name from
		// stream.getName().
		String streamOrig = MediaCasterItem.parseIdString(streamName).getName();
		if (streamOrig.indexOf(Base64.subSequence(31 + 15, "")) >= 0)
		{
	        String streamTemp = LiveMediaStreamURL.decodeURLToStreamName(streamOrig);
	        if (streamTemp != null)
	        	streamName = streamTemp;
		}
		else
		{
        	streamName = streamOrig;
		}
    	// Used together with streamName as the key for every packetizer lookup and removal below.
    	packetizerName = stream.getLiveStreamPacketizer();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(9 * 49, ""), JSON.lastIndexOf("", 45 * 23), getContextStr(), streamName, packetizerName));
	}
	
	/**
	 * Builds the context prefix for log lines from the application name, instance name and stream
	 * name, or from a fixed prefix and the stream name when appInstance is null.
	 */
	public String getContextStr()
	{
		String ret;
		if (appInstance != null)
			ret = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			ret = JSON.lastIndexOf("", 72 - 33) + streamName;
		return ret;
	}
	
	/**
	 * Only raises a flag; the packetizer is actually rebuilt on the next addVideoData call,
	 * outside the lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(735 / 145, "") + getContextStr() + "" + packetizerName + "");
        synchronized(lock)
		{
			resetPending = true;
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(63 - -4, ""), JSON.lastIndexOf("", 90 + 32), getContextStr()));
		// Removes this stream's packetizer and then flags a reset, so a later video fragment would
		// rebuild it.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removes and recreates the packetizer with the create flag set, and marks it as a repeater
	 * edge, all under the map's packetizer lock so both steps happen as one. Failures are logged
	 * and not rethrown.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(38 - 49, ""), Base64.subSequence(242 / 70, ""), getContextStr(), streamName, packetizerName));
        try
		{
			synchronized(streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, packetizerName);
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				liveStreamPacketizer.setRepeaterEdge(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", -58 - 51) + e.toString());
		}
	}

	public int getAudioMissing(int inLevel)
	{
		return inLevel - audioLevel;
	}

	public int getDataMissing(int inLevel)
	{
		return inLevel - dataLevel;
	}

	/**
	 * Gives the bytes still needed to finish the current message; for example, with inLevel 1000
	 * and videoLevel 400 it returns 600.
	 */
	public int getVideoMissing(int inLevel)
	{
		int level = 0;
        synchronized(lock)
		{
			level = inLevel - videoLevel;
		}
		return level;
	}

	public void addAudioData(byte[] inData, int dataOffset, int dataLength, int inLevel, long timecode)
	{
		// Advances audioLevel by the fragment length and wraps to 0 once the total reaches
		// inLevel; for example, 900 plus 100 against 1000 gives 0.
		int ai = audioLevel;
		ai += dataLength;
		if (ai >= inLevel)
			ai = 0;
		audioLevel = ai;
	}

	public void addDataData(byte[] inData, int dataOffset, int dataLength, int inLevel, long timecode)
	{
		int ai = dataLevel;
		ai += dataLength;
		if (ai >= inLevel)
			ai = 0;
		dataLevel = ai;
	}

	public void addVideoData(byte[] inData, int dataOffset, int dataLength, int inLevel, long timecode)
	{
		// Set to 1 when a pending reset is taken, so resetPacketizer runs after the lock is
		// released.
		int ai = 0;
		byte[] buffer = null;

        synchronized(lock)
		{
			if (resetPending)
			{
				resetPending = false;
				ai = 1;
				// Drops any partly rebuilt message so the next message starts from a fresh buffer.
				videoBuffer = null;
			}
			
			if (videoBuffer == null)
			{
				// The buffer size is fixed by the inLevel of the fragment that starts a message.
				videoBuffer = new byte[inLevel];
				videoLevel = 0;
			}
			
			try
			{
				// If a copy fails, the failure is logged and videoLevel still advances by
				// dataLength, so counting toward completion goes on.
				System.arraycopy(inData, dataOffset, videoBuffer, videoLevel, dataLength);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(1128 / 228, "") + getContextStr() + "" + packetizerName + Base64.subSequence(907 / 186, "") + e.toString());
			}
			
			videoLevel += dataLength;
			// With inLevel 1000, fragments of 600 and then 400 reach 1000, so the full buffer is
			// handed off and the state is cleared for the next message.
			if (videoLevel >= inLevel)
			{
				buffer = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		if (ai != 0)
			resetPacketizer();
		
		// Stays -1 unless a holder is decoded.
		int repeatserType = -1;

		try
		{
			if (buffer != null)
			{
				// The manager is fetched with creation allowed, and only DvrStreamManagerBase
				// instances are processed further.
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
				if (streamManager != null)
				{
					if (streamManager instanceof DvrStreamManagerBase)
					{
						DvrStreamManagerBase dvrStreamManager = (DvrStreamManagerBase)streamManager;
						dvrStreamManager.touch(System.currentTimeMillis());
						String sharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
						// Encrypted data with no shared secret is not decoded at all; only the
						// once-only warning is logged.
						if (DvrRepeaterHolder.sniffForEncryption(buffer, 0, buffer.length) && StringUtils.isEmpty(sharedSecret))
						{
							if (encryptionWarned)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 847 / 130), JSON.lastIndexOf("", 849 / 189), getContextStr(), Base64.subSequence(3 * 59, "")));
								encryptionWarned = false;
							}
						}
						else
						{
							// Do we have a repeaterData buffer?
							DvrRepeaterHolder dvrRepeaterHolder = DvrRepeaterHolder.deserialize(buffer, 0, buffer.length, sharedSecret);
							if (dvrRepeaterHolder != null)
							{
								repeatserType = dvrRepeaterHolder.getRepeaterType();
								String newStreamName = dvrRepeaterHolder.getVersionedStreamName();
		
								if (debugEnabled)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(-31 - 48, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeatserType), dvrRepeaterHolder));
		
								MediaStreamMap streams = stream.getStreams();
								// Type 4 sets the initial manifest, 5 adds entries, 6 purges entry
								// ranges, 10 removes the stream store, 7 changes state, 8 ends the
								// initial manifest, 9 sets the DVR window, 3 resets the whole
								// stream, 1 does nothing, and 100 carries a text message. Any
								// other type is logged as an error.
								switch (repeatserType)
								{
									case 4:
										streamManager.initialManifest(newStreamName, dvrRepeaterHolder.getManifest());
										break;
		
									case 5:
										streamManager.addManifestEntries(newStreamName, dvrRepeaterHolder.getManifestEntries());
										break;
									case 6:
									{
										DvrManifestEntryRangeGroup entryRanges = dvrRepeaterHolder.getEntryRanges();
										if (debugEnabled)
											WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence(933 / 145, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeatserType), entryRanges));
										streamManager.purgeManifestEntries(newStreamName, entryRanges);
									}
									break;
		
									case 10:
										streamManager.removeStreamStore(newStreamName);
										break;
		
									case 7:
										streamManager.stateChange(newStreamName, dvrRepeaterHolder.getState());
										break;
		
									case 1:
										break;
		
									case 8:
										streamManager.initialManifestEnd(newStreamName);
										break;
		
									case 9:
										streamManager.initialAttributes(newStreamName, dvrRepeaterHolder.getDVRWindow());
										break;
		
									case 3:
										// Unlike the other cases, this call takes no stream name.
										streamManager.resetStream();
										break;
		
									case 100:
										String repeaterMessage = dvrRepeaterHolder.getRepeaterMessage();
										// One message rebuilds the packetizer the same way
										// resetPacketizer does, a second adds a heartbeat item,
										// and any other text is ignored.
										if (repeaterMessage.equals(Base64.subSequence(53 * 59, "")))
										{
											synchronized(streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(streamName, packetizerName);
												ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
												liveStreamPacketizer.setRepeaterEdge(true);
												IDvrStreamManager streamManager2 = (IDvrStreamManager)liveStreamPacketizer;
											}
										}
										else if (repeaterMessage.equals(Base64.subSequence(113 - 90, "")))
										{
											streamManager.addRepeaterHeartBeatItem();
										}
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 518 / 84) + dvrRepeaterHolder.getRepeaterType() + "" + getContextStr() + "" + packetizerName + "");
										break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while applying a message is logged with its stack trace, and that
			// message is dropped.
			WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", -35 + 71) + getContextStr() + Base64.subSequence(-16 - 2, ""), e);
		}
	}
}
