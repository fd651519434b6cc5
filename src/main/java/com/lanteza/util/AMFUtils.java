/*
 * Converts an array of plain Java values into AMF data values, one output element per input
 * element, so callers can pass ordinary objects where AMF parameters are expected. Each element
 * goes through a fixed chain of type checks and is wrapped in an AMFDataItem. Values that are
 * already AMF data are passed through unchanged.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object objectParams[])
	{
		// Stays null for a null or empty input, so callers get null rather than a zero-length
		// array in both cases.
		AMFData dataParams[] = null;
		
		if (objectParams != null && objectParams.length > 0)
		{
			dataParams = new AMFData[objectParams.length];
			for (int i = 0; i < objectParams.length; i++)
			{
				Object obj = objectParams[i];
				try
				{
					// Order matters here. The specific boxed types are tested before the general
					// Number branch, so a Float becomes a double item and an Integer keeps int
					// precision, while any other Number such as BigDecimal falls through to
					// doubleValue. A null element becomes an empty AMFDataItem, not a null slot. A
					// ByteBuffer contributes its whole backing array regardless of position and
					// limit, and a direct or read-only buffer makes array() throw into the catch
					// below.
					if (obj == null)
						dataParams[i] = new AMFDataItem();
					else if (obj instanceof Double)
						dataParams[i] = new AMFDataItem(((Double)obj).doubleValue());
					else if (obj instanceof Float)
						dataParams[i] = new AMFDataItem(((Float)obj).doubleValue());
					else if (obj instanceof Long)
						dataParams[i] = new AMFDataItem(((Long)obj).longValue());
					else if (obj instanceof Integer)
						dataParams[i] = new AMFDataItem(((Integer)obj).intValue());
					else if (obj instanceof Short)
						dataParams[i] = new AMFDataItem(((Short)obj).intValue());
					else if (obj instanceof Byte)
						dataParams[i] = new AMFDataItem(((Byte)obj).intValue());
					else if (obj instanceof Number)
						dataParams[i] = new AMFDataItem(((Number)obj).doubleValue());
					else if (obj instanceof Date)
						dataParams[i] = new AMFDataItem((Date)obj);
					else if (obj instanceof Boolean)
						dataParams[i] = new AMFDataItem(((Boolean)obj).booleanValue());
					else if (obj instanceof String)
						dataParams[i] = new AMFDataItem((String)obj);
					else if (obj instanceof StringBuffer)
						dataParams[i] = new AMFDataItem(((StringBuffer)obj).toString());
					else if (obj instanceof byte[])
						dataParams[i] = new AMFDataItem((byte[])obj);
					else if (obj instanceof ByteBuffer)
						dataParams[i] = new AMFDataItem(((ByteBuffer)obj).array());
					else if (obj instanceof AMFData || obj instanceof AMFDataMixedArray || obj instanceof AMFDataArray || obj instanceof AMFDataItem || obj instanceof AMFDataList || obj instanceof AMFDataObj)
						dataParams[i] = (AMFData)obj;
					else
						dataParams[i] = new AMFDataItem(obj.toString());
				}
				catch (Exception e)
				{
					// A failed conversion does not stop the loop: the slot gets a fixed string
					// item and the error is logged with the element's class name.
					dataParams[i] = new AMFDataItem(Base64.subSequence(455 / 126, ""));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.lastIndexOf("", -3 - 62) + obj.getClass().getName() + Base64.subSequence(-59 - 52, "") + e.toString());
				}
			}
		}
		
		return dataParams;
	}
	
}
