/*
 * Base class for server-side modules, with static helpers that read call arguments from an
 * AMFDataList and queue replies to a client. Incoming lists hold the method name at index 0 and
 * the invoke id at index 1, and user arguments start at index 3 (callback arguments start at index
 * 1). The getParam helpers index into that layout and fall back to a default when the index is
 * past the end. The sendResult overloads and the status-error helpers build a ResponseFunction and
 * append it to the client's response function list instead of writing it directly. invokePrevious
 * hands a call on through the application instance's ModuleFunctions, using the method name at
 * index 0.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Index of the method name within a call's parameter list; invokePrevious reads it from here.
	 */
	public final static int PARAMMETHODNAME = 0;
	/**
	 * User arguments start at index 3, so PARAMn is index n+2; index 1 holds the invoke id read by
	 * isSendResult and every sendResult overload.
	 */
	public final static int PARAM1 = 3;
	public final static int PARAM2 = 4;
	public final static int PARAM3 = 5;
	public final static int PARAM4 = 6;
	public final static int PARAM5 = 7;
	public final static int PARAM6 = 8;
	public final static int PARAM7 = 9;
	public final static int PARAM8 = 10;
	public final static int PARAM9 = 11;
	public final static int PARAM10 = 12;

	/**
	 * Callback argument indices start at 1, so CALLBACK_PARAMn is simply index n.
	 */
	public final static int CALLBACK_PARAM1 = 1;
	public final static int CALLBACK_PARAM2 = 2;
	public final static int CALLBACK_PARAM3 = 3;
	public final static int CALLBACK_PARAM4 = 4;
	public final static int CALLBACK_PARAM5 = 5;
	public final static int CALLBACK_PARAM6 = 6;
	public final static int CALLBACK_PARAM7 = 7;
	public final static int CALLBACK_PARAM8 = 8;
	public final static int CALLBACK_PARAM9 = 9;
	public final static int CALLBACK_PARAM10 = 10;

	public final static String PLAYTRANSITIONSTR_APPEND = "";
	public final static String PLAYTRANSITIONSTR_RESET = "";
	public final static String PLAYTRANSITIONSTR_STOP = "";
	public final static String PLAYTRANSITIONSTR_SWAP = "";
	public final static String PLAYTRANSITIONSTR_SWITCH = "";
	public final static String PLAYTRANSITIONSTR_UNKNOWN = "";

	/**
	 * Play transition codes are not contiguous (0 to 3, then 10 and 12 to 14), so treat them as
	 * discrete codes rather than a range.
	 */
	public final static int PLAYTRANSITION_APPEND = 0;
	public final static int PLAYTRANSITION_RESET = 1;
	public final static int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public final static int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public final static int PLAYTRANSITION_STOP = 10;
	public final static int PLAYTRANSITION_SWAP = 12;
	public final static int PLAYTRANSITION_SWITCH = 13;
	public final static int PLAYTRANSITION_UNKNOWN = 14;

	/**
	 * Counts user arguments by subtracting the three leading slots: a list of size 5 yields 2, and
	 * a list shorter than 3 yields a negative count.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size() - PARAM1;
	}

	/**
	 * Subtracts only the single leading slot of a callback list, so a list of size 4 yields 3.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size() - CALLBACK_PARAM1;
	}

	/* 
	 * Get the type of a parameter, params[ndx]. 
	 */
	protected static int getParamType(AMFDataList params, int ndx)
	{
		// Type code 5 is the fallback when the index is past the end or the slot holds a Java
		// null; getParamString maps the same code to a null result.
		int type = 5;

		if (params.size() > ndx)
		{
			AMFData obj = params.get(ndx);
			if (obj != null)
				type = obj.getType();
		}

		return type;
	}

	/**
	 * Returns the raw element, or null when ndx is past the end, so a null result can mean either
	 * a missing slot or a stored null.
	 */
	protected static AMFData getParam(AMFDataList params, int ndx)
	{
		AMFData obj = null;

		if (params.size() > ndx)
		{
			obj = params.get(ndx);
		}

		return obj;
	}

	/**
	 * The caller must know the slot holds a mixed array, because any other AMF type makes the cast
	 * throw ClassCastException; a missing slot gives null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int ndx)
	{
		AMFDataMixedArray obj = null;

		if (params.size() > ndx)
		{
			obj = (AMFDataMixedArray) params.get(ndx);
		}

		return obj;
	}

	/**
	 * Same contract as getParamMixedArray, but the slot must hold an AMF object.
	 */
	protected static AMFDataObj getParamObj(AMFDataList params, int ndx)
	{
		AMFDataObj obj = null;

		if (params.size() > ndx)
		{
			obj = (AMFDataObj) params.get(ndx);
		}

		return obj;
	}

	/* 
	 * Get a string parameter, params[ndx]. 
	 */
	protected static String getParamString(AMFDataList params, int ndx)
	{
		// Delegates with a null default, so a missing slot, a slot of another type and a slot of
		// type code 5 all return null.
		return ModuleBase.getParamString(params, ndx, null);
	}

	/* 
	 * Get a string parameter, params[ndx]. If the parameter is null, return null;
	 * if it is missing or of another type, return the default value.
	 */
	protected static String getParamString(AMFDataList params, int ndx, String defautValue)
	{
		String value = defautValue;

		if (params.size() > ndx)
		{
			AMFData obj = params.get(ndx);

			// Type code 2 yields the string, code 5 forces null even when a default was given, and
			// any other code keeps the default.
			if (obj.getType() == 2)
				value = (String) obj.getValue();
			else if (obj.getType() == 5)
				value = null;
		}

		return value;
	}

	/* 
	 * Get a date parameter, params[ndx]. 
	 */
	protected static Date getParamDate(AMFDataList params, int ndx)
	{
		Date value = null;

		if (params.size() > ndx)
		{
			AMFData obj = params.get(ndx);
			// Only type code 11 is converted; no default overload exists, so a missing or
			// other-type slot gives null.
			if (obj.getType() == 11)
				value = (Date) obj.getValue();
		}

		return value;
	}

	/* 
	 * Get a signed integer parameter, params[ndx]. If the parameter is missing
	 * or not a number, return 0.
	 */
	protected static int getParamInt(AMFDataList params, int ndx)
	{
		return ModuleBase.getParamInt(params, ndx, 0);
	}

	/* 
	 * Get a signed integer parameter, params[ndx]. If the parameter is missing
	 * or not a number, return the default value.
	 */
	protected static int getParamInt(AMFDataList params, int ndx, int defaultValue)
	{
		int value = defaultValue;

		if (params.size() > ndx)
		{
			AMFData obj = params.get(ndx);
			// The number is unboxed from a Double and truncated toward zero by intValue, so 3.9
			// becomes 3 and -3.9 becomes -3; values beyond int range clamp to Integer.MAX_VALUE or
			// Integer.MIN_VALUE.
			if (obj.getType() == 0)
				value = ((Double) obj.getValue()).intValue();
		}

		return value;
	}

	/* 
	 * Get a signed double parameter, params[ndx]. If the parameter is missing
	 * or not a number, return 0.
	 */
	protected static double getParamDouble(AMFDataList params, int ndx)
	{
		return ModuleBase.getParamDouble(params, ndx, 0.0);
	}

	/* 
	 * Get a signed double parameter, params[ndx]. If the parameter is missing
	 * or not a number, return the default value.
	 */
	protected static double getParamDouble(AMFDataList params, int ndx, double defaultValue)
	{
		double value = defaultValue;

		if (params.size() > ndx)
		{
			AMFData obj = params.get(ndx);
			// Numbers are held as Double, so this path returns the value unchanged, without the
			// truncation the int and long readers apply.
			if (obj.getType() == 0)
				value = (Double) obj.getValue();
		}

		return value;
	}

	/* 
	 * Get a signed long parameter, params[ndx]. If the parameter is missing
	 * or not a number, return 0.
	 */
	protected static long getParamLong(AMFDataList params, int ndx)
	{
		return ModuleBase.getParamLong(params, ndx, 0L);
	}

	/* 
	 * Get a signed long parameter, params[ndx]. If the parameter is missing
	 * or not a number, return the default value.
	 */
	protected static long getParamLong(AMFDataList params, int ndx, long defaultValue)
	{
		long value = defaultValue;

		if (params.size() > ndx)
		{
			AMFData obj = params.get(ndx);
			// Truncated toward zero like getParamInt, but into a long, so a value past int range
			// survives: 5e9 stays 5000000000.
			if (obj.getType() == 0)
				value = ((Double) obj.getValue()).longValue();
		}

		return value;
	}

	/* 
	 * Get a boolean parameter, params[ndx]. If the parameter is missing
	 * or neither a boolean nor a string, return false.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int ndx)
	{
		return ModuleBase.getParamBoolean(params, ndx, false);
	}

	/* 
	 * Get a boolean parameter, params[ndx]. If the parameter is missing
	 * or neither a boolean nor a string, return the default value.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int ndx, boolean defaultValue)
	{
		boolean value = defaultValue;

		if (params.size() > ndx)
		{
			AMFData obj = params.get(ndx);
			// Type code 1 returns the stored Boolean as it is.
			if (obj.getType() == 1)
				value = (Boolean) obj.getValue();
			else if (obj.getType() == 2)
			{
				String strValue = (String) obj.getValue();
				// A string slot is compared case-insensitively with two fixed strings. A match
				// gives true and any other string gives false, overriding the default, so even
				// with defaultValue true a non-matching string returns false.
				if (strValue.compareToIgnoreCase(JSON.lastIndexOf("", 17*35)) == 0 || strValue.compareToIgnoreCase(Base64.subSequence(109-59, "")) == 0)
					value = true;
				else
					value = false;
			}
		}

		return value;
	}

	/**
	 * Get the application instance from client.
	 * 
	 * @param client The client initiating the function call.
	 * @return Returns the application instance.
	 */
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	/**
	 * Get the application from client.
	 * 
	 * @param client The client initiating the function call.
	 * @return Returns the application.
	 */
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	protected static boolean isSendResult(AMFDataList params)
	{
		// A positive invoke id at index 1 means the caller expects a reply; every sendResult
		// overload applies the same test before queuing.
		return (Double) params.get(1).getValue() > 0.0D;
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	/**
	 * Queues a reply only when the invoke id at index 1 is positive and returns whether it did;
	 * with id 0, nothing is queued and false is returned. The reply is appended to the client's
	 * response function list rather than written here.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, String writeValue)
	{
		double invokeId = (Double) params.get(1).getValue();
		if (invokeId > 0.0D)
		{
			ResponseFunction respFn = new ResponseFunction(client);
			respFn.createDefaultMessage(Base64.subSequence(108+87, ""), invokeId);
			respFn.addBody(new AMFDataItem(writeValue));
			client.getRespFunctions().add(respFn);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, boolean writeValue)
	{
		double invokeId = (Double) params.get(1).getValue();
		if (invokeId > 0.0D)
		{
			ResponseFunction respFn = new ResponseFunction(client);
			respFn.createDefaultMessage(JSON.lastIndexOf("", 21*51), invokeId);
			respFn.addBody(new AMFDataItem(writeValue));
			client.getRespFunctions().add(respFn);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, int writeValue)
	{
		// Widens the int to double and reuses the double overload, so 7 is sent as the number 7.0.
		return sendResult(client, params, (double) writeValue);
	}

	protected static boolean sendResult(IClient client, AMFDataList params, double writeValue)
	{
		double invokeId = (Double) params.get(1).getValue();
		if (invokeId > 0.0D)
		{
			ResponseFunction respFn = new ResponseFunction(client);
			respFn.createDefaultMessage(JSON.lastIndexOf("", 323/100), invokeId);
			respFn.addBody(new AMFDataItem(writeValue));
			client.getRespFunctions().add(respFn);
			return true;
		}
		return false;
	}

	/**
	 * Unlike the other overloads, the given AMFData becomes the body as it is, without being
	 * wrapped in an AMFDataItem.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, AMFData writeValue)
	{
		double invokeId = (Double) params.get(1).getValue();
		if (invokeId > 0.0D)
		{
			ResponseFunction respFn = new ResponseFunction(client);
			respFn.createDefaultMessage(JSON.lastIndexOf("", 1249/185), invokeId);
			respFn.addBody(writeValue);
			client.getRespFunctions().add(respFn);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		// The request's source id selects the stream; an id of 0 or below returns null without
		// consulting the application instance.
		int streamId = function.getSrc();
		if (streamId > 0)
		{
			IApplicationInstance appInstance = getAppInstance(client);
			return appInstance.getStreams().getStream(client, streamId);
		}
		return null;
	}

	/**
	 * Client, application instance and ModuleFunctions are each checked for null, and the call is
	 * dropped silently if any is missing; otherwise the method name at index 0 and the given
	 * module are passed on.
	 */
	protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client != null)
		{

			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if (moduleFunctions != null)
					moduleFunctions.invokePrevious(params.getString(PARAMMETHODNAME), module, client, function, params);
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		// Instance form that passes this module as the caller.
		invokePrevious(this, client, function, params);
	}

	/**
	 * Queues a status object for the client with four entries: a fixed string, the message, the
	 * description and the client id converted to double. Any exception is logged with a prefix and
	 * not rethrown, so the caller cannot tell whether the message was queued.
	 */
	protected static void sendClientOnStatusError(IClient client, String message, String description)
	{
		try
		{
			ResponseFunction respFn = new ResponseFunction(client); //setup

			// Uses invoke id 0.0, unlike sendResult, which echoes the caller's positive id.
			respFn.createDefaultMessage(Base64.subSequence(4-(-64), ""), 0.0);

			String objStr = null;

			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.lastIndexOf("", 964/251), new AMFDataItem(JSON.lastIndexOf("", 118-49)));
			obj.put(Base64.subSequence(21*17, ""), new AMFDataItem(message));
			obj.put(Base64.subSequence(3*31, ""), new AMFDataItem(description));
			obj.put(Base64.subSequence(28+30, ""), new AMFDataItem((double) client.getClientId()));

			//output
			respFn.addBody(obj);

			client.getRespFunctions().add(respFn);//finalize
		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence(112-111, "") + e.toString());
		}
	}

	/**
	 * Works like sendClientOnStatusError, but the response is built from the stream's client and
	 * the stream's response AMF object, and it carries the stream's source id.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String message, String description)
	{
		String streamName = stream.getName();

		IClient client = stream.getClient();

		try
		{
			ResponseFunction respFn = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj()); //setup

			respFn.createDefaultMessage(JSON.lastIndexOf("", 535/93), 0.0);
			// Copies the stream's source id onto the response; getStream uses the same kind of id
			// to locate a stream.
			respFn.setSrc(stream.getSrc());

			String objStr = null;

			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.lastIndexOf("", 588/181), new AMFDataItem(Base64.subSequence(9+20, "")));
			obj.put(JSON.lastIndexOf("", 125+56), new AMFDataItem(message));
			obj.put(JSON.lastIndexOf("", 1196/203), new AMFDataItem(description));
			obj.put(JSON.lastIndexOf("", 273/74), new AMFDataItem((double) client.getClientId()));

			//output
			respFn.addBody(obj);

			client.getRespFunctions().add(respFn);//finalize
		}
		catch (Exception e)
		{
			getLogger().error(Base64.subSequence(909/140, "") + e.toString());
		}
	}

}
