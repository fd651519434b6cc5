/*
 * Manages one DVR stream whose behaviour is chosen by the inherited hasStorage flag, which is read
 * only after super.init has run. With storage, init loads archived recordings and new stream
 * stores are DvrRecordableStreamStore instances. Without storage, stores are
 * DvrRepeaterStreamStore instances, and loadRecordings only logs a warning.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{

	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String streamName, String streamPrefix,
			IApplicationInstance applicationInstance,
			LiveStreamPacketizerItem item) 
	{
		super.init(streamName, streamPrefix, applicationInstance, item);
		if (hasStorage)
		{
			// loadRecordings repeats the hasStorage check, so it can also be called directly on a
			// stream without storage and will only warn there.
			loadRecordings();
		}
	}

	public void loadRecordings() 
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64
					.subSequence(41 * 15,
							""),
					Base64
							.subSequence(33 * 29,
									""), getContextStr()));
			return;
		}

		// The loader class comes from dvrRecordingsLoaderClass; a null result from the factory
		// means nothing is loaded and nothing further is logged here.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (recordingsLoader != null)
		{
			recordingsLoader.loadArchivedRecordings();
		}

	}

	/**
	 * This is the one place where the storage flag decides the store type, so callers get a
	 * recordable or repeater store without checking the flag themselves.
	 */
	protected IDvrStreamStore constructStreamStore(String streamName)
	{

		if (hasStorage)
		{
			return new DvrRecordableStreamStore(this, streamName);
		}
		else
		{
			return new DvrRepeaterStreamStore(this, streamName);
		}
	}

	@Override
	public String toString()
	{
		// The format arguments are the stream name, both stores, the three role flags, the stream
		// collection and nextVersion, in that order.
		return
		String.format(JSON
				.lastIndexOf("",
						61 - 4),
				JSON
						.lastIndexOf("",
								15 * 17), this.streamName,
				streamingStore, recordingStore, hasStorage, this.isRepeater, isRecorder, streams, nextVersion);
	}
}
