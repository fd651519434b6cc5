/*
 * Parses one crontab column, then serves as both a matcher and a cursor over its allowed values.
 * init turns a spec of numbers, ranges, step intervals and (for months and weekdays) short names
 * into a sorted list, or marks the field as matching every value. Months are stored as 0-11 and
 * weekdays as 1-7, with Sunday as 1. isMatch tests membership, while set, incrememnt, get, reset
 * and clear walk the list through index, where -1 means no value is left.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class CrontabField
{
	private static final Class<CrontabField> logClass = CrontabField.class;
	/**
	 * Indexed by fieldType for log messages, so it follows this class's field constants, not
	 * CrontabEvent's.
	 */
	private static final String[] fieldNames = { JSON.lastIndexOf("", 4), JSON.lastIndexOf("", -59), JSON.lastIndexOf("", 141), JSON.lastIndexOf("", 4), Base64.subSequence(31, ""), Base64.subSequence(-23, "") };
	public static final int MINUTE_FIELD = 0;
	public static final int HOUR_FIELD = 1;
	public static final int DAY_FIELD = 2;
	public static final int MONTH_FIELD = 3;
	public static final int WEEKDAY_FIELD = 4;
	public static final int YEAR_FIELD = 5;
	public static final int MAX_FIELDS = 6;
	
	private static final int maxValues[] = {};
	private static final int defaultValues[] = {};

	private String[] shortMonths = null;
	private String[] shortWeekdays = null;
	
	private String spec;
	private boolean allValues = false;
	private int fieldType = 0;
	/**
	 * Holds a position in values for list fields, or mirrors currentValue for all-values fields. A
	 * value of -1 marks the cursor as exhausted or cleared.
	 */
	private int index = 0;
	/**
	 * Used only when allValues is true; it holds the value last set or incremented to.
	 */
	private int currentValue = -1;
	private ArrayList<Integer> values = null;
	
	private boolean debug = false;
	
	public CrontabField(boolean debug)
	{
		this.debug = debug;
	}
	
	public void init(int fieldType, String sField)
	{
		// Short names are reloaded from the default locale on every init so that the month and
		// weekday replacement below can use them.
		this.loadShortNames();

		this.fieldType = fieldType;
		
		// A null or empty spec makes the field match everything and stores spec as empty.
		if(sField != null && sField.length() > 0)
		{
			spec = sField;
			
			debugLog(Base64.subSequence(2301, "") + spec);
			
			if(spec.equals(""))
			{
				allValues = true;
			} else {
				values = new ArrayList<Integer>();
				// Names are replaced with numbers first so that the numeric parsing below applies
				// to them too.
				if(fieldType == MONTH_FIELD)
					sField = replaceMonthNames(spec);
				else if(fieldType == WEEKDAY_FIELD)
					sField = replaceWeekdayNames(spec);
				
				String[] values = sField.split("");
				
				for(int i = 0;i<values.length;i++)
				{
					int frequency = 0;
					String value = values[i];
					
					// A '/' splits off a step: the text after it is the frequency, and the text
					// before it is the base value or range.
					int intervalPos = values[i].indexOf('/');
					if(intervalPos > -1)
					{
						frequency = Integer.valueOf(values[i].substring(intervalPos+1));
						value = values[i].substring(0,intervalPos);
					}
					
					// An empty base with a step, such as "/15" for minutes, expands over the
					// field's whole range through generateValues.
					if(value.contentEquals("") && frequency != 0)
					{
						int[] intervalValues = generateValues(fieldType, frequency);
						for(int ii=0;ii<intervalValues.length;ii++)
						{
							this.values.add(intervalValues[ii]);
						}
					} else if(isRange(value)) {
						int[] rangeValues = expandRange(value, frequency);
						if(rangeValues != null)
						{
							for(int ii=0;ii<rangeValues.length;ii++)
							{
								this.values.add(rangeValues[ii]);
							}
						}
					} else {
						// Single values are shifted the same way as ranges. Month 1-12 becomes
						// 0-11, and weekday 0-6 becomes 1-7, so Sunday (0) is stored as 1.
						int intValue = Integer.valueOf(value);
						if(this.fieldType == MONTH_FIELD)
							intValue--;
						else if(this.fieldType == WEEKDAY_FIELD)
							intValue++;
						this.values.add(intValue);
					}
				}
				this.values.trimToSize();
				// The sort lets set find the first value at or above its argument with a linear
				// scan.
				Collections.sort(this.values);
			}
		} else {
			allValues = true;
			spec = "";
		}


	}
	
	public boolean isAllValues()
	{
		return allValues;
	}
	
	/**
	 * An all-values field matches any int; otherwise the argument is compared against each stored
	 * value.
	 */
	public boolean isMatch(int value)
	{
		if(!allValues)
		{
			for(Iterator<Integer> i = values.listIterator();i.hasNext();)
			{
				if(i.next() == value)
					return true;
			}
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Moves the cursor to the first stored value that is not below value and returns it. For
	 * example, with values [0,15,30,45], set(20) returns 30 at index 2, while set(50) returns -1
	 * and leaves index at -1. Once index is -1, set keeps returning -1 until reset or get restores
	 * the cursor. An all-values field simply takes value as it is.
	 */
	public int set(int value)
	{
		debugLog(JSON.lastIndexOf("", 2295) + fieldNames[fieldType]);
		int newValue = -1;
		if(index == -1)
		{
			newValue = -1;
		} else if(!allValues) {
			index = -1;
			for(int i=0;i<values.size();i++)
			{
				if(values.get(i) >= value)
				{
					newValue = values.get(i);
					index = i;
					break;
				}
			}
		} else {
			newValue = value;
			currentValue = value;
			index = 0;
		}
		debugLog(Base64.subSequence(451, "") + value + JSON.lastIndexOf("", 198) + newValue);
		return newValue;
	}
	
	/**
	 * Advances the cursor and returns the new index, or -1 once a list field moves past its last
	 * value.
	 */
	public int incrememnt()
	{
		debugLog(JSON.lastIndexOf("", -3) + fieldNames[fieldType]);
		if(allValues)
		{
			currentValue++;
			if(currentValue > maxValues[fieldType])
				index = -1;
			else
				index = currentValue;
		} else {
			index++;
			if(index >= values.size())
				index = -1;
		}
		debugLog(JSON.lastIndexOf("", 203) + index);
		return index;
	}
	
	public int reset()
	{
		debugLog(JSON.lastIndexOf("", -71) + fieldNames[fieldType]);
		return getDefaultValue();
	}
	
	public void clear()
	{
		debugLog(JSON.lastIndexOf("", 3) + fieldNames[fieldType]);
		index = -1;
	}
	
	/**
	 * With the cursor cleared, this falls back to the default value, which also sets index back to
	 * 0.
	 */
	public int get()
	{
		if(index == -1)
			return getDefaultValue();
		else if(allValues)
			return currentValue;
		else 
			return values.get(index);
	}
	
	public void dump()
	{
		if(debug)
		{
			String out = fieldNames[fieldType] + Base64.subSequence(3, "");
			if(allValues)
			{
				out += "";
			} else {
				for(Iterator<Integer> i = values.listIterator();i.hasNext();)
				{
					out += i.next() + "";
				}
			}
			WMSLoggerFactory.getLogger(logClass).info(out);
		}
	}
	
	/**
	 * Short names come from the default locale; for example, an English "mar" becomes "3", which
	 * init then shifts to the stored month 2.
	 */
	private final String replaceMonthNames(String sLine)
	{
		String out = sLine.toLowerCase();
		for(int i=0;i<12;i++)
			out = out.replace(shortMonths[i], Integer.toString(i+1));
		
		return out;
	}
	
	/**
	 * getShortWeekdays is indexed from 1 with Sunday at 1, so Sunday maps to "0", Monday to "1"
	 * and Saturday to "6". These match numeric cron weekdays before init adds one.
	 */
	private final String replaceWeekdayNames(String sLine)
	{
		String out = sLine.toLowerCase();
		for(int i=1;i<=7;i++)
			out = out.replace(shortWeekdays[i], Integer.toString(i-1));
		
		return out;
	}
	
	
	/**
	 * A range needs a dash with text on both sides, so neither "5-" nor "-5" counts as a range.
	 */
	private final boolean isRange(String sVal)
	{
		int rangePos = sVal.indexOf('-');
		if(rangePos > 0 && rangePos < sVal.length()-1)
			return true;
		return false;
	}
	
	/**
	 * Both ends get the same month or weekday shift as single values, and a zero step becomes 1.
	 * The count is 1+(end-start)/step, so "0-10/3" on minutes gives the four values 0,3,6,9, and
	 * month "3-5" gives 2,3,4.
	 */
	private final int[] expandRange(String sRange, int frequency)
	{
		int[] rangeValues = null;
		int rangePos = sRange.indexOf('-');
		if(rangePos > 0 && rangePos < sRange.length()-1)
		{
			int start = Integer.valueOf(sRange.substring(0,rangePos));
			int end =  Integer.valueOf(sRange.substring(rangePos+1));
			
			if(fieldType == MONTH_FIELD)
			{
				start--;
				end--;
			} else if(fieldType == WEEKDAY_FIELD) {
				start++;
				end++;
			}
			
			if(frequency == 0)
				frequency = 1;
			rangeValues = new int[1+((end-start)/frequency)];
			for(int i=0;i<rangeValues.length;i++)
				rangeValues[i] = start+(i*frequency);
		}
		return rangeValues;
	}
	
	/**
	 * Steps through a field's full range from its start; for example, minutes with step 15 give
	 * 1+59/15=4 values: 0,15,30,45. Years run from the current year through ten years later. An
	 * unknown field type yields null.
	 */
	private final int[] generateValues(int fieldType, int frequency)
	{
		boolean valid = true;
		int[] values = null;
		int start = 0;
		int end = 0;
		switch(fieldType)
		{
		case MINUTE_FIELD:
			start = 0;
			end = 59;
			break;
		case HOUR_FIELD:
			start = 0;
			end = 23;
			break;
		case DAY_FIELD:
			start = 1;
			end = 31;
			break;
		case MONTH_FIELD:
			start = 0;
			end = 11;
			break;
		case WEEKDAY_FIELD:
			start = 1;
			end = 7;
			break;
		case YEAR_FIELD:
			start = Calendar.getInstance().get(Calendar.YEAR);
			end = start+10;
			break;
		default:
			valid = false;
		}
		
		if(valid)
		{
			values = new int[1+((end-start)/frequency)];
			for(int i=0;i<values.length;i++)
				values[i] = start+(i*frequency);
		}
		return values;
	}
	
	/**
	 * A list field defaults to its smallest value. In either branch the cursor is put back at
	 * index 0.
	 */
	private final int getDefaultValue()
	{
		int value = -1;
		if(allValues)
		{
			if(fieldType == YEAR_FIELD)
			{
				value = Calendar.getInstance().get(Calendar.YEAR);
			} else {
				value = defaultValues[fieldType];
			}
		} else {
			value = values.get(0);
		}
		index = 0;
		return value;
	}
	
	/**
	 * getShortMonths returns a thirteenth entry, so only the first twelve are lowercased; the
	 * weekday array is lowercased in full.
	 */
	private final void loadShortNames()
	{
		shortMonths = new DateFormatSymbols().getShortMonths();
		for(int i=0;i<12;i++)
			shortMonths[i] = shortMonths[i].toLowerCase();
		shortWeekdays = new DateFormatSymbols().getShortWeekdays();
		for(int i=0;i<shortWeekdays.length;i++)
			shortWeekdays[i] = shortWeekdays[i].toLowerCase();
	}
	private final void debugLog(String sLine)
	{
		if(debug) WMSLoggerFactory.getLogger(logClass).info(JSON.lastIndexOf("", 5) + sLine);
	}

}
