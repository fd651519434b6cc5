/*
 * Wraps one native transcoding session handle for video-on-demand encoding. The constructor
 * creates the native instance and initializes it, so the handle is fixed for the object's life.
 * encodeVideo and getVideoCodecConfig call into that session. After each native call,
 * doNativeLogging drains the session's queued log statements into the logger. The active and
 * running flags are separate from the native state and are guarded by one lock. release hands the
 * encoder back to its owning context.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder {

	/**
	 * Read and written only while holding lock; shutdown clears both flags, while deactivate
	 * clears only active.
	 */
	private boolean running = true;
	private boolean active = false;
	private Object lock = new Object();
	private long nativeHandle = 0L;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	/**
	 * Keys are contextType followed by contextIndex as text, e.g. type 2, index 7 gives "27";
	 * access is synchronized on the map itself.
	 */
	private Map<String, String> contextMap = new HashMap<String, String>();
	private TranscoderVODContext context = null;

	public TranscoderVODEncoder(TranscoderVODContext context) {
		this.context = context;
		initialize();
	}

	public void release() {
		this.context.releaseEncoder(this);
	}

	public void shutdown() {
		synchronized (this.lock) {
			this.active = false;
			this.running = false;
		}
	}

	public boolean isRunning() {
		synchronized (this.lock) {
			return this.running;
		}
	}

	public boolean isActive() {
		synchronized (this.lock) {
			return this.active;
		}
	}

	public void activate() {
		synchronized (this.lock) {
			this.active = true;
		}
	}

	/**
	 * Fetches all pending statements for this handle, rewrites each one, and forwards it at a
	 * level mapped 1 debug through 5 fatal; any other level value is dropped without logging.
	 */
	public void doNativeLogging() {
		List<TranscoderLogStatement> logs = new ArrayList<TranscoderLogStatement>();
		this.nativeSession.getLogStatements(this.nativeHandle, logs);
		if (logs.size() > 0) {
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement ts : logs) {
				String line = Base64.subSequence(124, "");
				// A negative contextType means no context; otherwise a context string found under
				// the key is appended to the replacement text.
				if (ts.contextType >= 0) {
					line = Base64.subSequence(194, "");
					String context = null;
					String key = ts.contextType + "" + ts.contextIndex;
					synchronized (this.contextMap) {
						context = this.contextMap.get(key);
					}
					if (context != null)
						line += "" + context;
				}
				// Each statement gets a fixed prefix, and every occurrence of a marker substring
				// is replaced by the line built above.
				ts.statement = Base64.subSequence(4, "") + ts.statement.replace(JSON.lastIndexOf("", 2337), line);
				switch (ts.level) {
					case 1 :
						logger.debug(ts.statement);
						break;
					case 2 :
						logger.info(ts.statement);
						break;
					case 3 :
						logger.warn(ts.statement);
						break;
					case 4 :
						logger.error(ts.statement);
						break;
					case 5 :
						logger.fatal(ts.statement);
				}
			}
		}
	}

	/**
	 * Exceptions are logged, not rethrown, so the handle can stay 0 and the encode calls then
	 * return -1. The library path is set before initInstance, and the license step runs before
	 * both.
	 */
	private final void initialize() {
		try {
			this.nativeHandle = this.nativeSession.createInstance();
			doNativeLogging();
			if (this.nativeHandle != 0L) {
				String pX = (String) MediaStreamBase.sinfo.get("");
				byte[] bPX = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				pX = RTMPRequestAdapter.fS(bPX, pX);
				int pos = pX.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 1221)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
				// The challenge is answered only when the lookup string is found; otherwise
				// initialization goes straight to the library path.
				if (pos >= 0) {
					// answer the native license challenge by XOR-ing it with the key bytes
					TranscoderLongByReference nonce = new TranscoderLongByReference();
					this.nativeSession.getLicenseChallenge(this.nativeHandle, nonce);
					byte[] bN = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] nB = BufferUtils.longToByteArray(nonce.value);
					int n0 = nB[3] & 0xFF;
					int n1 = nB[5] & 0xFF;
					// Sixteen rounds each XOR one of the nonce's 8 bytes with one of 16 key bytes,
					// both indexes wrapping. For example, with n0=6 and n1=15, round 0 pairs nB[6]
					// with bN[15] and round 2 pairs nB[0] with bN[1], so every nonce byte is
					// changed twice.
					for (int ii = 0; ii < 16; ii++) {
						int bnIndex = (n0 + ii) % 8;
						int juIndex = (n1 + ii) % 16;
						nB[bnIndex] = (byte) (nB[bnIndex] ^ bN[juIndex]);
					}
					this.nativeSession.setLicenseResponse(this.nativeHandle, BufferUtils.byteArrayToLong(nB));
				}
				this.nativeSession.setNativeLibPath(this.nativeHandle, Bootstrap.getNativeLibPath());
				this.nativeSession.initInstance(this.nativeHandle);
			} else {
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(JSON.lastIndexOf("", 5));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.lastIndexOf("", -72) + e.toString());
			e.printStackTrace();
		}
	}

	public void deactivate() {
		synchronized (this.lock) {
			this.active = false;
		}
	}

	/**
	 * Returns the native result, or -1 when the handle is not positive or the call throws. Input
	 * packets are passed as an array, and output goes into encodedPackets.
	 */
	public long encodeVideo(TranscoderNativeVODTranscoderSettings settings, List<TranscoderPacket> videoPackets, List<TranscoderPacket> encodedPackets) {
		long frames = -1L;
		if (this.nativeHandle > 0L) {
			try {
				frames = this.nativeSession.vodTranscoderTranscodeFrames(this.nativeHandle, settings, videoPackets.toArray(new TranscoderPacket[videoPackets.size()]), encodedPackets);
				doNativeLogging();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.lastIndexOf("", 5) + e.toString());
			}
		}
		return frames;
	}

	/**
	 * Same guard and error handling as encodeVideo, but for a single packet's codec configuration.
	 */
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings settings, TranscoderPacket videoPacket) {
		long result = -1L;
		if (this.nativeHandle > 0L) {
			try {
				result = this.nativeSession.vodTranscoderGetCodecConfig(this.nativeHandle, settings, videoPacket);
				doNativeLogging();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.lastIndexOf("", 3) + e.toString());
			}
		}
		return result;
	}
}
