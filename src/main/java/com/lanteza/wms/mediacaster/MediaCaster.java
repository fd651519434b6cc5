package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Base of the media casters: a media caster pulls one stream from an outside source
 * (a server, a camera, a radio station...) into a clientless stream of an application
 * instance. This class holds what all media casters share: their definition, the
 * stream item they serve, the source stream, the network sessions to the source and
 * the reconnect and stream timeout bookkeeping used by their watchdogs.
 */
public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Shared by all media casters.
	 */
	public static boolean debugLog = false;

	/**
	 * Timeouts and wait times here are in milliseconds. A time of -1 means the event has not
	 * happened yet.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected MediaCasterItem mediaCasterDef = null;
	protected String mediaCasterId = null;
	protected String streamExt = null;
	protected int mediaCasterType = 0;
	protected IMediaStream stream = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Sessions to the source in the order they were added. Only the last one counts as current.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();

	protected boolean streamIsRunning = false;
	protected int streamTimeout = 12000;
	protected int reconnectWaitTime = 3000;
	protected long idleTimeout = 0;
	/**
	 * -1 means the stream is not missing. resetStreamTimeout puts it back to -1.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long streamTimeoutLastReset = -1;
	protected long streamTimeoutLastTime = -1;
	protected int streamTimeoutReason = 0;

	/**
	 * appInstance must not be null, since its media caster properties are read here and setStream
	 * notifies it. The idle timeout starts as the definition's connection timeout.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.appInstance = appInstance;
		this.mediaCasterId = streamName;
		this.streamExt = streamExt;

		// definition defaults first, then the application instance overrides
		if (mediaCasterDef != null)
		{
			properties.putAll(mediaCasterDef.getProperties());
			idleTimeout = mediaCasterDef.getConnectionTimeout();
		}
		WMSProperties appProps = appInstance.getMediaCasterProperties();
		if (appProps != null)
			properties.putAll(appProps);
	}

	public abstract void registerPlayer(IMediaStreamPlay player);
	public abstract void unregisterPlayer(IMediaStreamPlay player);
	public abstract void sessionOpened(IoSession session);
	public abstract void sessionClosed(IoSession session);
	public abstract void shutdown(boolean shutdownSignaled);
	public abstract void forceReset();

	/**
	 * Checks the source stream; returns true if the stream item should be removed.
	 */
	public boolean doWatchdog()
	{
		return false;
	}

	/**
	 * Asks the application's media caster validator whether this media caster is left
	 * to its own checks (true) or was checked by the validator (false).
	 */
	public boolean validateMediaCaster()
	{
		// With no application instance or no validator, the caster is left to its own checks.
		IMediaCasterValidateMediaCaster validator = appInstance == null ? null : appInstance.getMediaCasterValidator();
		if (validator == null)
			return true;
		return validator.onValidateMediaCaster(appInstance, this);
	}

	/**
	 * Asks the application's media caster validator whether this media caster may be reset.
	 */
	public boolean resetMediaCaster()
	{
		IMediaCasterValidateMediaCaster validator = appInstance == null ? null : appInstance.getMediaCasterValidator();
		if (validator == null)
			return true;
		return validator.onResetMediaCaster(appInstance, this);
	}

	public String getContextStr()
	{
		String ctx = appInstance == null ? "" : appInstance.getContextStr();
		return ctx + "/" + mediaCasterId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		// The application instance is notified of every change, including a change to null.
		appInstance.notifyMediaCasterSetSourceStream(this, stream);
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamRunning(boolean streamRunning)
	{
		this.streamIsRunning = streamRunning;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	public long getIdleTimeout()
	{
		return idleTimeout;
	}

	public void setIdleTimeout(long idleTimeout)
	{
		this.idleTimeout = idleTimeout;
	}

	/**
	 * Milliseconds to wait before the next connect attempt: the reconnect wait time
	 * counted from the last attempt.
	 */
	public int getReconnectDelay(long now)
	{
		// Never attempted, so connect now. For example, with a 3000 ms wait and the last attempt
		// 1000 ms ago, this returns 2000. An attempt older than the wait gives 0.
		if (connectLastAttempt < 0)
			return 0;
		long delay = reconnectWaitTime - (now - connectLastAttempt);
		return delay < 0 ? 0 : (int)delay;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	/**
	 * Restarts the stream timeout count (the stream is not missing).
	 */
	public void resetStreamTimeout()
	{
		streamMissingTime = -1;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public void addSession(IoSession session)
	{
		synchronized(sessions)
		{
			// The same session is never listed twice, so a re-added session keeps its old place
			// and does not become current.
			if (!sessions.contains(session))
				sessions.add(session);
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(sessions)
		{
			sessions.remove(session);
		}
	}

	public IoSession getLastSession()
	{
		synchronized(sessions)
		{
			return sessions.size() == 0 ? null : sessions.get(sessions.size() - 1);
		}
	}

	public boolean isCurrentSession(IoSession session)
	{
		// A null session is never current. The check is by identity against the most recently
		// added session.
		return session != null && session == getLastSession();
	}
}
