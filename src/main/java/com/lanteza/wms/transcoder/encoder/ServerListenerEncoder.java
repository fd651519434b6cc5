/*
 * Runs a native VOD encoder on a background thread that is started once, from onServerInit; the
 * other server callbacks do nothing. The thread creates a native transcoder session and may answer
 * the native library's license challenge. It then sets the native library path, initializes the
 * session, runs the encoder and destroys the session once the encoder returns. Log statements
 * queued by the native side are drained and passed to the logger at their level, with a prefix
 * built from context labels.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder
		implements IServerNotify2
{
	class EncoderThread extends Thread
	{
		/**
		 * Zero means no native session; run skips encoding and teardown while it is zero.
		 */
		private long sessionHandle = 0;
		/**
		 * Read while holding the map's own lock; the key is contextType followed by contextIndex
		 * as text.
		 */
		private Map<String, String> contextLabels = new HashMap<String, String>();
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();

		/**
		 * Drains the native log queue for the current session handle, so it is called right after
		 * native calls whose messages should reach the log.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			nativeSession.getLogStatements(sessionHandle, logStatements);
			if (logStatements.size() > 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				for (TranscoderLogStatement logStatement : logStatements)
				{
					String prefix = Base64.subSequence(47 * 53, "");
					// A negative contextType means the statement has no context, so the default
					// prefix is kept and no label is looked up.
					if (logStatement.contextType >= 0)
					{
						prefix = Base64.subSequence(396 / 77, "");
						String contextLabel = null;
						// For example contextType 2 and contextIndex 10 give the key "210".
						String key = logStatement.contextType + "" + logStatement.contextIndex;
						synchronized (this.contextLabels)
						{
							contextLabel = this.contextLabels.get(key);
						}

						if (contextLabel != null)
							prefix = prefix + "" + contextLabel;
					}

					// Each occurrence of the marker text in the statement is replaced with the
					// prefix, and a fixed lead-in is put before the whole statement.
					logStatement.statement = Base64.subSequence(54 - -26, "") + logStatement.statement.replace(JSON.lastIndexOf("", 552 / 85), prefix);
					// Levels 1 to 5 map to debug through fatal; a statement with any other level
					// is not logged.
					switch (logStatement.level)
					{
						case 1:
							logger.debug(logStatement.statement);
							break;
						case 2:
							logger.info(logStatement.statement);
							break;
						case 3:
							logger.warn(logStatement.statement);
							break;
						case 4:
							logger.error(logStatement.statement);
							break;
						case 5:
							logger.fatal(logStatement.statement);
					}

				}

			}

		}

		private final void initSession()
		{
			try
			{
				this.sessionHandle = this.nativeSession.createInstance();
				// Called before the zero check, so messages the native side queued while failing
				// to create the instance still reach the log.
				doNativeLogging();
				if (this.sessionHandle == 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.subSequence(23 * 25, ""));
				}
				else
				{
					String applyLicense = (String) MediaStreamBase.sinfo.get("");
					String fv = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), applyLicense);
					String serverFv = "" + (String) MediaStreamBase.sinfo.get(Base64.subSequence(1083 / 217, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147));

					// The challenge is answered only when the fingerprint built from the server
					// info contains the server-side value.
					if (fv.indexOf(serverFv) >= 0)
					{
						// answer the native library's license challenge using the server key
						TranscoderLongByReference challengeRef = new TranscoderLongByReference();
						this.nativeSession.getLicenseChallenge(this.sessionHandle, challengeRef);

						byte[] skey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] challengeBytes = BufferUtils.longToByteArray(challengeRef.value);
						// The 64-bit challenge as 8 bytes: byte 3 gives the start position in the
						// challenge and byte 5 the start position in the 16-byte key. With
						// skeyIndex 6 and challengeIndex 14, round 0 XORs challenge byte 6 with
						// key byte 14, round 1 byte 7 with key 15, and round 2 byte 0 with key 0.
						// Sixteen rounds over 8 bytes XOR every challenge byte twice.
						int skeyIndex = challengeBytes[3] & 0xFF;
						int challengeIndex = challengeBytes[5] & 0xFF;
						for (int ii = 0; ii < 16; ii++)
							challengeBytes[((skeyIndex + ii) % 8)] ^= skey[((challengeIndex + ii) % 16)];

						this.nativeSession.setLicenseResponse(this.sessionHandle, BufferUtils.byteArrayToLong(challengeBytes));
					}

					// Both the library path and the license response are set before initInstance.
					this.nativeSession.setNativeLibPath(this.sessionHandle, Bootstrap.getNativeLibPath());
					this.nativeSession.initInstance(this.sessionHandle);
				}
			}
			catch (Exception e)
			{
				// If the exception comes after createInstance returned a nonzero handle, run still
				// encodes with that handle.
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.lastIndexOf("", 61 * 21) + e.toString());
				e.printStackTrace();
			}
		}

		public void run()
		{
			initSession();
			if (this.sessionHandle != 0L)
			{
				this.nativeSession.vodEncoderRun(this.sessionHandle);
				this.nativeSession.destroyInstance(this.sessionHandle);
			}
		}
	}

	/**
	 * Created along with the listener; a Thread can be started only once, so a second onServerInit
	 * on the same listener throws IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();

	public void onServerInit(IServer server)
	{
		this.encoderThread.start();
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
	}

	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}
}
