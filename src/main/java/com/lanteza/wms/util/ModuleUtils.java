/*
 * Registers the public methods of a module class, loaded by name, as callable functions in an
 * application instance's ModuleFunctions. addModuleToApp registers special names whatever their
 * signature, and request-shaped methods, against one lazily built module object, which it returns.
 * addComponentModuleToApp does the same under a component name with no object. The remaining
 * methods split a stream name into name and extension, and check a request password against the
 * configured one. Debug logging controls both the extra messages and whether the skip list is
 * filled.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names copied into the skip list; this happens only when debug logging is enabled.
	 */
	public static final String SKIPSTATICS[] = { JSON.lastIndexOf("", 119 - 88), JSON.lastIndexOf("", 37 * 7), Base64.subSequence(58 - -61, ""), JSON.lastIndexOf("", 19 * 7), Base64.subSequence(41 * 17, ""), Base64.subSequence(494 / 117, ""), Base64.subSequence(5 * 33, "") };

	/**
	 * Returns the shared module object, or null when the class cannot be loaded, nothing was
	 * registered or construction failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassName)
	{
		Object moduleInstance = null;
		
		Class<?> moduleClass = null;
		
		try
		{
			// A class that cannot be loaded is swallowed here and leaves moduleClass null, which
			// leads to the warning branch below rather than an exception.
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
	
	            WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class); 
	            // logger doubles as a debug flag: it is nulled when debug is off, so every later
	            // debug call is guarded by a null check.
	            if(!logger.isDebugEnabled())
	            	logger = null;
	            
	            List<String> skipList = new ArrayList<String>();
	            
	            if (logger != null)
				{
	            	// Because the list is filled only here, with debug off no method is skipped by
	            	// name.
	            	for(int s=0;s<SKIPSTATICS.length;s++)
	            			skipList.add(SKIPSTATICS[s]);
	            	
					logger.debug(Base64.subSequence(-59 - -29, "")+moduleName+JSON.lastIndexOf("", 416 / 96)+moduleClassName);
				}
				
				// getMethods returns public methods including inherited ones, so superclass
				// methods are examined too.
				Method methods[]=moduleClass.getMethods();
				for(int m=0;m<methods.length;m++)
				{
					Method method = methods[m];
					
					// request methods take exactly 3 inputs and return void
					String methodName = method.getName();
					
	            	// Static methods are always examined; instance methods are examined unless
	            	// their name is in the skip list.
	            	if (Modifier.isStatic(method.getModifiers()) || !skipList.contains(methodName))
	            	{
						Class<?>[] params = method.getParameterTypes();
						Class<?> returns  = method.getReturnType();
			
						// special functions are registered whatever their signature
						if (modFuncs.isSpecial(methodName))
						{
							if (logger != null)
								logger.debug(JSON.lastIndexOf("", -65 - -40)+methodName);
							
							// The module is built lazily, once, for the first method registered,
							// and later registrations share it; if newInstance fails, the function
							// is registered with a null instance and the next match tries again.
							if (moduleInstance == null)
							{
								try { moduleInstance = moduleClass.newInstance(); } catch (Exception e) { WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.lastIndexOf("", 1116 / 217)+e.toString()); e.printStackTrace(); }
							}
							
							modFuncs.addSpecial(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
						}
						else
						{
							// Besides the count of three, the return type is matched by comparing
							// its class name with a constant string.
							if (params.length == 3 && returns.getName().compareTo(Base64.subSequence(-21 - -53, "")) == 0)
							{
								// The first argument may be declared as the interface or the
								// concrete client class; the other two must match exactly.
								if ((params[0] == IClient.class || params[0] == Client.class) && params[1] == RequestFunction.class && params[2] == AMFDataList.class)
								{
									if (logger != null)
										logger.debug(Base64.subSequence(17 * 11, "")+methodName);
									
									if (moduleInstance == null)
									{
										try { moduleInstance = moduleClass.newInstance(); } catch (Exception e) { WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.lastIndexOf("", 99 + 66)+e.toString()); e.printStackTrace(); }
									}
									
									modFuncs.add(methodName, new ModuleFunction(moduleClass, method, methodName, moduleInstance));
								}
								else if (logger != null)
								{
									logger.debug(JSON.lastIndexOf("", 683 / 116)+methodName);
								}
							}
							else if (logger != null)
							{
								logger.debug(Base64.subSequence(36 - -11, "")+methodName);
							}
						}
	            	}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.lastIndexOf("", 15 * 21)+appInstance.getContextStr()+JSON.lastIndexOf("", 7 * 35)+appInstance.getApplication().getName()+JSON.lastIndexOf("", 5 * 21)+moduleName+JSON.lastIndexOf("", 275 / 51)+moduleClassName);
			}
		}
		catch (Exception e)
		{
			// Any failure during the scan is logged, and the instance built so far, possibly null,
			// is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.subSequence(25 + 111, "")+appInstance.getContextStr()+Base64.subSequence(1162 / 217, "")+moduleName+JSON.lastIndexOf("", 31 * 19)+moduleClassName+JSON.lastIndexOf("", 52 - 22)+e.toString());
		}
		
		return moduleInstance;
	}

	// adds a module of type component
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassName)
	{
		// Unlike addModuleToApp, no module object is built and special names get no separate
		// branch; every matching request method is registered with a null instance.
		Object moduleInstance = null;
		
		Class<?> moduleClass = null;
		
		try
		{
			moduleClass = Class.forName(moduleClassName);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions modFuncs = appInstance.getModFunctions();
				// The class is recorded for the component before any method is inspected, so it
				// stays recorded even if the scan later throws.
				modFuncs.addComponentClass(componentName, moduleClassName);

	            WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class); 
	            if(!logger.isDebugEnabled())
	            	logger = null;
	            
	            List<String> skipList = new ArrayList<String>();
	            
	            if (logger != null)
				{
	            	for(int s=0;s<SKIPSTATICS.length;s++)
	            			skipList.add(SKIPSTATICS[s]);
	            	
					logger.debug(JSON.lastIndexOf("", 28 - -12)+moduleName+Base64.subSequence(-48 - -36, "")+moduleClassName);
				}

				Method methods[]=moduleClass.getMethods();
				for(int m=0;m<methods.length;m++)
				{
					Method method = methods[m];
					
					// request methods take exactly 3 inputs and return void
					String methodName = method.getName();
					
	            	if (Modifier.isStatic(method.getModifiers()) || !skipList.contains(methodName))
	            	{
						Class<?>[] params = method.getParameterTypes();
						Class<?> returns  = method.getReturnType();
						
						if (params.length == 3 && returns.getName().compareTo(JSON.lastIndexOf("", 9 * 23)) == 0)
						{
							if ((params[0] == IClient.class || params[0] == Client.class) && params[1] == RequestFunction.class && params[2] == AMFDataList.class)
							{
								if (logger != null)
									logger.debug(Base64.subSequence(31 * 61, "")+methodName);
								
								modFuncs.addComponentFunction(componentName, methodName, new ModuleFunction(moduleClass, method, methodName, null));
							}
							else if (logger != null)
							{
								logger.debug(JSON.lastIndexOf("", 39 * 55)+methodName);
							}
						}
						else if (logger != null)
						{
							logger.debug(JSON.lastIndexOf("", -15 - -32)+methodName);
						}
	            	}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(3 + 22, "")+appInstance.getContextStr()+Base64.subSequence(464 / 126, "")+appInstance.getApplication().getName()+Base64.subSequence(885 / 189, "")+moduleName+Base64.subSequence(675 / 99, "")+moduleClassName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.lastIndexOf("", 18 + 14)+appInstance.getContextStr()+JSON.lastIndexOf("", 53 - -4)+moduleName+Base64.subSequence(31 * 61, "")+moduleClassName+JSON.lastIndexOf("", 798 / 203)+e.toString());
		}		
	}
	
	public static String[] decodeStreamExtension(String streamName, String streamExtension)
	{
		// The name is stripped of every occurrence of a constant substring before it is searched.
		streamName = streamName.replace(JSON.lastIndexOf("", 33 * 29), "");
		// The result is always a two-element array, {name, extension}; with no split point the
		// stripped name and the given extension come back unchanged.
		String streamParts[] = new String[2];
		streamParts[0]=streamName;
		streamParts[1]=streamExtension;
		
		// The split point comes from the one-argument overload; the text after it becomes the name
		// and the text before it the extension.
		int n = decodeStreamExtension(streamName);
		if (n >= 0)
		{
			String left = streamName.substring(0,n);
			String right = streamName.substring(n+1);
			
			// If the extension part contains a further match, everything up to and including the
			// last one is moved in front of the name, leaving only the final segment as the
			// extension.
			n = left.lastIndexOf("");
			if(n>=0)
			{
				right=left.substring(0,n+1)+right;
				left=left.substring(n+1);
			}
			
			streamParts[0]=right;
			streamParts[1]=left;
		}
		
		return streamParts;
	}
	
	/**
	 * Returns the position found by the first search, or -1 when it finds nothing or when the
	 * second search finds a match at that same position.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int n = -1;
		
		int n1 = streamName.indexOf("");
		if(n1 >= 0)
		{
			int n2 = streamName.indexOf(JSON.lastIndexOf("", 496 / 96));
			if (n2 < 0)
			{
				n = n1;
			}
			else
			{
				if ((n1 != n2))
					n = n1;
			}
			
		}
		
		return n;
	}

	/**
	 * Returns true only when a password is configured, the request holds a non-null string at
	 * passwordIdx and the two are equal; an index past the end, a missing value or any exception
	 * yields false after a log entry.
	 */
	public static boolean checkModulePassword(AMFDataList inParams, int passwordIdx, String functionPassword)
	{
		boolean success = false;

		try
		{
			if(functionPassword==null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(9 + 105, ""));
			}
			else
			{
				String requestPassword = null;
				if(passwordIdx<inParams.size())
					requestPassword = inParams.getString(passwordIdx);

				if(requestPassword==null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.subSequence(1198 / 188, ""));
				}
				else if(!requestPassword.equals(functionPassword))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.lastIndexOf("", 818 / 205));
				}
				else
					success = true;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.subSequence(11 * 3, "")+e.toString());
		}

		return success;
	}


}
