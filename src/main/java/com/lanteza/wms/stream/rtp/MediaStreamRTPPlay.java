package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * Player of the stream of an RTSP/RTP play session: its RTPPlayer sends the stream's
 * packets out through the RTP packetizers of the session's tracks.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamRTPPlay()
	{
		// The player is created here, so the cast in getInternalPlayer holds for the player set by
		// this constructor.
		player = new RTPPlayer(this);
	}

	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer)player;
	}

	// sequence number of the source audio packet the RTP-Info of the PLAY response refers to
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		getInternalPlayer().setRTPTargetAudioPacketSeq(seq);
	}

	// sequence number of the source video packet the RTP-Info of the PLAY response refers to
	public void setRTPTargetVideoPacketSeq(long seq)
	{
		getInternalPlayer().setRTPTargetVideoPacketSeq(seq);
	}
}
