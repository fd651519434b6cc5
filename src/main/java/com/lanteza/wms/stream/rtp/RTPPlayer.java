package com.lanteza.wms.stream.rtp;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerBase;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.LivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the stream of an RTSP/RTP play session out through the RTP packetizers of the
 * tracks of its RTPStream: the packets of the live source stream, or for video on demand
 * the packets of the RTPStream's media reader, sent at real-time pace.
 */
public class RTPPlayer extends LivePlayer
{
	// source packet sequence numbers the RTP-Info of the PLAY response starts at, -1 when not set
	protected long targetAudioSeq = -1;
	protected long targetVideoSeq = -1;

	// VOD: packets read from the media reader and not sent yet
	protected List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
	protected boolean vodReaderEnd = false;

	// VOD throttling: vodThrottleStartTC is due at wall clock time vodThrottleStartTime
	protected long vodThrottleStartTC = 0;
	protected long vodThrottleStartTime = -1;

	public RTPPlayer(IMediaStreamPlay stream)
	{
		super(stream);
	}

	protected RTPStream getRTPStream()
	{
		IMediaStream parent = this.stream.getParent();
		return parent == null ? null : parent.getRTPStream();
	}

	// returns the tracks that carry [audio, video]: both the stream track when the stream goes out as MPEG-TS
	protected RTPTrack[] getTracks(RTPStream rtpStream)
	{
		// Index 0 carries audio and index 1 carries video. Either entry is null when the stream
		// has no such track.
		RTPTrack tracks[] = new RTPTrack[2];
		RTPTrack streamTrack = rtpStream.getStreamTrack();
		if (streamTrack != null)
		{
			tracks[0] = streamTrack;
			tracks[1] = streamTrack;
		}
		else
		{
			tracks[0] = rtpStream.getAudioTrack();
			tracks[1] = rtpStream.getVideoTrack();
		}
		return tracks;
	}

