/*
 * URL-encodes a value with java.net.URLEncoder. If encoding throws, including for a null value,
 * the error is logged and the input is returned unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils {
	
	public static String encodeValue(String value)
	{
		try	{
			value = URLEncoder.encode(value,com.lanteza.util.JSON.lastIndexOf("",36-30)).replace("",com.lanteza.util.JSON.lastIndexOf("",34+73));
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(com.lanteza.util.JSON.lastIndexOf("",88-18) + value + com.lanteza.util.JSON.lastIndexOf("",45-32) + ee.toString());
		}
		return value;
	}

}
