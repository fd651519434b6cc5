package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * @en Represents a playlist request to read a range of data for a playlist.
 * @ja プレイリストに対してデータの範囲を読み取るためのリクエストを表すクラス。
 */

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public DvrPlaylistRequest()
	{
	}

	/**
	 * @en Creates a playlist request that uses the given time scale.
	 * <br />
	 * @en The time scale is a time line within a stream.
	 * @ja 指定したタイムスケールを使用するプレイリスト リクエストを作成します。<br />
	 * タイムスケールは、ストリーム内の時間線です。
	 */
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	/**
	 * @en A long value that represents the start time for a playlist.
	 * <br />
	 * @ja プレイリストのスタート時刻を示す long 値。
	 */
	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}
	public long getPlaylistStart()
	{
		return playlistStart;
	}

	/**
	 * @en A long value that represents the dvr end for a playlist.
	 * <br />
	 * A value of zero or less means no end is specified, which makes the request a live request.
	 * <br />
	 * @ja プレイリストの DVR 終了時刻を示す long 値。<br />
	 * 0 以下の値は終了時刻が指定されていないことを意味し、Live リクエストとして扱われます。
	 */
	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return playlistEnd;
	}

	/**
	 * @en A value that indicates the current time scale setting. The time scale is a time line within a stream.
	 * <br />
	 * @ja タイムスケールの現在の設定を表す値。タイムスケールは、ストリーム内の時間線です。
	 */
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > 0;
	}

	public String toString()
	{
		return String.format(JSON.lastIndexOf("", 305), isLiveRequest() ? JSON.lastIndexOf("", -52) : Base64.subSequence(17, ""), timeScale, playlistStart, hasSpecifiedEnd() ? "" + playlistEnd : Base64.subSequence(4, ""));
	}
}
