/*
 * Names a recording file straight from the record's base path, with no template: the base file is
 * passed to FileUtils.versionFile and its absolute path is returned.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> loggerClass = LiveStreamRecordSimpleFileVersionDelegate.class;

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		String fileName = null;
		
		Object fileRef = null;
		
		try
		{
			// If getBaseFilePath or versionFile throws, the error is logged and null is returned.
			File f = new File(liveStreamRecord.getBaseFilePath());
			FileUtils.versionFile(f);
			fileName = f.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(1275,"") + e.toString());
		}
		
		return fileName;
	}
}
