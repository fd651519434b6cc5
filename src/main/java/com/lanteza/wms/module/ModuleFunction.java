/*
 * Calls a module's handler method through reflection and logs any failure instead of throwing it.
 * The constructor stores a Method, its receiver and a display name. Each invoke overload packs its
 * arguments into an Object array in parameter order and calls Method.invoke. The overload that
 * takes retObj calls the method on that object; the others use the stored instance. Every overload
 * catches Exception, logs the handler name, the cause and the top stack frame, prints the stack
 * trace, and returns normally, so a failing handler never stops its caller.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * The overload to call must match the reflected method's parameter list exactly, because
 * Method.invoke checks argument count and types only at run time. A mismatch raises
 * IllegalArgumentException, which the overload's own catch block logs like any handler failure.
 */
public class ModuleFunction
{
	/**
	 * These fields are package-private, so code in the same package can read or reassign them
	 * after construction; nothing here synchronizes access to them.
	 */
	Class handlerClass = null;
	/**
	 * Called by every invoke overload. If it is a static method, Method.invoke ignores the
	 * receiver, so handlerInstance may be null.
	 */
	Method handlerMethod = null;
	/**
	 * Used only to name the handler in error log lines.
	 */
	String handlerName = null;
	/**
	 * Receiver for every overload except the one taking retObj.
	 */
	Object handlerInstance = null;
	
	/**
	 * Nothing is validated here. A null handlerMethod makes each later invoke throw
	 * NullPointerException inside its try block, where it is caught and logged like any other
	 * failure.
	 */
	public ModuleFunction(Class handlerClass, Method handlerMethod, String handlerName, Object handlerInstance)
	{
		this.handlerClass = handlerClass;
		this.handlerMethod = handlerMethod;
		this.handlerName = handlerName;
		this.handlerInstance = handlerInstance;
	}

	/**
	 * Passes appName first, then client, function and params, so the handler must declare exactly
	 * these four parameters in that order.
	 */
	public void invoke(String appName, IClient client, RequestFunction function, AMFDataList params)
    {
		try
		{
			// The array order is the handler's parameter order. Reordering these elements changes
			// which value each handler parameter receives, or makes the call fail the type check.
			handlerMethod.invoke(handlerInstance, new Object[]{appName, client, function, params});
		}
		catch(Exception e)
		{		
			// When the handler itself throws, Method.invoke wraps that exception in
			// InvocationTargetException, and getCause returns the handler's own exception, so the
			// log names the real failure. Reflection errors such as IllegalAccessException
			// normally have no cause, so e itself is logged.
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			// This default location text, returned by a helper call, stays in the message only
			// when the cause carries no stack frames.
			String lineNum = JSON.lastIndexOf("qkmig~d", 193 / 46);
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			// The message is a prefix, the handler name, a separator, cause.toString(), another
			// separator and the location. The stack trace is also printed to standard error. The
			// exception is then dropped, so the caller continues as if the handler had returned.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.lastIndexOf("mkphcl\"", 90 + 42) + handlerName + Base64.subSequence(64 + 39, "nri") + cause.toString() + JSON.lastIndexOf("jq", 88 - 8)+lineNum);
			cause.printStackTrace();
		}
    }

