/*
 * Extends the log4j Logger so that each log call also records structured context, such as date and
 * time, level, status, message, category, type and diagnostics, as global log values through
 * WMSLoggerFactory. Each full log call checks the level, fills those values, notifies
 * Server.logNotifier if one is set, writes through the delegate or the superclass, and then
 * removes a set of keys again. The info, error, fatal, debug and warn overloads only choose
 * defaults (category, type "comment" and a 200 or 500 status) and pass them to the two full log
 * methods. Because the values live in WMSLoggerFactory, the order set, write, clear inside one
 * call matters.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger {

	/**
	 * This factory is passed to log4j's getLogger, so loggers that log4j creates on request come
	 * from it.
	 */
	private static WMSLoggerFactory loggerFactory = WMSLoggerFactory.getInstance();
	/**
	 * When this is set, level checks and output go to the wrapped logger instead of this one's own
	 * log4j configuration.
	 */
	private Logger delegate = null;

	/**
	 * log4j can hand back a logger of another class under this name, for example one registered
	 * before the factory was used; in that case it is wrapped through forceNewLoggerInstance
	 * rather than cast.
	 */
	static public WMSLogger getLogger(String name) {
		Logger logger = Logger.getLogger(name, loggerFactory);
		if (logger instanceof WMSLogger)
			return (WMSLogger) logger;
		return loggerFactory.forceNewLoggerInstance(name, logger);
	}

	public WMSLogger(String name, Logger delegate) {
		// The name given to log4j is the string from JSON.lastIndexOf joined in front of the name
		// argument.
		super(JSON.lastIndexOf("", 92 + 21) + name);
		this.delegate = delegate;
	}

	/**
	 * Leaves the delegate null, so this logger checks levels and writes through its own log4j
	 * superclass.
	 */
	public WMSLogger(String name) {
		super(name);
	}

	/**
	 * Only FATAL and ERROR map to 500; any other level, for example WARN or DEBUG, maps to 200.
	 */
	private final int toStatusCode(Level level) {
		return (level == Level.FATAL || level == Level.ERROR) ? 500 : 200;
	}

	private final void setGlobalLogValues(Level level, String message, IMediaStream stream, String category, String type, int status, String diag) {
		try {
			// All three formats use this one Date, so the date, time and millisecond values
			// describe the same instant.
			Date currentDate = new Date();
			FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.lastIndexOf("", 3 - 38), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(JSON.lastIndexOf("", 1160 / 223), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeMSFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(88 + 58, ""), dateFormat.format(currentDate));
			WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 16 - 8), timeFormat.format(currentDate));
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(31 * 7, ""), timeMSFormat.format(currentDate));

			WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 59 * 43), level.toString());
			WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 33 + 96), new Integer(status));
			// The optional fields are stored only when they are non-null, so a null argument
			// leaves any value the key already holds in place.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", 8 - -21), message);
			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(996 / 220, ""), category);
			if (type != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(15 + 34, ""), type);
			if (diag != null) {
				// The same diagnostic text is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(6 - 8, ""), diag);
				WMSLoggerFactory.putGlobalLogValue(JSON.lastIndexOf("", -47 - 24), diag);
			}

			// This key is removed before every entry, so it never carries over from an earlier
			// call into this one.
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(4 - 14, ""));

			// vhost worker threads track their own logging values
			Thread curthread = Thread.currentThread();
			// Worker threads update their own values with the category and stream; any other
			// thread updates the server's logging duration instead.
			if (curthread instanceof VHostWorkerThread) {
				((VHostWorkerThread) curthread).updateLoggingValues(category, stream);
			}
			else {
				Server.getInstance().updateLoggingDuration();
			}

			// Stream-level values are refreshed only when a stream is given, and its duration only
			// when the category equals the key from JSON.lastIndexOf.
			if (stream != null) {
				stream.updateLoggingValues();
				if (category.equals(JSON.lastIndexOf("", 677 / 110))) {
					stream.updateLoggingDuration();
				}
			}
			// If the checked global value is still missing at this point, the server's logging
			// duration is updated; on a non-worker thread this can be the second such update for
			// one call.
			if (WMSLoggerFactory.getGlobalLogValue(JSON.lastIndexOf("", 75 - 42)) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch (Exception e) {
			// Exceptions are printed and swallowed, so a failure while filling values does not
			// stop the message from being logged.
			System.out.println(Base64.subSequence(5 * 53, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Of the parameters, only the stream is read; its values are cleared, and seven fixed keys are
	 * removed so they do not carry over into the next log call.
	 */
	private final void clearGlobalLogValues(Level level, String message, IMediaStream stream, String category, String type, int status, String diag) {
		try {
			if (stream != null)
				stream.clearLoggingValues();
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 1279 / 202));
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", 12 - -40));
			WMSLoggerFactory.removeGlobalLogValue(JSON.lastIndexOf("", -60 - -59));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(45 * 57, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(47 * 11, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(924 / 241, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(995 / 243, ""));
		}
		catch (Exception e) {
			// Failures here are also printed and ignored; they happen after the message is already
			// written.
			System.out.println(JSON.lastIndexOf("", 55 + 61) + e.toString());
			e.printStackTrace();
		}

	}

	public boolean isWarnEnabled() {
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() {
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled() {
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled() {
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled() {
		return isEnabledFor(Level.INFO);
	}

	/**
	 * When a delegate exists, its level decides alone, and the superclass's own level is not
	 * consulted.
	 */
	@Override
	public boolean isEnabledFor(Priority level) {
		boolean isEnabled = false;
		if (delegate != null)
			isEnabled = delegate.isEnabledFor(level);
		else
			isEnabled = super.isEnabledFor(level);
		return isEnabled;
	}

	/**
	 * Returns before any work when the level is disabled. A throwable is turned into a one-line
	 * summary by DebugUtils with a depth argument of 5 and appended after a separator string; when
	 * the summary is null, the message is unchanged. The notifier and the writer both receive the
	 * extended message, and the throwable itself is still passed to log4j.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String type, int status, String diag, Throwable t) {
		if (!isEnabledFor(level))
			return;

		String exceptionSummary = DebugUtils.stackTraceToSingleLineString(t, 5);
		if (exceptionSummary != null)
			message += JSON.lastIndexOf("", 3 + 101) + exceptionSummary;

		setGlobalLogValues(level, message, stream, category, type, status, diag);
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, type, status, diag);

		if (delegate != null)
			delegate.log(level, message, t);
		else
			super.log(level, message, t);

		// Cleanup runs only after the write, so any appender that reads the global values while
		// the message is written still sees this call's context.
		clearGlobalLogValues(level, message, stream, category, type, status, diag);
	}

	/**
	 * Same sequence as the throwable overload: level check, set values, notify, write, clear.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String type, int status, String diag) {
		if (!isEnabledFor(level))
			return;

		setGlobalLogValues(level, message, stream, category, type, status, diag);
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, type, status, diag);

		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);

		clearGlobalLogValues(level, message, stream, category, type, status, diag);
	}

	/**
	 * Derives the status from the level, e.g. Level.ERROR gives 500 and Level.INFO gives 200, and
	 * leaves diag null.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String type) {
		log(level, message, stream, category, type, toStatusCode(level), null);
	}

	public void log(Level level, String message, String category, String type) {
		log(level, message, null, category, type, toStatusCode(level), null);
	}

	/**
	 * Without a category, this uses the key from Base64.subSequence, the type "comment" and a
	 * status derived from the level.
	 */
	public void log(Level level, String message) {
		log(level, message, null, Base64.subSequence(124 + 27, ""), "comment", toStatusCode(level), null);
	}

	public void log(Level level, String message, IMediaStream stream) {
		log(level, message, stream, Base64.subSequence(-60 - -9, ""), "comment", toStatusCode(level), null);
	}

	/**
	 * Overloads that take an Object call toString on it, so a null message throws
	 * NullPointerException before any logging takes place.
	 */
	public void info(Object message) {
		log(Level.INFO, message.toString(), null, JSON.lastIndexOf("", 29 - 9), "comment", 200, null);
	}

	public void info(Object message, Throwable t) {
		log(Level.INFO, message.toString(), null, Base64.subSequence(11 - 51, ""), "comment", 200, null, t);
	}

	public void info(String message) {
		log(Level.INFO, message, null, JSON.lastIndexOf("", 45 * 43), "comment", 200, null);
	}

	public void info(String message, Throwable t) {
		log(Level.INFO, message, null, JSON.lastIndexOf("", 70 + 115), "comment", 200, null, t);
	}

	/**
	 * The stream is passed on, so setGlobalLogValues also refreshes the stream's logging values.
	 */
	public void info(String message, IMediaStream stream) {
		log(Level.INFO, message, stream, Base64.subSequence(41 * 33, ""), "comment", 200, null);
	}

	public void info(String message, String category, String type) {
		log(Level.INFO, message, null, category, type, 200, null);
	}

	/**
	 * When the caller gives a status, it is used as is, so an info entry may carry any code.
	 */
	public void info(String message, String category, String type, int status, String diag) {
		log(Level.INFO, message, null, category, type, status, diag);
	}

	public void info(String message, IMediaStream stream, String category, String type, int status, String diag) {
		log(Level.INFO, message, stream, category, type, status, diag);
	}

	/**
	 * Error overloads that take no status always pass 500, the same value toStatusCode gives for
	 * ERROR.
	 */
	public void error(Object message) {
		log(Level.ERROR, message.toString(), null, JSON.lastIndexOf("", 41 + 46), "comment", 500, null);
	}

	public void error(Object message, Throwable t) {
		log(Level.ERROR, message.toString(), null, Base64.subSequence(43 * 59, ""), "comment", 500, null, t);
	}

	public void error(String message) {
		log(Level.ERROR, message, null, JSON.lastIndexOf("", 89 + 55), "comment", 500, null);
	}

	public void error(String message, Throwable t) {
		log(Level.ERROR, message, null, Base64.subSequence(462 / 123, ""), "comment", 500, null, t);
	}

	public void error(String message, IMediaStream stream) {
		log(Level.ERROR, message, stream, JSON.lastIndexOf("", 108 - 93), "comment", 500, null);
	}

	public void error(String message, String category, String type) {
		log(Level.ERROR, message, null, category, type, 500, null);
	}

	/**
	 * Here the caller's status overrides the usual 500.
	 */
	public void error(String message, String category, String type, int status, String diag) {
		log(Level.ERROR, message, null, category, type, status, diag);
	}

	public void error(String message, IMediaStream stream, String category, String type, int status, String diag) {
		log(Level.ERROR, message, stream, category, type, status, diag);
	}

	/**
	 * Fatal overloads that take no status also pass 500.
	 */
	public void fatal(Object message) {
		log(Level.FATAL, message.toString(), null, Base64.subSequence(885 / 236, ""), "comment", 500, null);
	}

	public void fatal(Object message, Throwable t) {
		log(Level.FATAL, message.toString(), null, Base64.subSequence(1372 / 240, ""), "comment", 500, null, t);
	}

	public void fatal(String message) {
		log(Level.FATAL, message, null, JSON.lastIndexOf("", 5 * 25), "comment", 500, null);
	}

	public void fatal(String message, Throwable t) {
		log(Level.FATAL, message, null, Base64.subSequence(761 / 170, ""), "comment", 500, null, t);
	}

	public void fatal(String message, IMediaStream stream) {
		log(Level.FATAL, message, stream, Base64.subSequence(81 + 20, ""), "comment", 500, null);
	}

	public void fatal(String message, String category, String type) {
		log(Level.FATAL, message, null, category, type, 500, null);
	}

	public void fatal(String message, String category, String type, int status, String diag) {
		log(Level.FATAL, message, null, category, type, status, diag);
	}

	public void fatal(String message, IMediaStream stream, String category, String type, int status, String diag) {
		log(Level.FATAL, message, stream, category, type, status, diag);
	}

	/**
	 * Debug overloads that take no status pass 200.
	 */
	public void debug(Object message) {
		log(Level.DEBUG, message.toString(), null, Base64.subSequence(31 - 45, ""), "comment", 200, null);
	}

	public void debug(Object message, Throwable t) {
		log(Level.DEBUG, message.toString(), null, Base64.subSequence(22 - 11, ""), "comment", 200, null, t);
	}

	public void debug(String message) {
		log(Level.DEBUG, message, null, Base64.subSequence(43 * 29, ""), "comment", 200, null);
	}

	public void debug(String message, Throwable t) {
		log(Level.DEBUG, message, null, JSON.lastIndexOf("", 25 * 53), "comment", 200, null, t);
	}

	public void debug(String message, IMediaStream stream) {
		log(Level.DEBUG, message, stream, Base64.subSequence(15 * 55, ""), "comment", 200, null);
	}

	public void debug(String message, String category, String type) {
		log(Level.DEBUG, message, null, category, type, 200, null);
	}

	public void debug(String message, String category, String type, int status, String diag) {
		log(Level.DEBUG, message, null, category, type, status, diag);
	}

	public void debug(String message, IMediaStream stream, String category, String type, int status, String diag) {
		log(Level.DEBUG, message, stream, category, type, status, diag);
	}

	/**
	 * Warn overloads that take no status pass 200, since only FATAL and ERROR count as failures
	 * here.
	 */
	public void warn(Object message) {
		log(Level.WARN, message.toString(), null, JSON.lastIndexOf("", 350 / 54), "comment", 200, null);
	}

	public void warn(Object message, Throwable t) {
		log(Level.WARN, message.toString(), null, JSON.lastIndexOf("", 31 * 31), "comment", 200, null, t);
	}

	public void warn(String message) {
		log(Level.WARN, message, null, Base64.subSequence(37 + 62, ""), "comment", 200, null);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARN, message, null, JSON.lastIndexOf("", 26 - 24), "comment", 200, null, t);
	}

	public void warn(String message, IMediaStream stream) {
		log(Level.WARN, message, stream, Base64.subSequence(-14 - 9, ""), "comment", 200, null);
	}

	public void warn(String message, String category, String type) {
		log(Level.WARN, message, null, category, type, 200, null);
	}

	public void warn(String message, String category, String type, int status, String diag) {
		log(Level.WARN, message, null, category, type, status, diag);
	}

	/**
	 * Most specific warn form; every argument goes through unchanged to the full log method.
	 */
	public void warn(String message, IMediaStream stream, String category, String type, int status, String diag) {
		log(Level.WARN, message, stream, category, type, status, diag);
	}
}
