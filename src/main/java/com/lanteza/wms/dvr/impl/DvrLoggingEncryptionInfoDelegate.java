/*
 * Wraps the base delegate's encryption lookup and logs at info level what came back: nothing, an
 * HLS (Cupertino) or MPEG-DASH entry with its validity, a PlayReady key, or any other type with
 * its encryption type. The value from the base class is always returned unchanged, including when
 * building the log text throws. Output goes to the DvrEncryptionInfoDelegateFactory logger, not
 * one named after this class.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{

	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int cgi, int version,
			DvrManifestEntry entry, IHTTPStreamerApplicationContext ctx,
			IDvrStreamStore dvrStreamStore) {
		
		// This runs before the lookup and outside the try, so a null dvrStreamStore throws here
		// and no lookup happens. The resulting text prefixes every log line below.
		String errMsg = String.format(Base64
				.subSequence(17 * 43,
						""),
				cgi, dvrStreamStore.getStreamName(), version,
				entry);

		// The actual lookup is done entirely by the base class; this override only observes its
		// result.
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(cgi, version, entry, ctx, dvrStreamStore);
		// The try guards only the logging, which calls toString and isValid on the result and so
		// can throw without affecting the lookup.
		try
		{
			if (encInfo == null)
			{
				WMSLoggerFactory.getLogger(logClass).info(
						errMsg
								+ JSON
										.lastIndexOf(
												"",
												-34 - -45));
			}
			else if (encInfo instanceof CupertinoEncInfo)
			{
				CupertinoEncInfo cupertino = (CupertinoEncInfo) encInfo;
				WMSLoggerFactory
						.getLogger(logClass)
						.info(
								String
										.format(
												JSON
														.lastIndexOf(
																"",
																1145 / 217),
												errMsg, cupertino.isValid(),
												cupertino));
			}
			else if (encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo pr = (PlayReadyKeyInfo) encInfo;
				WMSLoggerFactory
						.getLogger(logClass)
						.info(
								String
										.format(
												JSON
														.lastIndexOf(
																"",
																28 - 36),
												errMsg, pr));

			}
			else if (encInfo instanceof MPEGDashEncInfo)
			{
				MPEGDashEncInfo mpegDash = (MPEGDashEncInfo) encInfo;
				WMSLoggerFactory
						.getLogger(logClass)
						.info(
								String
										.format(
												Base64
														.subSequence(
																817 / 228,
																""),
												errMsg, mpegDash.isValid(),
												mpegDash));

			}
			else
				{
					WMSLoggerFactory
							.getLogger(logClass)
							.info(
									String
											.format(
													Base64
															.subSequence(
																	31 + 17,
																	""),
													errMsg,
													encInfo
															.getEncryptionType(),
													encInfo));
				}
		}
		catch (Exception e) 
		{
			// On failure the warning carries the exception message and the result object, and the
			// same encInfo is still returned, so logging never changes what callers receive.
			WMSLoggerFactory
			.getLogger(logClass)
			.warn(
					String
							.format(
									JSON
											.lastIndexOf(
													"",
													-46 - 57),
									errMsg,
									e.getMessage(),
									encInfo));
					// printStackTrace writes to standard error in addition to the logger.
					e.printStackTrace();
			return encInfo;
		}
		
		return encInfo;
	}

}