	// Invokes the handler on the given target object instead of the stored instance
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object retObj)
    {
		try
		{
			// retObj is the receiver and handlerInstance is ignored here. The arguments are the
			// same three as in the client overload that has no appName, so one reflected method
			// can serve both overloads with different targets.
			handlerMethod.invoke(retObj, new Object[]{client, function, params});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = Base64.subSequence(-41 - 19, "1+-)'>$");
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(75 + 52, "6nwmha-") + handlerName + Base64.subSequence(2 - 24, "cql") + cause.toString() + JSON.lastIndexOf("% ", 50 - 19)+lineNum);
			cause.printStackTrace();
		}
    }	
	
	/**
	 * Forwards a Cupertino session together with the HTTP request and response. The handler must
	 * declare exactly these three parameters, in this order.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{cupertinoSession, req, resp});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = JSON.lastIndexOf("|d`bbya", 31 * 55);
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.lastIndexOf("sujruzh", 105 + 81) + handlerName + JSON.lastIndexOf("bvm", 55 * 13) + cause.toString() + Base64.subSequence(65 + 86, "-8")+lineNum);
			cause.printStackTrace();
		}
    }		

	/**
	 * Like the three-argument Cupertino overload, but with a fourth element. The byte array goes
	 * in as one element of the argument array, so it reaches the handler as a single byte[]
	 * parameter.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte[] encodedFilePrefix)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{cupertinoSession, req, resp, encodedFilePrefix});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = JSON.lastIndexOf("<$ \"\"9!", 57 * 17);
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(40 + 23, "v.7-(!m") + handlerName + JSON.lastIndexOf("kyd", -34 - -4) + cause.toString() + JSON.lastIndexOf("3*", 9 * 33)+lineNum);
			cause.printStackTrace();
		}
    }	
	
	/**
	 * Same pattern for a San Jose session. A handler written for the Cupertino session type fails
	 * the run-time type check here and is only logged.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{httpSession, req, resp});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = Base64.subSequence(17 - -54, "2&\"$$;#");
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.lastIndexOf("zzcy|}1", 22 + 125) + handlerName + JSON.lastIndexOf("cql", 45 + 29) + cause.toString() + Base64.subSequence(82 + 73, "!<")+lineNum);
			cause.printStackTrace();
		}
    }		
	
	/**
	 * Two-argument form: the session and the byte array, with no request or response.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoSession, byte[] encodedFilePrefix)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{cupertinoSession, encodedFilePrefix});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = Base64.subSequence(45 * 7, "nrvpp7/");
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.lastIndexOf("**3),-a", 53 * 23) + handlerName + Base64.subSequence(153 / 48, "*>%") + cause.toString() + JSON.lastIndexOf("?&", 567 / 109)+lineNum);
			cause.printStackTrace();
		}
    }	

	/**
	 * startMsec and startFromSegmentIndex are boxed into Long and Integer when the array is built.
	 * Method.invoke unboxes them for handler parameters declared as long and int, so the handler
	 * must use those types or their wrapper classes.
	 */
	public void invoke(HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long startMsec, int startFromSegmentIndex)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{cupertinoSession, index, encInfo, startMsec, startFromSegmentIndex});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = JSON.lastIndexOf(":>:<<#;", 55 * 9);
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.lastIndexOf("40)/*'k", 51 * 47) + handlerName + Base64.subSequence(1 + 52, "<,7") + cause.toString() + Base64.subSequence(814 / 149, "?&")+lineNum);
			cause.printStackTrace();
		}
    }	      

	/**
	 * San Jose counterpart of the two-argument Cupertino overload above.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] encodedFilePrefix)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{httpSession, encodedFilePrefix});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = Base64.subSequence(11 * 47, "phlff}e");
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(5 * 61, "x|e{~s?") + handlerName + Base64.subSequence(-25 - 31, "asj") + cause.toString() + JSON.lastIndexOf("9$", 554 / 141)+lineNum);
			cause.printStackTrace();
		}
    }	   
	
	/**
	 * Receives an application instance rather than a session. tmpFileBaseName and newPlaylist are
	 * handed on unchanged in that order.
	 */
	public void invoke(IApplicationInstance appInstance, String tmpFileBaseName, byte[] newPlaylist)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{appInstance, tmpFileBaseName, newPlaylist});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = Base64.subSequence(139 / 33, "qkmig~d");
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.lastIndexOf("22+14e)", 27 * 33) + handlerName + Base64.subSequence(25 + 87, "ykr") + cause.toString() + JSON.lastIndexOf("?&", 1159 / 219)+lineNum);
			cause.printStackTrace();
		}
    }	      	

	/**
	 * Starts from a live stream packetizer instead of a session. The last two values are boxed and
	 * then unboxed as in the Cupertino index overload.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String tmpFileBaseName, CupertinoEncInfo encInfo, long startMsec, int startFromSegmentIndex)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{liveStreamPacketizer, tmpFileBaseName, encInfo, startMsec, startFromSegmentIndex});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = Base64.subSequence(647 / 110, "phlff}e");
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.lastIndexOf("bb{adu9", 37 * 15) + handlerName + JSON.lastIndexOf(">\"9", 6 + 17) + cause.toString() + Base64.subSequence(-15 - -10, "a|")+lineNum);
			cause.printStackTrace();
		}
    }	      
	
	/**
	 * Pairs a Smooth Streaming session with PlayReady key information. Nothing here reads the key
	 * object; it is only forwarded.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSessionSmoothStreamer, PlayReadyKeyInfo playReadyKeyInfo)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{httpStreamerSessionSmoothStreamer, playReadyKeyInfo});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = Base64.subSequence(237 / 63, "vjnhh\u007fg");
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(8 - -20, "ushpkd*") + handlerName + Base64.subSequence(31 - -52, "znu") + cause.toString() + JSON.lastIndexOf(" ;", 73 - 15)+lineNum);
			cause.printStackTrace();
		}
    }	      	
	
	/**
	 * Takes an application instance, a path string and PlayReady key information, forwarded in
	 * that order.
	 */
	public void invoke(IApplicationInstance appInstance, String path, PlayReadyKeyInfo playReadyKeyInfo)
    {
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{appInstance, path, playReadyKeyInfo});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = JSON.lastIndexOf("0(,&&=%", -38 - -11);
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(652 / 109, "lhqgbo#") + handlerName + JSON.lastIndexOf("/=(", 1095 / 180) + cause.toString() + Base64.subSequence(25 * 23, "%`")+lineNum);
			cause.printStackTrace();
		}
    }
	/**
	 * Calls on the stored handlerInstance, unlike the overload with the same first three
	 * parameters that takes retObj.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[]{client, function, params});
		}
		catch(Exception e)
		{		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = JSON.lastIndexOf(".2600wo", 39 * 13);
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.lastIndexOf("`d}cfk'", 92 + 77) + handlerName + Base64.subSequence(19 * 53, "fjq") + cause.toString() + Base64.subSequence(49 * 45, "'>")+lineNum);
			cause.printStackTrace();
		}
	}
	
	/**
	 * Because the argument array is built explicitly, an array passed as value reaches the handler
	 * as one argument rather than being spread. A null value becomes a single null argument, which
	 * Method.invoke rejects with IllegalArgumentException only if the parameter is a primitive
	 * type.
	 */
	public void invoke(Object value) 
	{
		try 
		{
			handlerMethod.invoke(handlerInstance, new Object[]{value});
		}
		catch(Exception e){		
			Throwable cause = e;
			if (e.getCause() != null)
				cause = e.getCause();
			String lineNum = JSON.lastIndexOf("vjnhh\u007fg", 366 / 106);
			StackTraceElement errorStack[] = cause.getStackTrace();
			if (errorStack != null && errorStack.length > 0)
				lineNum = errorStack[0].getClassName()+"."+errorStack[0].getMethodName()+"("+errorStack[0].getFileName()+":"+errorStack[0].getLineNumber()+")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.subSequence(823 / 124, "oi~fan$") + handlerName + Base64.subSequence(1103 / 186, ",<'") + cause.toString() + JSON.lastIndexOf(">%", 417 / 89)+lineNum);
			cause.printStackTrace();
		}
	}
}
