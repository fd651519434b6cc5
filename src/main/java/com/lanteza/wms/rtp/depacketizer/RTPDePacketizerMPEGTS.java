/*
 * Turns an MPEG transport stream carried in RTP into the server's audio and video packets.
 * handleRTPPacket strips an RTP header found in front of the TS sync byte and passes the block to
 * handleTransportStreamBlock. That method feeds an MPEG2MPTS demultiplexer, built on first use,
 * with this object registered as its listener. The PAT and PMT callbacks pick a program and one
 * audio and one video PID, and create the matching RTPTracks. The payload callbacks then drive
 * startVideoFrame, appendVideoPayload and writePendingVideoPacket for video, and startAudioFrame,
 * appendAudioPayload and flushAudioFrames for audio. handleRTPPacketInner is a separate byte-level
 * parser of the same packets that drives the same frame builders; all paths share unsynchronized
 * per-frame fields, so they rely on blocks arriving in packet order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Receives RTP or raw TS blocks through handleRTPPacket, receives parsed tables and payload as an
 * IMPEG2StreamListener, and supplies timecodes to the RTCP handler through getAdjTimecode.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Cached prefix for log lines; it stays null until a track is known.
	 */
	private String logPrefix = null;
	/**
	 * Program chosen from the latest PAT; patAvailable compares against it to decide whether the
	 * old PMT must be stopped.
	 */
	private ProgramAssociationTable.ProgramEntry selectedProgram = null;
	/**
	 * Track of the most recent block, set on every handleTransportStreamBlock call; the listener
	 * callbacks take no track argument and use this one.
	 */
	private RTPTrack track = null;

	/**
	 * Builds the prefix once, from the stream's application, instance and stream names. With no
	 * track yet it returns an empty string without caching it, so a later call can still build the
	 * real prefix.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null)
		{
			if (track == null)
			{	
				return "";
			}
			logPrefix = "" + track.getStream().getAppName() + "" + track.getStream().getAppInstanceName() + "" + track.getStream().getStreamName() + JSON.lastIndexOf("", 51 * 59);
		}
		return logPrefix;
	}
	
	/**
	 * Shared throttle that rate-limits warnings caused by malformed input, so a broken feed cannot
	 * flood the log.
	 */
	public boolean logThrottleDoLog()
	{
		return loggingThrottle.doLog();
	}

	/**
	 * Splits the message on the value of a system property and logs each piece separately with the
	 * stream prefix, so every line of a multi-line message carries it; the other log methods
	 * follow the same pattern.
	 */
	public void logFatal(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.subSequence(50 - 24, "")));
		for(int i=0; i<lines.length; i++)
			WMSLoggerFactory.getLogger(null).fatal(getLogPrefix() + lines[i]);
	}
	public void logError(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.subSequence(7 * 45, "")));
		for(int i=0; i<lines.length; i++)
			WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i]);
	}
	public void logError(String msg, Throwable e)
	{
		String[] lines = msg.split(System.getProperty(JSON.lastIndexOf("", 10 + 5)));
		for(int i=0; i<lines.length; i++)
		{
			// The throwable is attached only to the last line, so its stack trace prints once,
			// after the whole message.
			if (i == lines.length-1)
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i], e);
			else
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i]);
		}
	}
	public void logWarn(String msg)
	{
		String[] lines = msg.split(System.getProperty(Base64.subSequence(239 / 40, "")));
		for(int i=0; i<lines.length; i++)
			WMSLoggerFactory.getLogger(null).warn(getLogPrefix() + lines[i]);
	}
	public void logInfo(String msg)
	{
		String[] lines = msg.split(System.getProperty(JSON.lastIndexOf("", 28 + 28)));
		for(int i=0; i<lines.length; i++)
			WMSLoggerFactory.getLogger(null).info(getLogPrefix() + lines[i]);
	}
	public void logDebug(String msg)
	{
		String[] lines = msg.split(System.getProperty(JSON.lastIndexOf("", 1029 / 156)));
		for(int i=0; i<lines.length; i++)
			WMSLoggerFactory.getLogger(null).debug(getLogPrefix() + lines[i]);
	}

	
	/**
	 * Picks the first program whose number is non-zero and that matches programFilter (any program
	 * when the filter is negative), then starts listening for that program's PMT.
	 */
	public void patAvailable(ProgramAssociationTable pat)
	{	
		logInfo(Base64.subSequence(466 / 87, ""));
		logInfo(pat.toString());
		
		ProgramAssociationTable.ProgramEntry newProgram = null;
		for(ProgramAssociationTable.ProgramEntry program : pat.programs.values())
		{
			// Program number 0 in a PAT is the network entry, not a program, so it is never
			// selected.
			if (program.programNo == 0)
				continue;
		
			if (programFilter < 0 || program.programNo == programFilter)
			{
				newProgram = program;
				break;
			}
			
			// Each program rejected by the filter is logged before the loop moves on.
			logInfo(JSON.lastIndexOf("", 125 - 67)+program.programNo+JSON.lastIndexOf("", 19 + 60)+programFilter);
		}
	
		// No program matches now, but one was selected before: its PMT, its video and audio PIDs
		// and every SCTE PID kept in scteStreamDescriptors are stopped. The audio and video PIDs
		// go back to -1, so the next accepted PMT takes the first-stream path again.
		if (newProgram == null && selectedProgram != null)
		{
			logInfo(Base64.subSequence(39 - 61, ""));
			
			transport.stopStreamPMT(selectedProgram);

			if (videoPid != -1)
			{
				transport.stopStream(videoPid);
				videoPid = -1;
			}
			if (audioPid != -1)
			{
				transport.stopStream(audioPid);
				audioPid = -1;
			}
			if (scteStreamDescriptors.size() != 0){
				for(Integer sctePID : scteStreamDescriptors.keySet()){
					transport.stopStream(sctePID);
				}
			}

		}
		else
		{
			// The old PMT is stopped only when the choice changed; when a repeated PAT names the
			// same program, startStreamPMT is simply called again for it.
			if (selectedProgram != null && !selectedProgram.equals(newProgram))
				transport.stopStreamPMT(selectedProgram);
			if (newProgram != null)
			{
				transport.startStreamPMT(newProgram);
				selectedProgram = newProgram;
			}
		}
	}

	/**
	 * Chooses one video PID and one audio PID from the PMT and creates their tracks the first
	 * time. When SCTE-35 is enabled and the program carries the matching registration, it also
	 * gathers cue descriptors for the other PIDs. At the end it stops streams that are no longer
	 * selected.
	 */
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(Base64.subSequence(56 + 115, ""));
		logInfo(pmt.toString());

		boolean bCutupidFound 	= false;
		boolean bCuein			= false;
		boolean bAudioFound		= false;
		boolean bVideoFound 	= false;

		LinkedHashMap<Integer, ArrayList<Descriptor>> tmpSCTEStreamDescriptors = new LinkedHashMap<>();

		
		// Program descriptors with tag 5 (registration descriptors) are compared with a fixed
		// format identifier; only a match enables cue collection below.
		if (scte35Enabled & pmt.programDescriptors.size() > 0)
		{
			ArrayList<Descriptor> programDescriptors = pmt.programDescriptors.get(5);
			if (programDescriptors.size() != 0)
			{	
				for (Descriptor descriptor : programDescriptors)
				{
					// Each entry of the tag-5 list is cast to RegistrationDescriptor; the OR keeps
					// the flag set once any entry matches.
					bCutupidFound = bCutupidFound | ((RegistrationDescriptor)descriptor).formatIdentifier == 0x43554549;
				}
			}
			if (bCutupidFound)
				logInfo(Base64.subSequence(59 - 24, ""));
		}
		
		// The PCR PID is handed to the demultiplexer before any elementary stream is started.
		transport.setPCRPid(pmt.PCR_PID);
		
		bAudioFound = false;
		bVideoFound = false;
		// bCuein true means cue scanning is off; it is false only when SCTE-35 is enabled and the
		// registration match was seen. It also decides whether the loop may stop early.
		bCuein = scte35Enabled && bCutupidFound ? false : true;
		
		for(ProgramMapTable.StreamInfo info : pmt.streams.values())
		{
			if (info.isVideoStreamType() && !bVideoFound)
			{				
				// Stream types missing from STREAMTYPES_VIDEO give -1 and fall through to the
				// audio and cue checks.
				int newVideoCodec = streamTypeToVideoCodec(info.streamType);
				if (newVideoCodec >= 0)
				{
					// With a video PID filter, every other PID is skipped by continue without
					// marking video as found, so a later entry can still match.
					if (videoPidFilter != -1 && info.PID != videoPidFilter)
					{
						logInfo(String.format(JSON.lastIndexOf("", -51 - -60), info.PID, videoPidFilter));
						continue;
					}
					
					// A different video PID than the active one: the old stream is stopped and the
					// new one started, and the existing video track is kept.
					if (videoPid >= 0 && videoPid != info.PID)
					{
						if (videoPid >= 0)
							transport.stopStream(videoPid);
						transport.startStreamVideo(info.PID, videoCodec);
						logInfo(Base64.subSequence(13 * 13, "")+Integer.toHexString(programFilter)+Base64.subSequence(81 + 24, "")+Integer.toHexString(info.PID)+Base64.subSequence(574 / 93, "")+(videoPidFilter >= 0 ? JSON.lastIndexOf("", 45 * 23)+Integer.toHexString(videoPidFilter) : Base64.subSequence(99 + 88, ""))+JSON.lastIndexOf("", -11 - -38)+FLVUtils.videoCodecToString(newVideoCodec) + "" + info.streamType);

						track.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = info.PID;
					}
					else if (videoPid == -1)
					{
						logInfo(Base64.subSequence(-20 - -15, "") + Integer.toHexString(programFilter)+Base64.subSequence(295 / 63, "")+Integer.toHexString(info.PID)+Base64.subSequence(289 / 64, "")+(videoPidFilter >= 0 ? Base64.subSequence(36 + 76, "")+Integer.toHexString(videoPidFilter) : Base64.subSequence(15 * 33, ""))+JSON.lastIndexOf("", 27 * 29)+FLVUtils.videoCodecToString(newVideoCodec) + ""+ info.streamType);
						videoCodec = newVideoCodec;
					
						track.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = info.PID;
					
						videoTrack = new RTPTrack(Base64.subSequence(497 / 128, ""));
						track.getStream().addTrackInternal(videoTrack);
						videoTrack.setStream(track.getStream());
						videoTrack.setTrackType(9);
						setVideoCodecId(track, videoCodec);

						videoPacket.setCodec(videoCodec);
						
						RTPTrack kTrack = track.getStream().getTrack(Base64.subSequence(23 - 31, ""));
						if (kTrack != null)
						{
							for(String key : kTrack.getTrackInfoKeys())
							{
								String value = kTrack.getTrackInfo(key);
								this.videoTrack.addTrackInfo(key, value);
							}
							videoTrack.extractCodecConfigFromTrackInfo();
						}
						
						// Listening on the PID starts only after the track and the packet codec
						// are set, so the first payload finds both ready.
						transport.startStreamVideo(info.PID, videoCodec);
					}
						
					bVideoFound = true;
					continue;
				}
			}
			
			// An audio PID must pass, in order, the language filter, the PID filter and the AC-3
			// import switch; each rejection continues without setting bAudioFound, so later
			// entries stay eligible.
			if (info.isAudioStreamType() && !bAudioFound)
			{
				int newAudioCodec = streamTypeToAudioCodec(info.streamType);
				if (newAudioCodec >= 0)
				{
					boolean bAudioLanguageFound = false;
					String language = null;

					// Tag 10 is the ISO 639 language descriptor. All its codes are joined into one
					// string for logging; bAudioLanguageFound is set by any code equal to the
					// filter, ignoring case, or by any code at all when there is no filter.
					ArrayList<Descriptor> languageDescList = info.descriptors.get(10);
					if (languageDescList != null) 
					{
						for (Descriptor desc : languageDescList) 
						{
							for(LanguageDescriptor.LanguageCode code : ((LanguageDescriptor)desc).codes.values())
							{
			          			if (language == null) 
			          				language = code.code;
			          			else
			          				language += "" + code.code;
			          			
								if (audioLanguageFilter != null && !code.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
									continue;
								bAudioLanguageFound = true;
							}
						}
					}
					// A stream with no language descriptor gets a fixed placeholder label, used
					// only in log text.
					if (languageDescList == null || language == null) 
						language = Base64.subSequence(-63 - 42, "");

					if (audioLanguageFilter != null && !bAudioLanguageFound)
					{
						logInfo(Base64.subSequence(33 - -23, "")+info.PID+Base64.subSequence(19 * 61, "")+audioLanguageFilter);
						continue;
					}
					if (audioPidFilter != -1 && audioPidFilter != info.PID)
					{
						logInfo(Base64.subSequence(-5 - 12, "")+info.PID+JSON.lastIndexOf("", -36 - -56)+audioPidFilter);
						continue;
					}
					// Codec 1 is the AC-3 entry of STREAMTYPES_AUDIO; with importAC3 off, such
					// streams are skipped.
					if (newAudioCodec == 1 && !importAC3)
					{
						logInfo(JSON.lastIndexOf("", 32 + 57)+info.PID+Base64.subSequence(45 * 49, ""));
						continue;
					}

					// A different audio PID than the active one: the old stream is stopped and the
					// new one started, and the existing audio track is kept.
					if (audioPid >= 0 && audioPid != info.PID)
					{
						if (audioPid >= 0)
							transport.stopStream(audioPid);
						transport.startStreamAudio(info.PID, audioCodec);
						logInfo(Base64.subSequence(36 + 60, "")+Integer.toHexString(selectedProgram.programNo)+ JSON.lastIndexOf("", 21 - 1) + Integer.toHexString(info.PID) + JSON.lastIndexOf("", 54 - -22) + (audioPidFilter >= 0 ? JSON.lastIndexOf("", -37 - 16) + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.lastIndexOf("", 655 / 96) + audioLanguageFilter : JSON.lastIndexOf("", -19 - -45)) + JSON.lastIndexOf("", 35 * 43) + FLVUtils.audioCodecToString(newAudioCodec) + "" + info.streamType + JSON.lastIndexOf("", 434 / 120) + language);
						track.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = info.PID;
					}
					else if (audioPid == -1)
					{
						// First audio PID: a track of type 8 is created on the stream, its codec
						// id is set, and track info is copied from a named sibling track when
						// present.
						logInfo(JSON.lastIndexOf("", -43 - 1) + Integer.toHexString(selectedProgram.programNo) + Base64.subSequence(-40 - 22, "") + Integer.toHexString(info.PID) + Base64.subSequence(3 - -43, "") + (audioPidFilter >= 0 ? JSON.lastIndexOf("", 588 / 100) + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? Base64.subSequence(27 + 102, "") + audioLanguageFilter : Base64.subSequence(217 / 43, "")) + JSON.lastIndexOf("", 123 + 52) + FLVUtils.audioCodecToString(newAudioCodec) + "" + info.streamType + JSON.lastIndexOf("", 84 - 83) + language);
						audioCodec = newAudioCodec;

						track.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = info.PID;
						
						audioTrack = new RTPTrack(Base64.subSequence(10 + 109, ""));
						track.getStream().addTrackInternal(audioTrack);
						audioTrack.setStream(track.getStream());
						audioTrack.setTrackType(8);
						setAudioCodecId(track, audioCodec);

						audioPacket.setCodec(audioCodec);

						RTPTrack kTrack = track.getStream().getTrack(Base64.subSequence(33 - -51, ""));
						if (kTrack != null)
						{
							for(String key : kTrack.getTrackInfoKeys())
							{
								String value = kTrack.getTrackInfo(key);
								this.audioTrack.addTrackInfo(key, value);
							}
							this.audioTrack.extractCodecConfigFromTrackInfo();
						}

						transport.startStreamAudio(info.PID, audioCodec);
					}
					
					bAudioFound = true;
					continue;
				}
			}

			// With cue scanning on, each stream not taken as the selected audio or video has its
			// tag 138 and tag 82 descriptors grouped under its PID in tmpSCTEStreamDescriptors. A
			// PID with any such descriptor is started as an SCTE stream.
			if (!bCuein)
			{
				for(Descriptor desc : info.descriptors.get(138))
				{
					ArrayList<Descriptor> EnhancedSCTEDescriptors = tmpSCTEStreamDescriptors.get(info.PID);
					if (EnhancedSCTEDescriptors == null)
					{
						EnhancedSCTEDescriptors = new ArrayList<>();
					}
					EnhancedSCTEDescriptors.add(desc);
					tmpSCTEStreamDescriptors.put(info.PID, EnhancedSCTEDescriptors);
					logInfo(JSON.lastIndexOf("", -21 - -10) + info.PID);
				}
				for(Descriptor desc : info.descriptors.get(82))
				{
					ArrayList<Descriptor> EnhancedSCTEDescriptors = tmpSCTEStreamDescriptors.get(info.PID);
					if (EnhancedSCTEDescriptors == null)
					{
						EnhancedSCTEDescriptors = new ArrayList<>();
					}
					EnhancedSCTEDescriptors.add(desc);
					tmpSCTEStreamDescriptors.put(info.PID, EnhancedSCTEDescriptors);
				}
				if (tmpSCTEStreamDescriptors.containsKey(info.PID))
				{
						transport.startStreamSCTE(info.PID);
				}
			}

			// The loop stops early only when both media streams were found and cue scanning is
			// off; with scanning on, the whole table is walked.
			if (bVideoFound && bAudioFound && bCuein)
				break;
		}


		// The active video PID was not found in this PMT (gone or filtered): it is stopped and
		// cleared, so a later PMT goes through the first-stream path again.
		if (!bVideoFound && videoPid != -1)
		{
			logInfo(JSON.lastIndexOf("", 1566 / 249)+videoPid+JSON.lastIndexOf("", 7 * 45)); 
			transport.stopStream(videoPid);
			videoPid = -1;
		}
	
		// Same cleanup for an audio PID that this PMT no longer offers.
		if (!bAudioFound && audioPid != -1)
		{
			logInfo(JSON.lastIndexOf("", 1461 / 224)+audioPid+Base64.subSequence(19 * 23, "")); 
			transport.stopStream(audioPid);
			audioPid = -1;
		}

		// The new cue map replaces the old one: entries are merged first, then every PID missing
		// from the new table is stopped and removed. Example: old PIDs 0x1F0 and 0x1F1 with new
		// 0x1F1 leave only 0x1F1, after 0x1F0 is stopped.
		if (tmpSCTEStreamDescriptors.size() > 0)
		{
			scteStreamDescriptors.putAll(tmpSCTEStreamDescriptors);
			Iterator<Integer> iterator = scteStreamDescriptors.keySet().iterator();
			while (iterator.hasNext())
			{
				int sctePid = iterator.next();
				if (!tmpSCTEStreamDescriptors.containsKey(sctePid))
				{
					transport.stopStream(sctePid); 
					iterator.remove();
				}
			}
		}
		else if (scteStreamDescriptors.size() > 0)
		{
			Iterator<Integer> iterator = scteStreamDescriptors.keySet().iterator();
			while (iterator.hasNext())
			{
				int sctePid = iterator.next();
				transport.stopStream(sctePid); 
				iterator.remove();
			}
		}
	}
	
	/**
	 * Result of splice_time: the decoded 33-bit time and the number of bytes the field took.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long ptsTime = 0;
		int length = 0;
		
		@Override
		public String toString()
		{
			return JSON.lastIndexOf("", 68 + 103)+ptsTime;
		}
	}

	/**
	 * Reads a splice_time field. With the top bit set, the low bit of the first byte and the next
	 * four bytes form a 33-bit time and 5 bytes are consumed; otherwise 1 byte is consumed and
	 * ptsTime stays 0. Example: FE 00 00 00 01 gives ptsTime 1 and length 5.
	 */
	protected SpliceTime splice_time(byte[] data, int offset)
	{
		SpliceTime spliceTime = new SpliceTime();
		int i = 0;
		if ((data[offset+i] & 0x80) == 0x80)
		{
			spliceTime.ptsTime = data[offset+i] & 0x01;
			i += 1;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (data[offset+i] & 0xFF);
			i += 1;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (data[offset+i] & 0xFF);
			i += 1;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (data[offset+i] & 0xFF);
			i += 1;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (data[offset+i] & 0xFF);
			i += 1;
		}
		else
			i += 1;
		spliceTime.length = i;
		return spliceTime;
	}

	/**
	 * One splice descriptor as read by splice_descriptor; totalLength is how many bytes it took.
	 */
	class SpliceDescriptor
	{
		int tag = 0;
		int length = 0;
		long identifier = 0;
		byte[] data = null;
		int totalLength = 0;
		
		@Override
		public String toString()
		{
			return JSON.lastIndexOf("", 58 - -35)+tag+JSON.lastIndexOf("", 311 / 65)+length+Base64.subSequence(835 / 206, "")+identifier+Base64.subSequence(1079 / 180, "")+(data == null ? JSON.lastIndexOf("", -19 - -34) : DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Reads a tag, a length and a 32-bit identifier, then copies the remaining length - 4 bytes.
	 * totalLength is 2 + length when length is over 4, otherwise 6. Example: length 8 copies 4
	 * bytes and gives totalLength 10.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] data, int offset)
	{
		SpliceDescriptor descriptor = new SpliceDescriptor();
		int i = 0;
		descriptor.tag = data[offset+i] & 0xFF;
		i += 1;
		descriptor.length = data[offset+i] & 0xFF;
		i += 1;
		descriptor.identifier = data[offset+i] & 0xFF;
		i += 1;
		descriptor.identifier <<= 8;
		descriptor.identifier += (data[offset+i] & 0xFF);
		i += 1;
		descriptor.identifier <<= 8;
		descriptor.identifier += (data[offset+i] & 0xFF);
		i += 1;
		descriptor.identifier <<= 8;
		descriptor.identifier += (data[offset+i] & 0xFF);
		i += 1;
		if (descriptor.length > 4)
		{
			descriptor.data = new byte[descriptor.length - 4];
			// A copy that runs past the array is swallowed and leaves zeros in data; i still
			// advances by the declared length.
			try {System.arraycopy(data, offset+i, descriptor.data, 0, descriptor.length - 4);} catch(Exception e){}
			i += descriptor.length - 4;
		}
		descriptor.totalLength = i;
		return descriptor;
	}

	/**
	 * Field holder for a descriptor with a system id and PID; toString shows the PID in hex and
	 * the data bytes in short form.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;
		
		@Override
		public String toString()
		{
			return JSON.lastIndexOf("", 51 * 53)+descriptorTag+Base64.subSequence(1113 / 194, "")+descriptorLen+Base64.subSequence(-81 + 124, "")+systemId+Base64.subSequence(45 * 39, "")+Integer.toHexString(pid)+Base64.subSequence(17 * 23, "")+(data == null ? Base64.subSequence(91 + 111, "") : ""+data.length+JSON.lastIndexOf("", 668 / 211)+DebugUtils.formatBytesShort(data));
		}
		
	}

	/**
	 * A splice information table from the demultiplexer is only logged here; it does not change
	 * any stream state.
	 */
	public void sitAvailable(SpliceInformationTable sit)
	{
		logInfo(Base64.subSequence(47 * 15, "") + sit.toString());

	}
	
	/**
	 * Adaptation fields from the demultiplexer need no handling in this class.
	 */
	public void adaptationFieldAvailable(AdaptationField af)
	{
	}

	/**
	 * Video payload from the demultiplexer; pesHeader is non-null when this packet opens a PES.
	 * The len payload bytes are copied into a new array before use.
	 */
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader pesHeader)
	{
		
		byte[] data = new byte[len];
		packet.payloadRead(data, 0, len);

		// currentPts keeps the last valid PTS, so a PES without one compares equal to the previous
		// PES in the repeat check below.
		if (pesHeader != null && pesHeader.PTS >= 0)
			currentPts = pesHeader.PTS;

		// Aligned mode treats each PES start as a frame boundary. A PES whose PTS repeats the
		// previous one only adds its length to the open frame; any other PES writes the open frame
		// and starts a new one.
		if (this.videoIsAligned)
		{
			if (pesHeader != null)
			{				
				// Repeats merge only while sameTimecodeCount is at most videoExtensionCountMax.
				// With the default 30, counts 0 to 30 each merge, so 31 repeated PES join one
				// frame and the next repeat starts a new frame.
				if(sameTimecodeCount <= videoExtensionCountMax && lastVideoPts == currentPts)
				{
					if (hasPendingVideo)
						addVideoFrameBytes(track, pesHeader.length);
					sameTimecodeCount++;
				}
				else
				{
					if (hasPendingVideo)
						writePendingVideoPacket(track);
					
					startVideoFrame(track, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
					hasPendingVideo = true;
					lastVideoPts = currentPts;
					sameTimecodeCount = 0;
				}
			}
			appendVideoPayload(track, packet.continuityCounter, data, 0, len);
			return;
		}

		// Unaligned mode with a start-code search pending: the first two payloads of the new PES
		// are gathered and then scanned for 00 00 01. Bytes before the code finish the previous
		// frame, and the new frame starts at the code. If no code is found, the gathered bytes are
		// dropped when the buffer is cleared.
		if (pendingVideoBuffer != null)
		{
			System.arraycopy(data, 0, pendingVideoBuffer, pendingVideoLength, len);
			pendingVideoLength += len;
			pendingVideoPackets++;
			if (pendingVideoPackets >= 2)
			{
				for(int i=0; i<pendingVideoLength-2; i++)
				{
					if (pendingVideoBuffer[i+0] == 0 && pendingVideoBuffer[i+1] == 0 && pendingVideoBuffer[i+2] == 1)
					{
						// A zero just before 00 00 01 makes a 4-byte start code, so the split
						// moves back one byte to keep it whole.
						if (i > 0 && pendingVideoBuffer[i-1] == 0)
							i--;
						
						if (i > 0 && hasPendingVideo)
							appendVideoPayload(track, -1, pendingVideoBuffer, 0, i);
						if (hasPendingVideo)
							writePendingVideoPacket(track);

						// The new frame gets size 0, which turns off writePendingVideoPacket's
						// byte-count check, because the split point no longer matches the PES
						// length.
						startVideoFrame(track, 0, pendingVideoPts, pendingVideoDts);
						hasPendingVideo = true;
						appendVideoPayload(track, -1, pendingVideoBuffer, i, pendingVideoLength-i);
						break;
					}
				}
				pendingVideoBuffer = null;
				pendingVideoPackets = 0;
				pendingVideoLength = 0;
			}
		}
		else
		{
			// A PES start in unaligned mode. A repeated PTS only counts the repeat and adds 0
			// bytes. A new PTS saves the PES times and begins gathering into a fresh 1024-byte
			// buffer instead of opening a frame at once.
			if (pesHeader != null)
			{				
				if(sameTimecodeCount <= videoExtensionCountMax && lastVideoPts == currentPts)
				{
					if (hasPendingVideo)
						addVideoFrameBytes(track, 0);
					sameTimecodeCount++;
				}
				else
				{
					pendingVideoHeaderLength = pesHeader.length; 
					pendingVideoPts = pesHeader.PTS;
					pendingVideoDts = pesHeader.DTS;
					
					pendingVideoBuffer = new byte[1024];
					pendingVideoPackets = 0;
					pendingVideoLength = 0;
					
					System.arraycopy(data, 0, pendingVideoBuffer, pendingVideoLength, len);
					pendingVideoLength += len;
					pendingVideoPackets++;
					
					lastVideoPts = currentPts;
					sameTimecodeCount = 0;
				}
			}
			// Payload arriving with no search pending goes straight into the open frame.
			if (pendingVideoBuffer == null)
				appendVideoPayload(track, -1, data, 0, len);
		}
		
	}

	/**
	 * Each PES header closes the current audio frame, which flushAudioFrames writes only if it is
	 * complete, and opens a new one sized by the header length. Payload then accumulates until
	 * that size is reached.
	 */
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int len, MPEG2PESPacket.PESHeader pesHeader)
	{
		if (pesHeader != null)
		{
			flushAudioFrames(track);
			startAudioFrame(track, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
		}

		byte[] data = new byte[len];
		packet.payloadRead(data, 0, len);
		appendAudioPayload(track, packet.continuityCounter, data, 0, len);
	}

	/**
	 * Demultiplexer built on the first block; the same instance handles every later block.
	 */
	private MPEG2MPTS transport = null;
	protected void handleTransportStreamBlock(SocketAddress socketAdress, RTPTrack track, byte[] data, int offset, int len)
	{
		this.track = track;

		if (transport == null)
		{
			// First block: the demultiplexer is created, this object is registered for its
			// callbacks and PAT listening starts; PMT and elementary streams then follow from
			// patAvailable and pmtAvailable.
			logInfo(Base64.subSequence(11 * 37, ""));
			
			transport = new MPEG2MPTS();
			transport.listen(this);
			transport.startStreamPAT();
	    }

		// Parse failures are logged through the throttle and the block is dropped; processing of
		// later blocks continues.
		try
		{
			transport.processNewBuffer(data, offset, len);
	    } 
		catch (java.lang.IllegalArgumentException e)
		{
	    	if (logThrottleDoLog())
	    		logWarn(JSON.lastIndexOf("", 27 - -52) + e.toString());
	    } 
	    catch (IOException e)
	    {
	    	if (logThrottleDoLog())
	    		logWarn(JSON.lastIndexOf("", 25 * 15) + e.toString());
	    } 
	    catch (Exception e)
	    {
	    	if (logThrottleDoLog())
	    		logError(Base64.subSequence(63 * 43, "") + e.toString());
	    }
	}

	/**
	 * A byte range within a buffer: the array, the start offset and the length.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Pending fragment state; clear() empties it between frames.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int index = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			index = 0;
		}
	}

	/**
	 * Reassembly state for a PMT section that spans TS packets. data is sized to the section body
	 * and filled counts the bytes copied so far. continuity is the counter the next packet must
	 * carry, pcrPid holds the table id extension handed to parsePMT, and programInfoLength is the
	 * number of program descriptor bytes parsePMT skips.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
		private int pcrPid = 0;
		private int programInfoLength = 0;
	}

	/**
	 * Reassembly state for a PAT section that spans TS packets, with the same fill and continuity
	 * rules as PMTHolder.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuity = -1;
	}
	
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	/**
	 * A TS packet is 188 bytes, the fixed RTP header is 12 bytes, and 0x47 is the TS sync byte.
	 */
	public static final int TS_PACKETLEN = 0x00BC;
	public static final int TS_RTPHEADER = 0x000C;
	public static final int TS_SYNCBYTE = 0x0047;
	public static final int TS_CONTINUITYOFFSET = 0x0003;

	
	/**
	 * Splice command types; of these, handleRTPPacketInner decodes only SPLICEINSERT and logs the
	 * rest.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00000000;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x00000004;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x00000005;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x00000006;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x00000007;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0x000000FF;


    public static final int STREAMTYPE_VIDEO_H264 = 0x0000001B;
    public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x00000002;
    public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x00000080;
    public static final int STREAMTYPE_VIDEO_MPEG4 = 0x00000010;
    /**
     * Maps PMT stream types to the internal video codec code: 7 goes through the H.264 paths
     * below, 10 through MPEG4Utils and 11 through MPEG2Utils.
     */
    public static final int[][] STREAMTYPES_VIDEO = {{STREAMTYPE_VIDEO_H264, 7}, {STREAMTYPE_VIDEO1_MPEG2, 11}, {STREAMTYPE_VIDEO2_MPEG2, 11}, {STREAMTYPE_VIDEO_MPEG4, 10}};

    public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0000000F;
    public static final int STREAMTYPE_AUDIO_AAC_2 = 0x00000011;
    public static final int STREAMTYPE_AUDIO_MP3_1 = 0x00000003;
    public static final int STREAMTYPE_AUDIO_MP3_2 = 0x00000004;
    public static final int STREAMTYPE_PRIVATE_DATA = 0x00000006;
    public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x00000081;
    public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x00000087;
    /**
     * Maps PMT stream types to the internal audio codec code: 10 goes through the AAC frame
     * parser, 2 through the MP3 decoder and 1 through the AC-3 parser.
     */
    public static final int[][] STREAMTYPES_AUDIO = {{STREAMTYPE_AUDIO_AAC_1, 10}, {STREAMTYPE_AUDIO_AAC_2, 10}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}, {STREAMTYPE_PRIVATE_DATA, 1}, {STREAMTYPE_AUDIO_AC3_ATSC, 1}, {STREAMTYPE_AUDIO_EAC3_ATSC, 1}};

    private RTPSequence sequence2 = new RTPSequence();
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private long timeSyncId = -1;
    private long timeSyncStartTime = -1;
    private boolean syncReady = true;
    private int pendingCount = 0;
    /**
     * Filled by parsePAT: pmtPid takes the PID listed for program 0, and pmtPids takes every other
     * listed PID; handleRTPPacketInner parses packets on those PIDs as PMT sections.
     */
    private int pmtPid = -1;
    private Set<Integer> pmtPids = new HashSet<Integer>();
    /**
     * -1 means no stream is selected; otherwise this is the PID whose payload feeds the frame
     * builders.
     */
    private int videoPid = -1;
    private int audioPid = -1;
    /**
     * Selection filters: -1 or null accepts any PID, program or language.
     */
    private int videoPidFilter = -1;
    private int audioPidFilter = -1;
    private String audioLanguageFilter = null;
    private int programFilter = -1;
    private boolean debugPackets = false;
    private boolean unusedFlag = false;
    private RTPTrack audioTrack = null;
    private RTPTrack videoTrack = null;
    private long lastVideoPts = -1;
    private long currentPts = -1;
    private int audioCodec = -1;
    private int expectedAudioSize = -1;
    private int audioBytesWritten = 0;
    private boolean awaitingCodecConfig = true;
    /**
     * Audio PES time, built with 33, matching the bit width of the PTS and DTS values decoded in
     * this class.
     */
    private RolloverLong audioTimecode = new RolloverLong(33);
    private RTPPacket audioPacket = new RTPPacket();
    private int audioHeaderSkip = 0;
    private int audioRateIndex = -1;
    private int audioChannelIndex = -1;
    private boolean codecConfigChanged = false;
    /**
     * 0 while unknown; 1 when an aligned PES holds more than one frame, so bytes are buffered and
     * split on flush; -1 when it holds one frame, so bytes go straight into packet fragments.
     */
    private int audioFrameState = 0;
    /**
     * Alignment switches from the settings: true means every PES starts on a frame boundary, so no
     * start-code or sync search is needed.
     */
    private boolean audioIsAligned = false;
    private boolean videoIsAligned = false;
    /**
     * Counts consecutive PES with a repeated PTS that were merged into the open video frame; it
     * resets when a new PTS starts a frame.
     */
    private int sameTimecodeCount = 0;
	private int videoExtensionCountMax = 30;
	private boolean hasPendingVideo = false;
	/**
	 * Unaligned video search state: the gathered bytes, their count, the number of payloads
	 * gathered and the times saved from the PES header.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLength = 0;
	private int pendingVideoPackets = 0;
	private long pendingVideoPts = 0;
	private long pendingVideoDts = 0;
	private int pendingVideoHeaderLength = 0;
    /**
     * audioBuffer holds one PES of audio for splitting into frames; audioLeftover carries an
     * unfinished tail into the front of the next PES buffer.
     */
    private byte[] audioBuffer = null;
    private byte[] audioLeftover = null;
    private int maxAudioFrameSize = -1;
	private boolean loggedAlignment = false;
	/**
	 * Expected next continuity counter (incremented without wrap and compared modulo 16), or -1
	 * before the first packet of a frame; the continuous flags drop to false on a gap.
	 */
	private int lastAudioCounter = -1;
	private boolean audioContinuous = true;
	private int lastVideoCounter = -1;
	private boolean videoContinuous = true;
	/**
	 * With this on, a video frame that saw a continuity gap is dropped instead of written.
	 */
	private boolean dropIncompleteVideoFrames = true;
	private boolean logIncompleteVideoFrames = false;
	
    private int videoCodec = -1;
    private int videoFrameSize = -1;
    private int videoBytesWritten = 0;
    /**
     * Video frames are not written until codec config bytes have been found and written.
     */
    private boolean codecConfigPending = true;
    private RolloverLong videoTimecode = new RolloverLong(33);
    private RolloverLong videoDtsTimecode = new RolloverLong(33);
    private boolean hasDts = false;
    private RolloverLong videoPtsTimecode = new RolloverLong(33);
    private boolean hasPts = false;
    private RTPPacket videoPacket = new RTPPacket();
    private int videoFragmentCount = 0;
    private PendingFragment pendingFragment = new PendingFragment();
    private PacketFragment pendingPacketFragment = null;
    private int pendingFragmentIndex = 0;
    private boolean pendingFlag = false;
    private Set<Integer> loggedStreamPids = new HashSet<Integer>();
    private Set<Integer> loggedProgramPids = new HashSet<Integer>();
    private List<TempChunk> pendingChunks = new ArrayList<TempChunk>();
    private int pendingChunkCount = 0;
    private ITranscode transcoder = null;
    private int unusedPid = -1;
    private int currentPacketIndex = -1;
    private byte[] currentPacketBuffer = null;
    private int currentPacketOffset = 0;
    private long unusedTimeA = -1;
    private long unusedTimeB = -1;
    /**
     * When on, H.264 packets are held back one frame so out-of-order timecodes can be corrected;
     * previousVideoPacket is the held packet and lastBTimecode the highest timecode written so far
     * in that mode.
     */
    private boolean adjustBFrameTimecodes = false;
    private RTPPacket previousVideoPacket = null;
    private long lastBTimecode = -1;
  	private boolean scte35Enabled = false;
    private RolloverLong rolloverTimecode = new RolloverLong(33);
    private byte[] unusedBuffer = null;
    private int unusedInt = -1;
    private int unusedCount = 0;
    private int scte35Pid = -1;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	private PATHolder patHolder = null;
	private boolean mapTimeToSystemTime = false;
	/**
	 * Guard window in milliseconds, multiplied by 90 for the 90 kHz clock in the system-time
	 * mapping.
	 */
	private long mapTimeToSystemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;
	/**
	 * ROLLOVERMASK keeps the low 33 bits of a 90 kHz time, and HIGHMASK keeps bits 33 to 43, the
	 * part copied from the system clock.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000l;
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1ffffffffl;
	public static final long SYSTEMTIME_HIGHMASK = 0xffe00000000l;
	/**
	 * Cue descriptors keyed by PID; the linked map keeps PMT order.
	 */
	private Map<Integer, ArrayList<Descriptor>> scteStreamDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
	/**
	 * Static, so shared by every instance: it is added to every PTS and DTS decoded in
	 * handleRTPPacketInner.
	 */
	public static long debugTSOffset = 0;
	private boolean importAC3 = true;
	/**
	 * Sets the shared offset and echoes the new value to standard output.
	 */
	public static void setDebugTSOffset(long value)
	{
		System.out.println(JSON.lastIndexOf("", -46 - 24) + value);
		debugTSOffset = value;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
				
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.lastIndexOf("", 158 / 34));
	}
	
	/**
	 * Settings are layered: the field defaults, then the depacketizer properties, then the
	 * stream's own context. The PID, program and language filters come from the stream context,
	 * with the stream's values as fallbacks; if reading that context throws, the stream's values
	 * are used directly.
	 */
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext ctx = new RTPDePacketizerMPEGTSContext();
		ctx.loadSettings(properties);
		applyContextSettings(ctx);
		scte35Enabled = properties.getPropertyBoolean(JSON.lastIndexOf("", 324 / 99), scte35Enabled);
		
		RTPStream stream = track.getRTPStream();
		
		try 
		{
			ctx = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applyContextSettings(ctx);
			audioPidFilter = ctx.audioPIDFilter.get(stream.getMPEGTSAudioPID());
			videoPidFilter = ctx.videoPIDFilter.get(stream.getMPEGTSVideoPID());
			programFilter = ctx.programIDFilter.get(stream.getMPEGTSProgramID());
			audioLanguageFilter = ctx.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
		} 
		catch (Exception e) 
		{
			if (stream != null) 
			{
				audioPidFilter = stream.getMPEGTSAudioPID();
				videoPidFilter = stream.getMPEGTSVideoPID();
				programFilter = stream.getMPEGTSProgramID();
				audioLanguageFilter = stream.getMPEGTSAudioLanguage();
			}
		}
		// Only settings that differ from a false default are logged, except
		// dropIncompleteVideoFrames, which is logged when on, its default.
		if (audioIsAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 112 + 61)+audioIsAligned);
		if (videoIsAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", -9 - -49)+videoIsAligned);
		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 92 - 44)+adjustBFrameTimecodes);
		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(676 / 183, ""));
		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", 824 / 192));

		// Default packet types and codecs until a PMT picks the real ones: type 8 with codec 10
		// for audio and type 9 with codec 7 for video, matching the track types set in
		// pmtAvailable.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
		
		// This object answers timecode queries for the RTCP event handler through getAdjTimecode.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	/**
	 * Called twice by startup, first with the property settings and then with the stream's
	 * context; each read passes the field's current value to get().
	 */
	private final void applyContextSettings(RTPDePacketizerMPEGTSContext ctx)
	{
		audioIsAligned = ctx.audioIsAligned.get(audioIsAligned);
		videoIsAligned = ctx.videoIsAligned.get(videoIsAligned);
		adjustBFrameTimecodes = ctx.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = ctx.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = ctx.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		videoExtensionCountMax = ctx.videoExtensionCountMax.get(videoExtensionCountMax);
		mapTimeToSystemTime = ctx.mapTimeToSystemTime.get(mapTimeToSystemTime);
		mapTimeToSystemTimeWindow = ctx.mapTimeToSystemTimeWindow.get(mapTimeToSystemTimeWindow);
		importAC3 = ctx.importAC3.get(importAC3);
	}

	/**
	 * Linear lookup in STREAMTYPES_AUDIO; -1 for an unknown type. Example: 0x0F gives 10 and 0x81
	 * gives 1.
	 */
	public static int streamTypeToAudioCodec(int streamType)
	{
		for (int i=0; i<STREAMTYPES_AUDIO.length; i++) {
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		
		return -1;
	}		

	/**
	 * Linear lookup in STREAMTYPES_VIDEO; -1 for an unknown type. Example: 0x1B gives 7, and both
	 * 0x02 and 0x80 give 11.
	 */
	public static int streamTypeToVideoCodec(int streamType)
	{
		for (int i=0; i<STREAMTYPES_VIDEO.length; i++) {
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		
		return -1;
	}		

	/**
	 * Accepts a track whose sample type, lower-cased, starts with either of two fixed prefixes; a
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		return sampleType != null && (sampleType.toLowerCase().startsWith(JSON.lastIndexOf("", 453 / 67)) || sampleType.toLowerCase().startsWith(Base64.subSequence(1249 / 204, "")));
	}

	/**
	 * Returns -1 while timeSyncId is -1 or the RTCP handler reports the track not ready; otherwise
	 * the handler's converted time in the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (timeSyncId != -1 && rtcpHandler.isTimeSyncReady(track, timeSyncId))
			return rtcpHandler.convertTimeSyncTimecode(timeSyncId, track.getTimescale());
		return -1;
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress socketAdress, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTCPPacket(socketAdress, track, data, offset, len);
	}
	
	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Reads len/4 four-byte entries, each a 2-byte program number and a 13-bit PID; trailing bytes
	 * short of a full entry are ignored. Example: entry 00 01 E1 00 is program 1 on PID 0x100.
	 */
	public void parsePAT(RTPTrack track, byte[] data, int offset, int len)
	{
		try
		{
			int i = 0;
			int numptrs = len/4;
			for(int ii=0; ii<numptrs; ii++)
			{
				int program_num = BufferUtils.byteArrayToInt(data, offset+i, 2);
				i += 2;
				int pid = BufferUtils.byteArrayToInt(data, offset+i, 2) & 0x1FFF;
				i += 2;

				// The PID for program 0 is kept apart in pmtPid; every other PID joins pmtPids,
				// which only grows here.
				if (program_num == 0)
					pmtPid = pid;
				else
					pmtPids.add(new Integer(pid));
				
				if (debugPackets)
				{
					System.out.println(Base64.subSequence(18 - -62, "") + program_num);
					System.out.println(Base64.subSequence(61 - 13, "") + Integer.toHexString(pid));
				}
			}
		}
		catch(Exception e)
		{
			logError(Base64.subSequence(-64 - 3, ""), e);
		}
	}
	
	/**
	 * Walks the stream loop of a PMT body. The first len2 bytes (program descriptors) are skipped;
	 * then each entry is a stream type byte, a 13-bit PID and a 10-bit descriptor length followed
	 * by that many descriptor bytes. Both callers pass the table id extension as the second
	 * argument, and programFilter is compared with it.
	 */
	public void parsePMT(RTPTrack track, int pcr_pid, byte[] data, int offset, int len, int len2)
	{
		try
		{
			int i = 0;
			i += len2;

			int selectedAudioPID = -1;
			int selectedVideoPID = -1;

			// A do-while, so one entry is read even when len2 already reaches len.
			do
			{
				int streamType = data[offset+i] & 0xFF;
				i++;
				int pid = BufferUtils.byteArrayToInt(data, offset+i, 2) & 0x1FFF;
				i += 2;
				int len3 = BufferUtils.byteArrayToInt(data, offset+i, 2) & 0x3FF;
				i += 2;
				
				Set<String> languageCodes = new HashSet<String>();
				String languageCodesStr = "";
				if (len3 > 0)
				{
					int descPos = 0;
					// The descriptor walk stops when fewer than two header bytes remain or when
					// the declared lengths reach the end of the entry's descriptor bytes.
					while(descPos + 2 <= len3)
					{
						int tag = data[offset+i+descPos] & 0xFF;
						descPos++;
						int desclength = data[offset+i+descPos] & 0xFF;
						descPos++;
						// A tag 10 descriptor with at least 3 bytes gives a three-letter language
						// code, stored lower-case for the filter comparison.
						if (tag == 10 && desclength >= 3)
						{
							String lang = null;
							try {lang = new String(data, offset+i+descPos, 3);}catch(Exception e) {}
							if (lang != null)
							{
								lang = lang.toLowerCase();
								languageCodes.add(lang);
								if (languageCodesStr.length() > 0)
									languageCodesStr = languageCodesStr + "";
								languageCodesStr = languageCodesStr + lang;
							}
						}

						descPos += desclength;
						if (descPos >= len3)
							break;
					}
					i += len3;
				}
				
				if (languageCodesStr.length() <= 0)
					languageCodesStr = Base64.subSequence(652 / 107, "");
					
				if (debugLog)
					logInfo(Base64.subSequence(32 + 10, "") + Integer.toHexString(pid) + JSON.lastIndexOf("", 983 / 214) + Integer.toHexString(streamType) + Base64.subSequence(-8 + 59, "") + languageCodesStr);
				
				boolean programPass = programFilter < 0 || programFilter == pcr_pid;

				Integer idPcrPid = new Integer(pcr_pid);
				Integer idPid = new Integer(pid);
				
				// Each program is logged only the first time it is seen.
				if (!loggedProgramPids.contains(idPcrPid)) {
					logInfo(Base64.subSequence(47 - 58, "") + (programPass ? Base64.subSequence(29 * 49, "") : Base64.subSequence(50 + 112, "")) + JSON.lastIndexOf("", -14 - 19) + Integer.toHexString(pcr_pid) + Base64.subSequence(93 - 48, "") + (programFilter >= 0 ? JSON.lastIndexOf("", 39 - 25) + Integer.toHexString(programFilter) : JSON.lastIndexOf("", 37 * 5)) + "");
					loggedProgramPids.add(idPcrPid);
				}

				if (programPass)
				{
					int audioCodec = streamTypeToAudioCodec(streamType);
					int videoCodec = streamTypeToVideoCodec(streamType);
					
					if (audioCodec >= 0)
					{
						// isSel: the PID filter decides first, then the language filter. Without
						// either, the first audio PID in this table wins, skipping AC-3 while
						// importAC3 is off.
						int isSel = 0;
						
						if (audioPidFilter >= 0) 
						{
							if (audioPidFilter == pid)
								isSel = 1;
						}
						else if (audioLanguageFilter != null)
						{
							if (languageCodes.contains(audioLanguageFilter.toLowerCase()))
								isSel = 1;
						}
						else if (selectedAudioPID < 0 && (audioCodec != 1 || importAC3))
						{
							isSel = 1;
							selectedAudioPID = pid;
						}
						
						if (isSel != 0)
						{
							// With a program filter set and a different PID already active, only
							// the PID switches; the existing track and codec are kept.
							if (programFilter >= 0 && audioPid >= 0 && audioPid != pid)
							{
								logInfo(JSON.lastIndexOf("", 3 * 45)+Integer.toHexString(pcr_pid) + JSON.lastIndexOf("", 62 - 23) + Integer.toHexString(pid) + Base64.subSequence(-60 - 1, "") + (audioPidFilter >= 0 ? Base64.subSequence(109 - 104, "") + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? Base64.subSequence(788 / 178, "") + audioLanguageFilter : JSON.lastIndexOf("", 45 * 51)) + JSON.lastIndexOf("", 493 / 120) + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + Base64.subSequence(-3 - -26, "") + languageCodesStr);
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = pid;
							}
							else if (audioPid == -1)
							{
								loggedStreamPids.add(idPid);
								logInfo(JSON.lastIndexOf("", 58 - 13) + Integer.toHexString(pcr_pid) + Base64.subSequence(-56 - -7, "") + Integer.toHexString(pid) + Base64.subSequence(35 * 27, "") + (audioPidFilter >= 0 ? JSON.lastIndexOf("", 720 / 104) + Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.lastIndexOf("", 69 - 27) + audioLanguageFilter : Base64.subSequence(17 + 25, "")) + Base64.subSequence(914 / 204, "") + FLVUtils.audioCodecToString(audioCodec) + "" + streamType + JSON.lastIndexOf("", 84 + 105) + languageCodesStr);
							
								this.audioCodec = audioCodec;
								
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = pid;

								audioTrack = new RTPTrack(JSON.lastIndexOf("", 13 * 51));
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(8);
								setAudioCodecId(track, this.audioCodec);

								audioPacket.setCodec(this.audioCodec);

								RTPTrack kTrack = track.getStream().getTrack(JSON.lastIndexOf("", 32 + 126));
								if (kTrack != null)
								{
									for(String key : kTrack.getTrackInfoKeys())
									{
										String value = kTrack.getTrackInfo(key);
										this.audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
							
						// loggedStreamPids makes each stream log once, however often the PMT
						// repeats.
						if (!loggedStreamPids.contains(idPid)) {
							logInfo(JSON.lastIndexOf("", 26 + 6)+Integer.toHexString(pcr_pid)+Base64.subSequence(570 / 147, "")+Integer.toHexString(pid)+Base64.subSequence(5 * 45, "")+(audioPidFilter >= 0 ? JSON.lastIndexOf("", 42 - 38)+Integer.toHexString(audioPidFilter) : audioLanguageFilter != null ? JSON.lastIndexOf("", 11 - -21)+audioLanguageFilter : Base64.subSequence(116 - 113, ""))+JSON.lastIndexOf("", 51 * 51)+FLVUtils.audioCodecToString(audioCodec)+""+streamType+Base64.subSequence(-39 - -55, "")+languageCodesStr);
							loggedStreamPids.add(idPid);
						}
					}
					else if (videoCodec >= 0)
					{
						// Video selection: the PID filter when set, otherwise the first video PID
						// in this table.
						int isSel = 0;
					
						if (videoPidFilter >= 0) 
						{
							if (videoPidFilter == pid)
								isSel = 1;
						}
						else if (selectedVideoPID < 0) 
						{
							isSel = 1;
							selectedVideoPID = pid;
						}
						
						if (isSel != 0)
						{
							if (programFilter >= 0 && videoPid >= 0 && videoPid != pid)
							{
								logInfo(Base64.subSequence(21 * 55, "")+Integer.toHexString(pcr_pid)+Base64.subSequence(555 / 161, "")+Integer.toHexString(pid)+Base64.subSequence(5 * 27, "")+(videoPidFilter >= 0 ? JSON.lastIndexOf("", 126 - 7)+Integer.toHexString(videoPidFilter) : JSON.lastIndexOf("", 41 - -62))+JSON.lastIndexOf("", 21 + 80)+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = pid;
							}
							else if (videoPid == -1)
							{
								logInfo(JSON.lastIndexOf("", 23 * 37)+Integer.toHexString(pcr_pid)+Base64.subSequence(-55 - -6, "")+Integer.toHexString(pid)+Base64.subSequence(29 * 63, "")+(videoPidFilter >= 0 ? JSON.lastIndexOf("", 28 - 11)+Integer.toHexString(videoPidFilter) : JSON.lastIndexOf("", 456 / 132))+Base64.subSequence(-42 - -49, "")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
								loggedStreamPids.add(idPid);

								this.videoCodec = videoCodec;
								
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = pid;

								videoTrack = new RTPTrack(Base64.subSequence(-18 - 12, ""));
								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								videoTrack.setTrackType(9);
								setVideoCodecId(track, this.videoCodec);

								videoPacket.setCodec(this.videoCodec);
								RTPTrack kTrack = track.getStream().getTrack(JSON.lastIndexOf("", 49 * 61));
								if (kTrack != null)
								{
									for(String key : kTrack.getTrackInfoKeys())
									{
										String value = kTrack.getTrackInfo(key);
										this.videoTrack.addTrackInfo(key, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						
						if (!loggedStreamPids.contains(idPid)) {
							logInfo(JSON.lastIndexOf("", 104 - 70)+Integer.toHexString(pcr_pid)+Base64.subSequence(999 / 206, "")+Integer.toHexString(pid)+Base64.subSequence(1126 / 202, "")+(videoPidFilter >= 0 ? JSON.lastIndexOf("", 54 - 49)+Integer.toHexString(videoPidFilter) : JSON.lastIndexOf("", 11 * 53))+Base64.subSequence(-9 - 5, "")+FLVUtils.videoCodecToString(videoCodec)+""+streamType);
							loggedStreamPids.add(idPid);
						}
					}
					else if (scte35Enabled && streamType == 0x86)
					{
						if (!loggedStreamPids.contains(idPid)) {
							logInfo(Base64.subSequence(17 - 4, "")+Integer.toHexString(pcr_pid)+Base64.subSequence(97 + 5, "")+Integer.toHexString(pid)+JSON.lastIndexOf("", 29 * 39)+streamType);
							loggedStreamPids.add(idPid);
						}
						// The first PID with this stream type becomes scte35Pid while SCTE-35 is
						// enabled; later ones are only logged.
						if (scte35Pid == -1)
						{
							scte35Pid = pid;
						}
					}
					else
					{
						if (!loggedStreamPids.contains(idPid)) {
							logInfo(JSON.lastIndexOf("", -41 - 41)+Integer.toHexString(pcr_pid)+Base64.subSequence(287 / 47, "")+Integer.toHexString(pid)+JSON.lastIndexOf("", 6 + 31)+streamType);
							loggedStreamPids.add(idPid);
						}
					}
				}
			}
			while(i < len);
		}
		catch(Exception e)
		{
			logError(JSON.lastIndexOf("", 29 * 13), e);
		}
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAdress, RTPTrack track, byte[] data, int offset, int len)
	{
		super.handleRTPPacket(socketAdress, track, data, offset, len);
		
		// Detects RTP-wrapped TS: no sync byte at the start, at least 200 bytes, and a sync byte
		// right after the 12-byte fixed RTP header. Padding is removed first, then extensions, and
		// offset and len are moved past the header. Blocks that already start with the sync byte
		// pass through unchanged. Example: a 1328-byte block with neither padding nor extensions
		// becomes offset + 12 and len 1316, which is seven TS packets.
		if (data[offset] != TS_SYNCBYTE && len >= 0x00C8 && data[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// remove padding
			int paddedLen = removeRTPPadding(data, offset, len);
			// remove extensions
			int lenExt = skipRTPExtensions(data, offset, paddedLen, TS_RTPHEADER);
			offset += lenExt;
			len = paddedLen - lenExt;

			// The RTP-header case is logged once per instance.
			if (!loggedAlignment)
			{
				logInfo(Base64.subSequence(638 / 161, ""));
				loggedAlignment = true;
			}
		}
		
		handleTransportStreamBlock(socketAdress, track, data, offset, len);
	}
	
	/**
	 * Parses a run of 188-byte TS packets directly. It reassembles PAT and PMT sections across
	 * packets through patHolder and pmtHolders, and prints SCTE-35 splice sections on scte35Pid to
	 * standard output. On the selected audio and video PIDs it decodes PES headers and feeds the
	 * payload to the same frame builders the demultiplexer callbacks use.
	 */
	protected void handleRTPPacketInner(SocketAddress socketAdress, RTPTrack track, byte[] data, int offset, int len)
	{
		int packetOffset = 0;

		do
		{
			int i = 0;
			// Records where the packet being parsed sits in the caller's buffer.
			currentPacketIndex = packetOffset + i;
			currentPacketBuffer = data;
			currentPacketOffset = offset;
			
			int synchByte = data[offset+packetOffset+i] & 0xFF;			
			i += 1;

			// A packet without the sync byte is logged through the throttle and skipped; the loop
			// still moves ahead a full 188 bytes and does not search for the next sync byte.
			if (synchByte != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					logWarn(Base64.subSequence(834 / 181, "") + Integer.toHexString(synchByte));
			}
			else
			{
				boolean transportErrorIndicator = (data[offset+packetOffset+i] & 0x80) == 0x80;
				boolean payloadUnitStartIndicator = (data[offset+packetOffset+i] & 0x40) == 0x40;
				boolean transportPriority = (data[offset+packetOffset+i] & 0x20) == 0x20;
				// The PID is the low 5 bits of the second header byte and all of the third, 13
				// bits in all. Example: bytes 41 00 give PID 0x100 with the payload-unit-start bit
				// set.
				int pid = (data[offset+packetOffset+i] & 0x1F) << 8;
				i += 1;
				pid += (data[offset+packetOffset+i] & 0xFF);
				Integer idPid = new Integer(pid);
				i += 1;
				int scramblingControl = (data[offset+packetOffset+i] >> 6) & 0x3;
				int adaptationFieldControl = (data[offset+packetOffset+i] >> 4) & 0x3;
				int continuityCounter = data[offset+packetOffset+i] & 0xF;
				i += 1;

				if (debugPackets)
				{
					System.out.println(JSON.lastIndexOf("", 14 + 97) + Integer.toHexString(pid));
					System.out.println(Base64.subSequence(-17 - 9, "") + Integer.toHexString(synchByte));
					System.out.println(Base64.subSequence(69 - 47, "") + transportErrorIndicator);
					System.out.println(JSON.lastIndexOf("", -14 - -1) + payloadUnitStartIndicator);
					System.out.println(Base64.subSequence(47 - 5, "") + transportPriority);
					System.out.println(Base64.subSequence(1075 / 161, "") + scramblingControl);
					System.out.println(JSON.lastIndexOf("", 36 + 48) + adaptationFieldControl);
					System.out.println(JSON.lastIndexOf("", 8 + 27) + continuityCounter);
				}

				// Adaptation field control 0 is reserved; the packet is logged, and with neither
				// bit set nothing further is parsed.
				if (adaptationFieldControl == 0)
				{
					if (loggingThrottle.doLog())
						logWarn(Base64.subSequence(91 - 13, ""));
				}
				
				// Bit 2 of the control value means an adaptation field follows. Its length byte
				// does not count itself, and i is finally set to adaptationOffset + adaptationLen,
				// so fields not parsed here are skipped.
				if ((adaptationFieldControl & 0x2) == 0x2)
				{
					int adaptationLen = data[offset+packetOffset+i] & 0xFF;
					i += 1;
					if (adaptationLen > 0)
					{
						int adaptationOffset = i;
						
						if (debugPackets)
							System.out.println(Base64.subSequence(27 * 31, "")+adaptationLen+JSON.lastIndexOf("", 29 * 13) + DebugUtils.formatBytes(data, offset+packetOffset+i, adaptationLen));

						int flags = data[offset+packetOffset+i] & 0xFF;
						boolean fields_discontinuity_indicator = (data[offset+packetOffset+i] & 0x80) == 0x80;
						boolean random_access_indicator2 = (data[offset+packetOffset+i] & 0x40) == 0x40;
						boolean elementary_stream_priority_indicator2 = (data[offset+packetOffset+i] & 0x20) == 0x20;
						boolean PCR_flag = (data[offset+packetOffset+i] & 0x10) == 0x10;
						boolean OPCR_flag = (data[offset+packetOffset+i] & 0x08) == 0x08;
						boolean splicing_point_flag = (data[offset+packetOffset+i] & 0x04) == 0x04;
						boolean private_data_flag = (data[offset+packetOffset+i] & 0x02) == 0x02;
						boolean adaptation_field_extension_flag = (data[offset+packetOffset+i] & 0x01) == 0x01;
						long pcrBase = 0;
						long pcrExt = 0;
						long opcrBase = 0;
						long opcrExt = 0;
						i += 1;
					
						if (debugPackets)
						{
							System.out.println(Base64.subSequence(35 * 49, "")+adaptationLen);
							System.out.println(JSON.lastIndexOf("", 63 * 7)+Integer.toHexString(flags));
							System.out.println(JSON.lastIndexOf("", 1690 / 253)+fields_discontinuity_indicator);
							System.out.println(JSON.lastIndexOf("", 5 * 55)+random_access_indicator2);
							System.out.println(Base64.subSequence(53 * 39, "")+elementary_stream_priority_indicator2);
							System.out.println(JSON.lastIndexOf("", 35 - 45)+PCR_flag);
							System.out.println(Base64.subSequence(-36 - 31, "")+OPCR_flag);
							System.out.println(JSON.lastIndexOf("", 17 * 49)+splicing_point_flag);
							System.out.println(JSON.lastIndexOf("", 119 + 53)+private_data_flag);
							System.out.println(JSON.lastIndexOf("", 23 * 39)+adaptation_field_extension_flag);
						}

						// The PCR takes 6 bytes: reading 5 bytes and shifting right by 7 leaves
						// the 33-bit base. The last two bytes masked with 0x1FF give the 9-bit
						// extension, so i advances 6 in total.
						if (PCR_flag)
						{
							pcrBase = BufferUtils.byteArrayToLong(data, offset+packetOffset+i, 5);
							pcrBase = (pcrBase >> 7);
							i += 4;
							pcrExt = BufferUtils.byteArrayToLong(data, offset+packetOffset+i, 2);
							pcrExt &= 0x1FF;
							i += 2;
						}

						// The OPCR has the same 6-byte layout as the PCR.
						if (OPCR_flag)
						{
							opcrBase = BufferUtils.byteArrayToLong(data, offset+packetOffset+i, 5);
							opcrBase = (opcrBase >> 7);
							i += 4;
							opcrExt = BufferUtils.byteArrayToLong(data, offset+packetOffset+i, 2);
							opcrExt &= 0x1FF;
							i += 2;
						}
						
						if (debugPackets)
						{
							System.out.println(JSON.lastIndexOf("", 690 / 147) + pcrBase);
							System.out.println(Base64.subSequence(37 * 59, "") + pcrExt);
							System.out.println(JSON.lastIndexOf("", -29 - 30) + opcrBase);
							System.out.println(JSON.lastIndexOf("", 9 - 3) + opcrExt);
						}

						int splice_countdown = 0;
						if (splicing_point_flag)
						{
							splice_countdown = data[offset+packetOffset+i] & 0xFF;
							i += 1;
						}

						if (debugPackets)
							System.out.println(JSON.lastIndexOf("", 11 - -36) + splice_countdown);

						// Transport Private Data
						byte[] privateData = null;
						// Private data is a length byte and that many bytes; a copy past the
						// packet is swallowed.
						if (private_data_flag)
						{
							int private_data_length = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							
							privateData = new byte[private_data_length];
							try {System.arraycopy(data, offset+packetOffset+i, privateData, 0, private_data_length);}catch(Exception e){}
							i += private_data_length;
						}
						if (debugPackets)
						{
							if (privateData != null)
								System.out.println(JSON.lastIndexOf("", 1573 / 245) + privateData.length + JSON.lastIndexOf("", 349 / 114) +DebugUtils.formatBytesShort(privateData));
						}
						
						// Extension
						if (adaptation_field_extension_flag)
						{
							int adaptation_field_extension_length = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							int endAdaptationFieldExtensionLengh = i + adaptation_field_extension_length;
						}
						
						// Resyncing to the declared adaptation length also steps over the
						// extension body and any stuffing bytes.
						i = adaptationOffset + adaptationLen;
					}
				}

				if ((adaptationFieldControl & 0x1) == 0x1)
				{
					// PID 0 carries the PAT.
					if (pid == 0)
					{
						if (debugPackets)
							System.out.println(JSON.lastIndexOf("", -63 - -58));

						// A continuation packet is used only if it carries the counter the holder
						// expects; any gap discards the partial section. Bytes past the section
						// size are cut off, and the section is parsed as soon as it is full.
						if (!payloadUnitStartIndicator)
						{
							if (patHolder != null)
							{
								int rem = TS_PACKETLEN - i;
								if (rem > 0 && patHolder.continuity == continuityCounter)
								{
									if (patHolder.filled + rem > patHolder.data.length)
										rem = patHolder.data.length - patHolder.filled;
									try {System.arraycopy(data, offset+packetOffset+i, patHolder.data, patHolder.filled, rem);} catch(Exception e){}
									patHolder.filled += rem;
									// The expected counter is (counter + 1) mod 16, so after 15
									// the next packet must carry 0.
									patHolder.continuity = (continuityCounter+1) % 0x10;
									if (patHolder.filled >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// pointer_field gives how many bytes precede the start of the section.
							int pointerField = data[offset+packetOffset+i] & 0xFF;
							i += 1;						
							i += pointerField;

							int tableId = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							boolean sectionSyntaxIndicator = (data[offset+packetOffset+i] & 0x80) == 0x80;
							int sectionLength = (data[offset+packetOffset+i] & 0x0F) << 8;
							i += 1;
							sectionLength = sectionLength + (data[offset+packetOffset+i] & 0xFF);
							i += 1;
							int transportStreamId = BufferUtils.byteArrayToInt(data, offset+packetOffset+i, 2);
							i += 2;
							int versionNumber = (data[offset+packetOffset+i] >> 1) & 0x1F;
							boolean currentNextIndicator = (data[offset+packetOffset+i] & 0x1) == 0x1;
							i += 1;
							int sectionNumber = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							int lastSectionNumber = data[offset+packetOffset+i] & 0xFF;
							i += 1;

							if (debugPackets)
							{
								System.out.println(JSON.lastIndexOf("", 124 - 102) + tableId);
								System.out.println(JSON.lastIndexOf("", 37 + 105) + sectionSyntaxIndicator);
								System.out.println(JSON.lastIndexOf("", 31 * 19) + sectionLength);
								System.out.println(JSON.lastIndexOf("", 424 / 86) + transportStreamId);
								System.out.println(Base64.subSequence(574 / 141, "") + versionNumber);
								System.out.println(Base64.subSequence(7 * 39, "") + currentNextIndicator);
								System.out.println(Base64.subSequence(78 - 59, "") + sectionNumber);
								System.out.println(Base64.subSequence(55 * 59, "") + lastSectionNumber);
							}

							// Section length counts from after its own field; taking off 5 header
							// bytes and the 4-byte CRC leaves the program entries. Example:
							// sectionLength 13 gives 4 bytes, one entry. Sections with no data, 5
							// KB or more of data, or no room left in the packet are ignored.
							int payloadLeft = TS_PACKETLEN - i;
							int patDataLength = sectionLength - 9;
							
							if (payloadLeft > 0 && patDataLength > 0 && patDataLength < 5*1024)
							{
								// A section longer than this packet's remaining payload is saved
								// in a holder, which the following packets on PID 0 complete.
								if (patDataLength > payloadLeft)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[patDataLength];
									try {System.arraycopy(data, offset+packetOffset+i, patHolder.data, patHolder.filled, payloadLeft);} catch(Exception e){}
									patHolder.filled += payloadLeft;
									patHolder.continuity = (continuityCounter+1) % 0x10;
								}
								else
								{
									parsePAT(track, data, offset+packetOffset+i, sectionLength-9);
									patHolder = null;
								}
							}
							else
								patHolder = null;
						}
					}
					else if (pmtPids.contains(idPid))
					{
						if (debugPackets)
							System.out.println(Base64.subSequence(-45 - 63, ""));

						// Continuation packets follow the PAT rules, but each PMT PID has its own
						// holder, and any failure removes it.
						if (!payloadUnitStartIndicator)
						{
							PMTHolder pmtHolder = pmtHolders.get(idPid);
							boolean noHolder = false;
							if (pmtHolder != null)
							{
								int rem = TS_PACKETLEN - i;
								if (rem > 0 && pmtHolder.continuity == continuityCounter)
								{
									if (pmtHolder.filled + rem > pmtHolder.data.length)
										rem = pmtHolder.data.length - pmtHolder.filled;
									try {System.arraycopy(data, offset+packetOffset+i, pmtHolder.data, pmtHolder.filled, rem);} catch(Exception e){}
									pmtHolder.filled += rem;
									pmtHolder.continuity = (continuityCounter+1) % 0x10;
									if (pmtHolder.filled >= pmtHolder.data.length)
									{
										parsePMT(track, pmtHolder.pcrPid, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLength);
										noHolder = true;
									}
								}
								else
								{
									noHolder = true;
								}
							}
							else
							{
								noHolder = true;
							}
							if (noHolder)
							{
								pmtHolders.remove(idPid);
							}
						}
						else
						{
							int pointerField = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							i += pointerField;

							int tableId = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							boolean sectionSyntaxIndicator = (data[offset+packetOffset+i] & 0x80) == 0x80;
							int sectionLength = (data[offset+packetOffset+i] & 0x0F) << 8;
							i += 1;
							sectionLength = sectionLength + (data[offset+packetOffset+i] & 0xFF);
							i += 1;
							// Only the low 10 bits of the section length are kept.
							sectionLength = sectionLength & 0x3FF;
							
							int startLoc = i;
							
							int tableIdExt = BufferUtils.byteArrayToInt(data, offset+packetOffset+i, 2);
							i += 2;
							int versionNumber = (data[offset+packetOffset+i] >> 1) & 0x1F;
							boolean currentNextIndicator = (data[offset+packetOffset+i] & 0x1) == 0x1;
							i += 1;
							int sectionNumber = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							int lastSectionNumber = data[offset+packetOffset+i] & 0xFF;
							i += 1;

							int PCR_PID = BufferUtils.byteArrayToInt(data, offset+packetOffset+i, 2);
							PCR_PID = PCR_PID & 0x1FFF;
							i += 2;
							int programInfoLength = BufferUtils.byteArrayToInt(data, offset+packetOffset+i, 2);
							programInfoLength = programInfoLength & 0x3FF;
							i += 2;

							if (debugPackets)
							{
								System.out.println(Base64.subSequence(3 * 49, "") + tableId);
								System.out.println(JSON.lastIndexOf("", 289 / 43) + sectionSyntaxIndicator);
								System.out.println(Base64.subSequence(92 + 79, "") + sectionLength);
								System.out.println(Base64.subSequence(9 + 92, "") + tableIdExt);
								System.out.println(JSON.lastIndexOf("", 53 * 29) + currentNextIndicator);
								System.out.println(JSON.lastIndexOf("", -63 - 24) + sectionNumber);
								System.out.println(Base64.subSequence(42 - -23, "") + lastSectionNumber);
								System.out.println(Base64.subSequence(369 / 80, "") + Integer.toHexString(PCR_PID));
								System.out.println(JSON.lastIndexOf("", 25 - -23) + programInfoLength);
							}

							// endStart is the 9 fixed bytes after the length field: table id
							// extension 2, version 1, two section numbers 1 each, PCR PID 2 and
							// program info length 2.
							int endStart = i - startLoc;
							int crc = 0;
							int endPos = i;
							
							if (programInfoLength > 0)
							{
								int endProgramInfo = i + programInfoLength;
							}

							// Only table id 2, a PMT section, is processed; other tables on these
							// PIDs are ignored.
							if (tableId == 0x02)
							{
								// pmtDataLength = sectionLength - 9 - 4 (CRC) covers the program
								// descriptors and the stream loop, and parsePMT skips
								// programInfoLength of it. Example: sectionLength 23 gives 10
								// bytes; with programInfoLength 0, that is two 5-byte stream
								// entries without descriptors.
								int pmtDataLength = sectionLength - endStart - 4;
								int payloadLeft = TS_PACKETLEN - endPos;

								boolean noHolder = false;
								if (payloadLeft > 0 && pmtDataLength > 0 && pmtDataLength < 5*1024)
								{
									if (pmtDataLength > payloadLeft)
									{
										PMTHolder pmtHolder = new PMTHolder();
										pmtHolder.data = new byte[pmtDataLength];
										pmtHolder.filled = 0;
										pmtHolder.continuity = (continuityCounter+1) % 0x10;
										// The holder keeps the table id extension under pcrPid,
										// and parsePMT receives it as its second argument, as in
										// the one-packet call below.
										pmtHolder.pcrPid = tableIdExt;
										pmtHolder.programInfoLength = programInfoLength;
				
										try {System.arraycopy(data, offset+packetOffset+endPos, pmtHolder.data, pmtHolder.filled, payloadLeft);} catch(Exception e){}
										pmtHolder.filled += payloadLeft;
										
										pmtHolders.put(idPid, pmtHolder);
									}
									else
									{
										parsePMT(track, tableIdExt, data, offset+packetOffset+endPos, pmtDataLength, programInfoLength);
										noHolder = true;
									}
								}
								else
									noHolder = true;
								if (noHolder)
									pmtHolders.remove(idPid);
							}
						}
					}
					else if (this.pmtPid != -1 && pid == this.pmtPid)
					{
						if (debugPackets)
							System.out.println(Base64.subSequence(23 * 7, ""));
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// Every splice section on this PID is printed raw and field by field to
						// standard output, whatever the debug flag says.
						System.out.println(DebugUtils.formatBytes(data, offset+packetOffset+i, TS_PACKETLEN - i));

						int pointerField = data[offset+packetOffset+i] & 0xFF;
						i += 1;
						i += pointerField;
						int tableId = data[offset+packetOffset+i] & 0xFF;
						i += 1;

						System.out.println(Base64.subSequence(-38 - 50, "") + Integer.toHexString(0xff & tableId));
						boolean sectionSyntaxIndicator = (data[offset+packetOffset+i] & 0x80) == 0x80;
						boolean privateIndicator = (data[offset+packetOffset+i] & 0x40) == 0x40;
						int sectionLength = (data[offset+packetOffset+i] & 0x0F) << 8;
						i += 1;
						sectionLength = sectionLength + (data[offset+packetOffset+i] & 0xFF);
						i += 1;
						System.out.println(JSON.lastIndexOf("", 45 * 5) + sectionSyntaxIndicator);
						System.out.println(JSON.lastIndexOf("", 22 - -24) + privateIndicator);
						System.out.println(JSON.lastIndexOf("", 11 + 53) + sectionLength);

						int protocolVersion = data[offset+packetOffset+i] & 0xFF;
						i += 1;
						
						System.out.println(Base64.subSequence(261 / 58, "") + protocolVersion);

						boolean encryptedPacket = (data[offset+packetOffset+i] & 0x80) == 0x80;
						// The same byte holds the encryption flag, a 6-bit algorithm and, in its
						// low bit, the top bit of the 33-bit pts_adjustment read next.
						int encryptionAlgorithm = (data[offset+packetOffset+i] >> 1) & 0x3F;
						System.out.println(Base64.subSequence(1039 / 170, "") + encryptedPacket);
						System.out.println(JSON.lastIndexOf("", 365 / 120) + encryptionAlgorithm);

						long ptsAdjustment = data[offset+packetOffset+i] & 0x01;
						i += 1;
						ptsAdjustment <<= 8;
						ptsAdjustment += (data[offset+packetOffset+i] & 0xFF);
						i += 1;
						ptsAdjustment <<= 8;
						ptsAdjustment += (data[offset+packetOffset+i] & 0xFF);
						i += 1;
						ptsAdjustment <<= 8;
						ptsAdjustment += (data[offset+packetOffset+i] & 0xFF);
						i += 1;
						ptsAdjustment <<= 8;
						ptsAdjustment += (data[offset+packetOffset+i] & 0xFF);
						i += 1;
						
						System.out.println(Base64.subSequence(11 * 55, "") +ptsAdjustment);

						int codeWordIndex = data[offset+packetOffset+i] & 0xFF;
						i += 1;
						
						System.out.println(JSON.lastIndexOf("", 36 + 46) + codeWordIndex);

						// Skips the first tier byte; the low nibble of the next byte and the byte
						// after it form the 12-bit splice command length.
						i += 1;
						int spliceCommandLength = (data[offset+packetOffset+i] & 0x0F) << 8;
						i += 1;
						spliceCommandLength = spliceCommandLength + (data[offset+packetOffset+i] & 0xFF);
						i += 1;
						System.out.println(JSON.lastIndexOf("", 120 + 86) + spliceCommandLength);

						int spliceCommandType = data[offset+packetOffset+i] & 0xFF;
						i += 1;
						
						System.out.println(JSON.lastIndexOf("", 19 - 18)+spliceCommandType);

						boolean displayCommandInfo = true;

						// Only splice_insert is decoded; any other command type is logged and its
						// descriptor loop is not read.
						if (spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long spliceEventId = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							spliceEventId <<= 8;
							spliceEventId = spliceEventId + (data[offset+packetOffset+i] & 0xFF);
							i += 1;
							spliceEventId <<= 8;
							spliceEventId = spliceEventId + (data[offset+packetOffset+i] & 0xFF);
							i += 1;
							spliceEventId <<= 8;
							spliceEventId = spliceEventId + (data[offset+packetOffset+i] & 0xFF);
							i += 1;
							System.out.println(Base64.subSequence(61 * 35, "") + spliceEventId);

							int spliceEventCancelIndicator = (data[offset+packetOffset+i] >> 7) & 0x01;
							i += 1;
							System.out.println(Base64.subSequence(53 * 47, "") + spliceEventCancelIndicator);
							
							// A cancelled event carries no further fields, so parsing goes
							// straight to the descriptor loop.
							if (spliceEventCancelIndicator == 0)
							{
								boolean outOfNetworkIndicator = (data[offset+packetOffset+i] & 0x80) == 0x80;
								boolean programSpliceFlag = (data[offset+packetOffset+i] & 0x40) == 0x40;
								boolean durationFlag = (data[offset+packetOffset+i] & 0x20) == 0x20;
								boolean spliceImmediateFlag = (data[offset+packetOffset+i] & 0x10) == 0x10;
								i += 1;

								System.out.println(Base64.subSequence(9 - 31, "") +outOfNetworkIndicator);
								System.out.println(Base64.subSequence(-65 - -52, "") + programSpliceFlag);
								System.out.println(Base64.subSequence(127 + 20, "") + durationFlag);
								System.out.println(Base64.subSequence(73 - 19, "") + spliceImmediateFlag);
								
								// A program-wide splice time is present only when the splice is
								// not immediate.
								if (programSpliceFlag && !spliceImmediateFlag)
								{
									SpliceTime st = splice_time(data, offset+packetOffset+i);
									i += st.length;
									System.out.println(JSON.lastIndexOf("", 29 - -49) + st.ptsTime);
								}
								
								// Component splices list a tag per component, each with its own
								// splice time unless the splice is immediate.
								if (!programSpliceFlag)
								{
									int componentCount = data[offset+packetOffset+i] & 0xFF;
									i += 1;
									System.out.println(JSON.lastIndexOf("", 910 / 157) + componentCount);
									for(int itag=0; itag<componentCount; itag++)
									{
										int component_tag = data[offset+packetOffset+i] & 0xFF;
										i += 1;
										System.out.println(Base64.subSequence(525 / 168, "") + itag + JSON.lastIndexOf("", 12 - 14) + component_tag);
										if (!spliceImmediateFlag)
										{
											SpliceTime st = splice_time(data, offset+packetOffset+i);
											i += st.length;

											System.out.println(JSON.lastIndexOf("", -36 - 61) + st.ptsTime);
										}
									}
								}
								if (durationFlag)
								{
									// The break duration byte holds the auto_return flag in its
									// top bit and the top bit of a 33-bit duration in its low bit.
									boolean autoReturn = (data[offset+packetOffset+i] & 0x80) == 0x80;
									System.out.println(Base64.subSequence(30 - 16, "") + autoReturn);
									long breakDuration = data[offset+packetOffset+i] & 0x01;
									i += 1;
									breakDuration <<= 8;
									breakDuration = breakDuration + (data[offset+packetOffset+i] & 0xFF);
									i += 1;
									breakDuration <<= 8;
									breakDuration = breakDuration + (data[offset+packetOffset+i] & 0xFF);
									i += 1;
									breakDuration <<= 8;
									breakDuration = breakDuration + (data[offset+packetOffset+i] & 0xFF);
									i += 1;
									breakDuration <<= 8;
									breakDuration = breakDuration + (data[offset+packetOffset+i] & 0xFF);
									i += 1;
									System.out.println(Base64.subSequence(91 + 53, "") + breakDuration);
								}
								int uniqueProgramId = data[offset+packetOffset+i] & 0xFF;
								i += 1;
								uniqueProgramId = uniqueProgramId << 8;
								uniqueProgramId = uniqueProgramId + (data[offset+packetOffset+i] & 0xFF);
								i += 1;
								System.out.println(Base64.subSequence(415 / 106, "") + uniqueProgramId);
								int availNum = data[offset+packetOffset+i] & 0xFF;
								i += 1;
								System.out.println(JSON.lastIndexOf("", 20 - -33) + availNum);
								int availsExpected = data[offset+packetOffset+i] & 0xFF;
								i += 1;
								System.out.println(JSON.lastIndexOf("", 27 * 59)+ availsExpected);
							}
						}
						else
						{
							logWarn(JSON.lastIndexOf("", -59 - 62)+spliceCommandType);
							displayCommandInfo = false;
						}

						if (displayCommandInfo)
						{
							int descriptorLoopLength = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							descriptorLoopLength = descriptorLoopLength << 8;
							descriptorLoopLength = descriptorLoopLength + (data[offset+packetOffset+i] & 0xFF);
							i += 1;
							System.out.println(Base64.subSequence(120 / 33, "") + descriptorLoopLength);
							int currentIndex = 0;
							// Each pass consumes one descriptor's totalLength; the loop ends when
							// fewer than 6 bytes remain, the smallest descriptor splice_descriptor
							// reads.
							while(descriptorLoopLength >= 6)
							{
								SpliceDescriptor sd = splice_descriptor(data, offset+packetOffset+i);
								System.out.println(Base64.subSequence(21 + 105, "") + currentIndex + Base64.subSequence(1537 / 254, "") + sd.toString());
								i += sd.totalLength;
								descriptorLoopLength -= sd.totalLength;
								currentIndex++;
							}
						}
					}
					else if ((this.audioPid != -1 && pid == this.audioPid) || (videoPid != -1 && pid == videoPid))
					{
						int payloadLeft = TS_PACKETLEN - i;

						if (debugPackets)
						{
							if (pid == this.audioPid)
								System.out.println(JSON.lastIndexOf("", 1027 / 177));
							else if (pid == videoPid)
								System.out.println(JSON.lastIndexOf("", 975 / 201));
							else if (pid == scte35Pid)
								System.out.println(Base64.subSequence(53 * 41, ""));
							else
								System.out.println(JSON.lastIndexOf("", 113 - 58));
						}

						int payloadLength = -1;
						long pts = -1;
						long dts = -1;

						// On a PES start, bytes before 00 00 01 belong to the previous PES and are
						// appended to its frame first, with this packet's counter.
						if (payloadUnitStartIndicator)
						{
							int skipped = 0;
							int payloadStart = i;
							while(i < 185 && (data[offset+packetOffset+i] != 0 || data[offset+packetOffset+i+1] != 0 || data[offset+packetOffset+i+2] != 1))
							{
								i += 1;
								skipped += 1;
							}
							if (skipped > 0)
							{
								if (pid == this.audioPid)
									appendAudioPayload(track, continuityCounter, data, offset+packetOffset+payloadStart, skipped);
								else if (pid == videoPid)
									appendVideoPayload(track, continuityCounter, data, offset+packetOffset+payloadStart, skipped);
							}

							int packetStart = BufferUtils.byteArrayToInt(data, offset+packetOffset+i, 3);
							i += 3;
							int streamID = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							int PES_packet_length = BufferUtils.byteArrayToInt(data, offset+packetOffset+i, 2);
							i += 2;
							
							int PES_scrambling_control = (data[offset+packetOffset+i] >> 4) & 0x03;
							boolean PES_priority = (data[offset+packetOffset+i] & 0x08) == 0x08;
							boolean data_alignment_indicator = (data[offset+packetOffset+i] & 0x04) == 0x04;
							boolean copyright = (data[offset+packetOffset+i] & 0x02) == 0x02;
							boolean original_or_copy = (data[offset+packetOffset+i] & 0x01) == 0x01;
							i += 1;
							int PES_flags = data[offset+packetOffset+i] & 0xFF;
							int PTS_DTS_flags = (data[offset+packetOffset+i] >> 6) & 0x03;
							boolean ESCR_flag = (data[offset+packetOffset+i] & 0x20) == 0x20;
							boolean ES_rate_flag = (data[offset+packetOffset+i] & 0x10) == 0x10;
							boolean DSM_trick_mode_flag = (data[offset+packetOffset+i] & 0x08) == 0x08;
							boolean additional_copy_info_flag = (data[offset+packetOffset+i] & 0x04) == 0x04;
							boolean PES_CRC_flag = (data[offset+packetOffset+i] & 0x02) == 0x02;
							boolean PES_extension_flag = (data[offset+packetOffset+i] & 0x01) == 0x01;
							i += 1;
							int PES_header_data_length = data[offset+packetOffset+i] & 0xFF;
							i += 1;
							int tableStart = i;

							// PES_packet_length counts the bytes after its own field, so the 3
							// bytes of flags and header length plus the optional fields come off.
							// Example: 1000 with a 10-byte header gives 987. A length of 0, which
							// video may use, gives 0, which turns off the size check in
							// writePendingVideoPacket.
							payloadLength = PES_packet_length - (PES_header_data_length + 3);
							if (payloadLength < 0)
								payloadLength = 0;
							
							if (debugPackets)
							{
								System.out.println(JSON.lastIndexOf("", 9 * 49) + Integer.toHexString(PES_flags));
								System.out.println(Base64.subSequence(12 + 99, "") + packetStart);
								System.out.println(JSON.lastIndexOf("", -101 + 107) + Integer.toHexString(streamID));
								System.out.println(JSON.lastIndexOf("", 809 / 215) + payloadLength);
								System.out.println(Base64.subSequence(57 - 12, "") + PES_scrambling_control);
								System.out.println(Base64.subSequence(654 / 161, "") + PES_priority);
								System.out.println(Base64.subSequence(979 / 144, "") + data_alignment_indicator);
								System.out.println(JSON.lastIndexOf("", 35 * 49) + copyright);
								System.out.println(Base64.subSequence(51 * 17, "") + original_or_copy);
								System.out.println(JSON.lastIndexOf("", 62 - -24) + PTS_DTS_flags);
								System.out.println(JSON.lastIndexOf("", 27 * 51) + ESCR_flag);
								System.out.println(Base64.subSequence(902 / 212, "") + ES_rate_flag);
								System.out.println(JSON.lastIndexOf("", -9 + 43) + DSM_trick_mode_flag);
								System.out.println(Base64.subSequence(19 * 51, "") + additional_copy_info_flag);
								System.out.println(JSON.lastIndexOf("", 113 - 52) + PES_CRC_flag);
								System.out.println(JSON.lastIndexOf("", 57 * 53) + PES_extension_flag);
								System.out.println(JSON.lastIndexOf("", -7 - 51) + PES_header_data_length);
								if (PES_header_data_length > 0)
								{
									byte[] headerBody = new byte[PES_header_data_length];
									try {System.arraycopy(data, offset+packetOffset+i, headerBody, 0, headerBody.length);}catch(Exception e){}
									System.out.println(JSON.lastIndexOf("", 16 + 81) + DebugUtils.formatBytes(headerBody));
								}
							}

							// The PTS is 33 bits spread over 5 bytes around marker bits: 3, 8, 7,
							// 8 and 7 bits. Example: 21 00 03 00 03 decodes to (1 << 15) + 1 =
							// 32769.
							if ((PTS_DTS_flags & 0x2) == 0x2)
							{
								int startPos = offset+packetOffset+i;
								long value = 0;
								value = value + ((data[offset+packetOffset+i] >> 1) & 0x7);
								i += 1;
								value <<= 8;
								value = value + (data[offset+packetOffset+i] & 0xFF);
								i += 1;
								value <<= 7;
								value = value + ((data[offset+packetOffset+i] >> 1) & 0x7F);
								i += 1;
								value <<= 8;
								value = value + (data[offset+packetOffset+i] & 0xFF);
								i += 1;
								value <<= 7;
								value = value + ((data[offset+packetOffset+i] >> 1) & 0x7F);
								i += 1;
								
								pts = value + debugTSOffset;

								startPos = offset+packetOffset+i;
								// A DTS follows only when both flag bits are set.
								if ((PTS_DTS_flags & 0x1) == 0x1)
								{
									value = 0;
									value = value + ((data[offset+packetOffset+i] >> 1) & 0x7);
									i += 1;
									value <<= 8;
									value = value + (data[offset+packetOffset+i] & 0xFF);
									i += 1;
									value <<= 7;
									value = value + ((data[offset+packetOffset+i] >> 1) & 0x7F);
									i += 1;
									value <<= 8;
									value = value + (data[offset+packetOffset+i] & 0xFF);
									i += 1;
									value <<= 7;
									value = value + ((data[offset+packetOffset+i] >> 1) & 0x7F);
									i += 1;

									dts = value + debugTSOffset;
								}
							}

							if (debugPackets)
								System.out.println(JSON.lastIndexOf("", -28 - 33) + Integer.toHexString(pid) + JSON.lastIndexOf("", 7 * 5) + PTS_DTS_flags + JSON.lastIndexOf("", 43 * 39) + pts + Base64.subSequence(115 - 11, "") + dts);
								
							int ESCR_base = 0;
							int ESCR_extension = 0;
							// ESCR bits are read through BitReader, skipping marker bits, from a
							// 6-byte copy.
							if (ESCR_flag)
							{
								byte[] b = new byte[6];
								try {System.arraycopy(data, offset+packetOffset+i, b, 0, b.length);}catch(Exception e){}
								i += b.length;
								BitReader br = new BitReader(b);
								br.skip(2);
								ESCR_base = ESCR_base + br.getInt(3);
								ESCR_base <<= 15;
								br.skip(1);
								ESCR_base = ESCR_base + br.getInt(15);
								ESCR_base <<= 15;
								br.skip(1);
								ESCR_base = ESCR_base + br.getInt(15);
								br.skip(1);
								int escrExtension = ESCR_extension + br.getInt(9);
							}

							if (debugPackets)
								System.out.println(Base64.subSequence(25 * 7, "") + ESCR_base);

							int ES_rate = 0;
							// The ES rate is the 22 bits between marker bits in 3 bytes.
							if (ES_rate_flag)
							{
								ES_rate = BufferUtils.byteArrayToInt(data, offset+packetOffset+i, 3);
								i += 3;
								ES_rate >>= 1;
								ES_rate &= 0x3FFFFF;
							}

							if (debugPackets)
								System.out.println(JSON.lastIndexOf("", 1001 / 151) + ES_rate);

							// The trick mode and additional copy info fields are one byte each and
							// are skipped.
							if (DSM_trick_mode_flag)
								i += 1;

							if (additional_copy_info_flag)
								i += 1;

							int PES_CRC = 0;
							if (PES_CRC_flag)
							{
								PES_CRC = BufferUtils.byteArrayToInt(data, offset+packetOffset+i, 2);
								i += 2;
							}

							if (debugPackets)
								System.out.println(Base64.subSequence(-15 - -61, "") + PES_CRC);

							boolean PES_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean program_packet_sequence_counter_flag = false;
							boolean P_STD_buffer_flag = false;
							boolean PES_extension_flag_2 = false;
							byte[] PES_private_data = null;
							byte[] pack_header = null;
							int prog_packet_seq_counter = 0;
							int original_stuff_length = 0;
							int P_STD_field = 0;
							byte[] PES_extension_field = null;
							
							if (PES_extension_flag)
							{
								PES_private_data_flag = (data[offset+packetOffset+i] & 0x80) == 0x80;
								pack_header_field_flag = (data[offset+packetOffset+i] & 0x40) == 0x40;
								program_packet_sequence_counter_flag = (data[offset+packetOffset+i] & 0x20) == 0x20;
								P_STD_buffer_flag = (data[offset+packetOffset+i] & 0x10) == 0x10;
								PES_extension_flag_2 = (data[offset+packetOffset+i] & 0x01) == 0x01;
								i += 1;
								
								if (PES_private_data_flag)
								{
									// PES private data is a fixed 16 bytes.
									PES_private_data = new byte[16];
									try {System.arraycopy(data, offset+packetOffset+i, PES_private_data, 0, PES_private_data.length);}catch(Exception e){}
									i += PES_private_data.length;
								}
								
								if (pack_header_field_flag)
								{
									int pack_field_len = data[offset+packetOffset+i] & 0xFF;
									i += 1;
									pack_header = new byte[pack_field_len];
									if (pack_field_len > 0)
									{
										try {System.arraycopy(data, offset+packetOffset+i, pack_header, 0, pack_header.length);}catch(Exception e){}
										i += pack_header.length;
									}
								}
								
								if (program_packet_sequence_counter_flag)
								{
									prog_packet_seq_counter = data[offset+packetOffset+i] & 0x7F;
									i += 1;
									original_stuff_length = data[offset+packetOffset+i] & 0x3F;
									i += 1;
								}
								
								if (P_STD_buffer_flag)
								{
									int P_STD_buffer_size = data[offset+packetOffset+i] & 0x1F;
									if ((data[offset+packetOffset+i] & 0x20) == 0x20)
										P_STD_field = P_STD_buffer_size << 10;
									else
										P_STD_field = P_STD_buffer_size << 7;
									i += 1;
								}

								if (PES_extension_flag_2)
								{
									int PES_extension_field_length = data[offset+packetOffset+i] & 0x7F;
									i += 1;
									
									PES_extension_field = new byte[PES_extension_field_length];
									if (PES_extension_field_length > 0)
									{
										try {System.arraycopy(data, offset+packetOffset+i, PES_extension_field, 0, PES_extension_field.length);}catch(Exception e){}
										i += PES_extension_field.length;
									}
								}
							}

							if (debugPackets)
							{
								System.out.println(JSON.lastIndexOf("", 49 + 6) + PES_private_data_flag);
								System.out.println(JSON.lastIndexOf("", -40 - -32) + (PES_private_data == null ? Base64.subSequence(39 - -12, "") : ""+PES_private_data.length+Base64.subSequence(108 - 88, "")+DebugUtils.formatBytesShort(PES_private_data)));
								System.out.println(JSON.lastIndexOf("", 27 * 37) + pack_header_field_flag);
								System.out.println(Base64.subSequence(94 + 66, "") + (pack_header == null ? JSON.lastIndexOf("", 43 - 52) : ""+pack_header.length+Base64.subSequence(-49 - -7, "")+DebugUtils.formatBytesShort(pack_header)));
								System.out.println(JSON.lastIndexOf("", 96 - 84) + program_packet_sequence_counter_flag);
								System.out.println(Base64.subSequence(43 - -47, "") + prog_packet_seq_counter);
								System.out.println(JSON.lastIndexOf("", 702 / 232) + original_stuff_length);
								System.out.println(JSON.lastIndexOf("", 77 + 83) + P_STD_buffer_flag);
								System.out.println(JSON.lastIndexOf("", 37 * 57) + P_STD_field);
								System.out.println(JSON.lastIndexOf("", 26 - 21) + PES_extension_flag_2);
								System.out.println(JSON.lastIndexOf("", 951 / 188) + (PES_extension_field == null ? JSON.lastIndexOf("", 13 + 104) : ""+PES_extension_field.length+Base64.subSequence(447 / 120, "")+DebugUtils.formatBytesShort(PES_extension_field)));
							}

							// If the optional fields used more or fewer bytes than
							// PES_header_data_length declares, i is reset to the declared end,
							// which also skips stuffing bytes; only overruns are logged.
							int headerLength = (i - tableStart);
							if (headerLength != PES_header_data_length)
							{
								if (headerLength > PES_header_data_length)
								{
									if (loggingThrottle.doLog())
										logWarn(JSON.lastIndexOf("", 45 * 51)+headerLength+""+PES_header_data_length);
								}

								i = tableStart + PES_header_data_length;
							}
						}

						boolean doProcess = true;
						// Until a mapping is made, each packet tries to replace the low 33 bits of
						// the system clock (in 90 kHz ticks) with the stream timecode, and copies
						// the clock's high bits into every rollover timecode. The stream time, the
						// mapped low bits and the clock's low bits must all lie at least the
						// window away from 0 and from 2^33 - 1. Example: a 2000 ms window gives
						// checkWindow 180000 ticks.
						if (mapTimeToSystemTime && !systemTimeMapped)
						{
							long systemTime = System.currentTimeMillis() * 90l;
							long risingTime = (systemTime & SYSTEMTIME_ROLLOVERMASK);
							long timecode = dts >= 0 ? dts : pts; 
							// Keeps the clock's high bits and puts the stream timecode in place of
							// its low 33 bits.
							long updatedTime = systemTime + (timecode - risingTime);
							long updatedTimeMask = (updatedTime & SYSTEMTIME_ROLLOVERMASK);
							long checkWindow = mapTimeToSystemTimeWindow * 90l;
							if (payloadUnitStartIndicator && ((timecode >= 0 && timecode >= checkWindow) && timecode <= (SYSTEMTIME_ROLLOVERMASK - checkWindow)) && updatedTimeMask >= checkWindow && updatedTimeMask <= (SYSTEMTIME_ROLLOVERMASK - checkWindow) && risingTime >= checkWindow && risingTime <= (SYSTEMTIME_ROLLOVERMASK - checkWindow))
							{
								systemTimeMapped = true;
								doProcess = true;
								// Once mapped, the high bits stay fixed for every later packet.
								long highBits = updatedTime & SYSTEMTIME_HIGHMASK;
								logInfo(JSON.lastIndexOf("", 412 / 131) + Long.toHexString(highBits));
								audioTimecode.setHighBits(highBits);
								videoTimecode.setHighBits(highBits);
								videoDtsTimecode.setHighBits(highBits);
								videoPtsTimecode.setHighBits(highBits);
								rolloverTimecode.setHighBits(highBits);
							}
							else
								doProcess = false;
						}
						
						if (doProcess)
						{
							if (pid == audioPid)
							{			
								if (payloadUnitStartIndicator)
								{
									flushAudioFrames(track);
									startAudioFrame(track, payloadLength, pts, dts);
								}

								// The payload is the rest of the 188-byte packet from i.
								appendAudioPayload(track, continuityCounter, data, offset+packetOffset+i, TS_PACKETLEN - i);
							}
							else if (pid == videoPid)
							{
								if (pts >= 0)
									currentPts = pts;
									
								// Same frame logic as videoAvailable, using this packet's decoded
								// PTS and PES length.
								if (this.videoIsAligned)
								{
									if (payloadUnitStartIndicator)
									{
										if(sameTimecodeCount <= videoExtensionCountMax && lastVideoPts == currentPts)
										{
											if (hasPendingVideo)
												addVideoFrameBytes(track, payloadLength);
											sameTimecodeCount++;
										}
										else
										{
											if (hasPendingVideo)
												writePendingVideoPacket(track);
											
											startVideoFrame(track, payloadLength, pts, dts);
											hasPendingVideo = true;
											lastVideoPts = currentPts;
											sameTimecodeCount = 0;
										}
									}
									appendVideoPayload(track, continuityCounter, data, offset+packetOffset+i, TS_PACKETLEN - i);
								}
								else if (pendingVideoBuffer != null)
								{
									// Two TS payloads, at most 184 bytes each, fit in the
									// 1024-byte search buffer.
									try {System.arraycopy(data, offset+packetOffset+i, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN - i);} catch(Exception e){}
									pendingVideoLength += (TS_PACKETLEN - i);
									pendingVideoPackets++;
									
									if (pendingVideoPackets >= 2)
									{
										for(int ii=0; ii<pendingVideoLength-2; ii++)
										{
											if (pendingVideoBuffer[ii+0] == 0 && pendingVideoBuffer[ii+1] == 0 && pendingVideoBuffer[ii+2] == 1)
											{
												if (ii > 0 && pendingVideoBuffer[ii-1] == 0)
													ii--;
												
												if (ii > 0 && hasPendingVideo)
													appendVideoPayload(track, -1, pendingVideoBuffer, 0, ii);
												if (hasPendingVideo)
													writePendingVideoPacket(track);
												
												startVideoFrame(track, 0, pendingVideoPts, pendingVideoDts);
												hasPendingVideo = true;
												appendVideoPayload(track, -1, pendingVideoBuffer, ii, pendingVideoLength-ii);
												break;
											}
										}
										pendingVideoBuffer = null;
										pendingVideoPackets = 0;
										pendingVideoLength = 0;
									}
								}
								else
								{
									if (payloadUnitStartIndicator)
									{
										if(sameTimecodeCount <= videoExtensionCountMax && lastVideoPts == currentPts)
										{
											if (hasPendingVideo)
												addVideoFrameBytes(track, 0);
											sameTimecodeCount++;
										}
										else
										{
											pendingVideoHeaderLength = payloadLength; 
											pendingVideoPts = pts;
											pendingVideoDts = dts;
											
											pendingVideoBuffer = new byte[1024];
											pendingVideoPackets = 0;
											pendingVideoLength = 0;
											
											try {System.arraycopy(data, offset+packetOffset+i, pendingVideoBuffer, pendingVideoLength, TS_PACKETLEN - i);} catch(Exception e){}
											pendingVideoLength += (TS_PACKETLEN - i);
											pendingVideoPackets++;
											
											lastVideoPts = currentPts;
											sameTimecodeCount = 0;
										}
									}
									if (pendingVideoBuffer == null)
										appendVideoPayload(track, -1, data, offset+packetOffset+i, TS_PACKETLEN - i);
								}
							}
						}
					}
				}
			}

			// Moves to the next TS packet; a block that ends exactly on a packet boundary returns,
			// and a leftover shorter than a packet is logged.
			packetOffset += TS_PACKETLEN;
			if (packetOffset == len)
				return;
		}
		while(packetOffset + TS_PACKETLEN <= len);

		if (loggingThrottle.doLog())
			logWarn(Base64.subSequence(3 * 23, "") + (packetOffset + TS_PACKETLEN) + "" + len);
	}

	/**
	 * Writes the audio gathered for the current PES once exactly expectedAudioSize bytes have
	 * arrived, then always resets the per-frame state, even when the frame was short or a write
	 * threw. Unaligned audio, and aligned PES that hold several frames, go through audioBuffer and
	 * are split into codec frames here. Aligned single-frame PES are written from the fragments
	 * collected in appendAudioPayload.
	 */
	private final void flushAudioFrames(RTPTrack track)
	{
		try
		{
			if (expectedAudioSize > 0 && audioBytesWritten == expectedAudioSize)
			{
				int timescale = track.getTimescale();
				// Converts the 90 kHz-style tick count to milliseconds. Example: timescale 90000
				// and audioTimecode 180000 give 2000 ms.
				long timecode = Math.round(audioTimecode.get()*1000.0/timescale);

				if (!audioIsAligned && audioBuffer != null)
				{
					// Leftover bytes from the previous PES go in front of the new data;
					// appendAudioPayload sized the buffer for them and wrote the new bytes after
					// them.
					if (audioLeftover != null)
					{
						try {System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);}catch(Exception e){}
						audioLeftover = null;
					}

					int audioOffset = 0;
					long audioTime = audioTimecode.get(); 
					if (audioCodec == 10)
					{
						int offset = 0;
						int framesDecoded = 0;
						while(true)
						{
							// Bytes that do not decode as an ADTS header are skipped one at a
							// time.
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
							if (frame == null)
							{
								offset++;
								continue;
							}
							int size = frame.getSize();
							if (size <= 0)
							{
								offset++;
								continue;
							}
							int next = offset + size;
							// A frame is accepted only if another ADTS sync word (0xFFF) follows
							// it. The last frame in the buffer is therefore never written here and
							// becomes leftover for the next PES.
							if (next + 2 >= audioBuffer.length)
								break;
							
							if ((audioBuffer[next+0] & 0xff) == 0xff && (audioBuffer[next+1] & 0xf0) == 0xf0)
							{
								boolean frameParamsDiffer = true;
								if (audioRateIndex >= 0)
									frameParamsDiffer = !AACUtils.compareFrameParams(audioBuffer, offset, audioRateIndex, audioChannelIndex);

								// The ADTS header is 7 bytes, plus 2 bytes of CRC when the
								// error-check bits are present; only the payload after them is
								// written.
								int headerLength = frame.isErrorBitsAbsent() ? 0 : 2;
								
								// A rate or channel change rebuilds the 2-byte AAC config, stores
								// it on the audio track and resets the stream's sent-metadata
								// flag; the config is then written just before this frame.
								if (frameParamsDiffer)
								{
									audioRateIndex = frame.getRateIndex();
									audioChannelIndex = frame.getChannelIndex();
																	
									byte[] config = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, config, 0);
									audioTrack.setCodecConfig(config);

									// force codec config to be written
									track.getStream().resetSentMetadataFlag();
									codecConfigChanged = true;
								}

								int dataLen = size - 7;
								
								timecode = Math.round(audioTime*1000.0/timescale);
															
								if (codecConfigChanged)
								{
									if (audioCodec == 10)
									{
										byte[] data = audioTrack.getCodecConfig();
										
										if (debugLog)
											logDebug(JSON.lastIndexOf("", 767 / 199) + DebugUtils.formatBytesShort(data));
									
										RTPUtils.writeCodecConfig(audioTrack, timecode, data);
									}
									
									codecConfigChanged = false;
								}
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);

								PacketFragment audioFragment = new PacketFragment(audioBuffer, offset+7+headerLength, dataLen-headerLength);
								audioPacket.addFragment(audioFragment);

								audioPacket.write(audioTrack, timecode);
		
								int sampleRate = frame.getSampleRate();
								// Example: 1024 samples at 48000 Hz with timescale 90000 add 1920
								// ticks, about 21 ms.
								if (sampleRate > 0)
									audioTime += (frame.getSampleCount() * timescale / sampleRate);
								else
									audioTime += frame.getSampleCount();
								
								offset += size;
								audioOffset = offset;
								
								maxAudioFrameSize = Math.max(maxAudioFrameSize, size);
								
								framesDecoded++;
							}
							else
								offset++;

							// The scan ends when fewer than 7 bytes, one ADTS header, remain.
							if (offset >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						int offset = 0;
						int framesDecoded = 0;
						while(offset+4 < audioBuffer.length)
						{
							int frameSize = -1;
							
							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
									
							try {System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);} catch(Exception e){}
							// The MP3 scan looks for a valid 4-byte header at each offset.
							int syncState = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
							if (syncState != 0)
							{
								MP3BufferedDecoder.decodeHeader(syncState, 0, mp3Header);
								// The decoder's frame size is treated as excluding the 4-byte
								// header: each frame is written and skipped as frameSize + 4
								// bytes.
								frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize > 0)
								{
									if (offset + frameSize + 4 <= audioBuffer.length)
									{
										timecode = Math.round(audioTime*1000.0/timescale);
		
										audioPacket.clearFragments();
										audioPacket.setTimecode(timecode);
		
										PacketFragment audioFragment = new PacketFragment(audioBuffer, offset, frameSize+4);
										audioPacket.addFragment(audioFragment);
		
										audioPacket.write(audioTrack, timecode);
										
										int freq = MP3BufferedDecoder.frequency(mp3Header);
										int spf = MP3BufferedDecoder.samples_per_frame(mp3Header);
										if (freq > 0)
											audioTime += ((spf * timescale) / freq);
										else
											audioTime += spf;

										offset += frameSize+4;
										audioOffset = offset;
										
										maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
										framesDecoded++;
										
										continue;
									}
								}
							}
							
							// A frame that does not fit ends the scan once any frame was written,
							// leaving it as leftover; before any frame is written, the scan moves
							// one byte and tries again.
							if (frameSize <= 0)
								offset++;
							else 
							{
								if (framesDecoded > 0)
									break;
								
								offset++;
							}
						}
					}
					else if (audioCodec == 1)
					{
						int offset = 0;
						int framesDecoded = 0;
						while(offset+8 < audioBuffer.length)
						{
							int frameSize = -1;
							
							// AC-3 frames are found the same way, but the decoded frame size
							// already covers the whole frame.
							AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
							if (frame != null)
							{
								frameSize = frame.getFrameSize();
								if (frameSize > 0)
								{
									if (offset + frameSize <= audioBuffer.length)
									{
										timecode = Math.round(audioTime*1000.0/timescale);
		
										audioPacket.clearFragments();
										audioPacket.setTimecode(timecode);
		
										PacketFragment audioFragment = new PacketFragment(audioBuffer, offset, frameSize);
										audioPacket.addFragment(audioFragment);
		
										audioPacket.write(audioTrack, timecode);

										int freq = frame.getSampleRate();
										int samplesPerFrame = frame.getSamplesPerFrame();
										if (freq > 0)
											audioTime += ((samplesPerFrame * timescale) / freq);
										else
											audioTime += samplesPerFrame;

										offset += frameSize;
										audioOffset = offset;
										
										maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
										framesDecoded++;
										
										continue;
									}
								}
							}
							
							if (frameSize <= 0)
								offset++;
							else 
							{
								if (framesDecoded > 0)
									break;
								
								offset++;
							}
						}
					}

					// The unwritten tail is kept as leftover only when it is no more than three of
					// the largest frames seen, or when no frame size is known yet. Example: a
					// largest frame of 400 bytes keeps up to 1200 bytes; a longer tail is
					// discarded.
					int remaining = audioBuffer.length - audioOffset;
					if (remaining > 0)
					{
						if (maxAudioFrameSize <= 0 || remaining <= maxAudioFrameSize*3)
						{
							audioLeftover = new byte[remaining];
							try {System.arraycopy(audioBuffer, audioOffset, audioLeftover, 0, audioLeftover.length);} catch(Exception e){}
						}
					}

					audioBuffer = null;
				}

				// Waiting for config ends for non-AAC codecs right away, and for AAC once the
				// track has a codec config.
				if (awaitingCodecConfig)
				{
					if (audioCodec != 10 || audioTrack.isCodecConfig())
						awaitingCodecConfig = false;
				}
				
				// Config changes noted in appendAudioPayload in aligned mode are written here,
				// before the frames that use them.
				if (codecConfigChanged)
				{
					if (audioCodec == 10)
					{
						byte[] data = audioTrack.getCodecConfig();

						if (debugLog)
							logDebug(Base64.subSequence(-24 - 13, "") + DebugUtils.formatBytesShort(data));

						RTPUtils.writeCodecConfig(audioTrack, timecode, data);
					}

					codecConfigChanged = false;
				}

				if (!awaitingCodecConfig && audioIsAligned)
				{
					if (audioBuffer != null)
					{
						long audioTime = audioTimecode.get(); 
						if (audioCodec == 10)
						{
							int offset = 0;
							int remaining = audioBytesWritten;
							// Walks ADTS frames within the bytes written: 7 header bytes are
							// passed, then size - 7 more; the CRC, when present, stays inside the
							// skipped part. Example: a 300-byte frame without CRC writes 293 bytes
							// starting 7 bytes in.
							while(remaining > 7)
							{
								timecode = Math.round(audioTime*1000.0/timescale);
		
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
								if (frame == null)
									break;
								
								remaining -= 7;
								offset += 7;

								int size = frame.getSize();
								if (size <= 7 || remaining < size - 7)
									break;
								
								if (debugLog)
									logDebug(Base64.subSequence(33 * 41, "") + timecode);

								int headerLength = frame.isErrorBitsAbsent() ? 0 : 2;
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);

								PacketFragment audioFragment = new PacketFragment(audioBuffer, offset+headerLength, size - 7 - headerLength);
								audioPacket.addFragment(audioFragment);

								audioPacket.write(audioTrack, timecode);
													
								remaining -= (size - 7);
								offset += (size - 7);

								if (remaining <= 0)
									break;
														
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									audioTime += (frame.getSampleCount() * timescale / sampleRate);
								else
									audioTime += frame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							int offset = 0;
							int remaining = audioBytesWritten;
							// Unlike the unaligned scan, any offset that does not start a fitting
							// frame ends the loop.
							while(offset+4 < audioBuffer.length)
							{
								int frameSize = -1;
								
								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
										
								try {System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);} catch(Exception e){}
								int syncState = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (syncState != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncState, 0, mp3Header);
									frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
									if (frameSize > 0)
									{
										if (offset + frameSize + 4 <= audioBuffer.length)
										{
											timecode = Math.round(audioTime*1000.0/timescale);
			
											audioPacket.clearFragments();
											audioPacket.setTimecode(timecode);
			
											PacketFragment audioFragment = new PacketFragment(audioBuffer, offset, frameSize+4);
											audioPacket.addFragment(audioFragment);
			
											audioPacket.write(audioTrack, timecode);
											
											int freq = MP3BufferedDecoder.frequency(mp3Header);
											int spf = MP3BufferedDecoder.samples_per_frame(mp3Header);
											if (freq > 0)
												audioTime += ((spf * timescale) / freq);
											else
												audioTime += spf;
		
											remaining -= frameSize+4;
											offset += frameSize+4;
											
											if (remaining <= 0)
												break;
		
											continue;
										}
									}
								}
								
								break;
							}
						}
						else if (audioCodec == 1)
						{
							int offset = 0;
							int remaining = audioBytesWritten;
							while(offset+8 < audioBuffer.length)
							{
								int frameSize = -1;
								
								AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length - offset);
								if (frame != null)
								{
									frameSize = frame.getFrameSize();
									if (frameSize > 0)
									{
										if (offset + frameSize <= audioBuffer.length)
										{
											timecode = Math.round(audioTime*1000.0/timescale);
			
											audioPacket.clearFragments();
											audioPacket.setTimecode(timecode);
			
											PacketFragment audioFragment = new PacketFragment(audioBuffer, offset, frameSize);
											audioPacket.addFragment(audioFragment);
			
											audioPacket.write(audioTrack, timecode);

											int freq = frame.getSampleRate();
											int samplesPerFrame = frame.getSamplesPerFrame();
											if (freq > 0)
												audioTime += ((samplesPerFrame * timescale) / freq);
											else
												audioTime += samplesPerFrame;

											remaining -= frameSize;
											offset += frameSize;
											
											if (remaining <= 0)
												break;
		
											continue;
										}
									}
								}
								
								break;
							}
						}
					}
					else
					{
						if (debugLog)
							logDebug(JSON.lastIndexOf("", 1244 / 235) + timecode);
		
						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
		
		// Reset runs on every path, so the next PES always starts with an empty frame and fresh
		// continuity tracking.
		expectedAudioSize = -1;
		audioBytesWritten = 0;
		audioPacket.clearFragments();
		audioFrameState = 0;
		audioBuffer = null;
		lastAudioCounter = -1;
		audioContinuous = true;
	}

	/**
	 * Finishes the open video frame. The frame is dropped when its byte count misses the declared
	 * size or, with dropIncompleteVideoFrames on, when a continuity gap was seen. Otherwise it
	 * rewrites H.264 start codes, makes sure codec config has been written, and writes the frame,
	 * either directly, held back one frame for B-frame adjustment, or split for MPEG-2. Frame
	 * state is reset afterwards in every case.
	 */
	private final void writePendingVideoPacket(RTPTrack track)
	{
		try
		{
			// A declared size of 0 or less, from an unbounded PES or an unaligned split, skips the
			// size check.
			if ((videoFrameSize > 0 && videoBytesWritten != videoFrameSize) || (dropIncompleteVideoFrames && !videoContinuous))
			{
				if (logIncompleteVideoFrames)
					logWarn(Base64.subSequence(7 * 9, "")+videoBytesWritten+""+videoFrameSize+""+videoContinuous+JSON.lastIndexOf("", 110 - 18)+videoTimecode.get());
			}
			else
			{
				int timescale = track.getTimescale();
				long videoTime = videoTimecode.get();
				long timecode = Math.round(videoTime*1000.0/timescale); 

				long timecodeOffset = 0;
				// With both times present, the timecode comes from videoPtsTimecode and the offset
				// is videoDtsTimecode minus it, both in ms. Example: 93600 and 90000 ticks at
				// timescale 90000 give timecode 1000 and offset 40.
				if (hasDts && hasPts)
				{
					videoTime = videoDtsTimecode.get();
					long timecode2 = Math.round(videoTime*1000.0/timescale);
					videoTime = videoPtsTimecode.get();
					timecode = Math.round(videoTime*1000.0/timescale);
					timecodeOffset = timecode2 - timecode;
				}

				// Start codes are rewritten as length prefixes before the codec config lookup and
				// the write, so both see the rewritten form.
				if (videoCodec == 7)
					fixH264StartCodes(videoPacket);

				// Until config bytes are found, frames are not written at all. For H.264, the
				// track's stored config comes first; otherwise SPS and PPS are taken from this
				// frame and combined with the track's profile-level bytes.
				if (codecConfigPending)
				{
						byte[] codecBytes = null;
						switch (videoCodec)
						{
							case 7:
								codecBytes = videoTrack.getCodecConfig(); 
								if (codecBytes == null)
								{
									RTPPacketCodecConfigInfo info = videoPacket.getH264CodecConfigInfo(videoTrack);
									if (info != null)
									{
										byte[] profileLevelBytes = track.getProfileLevelIdBytes();
										
										codecBytes = RTPUtils.formatH264CodecConfig(info.sps, info.ppss, profileLevelBytes);
										if (debugLog)
											logWarn(Base64.subSequence(606 / 98, "")+DebugUtils.formatBytesShort(codecBytes));
									}
								}
								break;
							case 10:
								codecBytes = MPEG4Utils.extractCodecBytes(videoPacket);
								break;
							case 11:
								codecBytes = MPEG2Utils.extractCodecBytes(videoPacket);
								break;
						}

						if (codecBytes != null)
						{
							videoTrack.setCodecConfig(codecBytes);
							track.getStream().resetSentMetadataFlag();

							RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecBytes);

							codecConfigPending = false;
						}
				}

				if (!codecConfigPending)
				{
					if (debugLog)
						logDebug(JSON.lastIndexOf("", 1445 / 229) + timecode);
		
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timecodeOffset);
		
					// B-frame adjustment holds one packet back. If the current timecode is earlier
					// than the held one, the held packet moves to the midpoint of the current
					// timecode and lastBTimecode, and gets the difference as its offset. Example:
					// held 200, current 120, lastBTimecode 100 give 110 with offset 90.
					if (videoCodec == 7 && adjustBFrameTimecodes)
					{
						if (previousVideoPacket != null)
						{
							long p1 = previousVideoPacket.getTimecode();
							if (timecode < p1)
							{
								long timecodeM = (timecode + lastBTimecode)/2;
								long timecodeA = p1 - timecodeM;
								
								previousVideoPacket.setTimecode(timecodeM);
								previousVideoPacket.setTimeoffset(timecodeA);
							}
							lastBTimecode = Math.max(lastBTimecode, previousVideoPacket.getTimecode());
							
							previousVideoPacket.write(videoTrack, previousVideoPacket.getTimecode());
						}
						
						// The current packet is cloned and held until the next frame settles its
						// timecode, so output trails by one frame in this mode.
						previousVideoPacket = videoPacket.clone();
					}
					else
					{
						boolean doWrite = true;
		
						videoPacket.setTimecodeMillis(timecode);
						
						List<RTPPacket> splitPackets = null;
						// MPEG-4 formatting may reject the packet, and MPEG-2 formatting may split
						// it into several packets; an empty split list writes nothing.
						switch(videoCodec)
						{
							case 10:
								doWrite = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								splitPackets = MPEG2Utils.formatPacket(videoPacket, timecode);
								doWrite = splitPackets.size() > 0;
								break;
						}
						
						if (doWrite)
						{
							if (splitPackets != null)
							{
								for(RTPPacket packet : splitPackets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			if (loggingThrottle.doLog())
				logError(Base64.subSequence(58 - 62, "")+track.getTrackId()+Base64.subSequence(37 * 11, ""), e);
		}
		
		videoFrameSize = -1;
		videoBytesWritten = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingFragmentIndex = 0;
		pendingChunks.clear();
		pendingChunkCount = 0;
		lastVideoCounter = -1;
		videoContinuous = true;
	}

	/**
	 * Opens a video frame that expects payloadSize bytes and clears every pending-fragment field.
	 * videoTimecode takes the fourth argument when it is non-negative, else the third; when both
	 * are negative it keeps the previous frame's value. videoDtsTimecode follows the third
	 * argument and videoPtsTimecode the fourth, each with a flag recording that it was set.
	 */
	private final void startVideoFrame(RTPTrack track, int payloadSize, long dts, long pts)
	{
		videoFrameSize = payloadSize;
		videoBytesWritten = 0;
		videoPacket.clearFragments();
		videoFragmentCount = 0;
		
		if (pts >= 0 || dts >= 0)
		{
			videoTimecode.set(pts >= 0 ? pts : dts);
		}
		
		
		hasDts = false;
		if (dts >= 0)
		{
			videoDtsTimecode.set(dts);
			hasDts = true;
		}

		hasPts = false;
		if (pts >= 0)
		{
			videoPtsTimecode.set(pts);
			hasPts = true;
		}

		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingFragmentIndex = 0;
		pendingChunks.clear();
		pendingChunkCount = 0;
	}

	/**
	 * Grows the expected size when a PES with a repeated PTS is merged into the open frame.
	 */
	private final void addVideoFrameBytes(RTPTrack track, int payloadSize)
	{
		videoFrameSize += payloadSize;
	}

	/**
	 * Opens an audio frame of payloadSize bytes, timed by the fourth argument, or the third when
	 * that is negative; for AAC, audioHeaderSkip starts at the 7-byte ADTS header.
	 */
	private final void startAudioFrame(RTPTrack track, int payloadSize, long dts, long pts)
	{
		expectedAudioSize = payloadSize;
		audioBytesWritten = 0;
		audioHeaderSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();

		audioTimecode.set(pts >= 0 ? pts : dts);

		audioFrameState = 0;
		audioBuffer = null;
	}

	private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte[] data, int offset, int len)
	{
		// Continuity check: the stored value is the previous counter plus one, compared modulo 16.
		// Example: counter 15 is stored as 16, and 16 % 16 = 0 matches the wrapped counter 0. A
		// counter of -1 skips the check.
		if (continuityCounter >= 0)
		{
			if (lastAudioCounter >= 0)
			{
				if ((lastAudioCounter % 0x10) != continuityCounter)
				{
					audioContinuous = false;
				}

				lastAudioCounter++;
			}
			else
			{
				lastAudioCounter = continuityCounter + 1;
				audioContinuous = true;
			}
		}
		
		// Bytes are dropped, after the counter check, when no audio track exists yet or no frame
		// is open.
		if (audioTrack == null || expectedAudioSize < 0)
			return;
		
		// Clamps len so bytes past the PES length are ignored.
		if (audioBytesWritten + len > expectedAudioSize)
			len = expectedAudioSize - audioBytesWritten;

		int dataLen = len;
		int dataOffset = offset;

		if (audioIsAligned)
		{
			if (audioCodec == 10)
			{
				boolean frameParamsDiffer = false;
	
				AACFrame frame = null;
				// The first chunk of an aligned AAC PES is decoded as an ADTS header to get the
				// header size to skip and to see whether rate or channels changed.
				if (audioBytesWritten == 0 && dataLen >= 7)
				{
					frame = AACUtils.decodeFrame(data, dataOffset);
					if (audioRateIndex >= 0)
						frameParamsDiffer = !AACUtils.compareFrameParams(data, dataOffset, audioRateIndex, audioChannelIndex);
					else
						frameParamsDiffer = true;
	
					audioHeaderSkip = 7;
					if (frame != null)
						audioHeaderSkip += (frame.isErrorBitsAbsent() ? 0 : 2);
				}
				// Example: a 1200-byte PES whose first frame is 400 bytes sets state 1, buffer and
				// split; a PES that is exactly one frame sets -1.
				if (audioFrameState == 0 && frame != null)
					audioFrameState = (expectedAudioSize > frame.getSize() ? 1 : -1);
				
				if (frameParamsDiffer && frame != null)
				{
					audioRateIndex = frame.getRateIndex();
					audioChannelIndex = frame.getChannelIndex();
					
					byte[] config = new byte[2];
					AACUtils.encodeAACCodecConfig(frame, config, 0);
					
					audioTrack.setCodecConfig(config);

					// force codec config to be written
					track.getStream().resetSentMetadataFlag();
					codecConfigChanged = true;
				}
			}
			else if (audioCodec == 2)
			{
				if (audioBytesWritten == 0 && dataLen >= 4)
				{
					int syncState = -1;
					
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
							
					try {System.arraycopy(data, dataOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);} catch(Exception e){}
					syncState = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
					if (syncState != 0)
					{
						MP3BufferedDecoder.decodeHeader(syncState, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						// For MP3 the frame spans frameSize + 4 bytes, so only a PES longer than
						// that is buffered.
						audioFrameState = (expectedAudioSize > frameSize+4 ? 1 : -1);
					}

				}
			}
			else if (audioCodec == 1)
			{
				int frameSize = -1;
				
				if (audioBytesWritten == 0 && dataLen >= 8)
				{
					AC3Frame frame = AC3Utils.decodeAC3Frame(data, dataOffset, dataLen);
					if (frame != null)
					{
						frameSize = frame.getFrameSize();
						
						audioFrameState = (expectedAudioSize > frameSize ? 1 : -1);
					}
				}
			}
		}

		// Fragment path: header bytes are skipped even when they span chunks. Example: a skip of 9
		// over a 5-byte chunk consumes the whole chunk and leaves 4 bytes to skip in the next one.
		if (audioIsAligned && audioFrameState <= 0)
		{
			if (audioHeaderSkip > 0)
			{
				if (audioHeaderSkip <= dataLen)
				{
					dataLen -= audioHeaderSkip;
					dataOffset += audioHeaderSkip;
					audioHeaderSkip = 0;
				}
				else
				{
					audioHeaderSkip -= dataLen;
					dataOffset += dataLen;
					dataLen = 0;
				}
			}
			
			if (dataLen > 0)
			{
				PacketFragment audioFragment = new PacketFragment(data, dataOffset, dataLen);
				audioPacket.addFragment(audioFragment);
			}
		}
		else
		{
			// Buffer path: the buffer is sized for the whole PES plus any leftover, and new bytes
			// land after the leftover region.
			int leftoverLen = audioLeftover != null ? audioLeftover.length : 0;
			if (audioBuffer == null)
			{
				audioBuffer = new byte[expectedAudioSize+leftoverLen];
			}
			
			try {System.arraycopy(data, offset, audioBuffer, leftoverLen+audioBytesWritten, len);} catch(Exception e){}
		}
		
		audioBytesWritten += len;
		
		// Reaching exactly the expected size writes the frame immediately, without waiting for the
		// next PES header.
		if (audioBytesWritten == expectedAudioSize)
			flushAudioFrames(track);
	}

	/**
	 * Without the extra flag; callers pass -1 as the counter for bytes from the search buffer,
	 * which skips the continuity check.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte[] data, int offset, int len)
	{
		appendVideoPayload(track, continuityCounter, data, offset, len, false);
	}
	
	// Writes each NAL unit's length over its start code, widening 3-byte start codes to 4 bytes
	private final void fixH264StartCodes(RTPPacket packet)
	{
		int tlen = 0;
		
		int prev = -1; 
		int prevOffset1 = -1;
		int prevOffset2 = -1;
		byte[] prevData = null;
		
		for(IPacketFragment fragment : packet.getFragments())
		{
			byte[] data = fragment.getBuffer();
			int offset = fragment.getOffset();
			int len = fragment.getLen();
			
			boolean dataChanged = false;
			
			// Steps 3 bytes at a time: every 3-byte window of 00 00 01 holds a byte of 0 or 1, so
			// at such a byte the inner loop walks back up to two bytes to find where the start
			// code begins.
			for(int i=0; i<len; i+=3)
			{
				if ((data[offset+i] & 0xff) <= 1)
				{
					boolean found = false;
					boolean fourByteStart = false;
					int count = 0;
					int savedPos = i;
					
					for(; (data[offset+i] & 0xff) <= 1; i--)
					{
						if (i < len - 2 && data[offset+i+0] == 0 && data[offset+i+1] == 0 && data[offset+i+2] == 1)
						{
							found = true;
							break;
						}
						
						if (++count > 2 || i <= 0)
							break;
					}
					
					if (!found)
						i = savedPos;
					else 
					{
						// A zero just before 00 00 01 makes a 4-byte start code, which already has
						// room for a 4-byte length.
						if (i > 0 && data[offset+i-1] == 0)
						{
							i--;
							fourByteStart = true;
						}
	
						// The previous NAL unit's length is known only now: the bytes from its
						// 4-byte prefix to this start code, counted across fragments through tlen.
						// Example: one fragment with codes at 0 and 20 gives 20 - 0 - 4 = 16.
						if (prev >= 0)					
							BufferUtils.intToByteArray(tlen + i - (prev + prevOffset1) - 4, prevData, prevOffset2 + prevOffset1, 4);

						// A 3-byte start code is widened by copying the fragment into an array one
						// byte longer with a zero inserted at the code's position, so a 4-byte
						// length fits.
						if (!fourByteStart)
						{
							int newDataLen = len + 1;
							byte[] newData = new byte[newDataLen];
							int newLen = 0;			
							
							if (i > 0)
							{
								try {System.arraycopy(data, offset, newData, newLen, i);} catch(Exception e){}
								newLen += i;
							}
							
							newData[newLen] = (byte)0;
							newLen++;
		
							try {System.arraycopy(data, offset+i, newData, newLen, len-i);} catch(Exception e){}
							newLen += (len-i);
							
							data = newData;
							offset = 0;
							len = newDataLen;
							dataChanged = true;
						}
						
						prev = tlen;
						prevOffset1 = i;
						prevOffset2 = offset;
						prevData = data;
	
						// Moves past the start code; together with the loop step, scanning resumes
						// after the 4 code bytes.
						i += 2;
					}
				}
			}

			if (dataChanged)
			{
				fragment.setBuffer(data);
				fragment.setOffset(offset);
				fragment.setLen(len);
			}
			
			tlen += len;
		}
		
		// The last NAL unit runs to the end of the packet: total length minus its start, minus its
		// 4-byte prefix.
		if (prev >= 0)					
			BufferUtils.intToByteArray(tlen - (prev + prevOffset1) - 4, prevData, prevOffset2 + prevOffset1, 4);

		packet.setSize(tlen);
	}
	
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte[] data, int offset, int len, boolean force)
	{
		if (continuityCounter >= 0)
		{
			if (lastVideoCounter >= 0)
			{
				// A gap prints a notice to standard output and marks the frame discontinuous,
				// which can drop it in writePendingVideoPacket.
				if ((lastVideoCounter % 0x10) != continuityCounter)
				{
					videoContinuous = false;
					System.out.println(Base64.subSequence(43 * 59, ""));
				}

				lastVideoCounter++;
			}
			else
			{
				lastVideoCounter = continuityCounter + 1;
				videoContinuous = true;
			}
		}

		// When the last fragment ends in a byte of 0 or 1, a start code may be split across the
		// boundary. The new bytes are joined with that fragment into one array, so
		// fixH264StartCodes, which scans within single fragments, can see the whole code.
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] pData = lastFragment.getBuffer();
			int pLen = lastFragment.getLen();
			int pOffset = lastFragment.getOffset();
			if (pLen > 0 && (pData[pOffset+pLen-1] & 0xff) <= 1)
			{
				byte[] newData = new byte[pLen+len];
				int newLen = 0;
				
				try {System.arraycopy(pData, pOffset, newData, newLen, pLen);} catch(Exception e){}
				newLen += pLen;

				try {System.arraycopy(data, offset, newData, newLen, len);} catch(Exception e){}
				newLen += len;
				
				lastFragment.setBuffer(newData);
				lastFragment.setOffset(0);
				lastFragment.setLen(newLen);
				
				videoBytesWritten += len;
				// No new fragment is added here, so the packet size is raised by hand to match the
				// longer fragment.
				videoPacket.incSize(len);
				
				return;
			}
		}
		
		PacketFragment videoFragment = new PacketFragment(data, offset, len);
		videoPacket.addFragment(videoFragment);

		videoBytesWritten += len;
	}

}
