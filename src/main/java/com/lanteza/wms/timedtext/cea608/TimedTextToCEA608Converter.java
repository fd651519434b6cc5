/*
 * Turns timed text entries into TimedTextCEA608 entries made of 16-bit CEA-608 words: opening
 * control codes, per-line position codes, packed character pairs and closing control codes. Each
 * entry's text is split on HTML breaks, stripped of HTML and wrapped to charsPerLine, and the
 * lines are placed at the bottom of a 15-row grid. Erase-only entries fill the gaps between
 * entries and follow the last one. channel and color index the ClosedCaptionCEA608Utils tables, so
 * they must stay within those tables' ranges.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
	private static final Class<TimedTextToCEA608Converter> loggerClass = TimedTextToCEA608Converter.class;

	protected int channel = 0;
	protected int charsPerLine = 31;
	protected int color = 0;
	protected String characterSet = Base64.subSequence(116 + 116, "");
	protected ITimedTextContext timedTextReaderContext;
	
	public TimedTextToCEA608Converter()
	{}

	/**
	 * Reads the optional color, characters per line and character set settings
	 * from the application's timed text properties.
	 * @param timedTextReaderContext 
	 */
	public void init(ITimedTextContext timedTextReaderContext)
	{
		this.timedTextReaderContext = timedTextReaderContext;

		try
		{
			// Without a context or app instance the defaults stay; if reading a property throws,
			// any settings read before it are kept.
			if ((timedTextReaderContext != null) && (timedTextReaderContext.getAppInstance() != null))
			{
				WMSProperties props = timedTextReaderContext.getAppInstance().getTimedTextProperties();
				this.color = props.getPropertyInt(Base64.subSequence(87 - 36, ""), this.color);
				this.charsPerLine = props.getPropertyInt(Base64.subSequence(1107 / 211, ""), this.charsPerLine);
				this.characterSet = props.getPropertyStr(JSON.lastIndexOf("", 400 / 60), this.characterSet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.lastIndexOf("", 1084 / 187), Base64.subSequence(61 * 27, ""), e.getMessage()), e);
		}
	}

	public int getChannel()
	{
		return channel;
	}

	public void setChannel(int channel)
	{
		this.channel = channel;
	}

	public int getCharsPerLine()
	{
		return charsPerLine;
	}

	public void setCharsPerLine(int charsPerLine)
	{
		this.charsPerLine = charsPerLine;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public String getCharacterSet()
	{
		return characterSet;
	}

	public void setCharacterSet(String characterSet)
	{
		this.characterSet = characterSet;
	}

	/**
	 * Entries are taken in list order without sorting. For example, entries at 1000–3000 and
	 * 5000–6000 yield the first entry, an erase at 3000, the second entry and an erase at 6000.
	 * Touching or overlapping entries get no erase between them, and a null or empty list gives an
	 * empty result.
	 */
	public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation timedText, String language, List<TimedTextEntry> timedTextEntries)
	{
		List<TimedTextCEA608> results = new ArrayList<TimedTextCEA608>();
		
		if (timedTextEntries == null || timedTextEntries.isEmpty())
			return results;
		
		long lastEndTime = -1;
		
		// for each TimedTextEntry, convert to TimedTextCEA608
		// inject empty captions if there are gaps in the timeframe between entries
		for (TimedTextEntry entry : timedTextEntries)
		{	
			if (lastEndTime!=-1 && lastEndTime < entry.getStartTime() )
			{
				results.add(createEraseCommands(lastEndTime));
			}
	
			// The caption context is looked up again for every entry and may be null.
			results.add(convertEntry(getCaptionContext(this.timedTextReaderContext), entry));
			lastEndTime = entry.getEndTime();
		}
		
		// add in empty caption set for end time
		results.add(createEraseCommands(lastEndTime));

		return results;
	}
	
	/**
	 * Returns null as soon as the context, its app instance or the vhost is missing.
	 */
	private final CEACaptionConversionContext getCaptionContext(ITimedTextContext context)
	{
		if (context == null)
			return null;
		IApplicationInstance appInstance = context.getAppInstance();

		if (appInstance == null)
			return null;
		IVHost vhost = appInstance.getVHost();
		if (vhost == null)
			return null;

		return vhost.getCEACaptionConversionContext();
	}


	private final TimedTextCEA608 convertEntry(CEACaptionConversionContext context, TimedTextEntry entry)
	{
		TimedTextCEA608 cea608 = null;
		
		CEA608Command[] commands = buildCommands(context, splitIntoLines(entry.getText()), this.characterSet, this.channel, (short)0);
		
		if (!ArrayUtils.isEmpty(commands))
		{
			cea608 = new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), commands);
		}
		
		return cea608;
	}
	
	private final List<String> splitIntoLines(String text)
	{
		List<String> lines = new ArrayList<String>();
		
		List<String> breaks = TimedTextConversionUtils.breakOnHtmlBreaks(text);
		for(String breakText:breaks)
		{
			lines.addAll(TimedTextConversionUtils.breakTextIntoLines(TimedTextConversionUtils.removeHtml(breakText), this.charsPerLine));
		}
		
		return lines;
	}
	
	/**
	 * Builds a zero-length entry at the timestamp that holds the channel's ENM and EDM codes,
	 * always with caption type 0.
	 */
	private final TimedTextCEA608 createEraseCommands(long timestamp)
	{
		final CEA608Command[] erasecmds = new CEA608Command[2];
		erasecmds[0] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[this.channel]);
		erasecmds[1] = new CEA608Command((short)0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[this.channel]);
		return new TimedTextCEA608(timestamp, timestamp, erasecmds);
	}

	/**
	 * Sizes the array as 3 opening words, 2 words per line, half of the padded byte count and 2
	 * closing words. Example: lines HI and ABC at one byte per character count 2 and 4 bytes,
	 * giving 3 + 4 + 3 + 2 = 12 words.
	 */
	private final CEA608Command[] buildCommands(CEACaptionConversionContext context, List<String> lines, String characterSet, int channel, short captionType)
	{
		int overheadCommands = 3;
		int perLineCommands = 2;
		int extraCommands = 2;

		
		int lenLinesUsed = countEncodedBytes(context, lines, characterSet, channel);
		CEA608Command[] commands = new CEA608Command[overheadCommands+(perLineCommands*lines.size())+(lenLinesUsed/2)+extraCommands];

		int rowOffset = 0;
		int commandOffset= 0;
		commands[commandOffset++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
		commands[commandOffset++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[channel]);
		commands[commandOffset++] = new CEA608Command(captionType, (short)(ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][rowOffset] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][rowOffset]));
		// Lines go on the bottom rows, so two lines land on rows 13 and 14. With more than 15
		// lines, placement starts at row 0 and only the first 15 lines are written.
		rowOffset = 15-lines.size();
		if (rowOffset < 0)
			rowOffset = 0;

		for(int loopi=0; loopi<Math.min(lines.size(), 15); loopi++)
		{
			commands[commandOffset++] = new CEA608Command(captionType, (short)(0xFFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][rowOffset+loopi] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][rowOffset+loopi])));
			commands[commandOffset++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
			String line = lines.get(loopi);
			int byteOffset = 0;
			// Bytes are paired into one word, with the first byte in the high half. A byte below
			// 32 may not start in the low half, so an open word is padded with 0x80 and that byte
			// opens the next word.
			for(int loopj=0; loopj<line.length(); loopj++)
			{
				byte[] ceaBytes = encodeCharacter(context, line, loopj, characterSet, channel);
				for(int loopk = 0; loopk < ceaBytes.length; loopk++)
				{
					if (((ceaBytes[loopk] & 0xff) < 32) && (byteOffset%2 > 0))
					{
						commands[commandOffset].command |= (short)0x80;

						byteOffset++;
						commandOffset++;
					}

					if (byteOffset%2 > 0)
					{
						commands[commandOffset].command |= (short)ceaBytes[loopk];
						byteOffset++;
						commandOffset++;
					}
					else
					{
						commands[commandOffset] = new CEA608Command((short)0, (short)ceaBytes[loopk]);
						byteOffset++;
						commands[commandOffset].command <<=8;
					}
				}
			}
			
			// An odd byte count leaves a half-filled word, which is padded with 0x80 so the next
			// line starts on a fresh word; ABC becomes (A<<8|B) and (C<<8|0x80).
			if (byteOffset%2 > 0)
			{
				commands[commandOffset].command |= (short)0x80;
				commandOffset++;
			}
		}

		commands[commandOffset++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
		commands[commandOffset++] = new CEA608Command(captionType, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[channel]);

		return commands;
	}
	
	/**
	 * Takes the whole line and a column rather than a single char, and may return several bytes,
	 * which the callers place one at a time.
	 */
	private final byte[] encodeCharacter(CEACaptionConversionContext context, String line, int col, String encoding, int channel)
	{
		return ClosedCaptionCEA608Utils.charUTF8ToCAE608(context, line, col, encoding, channel);
	}
			
	/**
	 * Applies the same padding rules as the packing loop in buildCommands so that its array fits.
	 * Example: the bytes 0x41, a byte below 32, then 0x42 count 1, then 1 pad plus 1, then 1,
	 * giving 4 bytes or two words.
	 */
	private final int countEncodedBytes(CEACaptionConversionContext context, List<String> lines, String characterSet, int channel)
	{
		int totalEncodedBytes = 0;
		
		for(String line:lines)
		{
			int lineEncodedBytes = 0;
			for(int i=0; i<line.length(); i++)
			{
				byte[] ceaBytes = encodeCharacter(context, line, i, characterSet, channel);

				for(int loopj = 0; loopj < ceaBytes.length; loopj++)
				{
					if (((ceaBytes[loopj] & 0xff) < 32) && (lineEncodedBytes%2 > 0))
					{
						lineEncodedBytes++;
					}
					lineEncodedBytes++;
				}
			}
			if (lineEncodedBytes%2 > 0)
			{
				lineEncodedBytes++;
			}
			totalEncodedBytes += lineEncodedBytes;
		}

		return totalEncodedBytes;
	}

	
}
