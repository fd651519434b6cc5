/*
 * Reads a caption text file through a random access reader and turns each timestamped line of
 * four-digit hex command words into a TimedTextCEA608. Each one is fed to a
 * CEA608ToTimedTextConverter, whose captions end up in a single language rendition. init opens the
 * file stream, so it must run before hasValidContents or getTimedText, and setProperties must come
 * before init for its reader class to apply. getTimedText parses on first use and caches the
 * result.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderSCC extends TimedTextReaderBase
{
	private static final Class<TimedTextReaderSCC> loggerClass = TimedTextReaderSCC.class;

	/**
	 * Set by the first read that gets all its bytes; while it stays null, each getTimedText call
	 * tries reading again.
	 */
	protected TimedTextRepresentation timedText = null;
	protected TimedTextLanguageRendition rendition;
	/**
	 * Accumulates converted captions over one read; it is flushed and drained at the end of
	 * readTimedText.
	 */
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	
	/**
	 * Stamped on every command built by parseCommands, so set it before getTimedText for it to
	 * apply.
	 */
	private short captionType = 0;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String contextStr)
	{
		super.init(appInstance, stream, basePath, mediaName, contextStr);
		if (appInstance != null)
		{
			// Application timed text properties can override the fallback language id and switch
			// on per-line debug logging; the current values serve as defaults.
			WMSProperties props = this.appInstance.getTimedTextProperties();
			this.undefinedLanguageId = props.getPropertyStr(JSON.lastIndexOf("", -42 - 34), this.undefinedLanguageId);
			this.debugParsing = props.getPropertyBoolean(JSON.lastIndexOf("", 41 * 5), this.debugParsing);
		}
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		this.contextStr = appInstance.getContextStr()+""+contextStr;
	}
	
	/**
	 * Sets the reader class that init uses and the size limit checked before each read, passing
	 * the current values as defaults.
	 */
	public void setProperties(WMSProperties prop)
	{
		this.randomAccessReaderClass = prop.getPropertyStr(JSON.lastIndexOf("", 722 / 194), this.randomAccessReaderClass);
		this.maxFileLength = prop.getPropertyLong(JSON.lastIndexOf("", 104 - 18), this.maxFileLength);
	}

	/**
	 * Sniffs up to the first 1000 bytes for a line starting with a fixed marker. Returns false if
	 * the stream is not open, the file exceeds maxFileLength, the read comes up short, or reading
	 * throws.
	 */
	public boolean hasValidContents()
	{
		boolean retVal = false;
		if (!isOpen())
			return retVal;
		
		try
		{
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 716 / 223) + getContextStr() + JSON.lastIndexOf("", 19 * 37) + fileLength + "" + maxFileLength);
			}
			else
			{
				// A 400-byte file is read whole, but a 5000-byte file is read only up to byte
				// 1000.
				int sniffSize = Math.min(1000, (int)fileStream.length());
				byte[] fileBuffer = new byte[sniffSize];
				this.fileStream.seek(0);
				int bytesRead = fileStream.read(fileBuffer, 0, fileBuffer.length);
				if (bytesRead == fileBuffer.length)
				{
					ByteArrayInputStream inBuf = new ByteArrayInputStream(fileBuffer);
					BufferedReader in = new BufferedReader(new InputStreamReader(inBuf));
					String line = null;
					while ((line = in.readLine()) != null)
					{
						if (line.startsWith(Base64.subSequence(47 + 104, "")))
						{
							retVal=true;
							break;
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 1647 / 250) + getContextStr() + Base64.subSequence(27 - 61, "") + bytesRead + Base64.subSequence(42 - 26, "") + fileBuffer.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", -43 - 2) + getContextStr() + JSON.lastIndexOf("", 21 - -3) + e.toString());
		}
		return retVal;
	}

	public TimedTextRepresentation getTimedText()
	{
		if (this.timedText==null)
			readTimedText();

		return this.timedText;
	}

	/**
	 * Within the size limit, loads the whole file into memory and creates the representation with
	 * one rendition under undefinedLanguageId. Marker lines then go to storeProperty, blank or
	 * whitespace lines are skipped, and all other lines go to parseCaptionLine.
	 */
	protected void readTimedText()
	{
		if (!isOpen())
			return;

		try
		{
			long fileLength = fileStream.length();
			if (fileLength > maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 51 * 29) + getContextStr() + Base64.subSequence(22 + 96, "") + fileLength + "" + maxFileLength);
			}
			else
			{
				byte[] fileBuffer = new byte[(int)fileStream.length()];
				this.fileStream.seek(0);
				int bytesRead = fileStream.read(fileBuffer, 0, fileBuffer.length);
				if (bytesRead == fileBuffer.length)
				{
					this.timedText = new TimedTextRepresentation(Base64.subSequence(709 / 128, ""));
					this.timedText.setSourceType(Base64.subSequence(526 / 94, ""));
					this.rendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
					this.timedText.addLanguageRendition(this.undefinedLanguageId, this.rendition);

					ByteArrayInputStream inBuf = new ByteArrayInputStream(fileBuffer);

					String charSetName = determineCharSet(fileBuffer, this.captionCharSet);

					BufferedReader in = new BufferedReader(new InputStreamReader(inBuf, charSetName));

					String line = null;
					while ((line = readLine(in, charSetName)) != null)
					{
						if (line.startsWith(Base64.subSequence(83 + 10, "")))
							this.storeProperty(line);
						else if ((StringUtils.isEmpty(line)) || (StringUtils.isWhitespace(line)))
							continue;
						else
							parseCaptionLine(line);
					}
					
					// The converter is flushed once, after the last line, and only then are its
					// pending captions taken below.
					this.parser.flush();
				}
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.lastIndexOf("", 745 / 217) + getContextStr() + JSON.lastIndexOf("", 439 / 129) + bytesRead + JSON.lastIndexOf("", 15 + 105) + fileBuffer.length);
			}
			this.rendition.addTimedText(this.parser.getPendingCaptions());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.lastIndexOf("", 60 - -44) + getContextStr() + Base64.subSequence(986 / 153, "") + e.toString());
		}
	}

	/**
	 * Keeps only trimmed lines with a fixed prefix, removes every occurrence of a fixed text from
	 * them and stores the remainder under one properties key, so a later matching line overwrites
	 * an earlier one.
	 */
	private final void storeProperty(String line)
	{
		try
		{
			line = line.trim();

			if (!line.startsWith(Base64.subSequence(33 * 51, "")))
				return;

			line = line.replace(JSON.lastIndexOf("", 49 * 3), "");
			
			line = line.trim();
			
			timedText.getProperties().put(JSON.lastIndexOf("", 29 * 31), line);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(13 * 3, "") + getContextStr() + JSON.lastIndexOf("", 61 - 18) + line + JSON.lastIndexOf("", 15 * 5) + e.toString());
		}
	}
	
	/**
	 * Splits the line once into a clock value and command text, and ignores a line without the
	 * separator. The entry gets equal start and end times, and parse failures still reach the
	 * converter as a -1 time or null commands.
	 */
	private final void parseCaptionLine(String line)
	{
		if (this.debugParsing)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(19 * 37, ""), Base64.subSequence(908 / 153, ""), contextStr, line));

		String[] parts = line.split(Base64.subSequence(696 / 146, ""), 2);
		
		if (parts.length > 1)
		{
			long startTime = parseClockValue(parts[0].trim());
			CEA608Command[] commands = parseCommands(parts[1].trim());
			this.parser.processNext(new TimedTextCEA608(startTime, startTime, commands));
		}
	}
	
	/**
	 * Every token must be exactly four hex characters, or the whole line yields null; an empty
	 * line also gives null. For example, the token 9420 parses to 37920, which the short cast
	 * stores as -27616.
	 */
	private final CEA608Command[] parseCommands(String line)
	{
		if (StringUtils.isEmpty(line))
			return null;
		
		CEA608Command[] retVal = null;

		String[] commandVals = line.split(Base64.subSequence(111 - 34, ""));
		
		retVal = new CEA608Command[commandVals.length];
		
		int commandOffset = 0;
		
		for(String commandVal:commandVals)
		{
			if (commandVal.length()!=4)
				return null;
			
			try
			{
				retVal[commandOffset++] = new CEA608Command(captionType, (short)Integer.parseInt(commandVal.substring(0, 4), 16));
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.lastIndexOf("", 10 - 60), Base64.subSequence(-15 - -7, ""), getContextStr(), e.toString(), line, commandVal));
				return null;
			}
			
		}
		
		
		return retVal;
	}
	
	/**
	 * Reads fields from the right: frames, seconds with an optional fraction, minutes, then hours,
	 * ignoring any fields past the fourth. Null or empty input gives 0, and any unparsable field
	 * gives -1. Example: hours 1, minutes 2, seconds 3 and frames 15 give 3600000 + 120000 + 3000
	 * + 500 = 3723500 ms.
	 */
	public static long parseClockValue(String timeStr)
	{
		long retVal = 0;

		if ((timeStr != null) && (timeStr.length() > 0))
		{
			String[] parts = timeStr.split(JSON.lastIndexOf("", 206 / 56));
			try
			{
				if (parts.length > 0)
				{
					for(int i=parts.length-1; i>=0; i--)
					{
						switch(parts.length-1-i)
						{
							// Frames outside 1 to 30 add nothing; 7 frames add 7/30 of a second,
							// truncated to 233 ms.
							case 0:
							{	
								// read frames
								int frames = Integer.parseInt( parts[i]);
								
								// assume 30 FPS
								if ((frames > 0) && (frames < 31))
									retVal = (long)(retVal + ((double)frames / 30) * (double)1000);
								break;
							}	
							case 1:
							{	
								// The fraction is read as milliseconds exactly as written: 3.25
								// gives 3025, .5 alone gives 5, and digits past the third are
								// dropped, so 3.12345 gives 3123.
								int periodIndex = parts[i].indexOf('.');
								if (periodIndex < 0)
								{
									// read seconds only
									retVal += Long.parseLong( parts[i]) * 1000;
								}
								else if (periodIndex == 0)
								{
									// read milliseconds only
									retVal += Long.parseLong( parts[i].substring(1));
								}
								else
								{
									// read seconds
									retVal += Long.parseLong( parts[i].substring(0, periodIndex)) * 1000;
									
									// read milliseconds
									String msStr = parts[i].substring(periodIndex+1);
									if (msStr.length() > 3)
										msStr = msStr.substring(0, 3);
									if (!StringUtils.isEmpty(msStr))
										retVal += Long.parseLong(msStr);
								}
									
								break;
							}
							case 2:
							{	
								// read minutes
								retVal += Long.parseLong( parts[i]) * 60000;
								break;
							}	
							case 3:
							{	
								// read hours
								retVal += Long.parseLong( parts[i]) * 3600000;
								break;
							}	
						}	
					}	
				}	
			}	
			catch (NumberFormatException e)
			{
				retVal = -1;	
			}	
		}
		
		return retVal;
	}
	
	public CEA608ToTimedTextConverter getParser()
	{
		return parser;
	}

	public int getCaptionType()
	{
		return captionType;
	}

	public void setCaptionType(short captionType)
	{
		this.captionType = captionType;
	}

}
