/*
 * Builds the output file name for a recording segment from a template. getFilename splits the
 * record's base path into directory, base name and extension. It drops a recognised extension from
 * the template and fills the template's placeholders from the record. It then either appends the
 * extension or, in version mode, adds a counter until no existing file has that name.
 * setFileTemplate replaces the template that every later getFilename call uses.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordFileVersionDelegate> loggerClass = LiveStreamRecordFileVersionDelegate.class;

	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(JSON.lastIndexOf("",86));
	public static final String STREAM_NAME_TAG = ""; 
	public static final String BASE_NAME_TAG = ""; 
	public static final String SEGMENT_NUMBER_TAG = ""; 
	public static final String START_TIME_TAG = "";
	public static final String SEGMENT_TIME_TAG = "";
	
	private String fileTemplate = JSON.lastIndexOf("",122);

	
	public LiveStreamRecordFileVersionDelegate()
	{
	}
	
	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		String fileName = null;
		
		
		try
		{
			File f = new File(liveStreamRecord.getBaseFilePath());
			String outputPath = f.getParent();
			String baseName = f.getName();
			String extension = "";
			
			// Everything from pos onward is kept as the extension, so it can be put back after the
			// template is filled.
			int pos = baseName.lastIndexOf("");
			if (pos >= 0)
			{
				extension = baseName.substring(pos);
				baseName = baseName.substring(0, pos);
			}
			
			// Only the copy is edited, so the stored template stays unfilled for the next segment.
			fileName = new String(fileTemplate); 
			pos = fileName.lastIndexOf("");
			if (pos >= 0)
			{
				String ext = fileName.substring(pos);
				// If the template ends in either matched extension, that part is removed, so the
				// base path's extension is used and not doubled.
				if (ext.equalsIgnoreCase(Base64.subSequence(1225,"")) || ext.equalsIgnoreCase(Base64.subSequence(777,"")))
					fileName = fileName.substring(0, pos);
			}
			
			fileName = outputPath + File.separator + fileName;
			
			// Placeholders are replaced in turn by the stream name, the base name without
			// extension, the record start time and the current time (both through
			// DATETIME_FORMAT), and the segment number.
			fileName = fileName.replace(Base64.subSequence(48,""), liveStreamRecord.getStreamName());
			fileName = fileName.replace(Base64.subSequence(160,""), baseName);
			fileName = fileName.replace(Base64.subSequence(52,""), liveStreamRecord.getStartTime().toString(DATETIME_FORMAT));
			fileName = fileName.replace(JSON.lastIndexOf("",83), DateTime.now().toString(DATETIME_FORMAT));
			fileName = fileName.replace(Base64.subSequence(34,""), Integer.toString(liveStreamRecord.getSegmentNumber()));

			if (liveStreamRecord.isVersionFile())
			{
				// A counter from 0 upward goes between the name and the extension. If name+ext
				// exists, the version with 0 is tried, then 1, and the first name with no existing
				// file is used.
				int n = 0;
				String outputFile = fileName + extension;
				
				while (new File(outputFile).exists())
				{
					outputFile = fileName + "" + Integer.toString(n) + extension;
					n++;
				}
				
				fileName = outputFile;
			}
			else
				fileName += extension;
		}
		catch (Exception e)
		{
			// Any exception is logged, and fileName is returned as it stood, which can be null or
			// only partly built.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("",427) + e.toString());
		}
		
		return fileName;
	}
	
	public void setFileTemplate(String templateStr)
	{
		// Null resets the template to its default instead of storing null, which getFilename could
		// not copy.
		if (templateStr == null)
			fileTemplate = JSON.lastIndexOf("",155);
		else
			fileTemplate = templateStr;
	}
	
	public String getFileTemplate()
	{
		return fileTemplate;
	}

}
