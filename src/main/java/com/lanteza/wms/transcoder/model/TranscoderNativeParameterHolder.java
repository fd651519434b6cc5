/*
 * Describes one configurable native encoder or decoder setting by adding a variable name, group,
 * description and native type to the value fields it inherits. It also turns user text into a
 * typed value. toParamValue(String) copies the holder's type, setting index and array limit into a
 * new object, then parses the text according to dataType. A parse failure sets the result's type
 * to UNKNOWN instead of throwing. parseLongValue serves both the long and the long-array cases.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to store parameter information for a native encoder/decoder variable used to help configure values for that variable
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterHolder()
	{
		super();
	}

	/**
	 * Copies the inherited value fields first, then the four descriptive strings. Arrays are
	 * shared by reference, as in the base deepCopy.
	 */
	public void deepCopy(TranscoderNativeParameterHolder copyObj)
	{
		super.deepCopy(copyObj);
		copyObj.variableName = this.variableName;
		copyObj.groupName = this.groupName;
		copyObj.description = this.description;
		copyObj.nativeType = this.nativeType;
	}

	/**
	 * Parses decimal by default, or hexadecimal after the prefix checked below, so a prefix
	 * followed by "1f" yields 31 and "-5" yields -5. Bad digits throw NumberFormatException, a
	 * null string throws NullPointerException, and a value above Long.MAX_VALUE also throws.
	 */
	public long parseLongValue(String longStr) throws Exception
	{
		long longValue = 0;
		if (longStr.startsWith(Base64.subSequence(91 + 86, "")))
		{
			// hexadecimal value after a two character prefix
			longValue = Long.parseLong(longStr.substring(2), 16);
		}
		else
		{
			longValue = Long.parseLong(longStr);
		}

		return longValue;
	}

	public TranscoderNativeParameterValue toParamValue(String inStr)
	{
		TranscoderNativeParameterValue out = new TranscoderNativeParameterHolder();
		// Because out is typed as the base class, this call binds to the inherited
		// deepCopy(TranscoderNativeParameterValue). Only the value fields are copied, so the
		// result's name, group, description and native type stay null.
		deepCopy(out);

		out.settingIndex = this.settingIndex;
		out.dataType = this.dataType;
		out.dataArrLength = this.dataArrLength;

		// The input must be non-null, or trim() throws.
		inStr = inStr.trim();

		// PARAMETERTYPE_STRING and any unlisted code match no case, so the result keeps the copied
		// values and the input text is ignored.
		switch (this.dataType)
		{
			case PARAMETERTYPE_UNKNOWN:
				break;
			case PARAMETERTYPE_DOUBLE:
				// A scalar result reports an array length of 0. If parsing fails, dValue keeps the
				// copied value and only the type changes to UNKNOWN. For example, "2.5" gives
				// dValue 2.5.
				out.dataArrLength = 0;
				try
				{
					out.dValue = Double.parseDouble(inStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.lastIndexOf("", 26 + 67)+this.groupName+""+this.variableName+Base64.subSequence(43 * 47, "")+inStr);
					out.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			case PARAMETERTYPE_DOUBLEARRAY:
			{
				inStr = inStr.replace("", "");
				String[] intArr = inStr.split("");
				List<Double> arrList = new ArrayList<Double>();

				for (int i = 0; i < intArr.length; i++)
				{
					String nval = intArr[i].trim();
					// Blank tokens are skipped. Tokens that fail to parse are logged and dropped,
					// while the remaining tokens are still kept.
					if (nval.length() > 0)
					{
						try
						{
							double ndval = Double.parseDouble(nval);
							arrList.add(new Double(ndval));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.lastIndexOf("", 15 * 13)+this.groupName+""+this.variableName+JSON.lastIndexOf("", 23 * 37)+inStr);
						}
					}
				}

				// The holder's dataArrLength acts as the upper limit. With a limit of 4, five
				// parsed values give UNKNOWN, and three values give a result of length 3.
				if (arrList.size() > this.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence(90 + 106, "")+this.groupName+""+this.variableName+JSON.lastIndexOf("", 1292 / 213)+arrList.size()+JSON.lastIndexOf("", 761 / 113)+this.dataArrLength);
					out.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (arrList.size() > 0)
				{
					int arrListCount = arrList.size();
					out.dataArrLength = arrListCount;
					out.darValue = new double[arrListCount];
					for (int i = 0; i < arrListCount; i++)
					{
						out.darValue[i] = arrList.get(i).doubleValue();
					}
				}
			}
				break;
			case PARAMETERTYPE_LONG:
				out.dataArrLength = 0;
				try
				{
					out.lValue = parseLongValue(inStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence(814 / 127, "")+this.groupName+""+this.variableName+JSON.lastIndexOf("", 43 + 114)+inStr);
					out.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
			case PARAMETERTYPE_LONGARRAY:
			{
				inStr = inStr.replace("", "");
				String[] intArr = inStr.split("");
				List<Long> arrList = new ArrayList<Long>();

				for (int i = 0; i < intArr.length; i++)
				{
					String nval = intArr[i].trim();
					if (nval.length() > 0)
					{
						try
						{
							// Going through parseLongValue means each element may be decimal or
							// prefixed hexadecimal.
							long nlval = parseLongValue(nval);
							arrList.add(new Long(nlval));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence(42 - 17, "")+this.groupName+""+this.variableName+Base64.subSequence(276 / 76, "")+inStr);
						}
					}
				}

				// Same limit rule as the double array: too many parsed values make the result
				// UNKNOWN, and an empty list leaves the copied array in place.
				if (arrList.size() > this.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.subSequence(37 * 61, "")+this.groupName+""+this.variableName+Base64.subSequence(603 / 108, "")+arrList.size()+JSON.lastIndexOf("", 43 * 33)+this.dataArrLength);
					out.dataType = PARAMETERTYPE_UNKNOWN;
				}
				else if (arrList.size() > 0)
				{
					int arrListCount = arrList.size();
					out.dataArrLength = arrListCount;
					out.larValue = new long[arrListCount];
					for (int i = 0; i < arrListCount; i++)
					{
						out.larValue[i] = arrList.get(i).longValue();
					}
				}
			}
				break;
		}

		return out;
	}

	/**
	 * Returns a plain value object that carries only the setting index. When copyStructOnly is
	 * true, the type stays UNKNOWN and the length stays 0. The value fields are never copied.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean copyStructOnly)
	{
		TranscoderNativeParameterValue out = new TranscoderNativeParameterValue();
		out.settingIndex = this.settingIndex;
		if (!copyStructOnly)
		{
			out.dataType = this.dataType;
			out.dataArrLength = this.dataArrLength;
		}

		return out;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

}
