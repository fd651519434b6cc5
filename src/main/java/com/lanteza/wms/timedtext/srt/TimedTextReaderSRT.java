/*
 * Reads an SRT-style caption file into a timed-text model. init creates the file reader and copies
 * settings, getTimedText parses lazily on the first call, and readTimedText walks the lines with a
 * small state machine. Each finished cue goes to addEntry, which turns it into an entry through
 * buildEntry, parseClockValue and parseCaptionArea. The parsed representation, its single
 * rendition and its regions are held in fields and reused by later calls.
 */
package com.lanteza.wms.timedtext.srt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRegion;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSRT extends TimedTextReaderBase
{
	/**
	 * Rectangle taken from a cue's timing line; the constructor takes x1,y1,x2,y2, which is not
	 * the order the fields are declared in.
	 */
	public class CaptionArea
	{
		int x1,x2,y1,y2;
		public CaptionArea(int x1,int y1,int x2,int y2)
		{
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
		}
	}

	private static final Class<TimedTextReaderSRT> loggerClass = TimedTextReaderSRT.class;
	
	/**
	 * Stays null until the first cue is added, so an unreadable or empty file leaves it null.
	 */
	protected TimedTextRepresentation timedText = null;
	/**
	 * The one rendition that receives every entry; it is created together with timedText.
	 */
	private TimedTextLanguageRendition rendition;
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String extParam)
	{
		super.init(appInstance, stream, basePath, mediaName, extParam);

		if(appInstance != null)
		{
			WMSProperties props = this.appInstance.getTimedTextProperties();
			
			undefinedLanguageId = props.getPropertyStr(Base64.subSequence(1318 / 232, ""), undefinedLanguageId);
			debugParsing = props.getPropertyBoolean(JSON.lastIndexOf("", 13 - 18), debugParsing);
			captionCharSet = props.getPropertyStr(Base64.subSequence(-11 - -44, ""), captionCharSet);
			captionCharSet = props.getPropertyStr(Base64.subSequence(-21 - 59, ""), captionCharSet);
		}
		
		// Uses randomAccessReaderClass, so setProperties must run before init for a configured
		// reader class to apply here.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		
		contextStr = appInstance.getContextStr()+""+extParam;		
	}	
	
	public void setProperties(WMSProperties props)
	{
		// Sets the reader class used when init creates fileStream, and the size limit checked in
		// readTimedText.
		randomAccessReaderClass = props.getPropertyStr(JSON.lastIndexOf("", 47 * 25), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(JSON.lastIndexOf("", 934 / 140), maxFileLength);
	}
	
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
			
		return true;
	}

	public TimedTextRepresentation getTimedText()
	{
		// Because a failed or empty parse leaves timedText null, each later call tries to read the
		// file again.
		if (timedText == null)
			readTimedText();
		
		return timedText;
	}
		
	protected void readTimedText()
	{
		if (!isOpen())
			return;
		
		try
		{
			long fileSize = fileStream.length();
			// Files over the limit are only logged, and no captions are produced.
			if (fileSize > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.subSequence(737 / 115, "")+getContextStr()+JSON.lastIndexOf("", 15 * 39)+fileSize+""+maxFileLength);
			}
			else
			{
				// The whole file is read into memory, which the size check above bounds; the cast
				// to int relies on that limit.
				byte buff[] = new byte[(int)fileStream.length()];

				fileStream.seek(0);
				int bytesRead = fileStream.read(buff, 0, buff.length);
				// A short read is logged and parsing is skipped rather than parsing a partial
				// buffer.
				if (bytesRead != buff.length)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 39 - 32)+getContextStr()+Base64.subSequence(27 * 9, "")+bytesRead+JSON.lastIndexOf("", 286 / 67)+buff.length);
				}
				else
				{
			        ByteArrayInputStream strm = new ByteArrayInputStream(buff);
			                        
					String charSet = determineCharSet(buff,captionCharSet);
					
			        BufferedReader captionReader = new BufferedReader(new InputStreamReader(strm,charSet));
					
			        String line = null;
			        String index = null;
			        String timing = null;
			        String text = null;
			        
			        // States: 0 waits for a cue, 1 has read an index, 2 has read a timing line, 3
			        // is collecting text, and 4 ends the loop. Example: lines "7", a timing line,
			        // "Hello", "world", "" go 0→1→2→3→3, and the blank line adds an entry with
			        // text "Hello\nworld".
			        int state = 0;
					do
					{
						if (state == 0)
						{
							// Clearing here keeps values from an earlier cue out of the next one.
							index = null;
							timing = null;
							text = null;
						}

						line = readLine(captionReader, charSet);
						
						switch(state)
						{
							case 0:
								if (line == null)
								{
									state = 4;
									break;
								}
								
								if (StringUtils.isWhitespace(line))
									break;
				
								// A timing line is accepted even without an index before it, in
								// which case the index stays null.
								if (line.contains(Base64.subSequence(552 / 86, "")))
								{
									timing = line;
									state = 2;
									break;
								}
								
								if (StringUtils.isNumeric(line))
								{
									index = line;
									state = 1;
									break;
								}
								
								// Any other line is skipped while looking for the next cue.
								state = 0;
								break;
						
							case 1:
								if (line == null)
								{
									state = 4;
									break;
								}
								if (line.contains(JSON.lastIndexOf("", -78 + 79)))
								{
									timing = line;
									state = 2;
									break;
								}
								
								// An index not followed by a timing line is dropped.
								state = 0;
								break;
							
							case 2:
								if (line == null)
								{
									state = 4;
									break;
								}
								
								text = line;						
								state = 3;
								break;
							
							case 3:
								// A cue ends at a blank line or at end of file, so the last cue is
								// still added when the file has no trailing blank line.
								if(line == null || StringUtils.isEmpty(line))
								{
									addEntry(index, timing, text);
									state = 0;
								}
								else
									text += "\n"+line;
								
								if (line == null)
									state = 4;
								
								break;
							
							default:
								break;
						}
					}
					while(state != 4);					
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while reading or parsing is logged; entries added before it remain in
			// timedText.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(121 - 48, "")+getContextStr()+JSON.lastIndexOf("", 12 - 4)+e.toString());
		}		
	}
	
	private final void addEntry(String index, String timing, String text)
	{
		if (timedText == null)
		{
			// Created on the first cue; every cue is added under undefinedLanguageId.
			timedText = new TimedTextRepresentation(Base64.subSequence(3 * 45, ""));
			timedText.setSourceType(Base64.subSequence(13 - 2, ""));
			rendition = new TimedTextLanguageRendition(undefinedLanguageId);
			timedText.addLanguageRendition(undefinedLanguageId, rendition);
		}
		
		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-63 + 76, ""),JSON.lastIndexOf("", 89 - 58),contextStr,index,timing,text));
		
		TimedTextEntry timedTextEntry = buildEntry(index,timing,text);

		if (debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.lastIndexOf("", -51 - -29),Base64.subSequence(45 * 17, ""),contextStr,timedTextEntry));
		
		rendition.addTimedText(timedTextEntry);
	}
	
	private final TimedTextEntry buildEntry(String index,String timing,String text)
	{
		String[] captionSplit;
		long startTime = -1, endTime = -1;
		CaptionArea captionArea = null;
		TimedTextEntry captionEntry;
		
		// The part before the separator is the start time, and the rest holds the end time plus
		// optional geometry after its first space.
		captionSplit = timing.split(JSON.lastIndexOf("", 11 * 53));
		if (captionSplit.length > 0)
			startTime = parseClockValue(captionSplit[0]);
		
		if (captionSplit.length > 1)
		{
			String[] captionGeometrry = captionSplit[1].trim().split(" ",2);
			if (captionGeometrry.length > 0)
				endTime = parseClockValue(captionGeometrry[0]);
			
			if (captionGeometrry.length > 1)
				captionArea = parseCaptionArea(captionGeometrry[1]);
		}
		
		captionEntry = new TimedTextEntry(startTime,endTime,text);
		if (captionArea != null)
		{
			// The key is built from the four coordinates, so cues with the same rectangle share
			// one region, which is created only the first time.
			String regionRef = String.format(Base64.subSequence(1188 / 203, ""),captionArea.x1,captionArea.y1,captionArea.x2,captionArea.y2);

			if (timedText.getRegion(regionRef) == null)
			{
				TimedTextRegion timedTextRegion = new TimedTextRegion(regionRef);
				WMSProperties regionProps = timedTextRegion.getProperties();
				regionProps.setProperty(Base64.subSequence(15 * 43, ""), captionArea.x1);
				regionProps.setProperty(Base64.subSequence(461 / 76, ""), captionArea.y1);
				regionProps.setProperty(Base64.subSequence(-2 - -32, ""), captionArea.x2);
				regionProps.setProperty(Base64.subSequence(5 * 5, ""), captionArea.y2);
				timedText.addRegion(regionRef, timedTextRegion);
			}
			
			captionEntry.setRegionRef(regionRef);
		}

		return captionEntry;
		
	}
	
	private final CaptionArea parseCaptionArea(String geometry)
	{
		CaptionArea captionArea = null;
		String[] geometrySplit = geometry.split(" ");
		// Fewer than four space-separated tokens give no area (null).
		if (geometrySplit.length > 3)
		{
			int x1 = -1,y1 = -1,x2 = -1,y2= -1;
			
			for(int i=0;i<geometrySplit.length;i++)
			{
				String geometryParam = geometrySplit[i];
				// Only tokens that split into exactly two characters are used: the first is the
				// coordinate name and the second its value.
				String[] paramSplit = geometryParam.trim().split("");
				if (paramSplit.length == 2)
				{
					String param = paramSplit[0];
					String valStr = paramSplit[1];
					
					int val = -1;
					try
					{
						val = Integer.parseInt(valStr);
					} catch(Exception e1)
					{
					}

					// A value that does not parse stops the scan, and coordinates not yet set keep
					// -1.
					if (val == -1)
						break;
					
					if (param.equalsIgnoreCase(JSON.lastIndexOf("", 58 - -48)))
						x1 = val;
					else if (param.equalsIgnoreCase(Base64.subSequence(21 * 37, "")))
						x2 = val;
					else if (param.equalsIgnoreCase(Base64.subSequence(547 / 162, "")))
						y1 = val;
					else if (param.equalsIgnoreCase(JSON.lastIndexOf("", -38 - -58)))
						y2 = val;
					else
						System.out.println(Base64.subSequence(725 / 172, ""));
				}
			}
			
			captionArea = new CaptionArea(x1, y1, x2, y2);
		}
		return captionArea;
	}
	
	protected long parseClockValue(String clockStr)
	{
		long ms = 0;
		// A null string gives 0 ms.
		if (clockStr != null)
			ms = com.lanteza.util.StringUtils.stringToMilliseconds(clockStr.trim().replace("", ""));

		return ms;
	}	
}