	protected int getNextSequence(int index)
	{
		// Falls back to 1 when there is no RTP stream or track, or the packetizer is not an
		// RTPPacketizerBase.
		int seq = 1;
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPTrack track = getTracks(rtpStream)[index];
			IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
			if (packetizer instanceof RTPPacketizerBase)
				seq = ((RTPPacketizerBase)packetizer).getNextSequence();
		}
		return seq;
	}

	public int getNextAudioSequence()
	{
		return getNextSequence(0);
	}

	public int getNextVideoSequence()
	{
		return getNextSequence(1);
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized (lock)
		{
			this.targetAudioSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized (lock)
		{
			this.targetVideoSeq = seq;
		}
	}

	protected int sendPacket(OutputStream out, RTPTrack track, AMFPacket packet, long timecode, long byteCnt[])
	{
		IRTPPacketizer packetizer = track.getRTPPacketizer();
		if (packetizer == null)
			return 0;

		int type = packet.getType();
		// FLV tag types: 8 is audio and 9 is video. byteCnt holds audio bytes, audio packet count,
		// video bytes and video packet count, in that order.
		if (type == 8)
		{
			byteCnt[0] += packet.getSize();
			byteCnt[1]++;
			lastAudioTC = timecode;
		}
		else if (type == 9)
		{
			byteCnt[2] += packet.getSize();
			byteCnt[3]++;
			lastVideoTC = timecode;
		}
		lastTC = timecode;

		// The returned byte count adds up into the bytesSent of play and playVOD.
		return packetizer.handleAMFPacket(out, this.stream.getParent(), track, packet, timecode);
	}

	protected int flushPackets(OutputStream out, RTPTrack tracks[])
	{
		int bytesSent = 0;
		for (int i = 0; i < tracks.length; i++)
		{
			RTPTrack track = tracks[i];
			// Skips the second entry when both entries are the same stream track, so an MPEG-TS
			// track is flushed once per call.
			if (track == null || (i > 0 && track == tracks[0]))
				continue;
			IRTPPacketizer packetizer = track.getRTPPacketizer();
			if (packetizer != null)
				bytesSent += packetizer.flushPackets(out, this.stream.getParent(), track);
		}
		return bytesSent;
	}

	/**
	 * Live: sends the packets of the source stream that came in since the last call.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long byteCnt[])
	{
		int bytesSent = 0;

		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return 0;

		synchronized (lock)
		{
			List<AMFPacket> packets = stream.getPlayPackets();
			int packetsSize = packets == null ? 0 : packets.size();
			if (packetsSize == 0)
				return 0;

			// while paused let the packets go by
			if (rtpStream.isPaused())
			{
				// Moving lastSeq past the packets seen while paused makes resuming start with new
				// packets instead of replaying old ones.
				lastSeq = packets.get(packetsSize - 1).getSeq();
				return 0;
			}

			long firstSeq = packets.get(0).getSeq();
			long startAudioSeq = -1;
			long startVideoSeq = -1;
			int packetsStart = 0;
			if (targetAudioSeq >= 0 || targetVideoSeq >= 0)
			{
				// start at the packets the RTP-Info sent to the client refers to
				startAudioSeq = targetAudioSeq;
				startVideoSeq = targetVideoSeq;
				// The earlier of the two set targets, where -1 means not set. Audio 105 and video
				// 100 give 100. Audio -1 and video 100 give 100.
				long startSeq = (startAudioSeq >= 0 && (startVideoSeq < 0 || startAudioSeq < startVideoSeq)) ? startAudioSeq : startVideoSeq;
				// Index into packets, assuming consecutive sequence numbers. firstSeq 90 and
				// startSeq 100 give index 10. A negative value means the target is older than the
				// packets held.
				packetsStart = (int)(startSeq - firstSeq);
				if (packetsStart < 0)
					packetsStart = 0;
				// The targets apply to one start only. Video starts at the RTP-Info packet even
				// when it is not a key frame.
				targetAudioSeq = -1;
				targetVideoSeq = -1;
				waitForKeyFrame = false;
			}
			else if (lastSeq >= 0)
			{
				// Resumes after the last packet handled. lastSeq 120 and firstSeq 110 give index
				// 11. A negative value means packets between them are gone.
				packetsStart = (int)(lastSeq - firstSeq + 1);
				if (packetsStart < 0)
				{
					// packets were missed: restart video on a key frame
					packetsStart = 0;
					waitForKeyFrame = true;
				}
			}

			RTPTrack tracks[] = getTracks(rtpStream);
			for (int i = packetsStart; i < packetsSize; i++)
			{
				AMFPacket packet = packets.get(i);
				long seq = packet.getSeq();
				lastSeq = seq;

				int type = packet.getType();
				RTPTrack track = null;
				if (type == 8)
				{
					// startAudioSeq is -1 without a target, so this skips nothing. With targets,
					// the loop starts at the earlier one, so the other type drops packets before
					// its own target.
					if (seq < startAudioSeq)
						continue;
					track = tracks[0];
				}
				else if (type == 9)
				{
					if (seq < startVideoSeq)
						continue;
					if (waitForKeyFrame)
					{
						if (!FLVUtils.isVideoKeyFrame(packet))
							continue;
						waitForKeyFrame = false;
					}
					track = tracks[1];
				}
				if (track == null)
					continue;

				long timecode = packet.getAbsTimecode();

				// the codec config goes first
				if (type == 8 && sendFirstAudioFrame)
				{
					// Sent once, before the first packet of the type. The flag is cleared even
					// when there is no config packet.
					AMFPacket configPacket = stream.getAudioCodecConfigPacket(timecode);
					if (configPacket != null)
						bytesSent += sendPacket(out, track, configPacket, timecode, byteCnt);
					sendFirstAudioFrame = false;
				}
				else if (type == 9 && sendFirstVideoFrame)
				{
					AMFPacket configPacket = stream.getVideoCodecConfigPacket(timecode);
					if (configPacket != null)
						bytesSent += sendPacket(out, track, configPacket, timecode, byteCnt);
					sendFirstVideoFrame = false;
				}

				bytesSent += sendPacket(out, track, packet, timecode, byteCnt);
			}

			bytesSent += flushPackets(out, tracks);
		}

		return bytesSent;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long byteCnt[])
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null || rtpStream.isLive())
			return super.play(out, audioObj, videoObj, dataObj, byteCnt);

		// Sends nothing until the parent stream is open.
		if (!this.stream.getParent().isOpen())
			return 0;

		return playVOD(rtpStream, out, byteCnt);
	}

	/**
	 * VOD: sends the packets of the media reader that are due by now.
	 */
	protected int playVOD(RTPStream rtpStream, OutputStream out, long byteCnt[])
	{
		int bytesSent = 0;

		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null || rtpStream.isPaused())
			return 0;

		synchronized (lock)
		{
			// a new PLAY with a range: the media reader has been positioned again
			if (rtpStream.isResetPlayStream())
			{
				rtpStream.setResetPlayStream(false);
				vodPackets.clear();
				vodReaderEnd = false;
				resetVODThrottling(rtpStream.getVODStartTimeTC());
			}
			else if (vodThrottleStartTime < 0)
			{
				resetVODThrottling(rtpStream.getVODStartTimeTC());
			}

			// Timecode due now: start TC plus elapsed wall-clock time. Start TC 5000 with 1200 ms
			// elapsed gives 6200.
			long sendToTC = vodThrottleStartTC + (System.currentTimeMillis() - vodThrottleStartTime);
			long vodPlayLen = rtpStream.getVODPlayLen();
			if (vodPlayLen > 0 && sendToTC > vodPlayLen)
				sendToTC = vodPlayLen;

			int count = vodPackets.size();
			// Reads more only when the buffered packets do not reach sendToTC. Once the reader has
			// hit its end, no more reads are made.
			if (!vodReaderEnd && (count == 0 || vodPackets.get(count - 1).getAbsTimecode() < sendToTC))
				vodReaderEnd = readVODPackets(mediaReader, sendToTC, vodPackets);

			RTPTrack tracks[] = getTracks(rtpStream);
			while (vodPackets.size() > 0)
			{
				AMFPacket packet = vodPackets.get(0);
				long timecode = packet.getAbsTimecode();
				// Later packets stay buffered until they are due. This assumes the buffer is
				// ordered by timecode.
				if (timecode > sendToTC)
					break;
				vodPackets.remove(0);

				int type = packet.getType();
				RTPTrack track = (type == 8) ? tracks[0] : ((type == 9) ? tracks[1] : null);
				if (track != null)
					bytesSent += sendPacket(out, track, packet, timecode, byteCnt);

				// peekVODPackets starts from this timecode when the buffer is empty.
				rtpStream.setVODLastTimeTC(timecode);
			}

			bytesSent += flushPackets(out, tracks);
		}

		return bytesSent;
	}

	// reads packets from the media reader up to maxTC; returns true when the reader hit the end
	protected boolean readVODPackets(IMediaReader mediaReader, long maxTC, List<AMFPacket> packets)
	{
		PlaylistCursor playlistCursor = new PlaylistCursor();
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
		writeControl.setMaxTC(maxTC);
		// The byte counts of the read are discarded.
		mediaReader.writePackets(packets, playlistCursor, writeControl, writeResults, new long[8], null);
		return writeResults.isHitEnd();
	}

	/**
	 * Returns the VOD packets that will be sent next, reading ahead lookAheadTime milliseconds
	 * without moving the media reader.
	 */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int lookAheadTime)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		synchronized (lock)
		{
			packets.addAll(vodPackets);

			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null && !vodReaderEnd)
			{
				int count = packets.size();
				long startTC = count > 0 ? packets.get(0).getAbsTimecode() : rtpStream.getVODLastTimeTC();
				long maxTC = startTC + lookAheadTime;
				if (count == 0 || packets.get(count - 1).getAbsTimecode() < maxTC)
				{
					// The reader position is restored after the read, so peeked packets go only to
					// the returned copy and are read again by playVOD.
					IMediaReaderStreamPosition streamPos = mediaReader.getStreamPosition();
					readVODPackets(mediaReader, maxTC, packets);
					mediaReader.setStreamPosition(streamPos);
				}
			}
		}
		return packets;
	}

	/**
	 * Restarts the VOD pacing: the packet with the given timecode is due now.
	 */
	public void resetVODThrottling(long timecode)
	{
		synchronized (lock)
		{
			vodThrottleStartTC = timecode;
			vodThrottleStartTime = System.currentTimeMillis();
		}
	}

	protected void resetInternal(boolean keepName, boolean clearLastSeq)
	{
		super.resetInternal(keepName, clearLastSeq);
		synchronized (lock)
		{
			// Pacing is not reset here. playVOD restarts it on the next reset-play request.
			targetAudioSeq = -1;
			targetVideoSeq = -1;
			vodPackets.clear();
			vodReaderEnd = false;
		}
	}
}
