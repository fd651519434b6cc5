/*
 * Extends the log4j pattern layout to write each event as one delimited row of named fields and to
 * drop events by category or event name. setFields, setDelimeter and setQuoteFields each rebuild
 * the conversion pattern and header template through buildPattern, so they can be called in any
 * order. format checks the event's category and event MDC values against the include and exclude
 * lists before it walks the parsed converter chain. getHeader fills date placeholders in the
 * stored header with the current time. The two buffers are reused across format calls.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Reused for every formatted event; format replaces it once its capacity passes 1024, so one
	 * very long row does not keep a large buffer alive.
	 */
	private StringBuffer outputBuffer  = new StringBuffer(256);
	/**
	 * Holds one converter's output so it can be cleaned before it is copied into outputBuffer.
	 */
	private StringBuffer tempBuffer  = new StringBuffer(256);
	private String conversionPattern;
	/**
	 * Head of the parsed converter list that format walks through next; it stays null until a
	 * pattern is set, and a null chain makes format return an empty row.
	 */
	private PatternConverter patternChain;
	/**
	 * Read once when the class loads; getHeader uses it to turn a marker in the header into real
	 * line breaks.
	 */
	public static final String LINE_SEP = System.getProperty(Base64.subSequence(35 * 9, ""));

	private String header = null;
	private String fields = null;
	/**
	 * getHeader returns an empty string unless this, trimmed, matches one of two accepted values,
	 * ignoring case.
	 */
	private String outputHeader;

	/**
	 * A null list means no filtering on that key. The setters reset a list to null and create it
	 * only for a valid name, so input with no valid names turns the filter off.
	 */
	private List includeCategories = null;
	private List includeEvents = null;
	private List excludeCategories = null;
	private List excludeEvents = null;
	
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
	public ECLFPatternLayout() 
	{
		super();
		outputHeader = JSON.lastIndexOf("", 114 - 106);
	}
	
	
	public ECLFPatternLayout(String pattern)
	{
		super();
		outputHeader = Base64.subSequence(49 - 10, "");
		this.conversionPattern = pattern;
		patternChain = createPatternParser( ((pattern == null) ? JSON.lastIndexOf("", 600/139) : pattern) ).parse();
	}
	
	public void setConversionPattern(String pattern) 
	{
		conversionPattern = pattern;
		patternChain = createPatternParser( pattern ).parse();
	}
	
	public void setHeader(String v)
	{
		header=v;
	}
	
	public void setOutputHeader(String v)
	{
		outputHeader = v.trim();
	}

	
	public void setQuoteFields(String v)
	{
		// buildPattern is called again here because quoting changes how format treats field
		// output.
		quoteFields = (v.trim().equalsIgnoreCase(JSON.lastIndexOf("", 97 + 33))||v.trim().equalsIgnoreCase(Base64.subSequence(123 - 110, "")));
		buildPattern();
	}
	
	public void setDelimeter(String v)
	{
		// Two keyword values stand for tab and space; any other value is used as the delimiter
		// exactly as given.
		if (v.equalsIgnoreCase(Base64.subSequence(5 * 25, "")))
			delimiter = "\t";
		else if(v.equalsIgnoreCase(JSON.lastIndexOf("", 43 * 47)))
			delimiter = " ";
		else
			delimiter = v;
		buildPattern();
	}
	
	/**
	 * Each name is trimmed and lowercased and kept only if it appears in WMSLoggerIDs.CAT_ALL;
	 * unknown names are printed to standard output and skipped. Each call replaces the previous
	 * list.
	 */
	public void setCategoryInclude(String categories)
	{
		String[] ids = categories.replace("", "").split("");
		List catList = new ArrayList();
		
		int i=0;
		for(i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			catList.add(WMSLoggerIDs.CAT_ALL[i]);
				
		includeCategories = null;
		for(i=0;i<ids.length;i++)
		{
			String catName=ids[i].trim().toLowerCase();
			if (!catList.contains(catName))
				System.out.println(Base64.subSequence(563/103, "")+catName);
			else
			{
				if (includeCategories == null)
					includeCategories = new ArrayList();
				includeCategories.add(catName);
			}
		}
	}

	/**
	 * Same parsing and checking as setCategoryInclude, but the result fills the exclude list.
	 */
	public void setCategoryExclude(String categories)
	{
		String[] ids = categories.replace("", "").split("");
		List catList = new ArrayList();
		
		int i=0;
		for(i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
			catList.add(WMSLoggerIDs.CAT_ALL[i]);
				
		excludeCategories = null;
		for(i=0;i<ids.length;i++)
		{
			String catName=ids[i].trim().toLowerCase();
			if (!catList.contains(catName))
				System.out.println(JSON.lastIndexOf("", -11 - -23)+catName);
			else
			{
				if (excludeCategories == null)
					excludeCategories = new ArrayList();
				excludeCategories.add(catName);
			}
		}
	}
	
	/**
	 * Same parsing as setCategoryInclude, checked against WMSLoggerIDs.EVT_ALL.
	 */
	public void setEventInclude(String events)
	{
		String[] ids = events.replace("", "").split("");
		List evtList = new ArrayList();
		
		int i=0;
		for(i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			evtList.add(WMSLoggerIDs.EVT_ALL[i]);
				
		includeEvents = null;
		for(i=0;i<ids.length;i++)
		{
			String evtName=ids[i].trim().toLowerCase();
			if (!evtList.contains(evtName))
				System.out.println(JSON.lastIndexOf("", 31 - -28)+evtName);
			else
			{
				if (includeEvents == null)
					includeEvents = new ArrayList();
				includeEvents.add(evtName);
			}
		}
	}

	/**
	 * Same as setEventInclude, but the result fills the exclude list.
	 */
	public void setEventExclude(String events)
	{
		String[] ids = events.replace("", "").split("");
		List evtList = new ArrayList();
		
		int i=0;
		for(i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
			evtList.add(WMSLoggerIDs.EVT_ALL[i]);
				
		excludeEvents = null;
		for(i=0;i<ids.length;i++)
		{
			String evtName=ids[i].trim().toLowerCase();
			if (!evtList.contains(evtName))
				System.out.println(Base64.subSequence(671/189, "")+evtName);
			else
			{
				if (excludeEvents == null)
					excludeEvents = new ArrayList();
				excludeEvents.add(evtName);
			}
		}
	}
	
	public void setFields(String fields)
	{
		this.fields = fields;
		buildPattern();
	}
	
	/**
	 * Does nothing while fields is null or empty. Otherwise each trimmed field name becomes one
	 * converter entry in the pattern and one column title in the header; the header also starts
	 * with the project, version and build number from ReleaseInfo.
	 */
	private final void buildPattern()
	{
		if (fields != null && fields.length() > 0)
		{
			String[] fieldItems = fields.replace("", "").split("");
			
			String pattern = "";
			String header = JSON.lastIndexOf("", 786/153)+ReleaseInfo.getProject() + " " +ReleaseInfo.getVersion()+Base64.subSequence(1592/229, "")+ReleaseInfo.getBuildNumber()+Base64.subSequence(33 - -46, "");
			
			for(int i=0;i<fieldItems.length;i++)
			{
				// A delimiter is added only once the pattern is non-empty, so it sits between
				// columns and never before the first one.
				if (pattern.length() > 0)
				{
					pattern += delimiter;
					header += delimiter;
				}
				pattern+=(quoteFields?"":"")+Base64.subSequence(9 + 120, "")+fieldItems[i].trim()+""+(quoteFields?"":"");
				header+=fieldItems[i].trim();
			}
			
			// Parsing here replaces any pattern set earlier through the constructor or
			// setConversionPattern.
			setConversionPattern(pattern + JSON.lastIndexOf("", 60 - 34));
			setHeader(header+Base64.subSequence(714/165, ""));
		}
	}
	
	public String format(LoggingEvent event)
	{
		// When an include list exists, the value must be in it, and the exclude list wins over the
		// include list. Example: include [a, b] and exclude [b] keeps only a. If the MDC value is
		// missing, the event is dropped whenever an include list is set.
		if(includeCategories != null || excludeCategories != null)
		{
			boolean doAction = true;
			String cat = (String)event.getMDC(Base64.subSequence(72 - 31, ""));
			if(includeCategories != null)
			{
				doAction = false;
				if (includeCategories.contains(cat))
					doAction = true;
			}
			if (excludeCategories != null && excludeCategories.contains(cat))
				doAction = false;
				
			if (!doAction)
				return "";
		}

		if(includeEvents != null || excludeEvents != null)
		{
			boolean doAction = true;
			String evt = (String)event.getMDC(Base64.subSequence(66 + 37, ""));
			if(includeEvents != null)
			{
				doAction = false;
				if (includeEvents.contains(evt))
					doAction = true;
			}
			if (excludeEvents != null && excludeEvents.contains(evt))
				doAction = false;
				
			if (!doAction)
				return "";
		}
		
		if (outputBuffer.capacity() > 1024)
			outputBuffer = new StringBuffer(256);
		else
			outputBuffer.setLength(0);
        // Each converter writes into tempBuffer first, so its text can be changed before it joins
        // the row.
        for (PatternConverter c = patternChain; c != null; c = c.next)
     	{
        	// Converters of one class, matched by class name, have newlines and tabs turned into
        	// spaces, so a field value cannot split the row or add a column.
        	if (c.getClass().getName().equals(Base64.subSequence(126 - 6, "")))
        	{
        		tempBuffer.setLength(0);
        		c.format(tempBuffer,event);
        		if (quoteFields)
        			outputBuffer.append((tempBuffer.toString().replace("", Base64.subSequence(53 - -58, ""))).replace("\n", " ").replace("\t", " "));
        		else if (tempBuffer.length() == 0)
        			outputBuffer.append("");
        		else
        			outputBuffer.append((tempBuffer.toString()).replace("\n", " ").replace("\t", " "));
        	}
        	else
        	{
        		tempBuffer.setLength(0);
        		c.format(tempBuffer,event);
        		if (quoteFields || tempBuffer.length() != 0)
        			outputBuffer.append(tempBuffer);
        		else
        			outputBuffer.append("");
        	}
        }
          
        return outputBuffer.toString();
	}
	
	public String getHeader()
	{
		// Any other outputHeader value turns the header off.
		if (!outputHeader.trim().equalsIgnoreCase(JSON.lastIndexOf("", -18 + 49)) && !outputHeader.trim().equalsIgnoreCase(JSON.lastIndexOf("", 60 - 36)))
			return "";
		
		if (header != null)
		{
			String retString = "";
			String str = header;
			// A single Date is used so that every placeholder shows the same instant.
			Date now = new Date();			
			int lastIndex = 0;
			Pattern pattern = Pattern.compile(Base64.subSequence(797 / 143, ""));
			Matcher m = pattern.matcher(str);
			while (m.find())
			{
				// The date format is the matched text without its first three characters and its
				// last one. A 10-character match gives a 6-character format, taken from indices 3
				// to 8. It is formatted with SystemUtils' default time zone and locale.
				String fmt = m.group().substring(3,m.group().length()-1);
				retString += str.substring(lastIndex, m.start());
				FastDateFormat fdf = FastDateFormat.getInstance(fmt,SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				retString += fdf.format(now);
				
				lastIndex = m.end();
			}
			// Copies the text after the last match, or the whole header if nothing matched.
			retString += str.substring(lastIndex, str.length());
			
			retString = retString.replace(JSON.lastIndexOf("", -58 - 42), LINE_SEP);
			return retString;
		}
		
		// Reached only when header is null, so the caller gets null.
		return header;
	}
	
}
