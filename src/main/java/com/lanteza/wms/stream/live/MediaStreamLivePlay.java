package com.lanteza.wms.stream.live;

/**
 * Player of a live stream that sends the stream's packets with a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	/**
	 * The player must be set here, before init, because the parent's init calls player.init.
	 */
	public MediaStreamLivePlay()
	{
		player = new LivePlayer(this);
	}
}
