/*
 * Checks the installation's serial number with remote hosts over HTTP and reports host details and
 * usage counters to them, ending the process on some outcomes. cs(byte[]) is the entry point: it
 * calls verifyChecksum, then collectHostInfo to fill the host fields, then runChecks, which tries
 * each configured host through checkHost. checkHost runs initialHandshake, exchangeKeys,
 * validateSerial and sendLogReport in that order, and one SubSes object carries nonces, realm,
 * keys and cookies between those steps. Reports that cannot be sent are kept RC4-encrypted in a
 * state file and resent on a later successful check. After a successful cs, pg() starts a
 * background MR thread to repeat runChecks once checkInterval has passed; lastCheckTime,
 * checkRunning and checkThread are guarded by this object's monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds three groups of state: host details that collectHostInfo fills and checkHost copies into
 * each SubSes, scheduling fields read and written under synchronized(this), and proxy settings
 * fixed by the constructor.
 */
public class SubCL
{
	    /**
	     * Connect timeout in milliseconds, applied to every connection through gct(); 8000 means 8
	     * seconds.
	     */
	    private int connectTimeout = 8000;
	    private String wowzaProVersion = null;
	    private String macAddress = null;
	    private String serialNumber = null;
	    private String serverGUID = null;
	    private String sessionGUID = null;
	    /**
	     * The value -1 means no check has succeeded yet. pg() starts nothing while it stays -1,
	     * and only cs sets it after a result of 0.
	     */
	    private long lastCheckTime = -1L;
	    /**
	     * True while an MR thread is running, so pg() cannot start a second one; MR clears it
	     * under the same lock when it finishes.
	     */
	    private boolean checkRunning = false;
	    /**
	     * Goes up by one each time buildSystemReport finishes without an exception, so successive
	     * reports from this instance carry increasing values, including reports that are only
	     * queued.
	     */
	    private int sequence = 0;
	    /**
	     * Default of 3600000 ms, which is one hour. cs may replace it with a value from the
	     * decoded sinfo data: for example, the digits "06" give 6 * 60 * 60 * 1000 = 21600000 ms.
	     */
	    private int checkInterval = 3600000;
	    /**
	     * A null proxy means sendRequest opens direct connections.
	     */
	    private Proxy proxy = null;
	    private String proxyUser = null;
	    private String proxyPassword = null;

	    /**
	     * Reads proxy settings from the server properties. A proxy object is built only when the
	     * host property is present, with a default port of 8080. User and password are read either
	     * way and default to null. Any exception is swallowed, which leaves a direct connection.
	     */
	    public SubCL()
	    {
	        try
	        {
	        	IServer server = Server.getInstance();
	        	if (server != null)
	        	{
	        		String proxyHost = server.getProperties().getPropertyStr(Base64.subSequence(2 - 39, ""), null);
	        		if (proxyHost != null)
	        		{
			    		int proxyPort = server.getProperties().getPropertyInt(Base64.subSequence(21 * 41, ""), 8080);
	        			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	        		}
	        		proxyUser = server.getProperties().getPropertyStr(JSON.lastIndexOf("", 90), proxyUser);
	        		proxyPassword = server.getProperties().getPropertyStr(JSON.lastIndexOf("", 52), proxyPassword);
	        	}
	        } 
		    catch (Exception e) 
		    {
		    }
	    }

	    /**
	     * Returns the connect timeout that sendRequest passes to each connection.
	     */
	    public int gct()
	    {
	        return connectTimeout;
	    }

	    /**
	     * Replaces the connect timeout; this affects only connections opened after the call.
	     */
	    public void sct(int connectTimeout)
	    {
	        this.connectTimeout = connectTimeout;
	    }

	    /**
	     * Joins the map into one string of key, joiner and value entries. A separator is added
	     * before every entry except the first, so n entries give n-1 separators, and an empty map
	     * gives an empty string. The entry order follows HashMap iteration, so it is not fixed.
	     */
	    private final String encodeFormFields(Map<String, String> m)
	    {
	        Iterator i = m.keySet().iterator();
	        StringBuffer sb = new StringBuffer();

	        while (i.hasNext())
	        {
	            String key = (String)i.next();
	            String val = (String)m.get(key);
	            // A non-empty buffer means at least one entry has already been written, so a
	            // separator is needed before the next one.
	            if (sb.length() > 0)
	            	sb.append(JSON.lastIndexOf("", 122 + 82));
	            sb.append(key + Base64.subSequence(21 * 25, "") + val + "");
	        }

	        return sb.toString();
	    }

	    /**
	     * Performs one HTTP exchange and returns the whole response body. postData is used as the
	     * request method name, not as content, and sendData is the body. Response headers are
	     * copied into the caller's map. Exceptions are passed up, and each caller turns them into
	     * result code 4.
	     */
	    private final byte[] sendRequest(String url, String postData, byte[] sendData, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders) throws Exception
	    {
	        byte[] respData = null;
	        DataInputStream dais = null;
	        int byteCount = 65536;
	        HttpURLConnection httpConn = null;

	        URL wowzaUrl = new URL(url);
	        if (proxy != null)
	        {
		        httpConn = (HttpURLConnection)wowzaUrl.openConnection(proxy);
		        // The proxy authorization header is added only when both user and password are
		        // set; its value is a Base64 encoding of the two joined.
		        if (proxyUser != null & proxyPassword != null)
		        {
		        	httpConn.setRequestProperty(JSON.lastIndexOf("", 117 + 25), JSON.lastIndexOf("", 7 * 19) + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		        }
	        }
	        else
	        {
	        	httpConn = (HttpURLConnection)wowzaUrl.openConnection();
	        }
	        httpConn.setConnectTimeout(gct());
	        // When postData is null the connection keeps the default request method of
	        // HttpURLConnection.
	        if (postData != null)
	            httpConn.setRequestMethod(postData);
	        httpConn.setDoInput(true);
	        httpConn.setDoOutput(true);
	        httpConn.setUseCaches(false);
	        httpConn.setRequestProperty(Base64.subSequence(-13 - 12, ""), "");
	        // The length header is set only when there is a body; the header-only steps send none.
	        if (sendData != null)
	            httpConn.setRequestProperty(Base64.subSequence(84 + 124, ""), sendData.length + "");
	        if (requestHeaders != null)
	        {
		        Iterator keys = requestHeaders.keySet().iterator();
		        while(keys.hasNext())
		        {
		        	String key = (String)keys.next();
		        	httpConn.setRequestProperty(key, (String)requestHeaders.get(key));
		        }
	        }
	        // The body must be written before getInputStream, because HttpURLConnection sends the
	        // request when input is first requested; writing afterwards would throw.
	        if (sendData != null)
	        {
		        OutputStream ops = httpConn.getOutputStream();
		        ops.write(sendData);
		        ops.flush();
	        }
	        dais = new DataInputStream(httpConn.getInputStream());
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        byte[] buf = new byte[byteCount];
	        // Reads in 64 KiB chunks until read returns -1 at the end of the stream, collecting
	        // everything in memory; each chunk is followed by a one-millisecond sleep.
	        while (true)
       		{
	            int respLength = dais.read(buf, 0, byteCount);
	            if (respLength == -1)
	            	break;
	            dos.write(buf, 0, respLength);
	            Thread.sleep(1);
       		}  
	        // Headers are copied only after the body has been read in full, so any failure while
	        // reading means the caller gets no headers.
	        if (responseHeaders != null)
	        	responseHeaders.putAll(httpConn.getHeaderFields());
	        dais.close();
	        dais = null;
	        buf = null;
	        respData = baos.toByteArray();

	        return respData;
	    }

	    /**
	     * First protocol step. It sends a client nonce and fixed fields, then checks the server's
	     * reply. Return codes: 0 for success, 2 when the authorization reply, nonce or realm is
	     * missing or rejected, 4 for a transport failure, 5 when the result header does not match,
	     * and 1 for any other exception. On success the server nonce and realm are stored in
	     * subSes for exchangeKeys.
	     */
	    private final int initialHandshake(String url, SubSes subSes) 
	    {
	    	int rc = 1;
		    
		    try
		    {
		        Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
		        Map<String, String> requestHeaders = new HashMap<String, String>();
		        Map<String, String> formFields = new HashMap<String, String>();

		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
		    	// The client nonce comes from subSes, so subSes.authorize can later check the
		    	// server's reply against the same session.
		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());       
		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
		    	// All form fields travel as one encoded request header; this step sends no body.
		    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeFormFields(formFields));
		    	// Sends whatever cookie values subSes holds at this point, so every step for the
		    	// same SubSes carries them.
		    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
		    	try
		    	{
		    		sendRequest(url, null, null, requestHeaders, responseHeaders);
		    	}
		    	catch (Exception e)
		    	{
		    		return 4;
		    	}
		    	// processHeaders turns the multi-valued header map into a single-valued map that
		    	// the checks below read.
		    	Map<String, String> headers = subSes.processHeaders(responseHeaders);
		    	String result = (String)headers.get(Base64.subSequence(29 * 3, ""));
		    	// If the result header is absent, result is null and equals throws a
		    	// NullPointerException. The outer catch then leaves rc at 1.
		    	if (!result.equals(JSON.lastIndexOf("", 160)))
		    		rc = 5;
		    	else
		    	{
		    		String respData2 = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
		    		if (respData2 == null)
		    			rc = 2;
		    		else if (!subSes.authorize(respData2, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
		    			rc = 2;
		    		else
		    		{
		    			String serverNonce = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
		    			// The nonce is stored before its null check, so after a failure subSes may
		    			// hold a null nonce.
		    			subSes.setServerNonce(serverNonce);
		    			if (serverNonce == null)
		    				rc = 2;
		    			else
		    			{
		    				String serverRealm = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
		    				subSes.setServerRealm(serverRealm);
		    				if (serverRealm == null)
		    					rc = 2;
		    				else
		    					rc = 0;
		    			}
		    		}
		    	}				
		    }
		    catch (Exception e)
		    {
		    }
		    return rc;
	    }

	    /**
	     * Second protocol step, which needs the nonce and realm saved by initialHandshake. It
	     * sends an authorization reply, when both are present, together with subSes's DH key. It
	     * then derives the session key from the server's reply. Return codes: 0 for success, 6
	     * when the key data is missing or no key results, 4 for transport, 5 for result mismatch,
	     * and 1 for any other exception.
	     */
	    private final int exchangeKeys(String url, SubSes subSes)
	    {
	    	int rc = 1;
		    try
		    {
		    	Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
		        Map<String, String> requestHeaders = new HashMap<String, String>();
		        Map<String, String> formFields = new HashMap<String, String>();

		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
		    	String serverNonce = subSes.getServerNonce();
		    	// If the handshake left the nonce or realm null, the authorization field is left
		    	// out instead of failing here, and the server's answer decides the result.
		    	if (serverNonce != null)
		    	{
			    	String serverRealm = subSes.getServerRealm();
			    	if (serverRealm != null)
				    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSes.getAuhtorizeResponse(serverNonce, serverRealm));    		    	
		    	}
		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSes.getDHKey());
		    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeFormFields(formFields));
		    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

		    	try
		    	{
		    		sendRequest(url, null, null, requestHeaders, responseHeaders);
		    	}
		    	catch (Exception e)
		    	{
		    		return 4;
		    	}
		    	Map<String, String> headers = subSes.processHeaders(responseHeaders);		    	
		    	String result = (String)headers.get(Base64.subSequence(15 + 56, ""));
		    	if (!result.equals(JSON.lastIndexOf("", 829 / 154)))
		    		rc = 5;
		    	else
		    	{
		    		String respData2 = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
		    		if (respData2 == null)
		    			rc = 6;
		    		else
		    		{
		    			// calculateEncryptionKey stores its result in subSes. A null from
		    			// getEncKey afterwards is the only sign of failure this code checks.
		    			subSes.calculateEncryptionKey(respData2);
		    			if (subSes.getEncKey() == null)
		    				rc = 6;
		    			else
		    				rc = 0;
		    		}
		    	}
		    }
		    catch (Exception e)
		    {
		    }
		    return rc;
	    }

	    /**
	     * Third protocol step. It sends the serial number encoded through subSes and compares the
	     * server's proof with the expected value. Return code 3 means the main proof is missing or
	     * wrong. Return code 7 means the optional second proof is present but wrong, and the MR
	     * thread ends the process on 7. Otherwise the codes are 0 for success, 4 for transport, 5
	     * for result mismatch and 1 for other exceptions.
	     */
	    private final int validateSerial(String url, SubSes subSes)
	    {
	    	int rc = 1;	    	
		    try
		    {
			    Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			    Map<String, String> requestHeaders = new HashMap<String, String>();
			    Map<String, String> formFields = new HashMap<String, String>();

			    formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			    formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			    byte[] srcData = subSes.getSerialNumber().getBytes();
			    formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSes.encodeToStr(srcData, 0, srcData.length));
			    // Sets a default value for this field, which the block below may overwrite when
			    // the decoded sinfo text contains a given marker.
			    formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));		
			    
			    // Any failure while decoding sinfo is ignored, and the default field value is
			    // sent.
			    try
			    {
				    String keyData = (String)MediaStreamBase.sinfo.get("");
				    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyData);
		    		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
		    			formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
		    		
			    }
			    catch (Exception e)
			    {
			    }
			    
			    requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeFormFields(formFields));
			    requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			    
			    try
			    {
			    	sendRequest(url, null, null, requestHeaders, responseHeaders);
			    }
			    catch (Exception e)
			    {
			    	return 4;
			    }
			    
			    Map<String, String> headers = subSes.processHeaders(responseHeaders);			    	
			    
			    String result = (String)headers.get(JSON.lastIndexOf("", 171));
			    if (!result.equals(JSON.lastIndexOf("", -9 - -47)))
			    	rc = 5;
			    else
			    {
			    	String respData2 = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			    	if (respData2 == null)
			    		rc = 3;
			    	else 
			    	{
			    		// The expected proof is computed locally from the serial number and a
			    		// fixed name; the server's header must match it exactly.
			    		String checkData2 = subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
			    		if (!respData2.equals(checkData2))
			    			rc = 3;
			    		else
			    		{
			    			// The second proof header is optional: if it is absent the step
			    			// succeeds, and if it is present it must equal the same expected
			    			// value.
			    			respData2 = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			    			if (respData2 != null)
			    			{
			    				checkData2 = subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)));
			    	    		if (!respData2.equals(checkData2))
			    	    			rc = 7;
			    	    		else
			    	    			rc = 0;
			    			}
			    			else
			    				rc = 0;
			    		}
			    	}
			    }
		    }
		    catch (Exception e)
		    {
		    }
		    return rc;
	    }

	    /**
	     * Builds the report text as newline-terminated label and value lines: version, MAC list,
	     * serial, sequence, server and session GUIDs, several system properties, processor count,
	     * add-on names and, when available, a usage summary. If an exception occurs, the buffer
	     * built so far is returned and sequence is not increased.
	     */
	    private final StringBuffer buildSystemReport(SubSes subSes)
	    {
	    	StringBuffer xmlData = new StringBuffer();
	    	try
	    	{
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSes.getWowzaProVersion() + "\n");
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSes.getMacAddress() + "\n");
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSes.getSerialNumber() + "\n");
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + sequence + "\n");
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGUID + "\n");
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGUID + "\n");
	    		// Each value starts from a fallback string. A SecurityException from
	    		// System.getProperty swaps in a second fallback, while an absent property gives
	    		// null, which is appended as "null".
	    		String envStr = Base64.subSequence(6 + 115, "");
	    		try { envStr = System.getProperty(JSON.lastIndexOf("", 50 + 1)); } catch (Exception e) { envStr = Base64.subSequence(891 / 154, ""); }
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + envStr + "\n");
	    		envStr = Base64.subSequence(53 * 31, "");
	    		try { envStr = System.getProperty(Base64.subSequence(49 - 56, "")); } catch (Exception e) { envStr = JSON.lastIndexOf("", 52 - 10); }
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + envStr + "\n");
	    		envStr = JSON.lastIndexOf("", 694 / 103);
	    		try { envStr = System.getProperty(JSON.lastIndexOf("", 7 + 51)); } catch (Exception e) { envStr = Base64.subSequence(-40 - 30, ""); }
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + envStr + "\n");
	    		envStr = Base64.subSequence(67 + 82, "");
	    		// The processor count comes from the running JVM's Runtime, not from a system
	    		// property.
	    		try { envStr = Runtime.getRuntime().availableProcessors() + ""; } catch (Exception e) { envStr = JSON.lastIndexOf("", 5 * 13); }
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + envStr + "\n");
	    		envStr = JSON.lastIndexOf("", 14 + 5);
	    		try { envStr = System.getProperty(Base64.subSequence(15 * 31, "")); } catch (Exception e) { envStr = Base64.subSequence(51 * 45, ""); }
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + envStr + "\n");
	    		envStr = Base64.subSequence(1378 / 234, "");
	    		try { envStr = System.getProperty(Base64.subSequence(61 * 39, "")); } catch (Exception e) { envStr = JSON.lastIndexOf("", 35 * 43); }
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + envStr + "\n");
	    		envStr = JSON.lastIndexOf("", 90 + 125);
	    		try { envStr = System.getProperty(JSON.lastIndexOf("", 39 * 41)); } catch (Exception e) { envStr = JSON.lastIndexOf("", 5 - -1); }
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + envStr + "\n");
	    		envStr = Base64.subSequence(25 * 63, "");
	    		try { envStr = System.getProperty(JSON.lastIndexOf("", 9 * 17)); } catch (Exception e) { envStr = JSON.lastIndexOf("", 31 * 45); }
	    		xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + envStr + "\n");
			    // If sinfo has no add-on list, iterating over it throws. The outer catch then ends
			    // the report here and sequence stays unchanged.
			    List<String> addOns = (List<String>)MediaStreamBase.sinfo.get(Base64.subSequence(96 + 99, ""));
			    String[] r = null;
			    envStr = "";
			    Iterator addOnIter = addOns.iterator();
			    while (addOnIter.hasNext())
			    {
			    	String addOnStr = (String)addOnIter.next();
			    	// Only the first part of each add-on entry is kept. An entry made up only of
			    	// separators splits to an empty array and is skipped by the length check.
			    	r = addOnStr.split(Base64.subSequence(63 - -22, ""));
			    	if (r.length >= 1)
			    	{
			    		if (envStr.length() > 0)
			    			envStr = envStr + "";
			    		envStr = envStr + r[0];
			    	}			    	
			    }
			    xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + envStr + "\n");
			    // An empty summary means the decoded sinfo lacks the required marker or building
			    // the summary failed; in either case the line is left out.
			    String licenseInfo = buildLicenseSummary();
			    if (licenseInfo.length() > 0)
			    	xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseInfo + "\n");
			    // The increment comes last so that it counts only reports that were built in full.
			    sequence++;
	    	}
	    	catch (Exception e)
	    	{
	    	}
	    	return xmlData;
	    }
	    
	    /**
	     * Builds the usage summary from the decoded sinfo text and the server's trackers. It
	     * returns an empty string when the required marker is missing or on any exception. Reading
	     * each tracker goes through getAndClear with a key derived from ModuleConnect.lc. After
	     * each read, the key array must equal xorKey2 byte for byte, otherwise the process ends.
	     */
	    private final String buildLicenseSummary()
	    {
	    	String result = "";
    		try
    		{
    			String keyData = (String)MediaStreamBase.sinfo.get("");
    		    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyData);
	    		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
	    		{
	    			int streamCount = 0;
	    			int originCount = 0;
	    			int serverCount = 0;
	    			int transcoderCount = 0;
	    			int maxSessionCount = 0;
	    			// Each presence test uses indexOf > 0, so a marker found at position 0 is not
	    			// counted. Two related markers together bring a count to 2, which the sections
	    			// below compare against.
	    			if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
	    				streamCount++;
	    			if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
	    				streamCount++;
	    			if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
	    				originCount++;
	    			if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
	    				originCount++;
	    			if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
	    				serverCount++;
	    			if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
	    				serverCount++;
	    			if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
	    				transcoderCount++;
	    			// Splits the text into key=value pairs; maxSessionCount takes the value of the
	    			// last pair that has exactly two parts and the matching key. A non-numeric
	    			// value throws and empties the whole summary.
	    			String[] sInfoList = sInfoStr.split(Base64.subSequence(30 + 43, ""));
	    			for(int i=0; i< sInfoList.length; i++)
	    			{
	    				String[] e = sInfoList[i].split(Base64.subSequence(1082 / 231, ""));
	    				if (e.length == 2 && e[0].equals(""))
	    					maxSessionCount = Integer.parseInt(e[1]);
	    			}
	    			Server server = Server.getInstance();
	    			byte[] sInfoKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(30 + 1, ""))).toByteArray();
	    			byte[] sInfoMD5 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(45 * 23, ""))).toByteArray();
	    			// xorKey2 is the expected value. Each byte of lc is XORed with sInfoKey at
	    			// (i+11) mod its length and with sInfoMD5 at (i+6) mod its length. For
	    			// example, with an 8-byte sInfoKey, byte 0 uses sInfoKey[3] and byte 5 uses
	    			// sInfoKey[0].
	    			byte[] xorKey2 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey2, 0, ModuleConnect.lc.length);
	    			
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	xorKey2[xi] = (byte)(xorKey2[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    	xorKey2[xi] = (byte)(xorKey2[xi] ^ sInfoMD5[(xi+6)%sInfoMD5.length]);
	    		    }

	    			// --- protocol sessions
	    			boolean[][] protocolSessions = null;
	    			Server.ProtocolUsageSessionTracker pust = server.getProtocolUsageTracker();
	    			// The array passed to getAndClear gets only the sInfoKey XOR. The check that
	    			// follows passes only if getAndClear leaves the array equal to xorKey2.
	    			byte[] xorKey3 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey3, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey3[xi] = (byte)(xorKey3[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    protocolSessions = pust.getAndClear(xorKey3);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	// Every byte is compared, and the first mismatch logs both byte values and
	    		    	// ends the process at once.
	    		    	if (xorKey3[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(53 * 11, "") + xorKey3[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			// Each tracker read below repeats the same pattern with a fresh copy of lc:
	    			// derive, read and clear, then compare with xorKey2. Tracker ids 11–19 and 1–2
	    			// provide three counters each for the counts section.
	    			Server.LicenseSessionTracker lst = server.getLicenseTracker(11);
	    			byte[] xorKey4 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey4, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey4[xi] = (byte)(xorKey4[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts11 = lst.getAndClear(xorKey4);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey4[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 5 - 9) + xorKey4[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(12);
	    			byte[] xorKey5 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey5, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey5[xi] = (byte)(xorKey5[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts12 = lst.getAndClear(xorKey5);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey5[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(485 / 80, "") + xorKey5[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(14);
	    			byte[] xorKey6 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey6, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey6[xi] = (byte)(xorKey6[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts14 = lst.getAndClear(xorKey6);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey6[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 742 / 165)+ xorKey6[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(15);
	    			byte[] xorKey7 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey7, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey7[xi] = (byte)(xorKey7[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts15 = lst.getAndClear(xorKey7);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey7[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(13 * 55, "") + xorKey7[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(16);
	    			byte[] xorKey8 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey8, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey8[xi] = (byte)(xorKey8[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts16 = lst.getAndClear(xorKey8);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey8[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(54 + 10, "")+ xorKey8[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(17);
	    			byte[] xorKey9 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey9, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey9[xi] = (byte)(xorKey9[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts17 = lst.getAndClear(xorKey9);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey9[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 15 * 15) + xorKey9[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(18);
	    			byte[] xorKey10 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey10, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey10[xi] = (byte)(xorKey10[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts18 = lst.getAndClear(xorKey10);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey10[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 35 - 57)+ xorKey10[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(19);
	    			byte[] xorKey11 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey11, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey11[xi] = (byte)(xorKey11[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts19 = lst.getAndClear(xorKey11);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey11[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(502 / 114, "") + xorKey11[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(13);
	    			byte[] xorKey12 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey12, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey12[xi] = (byte)(xorKey12[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts13 = lst.getAndClear(xorKey12);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey12[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 33 - 52) + xorKey12[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(1);
	    			byte[] xorKey13 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey13, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey13[xi] = (byte)(xorKey13[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts1 = lst.getAndClear(xorKey13);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey13[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", -41 - -24) + xorKey13[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			lst = server.getLicenseTracker(2);
	    			byte[] xorKey14 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey14, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey14[xi] = (byte)(xorKey14[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts2 = lst.getAndClear(xorKey14);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey14[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(27 * 25, "") + xorKey14[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    		    
	    			StringBuffer countsSection = new StringBuffer();
	    			
	    		    // The counts section is a header followed by three values from each non-null
	    		    // tracker. It holds the server-count choice (two markers needed),
	    		    // maxSessionCount and the transcoder choice (one marker is enough).
	    		    countsSection.append("");
	    		    
	    			countsSection.append(JSON.lastIndexOf("", 180 / 39));
	    			countsSection.append(JSON.lastIndexOf("", 345 / 67) + (serverCount>=2?JSON.lastIndexOf("", 179 / 32):JSON.lastIndexOf("", 23 + 90)) + "");
	    			countsSection.append(Base64.subSequence(48 - 58, "") + maxSessionCount + "");
	    			countsSection.append(Base64.subSequence(187 / 60, "") + (transcoderCount>0?JSON.lastIndexOf("", 822 / 137):JSON.lastIndexOf("", 45 * 55)) + "");
	    			if (trackerCounts1 != null)
	    			{
		    			countsSection.append(Base64.subSequence(5 * 57, "") + trackerCounts1[0]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 61 - -58) + trackerCounts1[1]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 37 + 14) + trackerCounts1[2]+ "");
	    			}
	    			if (trackerCounts2 != null)
	    			{
		    			countsSection.append(Base64.subSequence(25 * 51, "") + trackerCounts2[0]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 734 / 114) + trackerCounts2[1]+ "");
		    			countsSection.append(Base64.subSequence(1340 / 224, "") + trackerCounts2[2]+ "");
	    			}
	    			if (trackerCounts11 != null)
	    			{
		    			countsSection.append(JSON.lastIndexOf("", -15 + 73) + trackerCounts11[0]+ "");
		    			countsSection.append(Base64.subSequence(77 - 36, "") + trackerCounts11[1]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 66 + 42) + trackerCounts11[2]+ "");
	    			}
	    			if (trackerCounts12 != null)
	    			{
		    			countsSection.append(JSON.lastIndexOf("", 39 + 119) + trackerCounts12[0]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 1143 / 206) + trackerCounts12[1]+ "");
		    			countsSection.append(Base64.subSequence(78 - 20, "") + trackerCounts12[2]+ "");
	    			}
	    			if (trackerCounts13 != null)
	    			{
		    			countsSection.append(Base64.subSequence(-2 - -16, "") + trackerCounts13[0]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 85 - 37) + trackerCounts13[1]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 552 / 145) + trackerCounts13[2]+ "");
	    			}
	    			if (trackerCounts14 != null)
	    			{
		    			countsSection.append(JSON.lastIndexOf("", 39 - -57) + trackerCounts14[0]+ "");
		    			countsSection.append(JSON.lastIndexOf("", -21 - -20) + trackerCounts14[1]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 29 * 7) + trackerCounts14[2]+ "");
	    			}
	    			if (trackerCounts15 != null)
	    			{
		    			countsSection.append(JSON.lastIndexOf("", -59 - 23) + trackerCounts15[0]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 23 * 31) + trackerCounts15[1]+ "");
		    			countsSection.append(Base64.subSequence(11 * 39, "") + trackerCounts15[2]+ "");
	    			}
	    			if (trackerCounts16 != null)
	    			{
		    			countsSection.append(Base64.subSequence(26 + 72, "") + trackerCounts16[0]+ "");
		    			countsSection.append(Base64.subSequence(-30 - -1, "") + trackerCounts16[1]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 349 / 68) + trackerCounts16[2]+ "");
	    			}
	    			if (trackerCounts17 != null)
	    			{
		    			countsSection.append(JSON.lastIndexOf("", 51 - 31) + trackerCounts17[0]+ "");
		    			countsSection.append(Base64.subSequence(43 * 3, "") + trackerCounts17[1]+ "");
		    			countsSection.append(Base64.subSequence(789 / 123, "") + trackerCounts17[2]+ "");
	    			}
	    			if (trackerCounts18 != null)
	    			{
		    			countsSection.append(JSON.lastIndexOf("", 107 + 45) + trackerCounts18[0]+ "");
		    			countsSection.append(Base64.subSequence(39 * 7, "") + trackerCounts18[1]+ "");
		    			countsSection.append(JSON.lastIndexOf("", -49 - 5) + trackerCounts18[2]+ "");
	    			}
	    			if (trackerCounts19 != null)
	    			{
		    			countsSection.append(Base64.subSequence(31 * 29, "") + trackerCounts19[0]+ "");
		    			countsSection.append(Base64.subSequence(5 - 34, "") + trackerCounts19[1]+ "");
		    			countsSection.append(JSON.lastIndexOf("", 23 * 57) + trackerCounts19[2]+ "");
	    			}
	    			// Drops the last character of the section. The header appended above means
	    			// there is always at least one character to drop.
	    			countsSection.setLength(countsSection.length()-1);
	    			countsSection.append("");
	    			
	    			// Trackers 3, 4, 9, 5, 10, 6 and 7 are read the same way, but only whether
	    			// their second counter is above zero is reported.
	    			lst = server.getLicenseTracker(3);
	    			byte[] xorKey15 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey15, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey15[xi] = (byte)(xorKey15[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts3 = lst.getAndClear(xorKey15);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey15[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 1106 / 170) + xorKey15[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    			
	    			// The single-flag section holds the origin-count choice (two markers needed)
	    			// and, when tracker 3 has data, whether its second counter is positive.
	    			StringBuffer singleFlagSection = new StringBuffer();
	    			singleFlagSection.append("");
	    			
	    			singleFlagSection.append(Base64.subSequence(63 + 113, ""));
	    			singleFlagSection.append(JSON.lastIndexOf("", 19 * 29) + (originCount>=2?Base64.subSequence(3 * 43, ""):JSON.lastIndexOf("", 319 / 62)) + "");
	    			if (trackerCounts3 != null)
	    				singleFlagSection.append(Base64.subSequence(51 * 43, "") + (trackerCounts3[1]>0L?JSON.lastIndexOf("", 87 + 109):Base64.subSequence(-44 - 48, "")) + "");
	    			singleFlagSection.setLength(singleFlagSection.length()-1);
	    			singleFlagSection.append("");
	    			
	    			lst = server.getLicenseTracker(4);
	    			byte[] xorKey16 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey16, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey16[xi] = (byte)(xorKey16[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts4 = lst.getAndClear(xorKey16);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey16[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(353 / 71, "") + xorKey16[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    			
	    			lst = server.getLicenseTracker(9);
	    			byte[] xorKey17 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey17, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey17[xi] = (byte)(xorKey17[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts9 = lst.getAndClear(xorKey17);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey17[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(27 + 1, "") + xorKey17[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    			
	    			lst = server.getLicenseTracker(5);
	    			byte[] xorKey18 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey18, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey18[xi] = (byte)(xorKey18[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts5 = lst.getAndClear(xorKey18);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey18[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 997 / 163) + xorKey18[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    			
	    			lst = server.getLicenseTracker(10);
	    			byte[] xorKey19 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey19, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey19[xi] = (byte)(xorKey19[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts10 = lst.getAndClear(xorKey19);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey19[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 464 / 128) + xorKey19[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    			
	    			lst = server.getLicenseTracker(6);
	    			byte[] xorKey20 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey20, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey20[xi] = (byte)(xorKey20[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts6 = lst.getAndClear(xorKey20);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey20[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(610 / 121, "") + xorKey20[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    			
	    			lst = server.getLicenseTracker(7);
	    			byte[] xorKey21 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, xorKey21, 0, ModuleConnect.lc.length);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    	xorKey21[xi] = (byte)(xorKey21[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
	    		    long[] trackerCounts7 = lst.getAndClear(xorKey21);
	    		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
	    		    {
	    		    	if (xorKey21[xi] != xorKey2[xi])
	    		    	{
		    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(1096 / 248, "") + xorKey21[xi] + "" +xorKey2[xi]);
			    			System.exit(1);	    				
	    		    	}
	    		    }
	    			
	    			// The flags section holds the stream-count choice plus one yes-or-no entry per
	    			// non-null tracker, always based on that tracker's index 1.
	    			StringBuffer flagsSection = new StringBuffer();
	    			flagsSection.append("");
	    			
	    			flagsSection.append(JSON.lastIndexOf("", 86 - 38));
	    			flagsSection.append(JSON.lastIndexOf("", 11 * 43) + (streamCount>=2?JSON.lastIndexOf("", -38 - -58):JSON.lastIndexOf("", 27 * 33)) + "");
	    			if (trackerCounts4 != null)
	    				flagsSection.append(Base64.subSequence(63 + 54, "") + (trackerCounts4[1]>0L?Base64.subSequence(524 / 83, ""):JSON.lastIndexOf("", 17 * 31)) + "");
	    			if (trackerCounts5 != null)
	    				flagsSection.append(Base64.subSequence(712 / 137, "") + (trackerCounts5[1]>0L?JSON.lastIndexOf("", 63 * 27):Base64.subSequence(-30 - 2, "")) + "");
	    			if (trackerCounts6 != null)
	    				flagsSection.append(JSON.lastIndexOf("", 702 / 216) + (trackerCounts6[1]>0L?JSON.lastIndexOf("", 51 + 39):JSON.lastIndexOf("", 55 + 86)) + "");
	    			if (trackerCounts7 != null)
	    				flagsSection.append(Base64.subSequence(27 * 13, "") + (trackerCounts7[1]>0L?JSON.lastIndexOf("", 31 * 45):JSON.lastIndexOf("", -53 - -54)) + "");
	    			if (trackerCounts9 != null)
	    				flagsSection.append(JSON.lastIndexOf("", 53 * 49) + (trackerCounts9[1]>0L?JSON.lastIndexOf("", 33 * 39):Base64.subSequence(687 / 229, "")) + "");
	    			if (trackerCounts10 != null)
	    				flagsSection.append(JSON.lastIndexOf("", 9 - -3) + (trackerCounts10[1]>0L?Base64.subSequence(20 + 16, ""):JSON.lastIndexOf("", 49 * 63)) + "");
	    			flagsSection.setLength(flagsSection.length()-1);
	    			flagsSection.append("");
	    			
	    			// Lists row 1 of the protocol session table, indices 0 to 18, with index 11
	    			// written before index 10. The last character is dropped only when the table
	    			// is present.
	    			StringBuffer protocolSection = new StringBuffer();
	    			protocolSection.append("");
	    			protocolSection.append(Base64.subSequence(442 / 96, ""));
	    			if (protocolSessions != null)
	    			{
			    		protocolSection.append(JSON.lastIndexOf("", 804 / 124) + protocolSessions[1][0]+ "");
			    		protocolSection.append(Base64.subSequence(21 + 36, "") + protocolSessions[1][1]+ "");
			    		protocolSection.append(Base64.subSequence(11 + 35, "") + protocolSessions[1][2]+ "");
			    		protocolSection.append(JSON.lastIndexOf("", 2 - -30) + protocolSessions[1][3]+ "");
			    		protocolSection.append(JSON.lastIndexOf("", 59 * 41) + protocolSessions[1][4]+ "");
			    		protocolSection.append(JSON.lastIndexOf("", 567 / 124) + protocolSessions[1][5]+ "");
			    		protocolSection.append(Base64.subSequence(105 - 97, "") + protocolSessions[1][6]+ "");
			    		protocolSection.append(Base64.subSequence(73 - 59, "") + protocolSessions[1][7]+ "");
			    		protocolSection.append(JSON.lastIndexOf("", 108 + 22) + protocolSessions[1][8]+ "");
			    		protocolSection.append(JSON.lastIndexOf("", 715 / 226) + protocolSessions[1][9]+ "");
			    		protocolSection.append(Base64.subSequence(49 * 59, "") + protocolSessions[1][11]+ "");
			    		protocolSection.append(Base64.subSequence(31 + 42, "") + protocolSessions[1][10]+ "");
			    		protocolSection.append(Base64.subSequence(4 - -16, "") + protocolSessions[1][12]+ "");
			    		protocolSection.append(JSON.lastIndexOf("", 116 - 114) + protocolSessions[1][13]+ "");
			    		protocolSection.append(Base64.subSequence(123 / 32, "") + protocolSessions[1][14]+ "");
			    		protocolSection.append(Base64.subSequence(48 - 37, "") + protocolSessions[1][15]+ "");
			    		protocolSection.append(Base64.subSequence(1562 / 241, "") + protocolSessions[1][16]+ "");
			    		protocolSection.append(Base64.subSequence(36 - 10, "") + protocolSessions[1][17]+ "");
			    		protocolSection.append(JSON.lastIndexOf("", 126 + 120) + protocolSessions[1][18]+ "");
			    		protocolSection.setLength(protocolSection.length()-1);
	    			}
	    			protocolSection.append("");
	    			
	    		    // The four sections are concatenated into the single string that
	    		    // buildSystemReport appends.
	    		    result = "" + countsSection.toString() + "" + singleFlagSection.toString() + "" + flagsSection.toString() + "" + protocolSection.toString() + "";
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    	}
	    	return result;
	    }

	    /**
	     * One queued report: the time it was made, that time as GMT text (set only when read back
	     * from the state file) and the report text.
	     */
	    class DelayedLogLine
		{
	    	Date date = null;
	    	String dateText = null;
	    	String message = null;
		}
	    
	    /**
	     * The state file lives under the server home directory. The result is null when the home
	     * is unknown, and every caller checks for that.
	     */
	    private final File getStateFile()
	    {
	        File file = null;
	        
	        String homeDir = Bootstrap.getServerHome(2);
			if (homeDir != null)
			{
				String stateFilePath = homeDir + Base64.subSequence(33 - 11, "");
				file = new File(stateFilePath);
			}
			
			return file;
	    }
	    
	    /**
	     * Tests whether the state file can be written and read back. It appends a line tagged with
	     * a random number and returns true only if that exact line is found on reading. FileWriter
	     * in append mode creates the file when it is absent, and the probe line stays in the file.
	     */
	    private final boolean probeStateFile()
	    {
	    	boolean writePermission = false;
	    	try
	    	{
		        File stateFile = getStateFile();
				if (stateFile != null)
			    {
					// test if we can write to the file, read what is written 
					// back out, and if we can then we can assume we can write the log
					long rnada = new Random(System.currentTimeMillis()).nextLong();
			    	String testStr = Base64.subSequence(42 - -54, "") + rnada;
			    	
					BufferedWriter bw = null;
					try
					{
						// A write failure is ignored here; it shows up later because the test line
						// is not found.
						bw = new BufferedWriter(new FileWriter(stateFile, true));
						bw.write(testStr + "\n");
					}
					catch (Exception bwe)
					{
					}
					
					try
					{
						if (bw != null)
							bw.close();
						bw = null;
					}
					catch (Exception bwce)
					{
					}
					
					List<String> dataLines = new ArrayList<String>();
					
					BufferedReader br = null;
					try
					{
						br = new BufferedReader(new FileReader(stateFile));
						String line = null;
						while ((line = br.readLine()) != null)
						{
							line = line.trim();
				    		if (line.length() > 0 && line.startsWith(""))
								dataLines.add(line);
						}
					}
					catch(Exception brf)
					{
						
					}
					
					try
					{
						if (br != null)
							br.close();
					}
					catch (Exception brfc)
					{
						
					}
					
					// Exact matching on the random-tagged line means a leftover line from an
					// earlier probe cannot make this probe succeed.
					if (dataLines.contains(testStr))
						writePermission = true;
			    }
	    	}
	    	catch (Exception e)
	    	{
	    	}
	    	return writePermission;
	    }
	    
	    /**
	     * Loads and then deletes the queued reports, so reading uses up the queue and callers must
	     * write back anything they want to keep. Each line is a hex string decrypted with RC4,
	     * keyed by the first 16 bytes of an MD5 hash of the admin GUID plus a fixed name. A line
	     * that fails to decrypt, has the wrong frame or has too few fields is dropped.
	     */
	    private final List<DelayedLogLine> readDelayedLogLines()
	    {
	    	List<DelayedLogLine> dataLines = new ArrayList<DelayedLogLine>();
	    	try
	    	{
		        File stateFile = getStateFile();
				if (stateFile != null && stateFile.exists())
			    {
					List<String> centryList = new ArrayList<String>();
					
					BufferedReader br = null;
					try
					{
						br = new BufferedReader(new FileReader(stateFile));
						String line = null;
						while ((line = br.readLine()) != null)
						{
							line = line.trim();
				    		if (line.length() > 0 && !line.startsWith(""))
				    			centryList.add(line);
						}
					}
					catch(Exception brf)
					{
					}
					
					try
					{
						if (br != null)
							br.close();
					}
					catch (Exception brfc)
					{					
					}
					
					try
					{
						// The file is deleted even when no lines qualify, and even when the admin
						// GUID is null and no line can be decrypted.
						stateFile.delete();
					} 
					catch (Exception sfe) 
					{
					}
					
					if (centryList.size() > 0)
			    	{
				        String machineId = Server.getInstance().getAdminGUID();
				        if (machineId != null)
				        {
					        byte[] key = MD5DigestUtils.generateHashBytes(machineId + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
				    		for (String line : centryList)
				    		{
				    	        try
				    	        {
									// RC4 is symmetric, so calling encrypt with the same key
									// restores the plaintext. A new cipher is created for each
									// line because every line was encrypted from a fresh key
									// stream.
									RC4 rc4 = new RC4();
									rc4.setKey(key, 0, 16);
									byte[] data = BufferUtils.decodeHexString(line);
									rc4.encrypt(data, 0, data.length);
									// If decoding throws, line keeps its hex text, fails the frame
									// check below and is dropped.
									line = new String(data);
				    	        } 
				    	        catch (Exception e) 
				    	        {
				    	        }
				    	        
				    	        if (line != null && line.startsWith(JSON.lastIndexOf("", 35 * 61)) && line.endsWith(Base64.subSequence(59 - -51, "")))
				    	        {
					    			String[] entry = line.split(JSON.lastIndexOf("", 57));
					    			if (entry != null && entry.length >= 4)
					    			{
					    				Date date = null;
					    				String message = null;
					    				long dt = 0;
					    				// An unparsable timestamp leaves dt at 0, so the entry is
					    				// still kept with the epoch as its date.
					    				try { dt = Long.parseLong(entry[2]); } 
					    				catch (Exception tse) {}
					        			try 
					        			{ 
					        				date = new Date(dt);
					        				message = new String(Base64.decode(entry[3]));
					        			} 
					    				catch (Exception se) {}
					    				if (date != null && message != null)
					    				{
					    					DelayedLogLine delayedLogLine = new DelayedLogLine();
					    					String fpattern = JSON.lastIndexOf("", 146);
					    					// The date text is always formatted in GMT, whatever
					    					// the local time zone.
					    					FastDateFormat timeFormatter = FastDateFormat.getInstance(fpattern, SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
					    					delayedLogLine.date = date;
				    						delayedLogLine.dateText = timeFormatter.format(date) + Base64.subSequence(1457 / 220, ""); 
				    						delayedLogLine.message = message;
					    					dataLines.add(delayedLogLine);
					    				}
					    			}
				    	        }
				    		}
			    		}
			    	}
			    }
	    	}
	    	catch (Exception e)
	    	{
	    	}
	    	return dataLines;
	    }
	    
	    /**
	     * Adds new reports to the queue. It reads and deletes the existing entries, appends the
	     * new ones, keeps only the newest 10 and writes them back encrypted, one hex line each.
	     * For example, 8 stored plus 4 new gives 12, and the two oldest are dropped. Nothing is
	     * read or written when the state file path or the admin GUID is unavailable.
	     */
	    private final void writeDelayedLogLines(List<DelayedLogLine> newDelayedLogLines)
	    {
	        try 
	        {
		        File stateFile = getStateFile();
				if (stateFile != null)
			    {
			        String machineId = Server.getInstance().getAdminGUID();
			        if (machineId != null)
			        {
			        	// Reading here also deletes the file, so the append below starts a new
			        	// file that holds only the merged list.
			        	List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
			        	if (delayedLogLines != null)
			        	{
			        		delayedLogLines.addAll(newDelayedLogLines);
			    			
			    			int max = 10;
			    			// Removing from the front drops the oldest entries, because stored
			    			// lines come before newly added ones.
			    			while (delayedLogLines.size() > max)
			    				delayedLogLines.remove(0);
			    			
					        byte[] key = MD5DigestUtils.generateHashBytes(machineId + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
							BufferedWriter bw = null;
							try
							{
								bw = new BufferedWriter(new FileWriter(stateFile, true));
					    		for (DelayedLogLine delayedLogLine : delayedLogLines)
					    		{
					    			if (delayedLogLine.message != null && delayedLogLine.date != null)
					    			{
					    				// The frame and field order must match what
					    				// readDelayedLogLines checks and splits: a timestamp in
					    				// milliseconds and a Base64-encoded message between a
					    				// fixed prefix and suffix.
					    				String dataCheck = Base64.subSequence(449 / 66, "") + delayedLogLine.date.getTime() + "" + Base64.encodeBytes(delayedLogLine.message.getBytes(), 8) + Base64.subSequence(53 * 41, "");
					        	        RC4 rc4 = new RC4();
					        	        rc4.setKey(key, 0, 16);
					        	        byte data[] = dataCheck.getBytes();
					        	        rc4.encrypt(data, 0, data.length);
										bw.write(BufferUtils.encodeHexString(data) + "\n");
					    			}
					    		}
							}
							catch (Exception bwe)
							{
							}
							
							try
							{
								if (bw != null)
									bw.close();
								bw = null;
							}
							catch (Exception bwce)
							{
							}
			        	}
			        }
			    }
	        } 
	        catch (Exception e) 
	        {
	        }
	    }
	    
	    /**
	     * Final protocol step. It appends a line saying whether the report is delayed, plus the
	     * original date text when it is, then sends the report encoded by subSes as the request
	     * body. The caller's buffer is changed in place. Return codes: 0 for success, 4 for
	     * transport, 5 for result mismatch and 1 for other exceptions.
	     */
	    private final int sendLogReport(String url, SubSes subSes, StringBuffer xmlData, boolean delayed, String delayedDateTime)
	    {
	        int rc = 1;
		    try
		    {
	            Map<String, String> formFields = new HashMap<String, String>();
		        Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
		        Map<String, String> requestHeaders = new HashMap<String, String>();

		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
		    	formFields.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
		    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeFormFields(formFields));
		    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
		    	
		    	xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (delayed?JSON.lastIndexOf("", 5):Base64.subSequence(809 / 128, "")) + "\n");
		    	if (delayed)
			    	xmlData.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayedDateTime + "\n");

		    	byte[] sendData = xmlData.toString().getBytes();
		    	// The encoded text, not the raw report, is what goes on the wire, so this must run
		    	// after exchangeKeys has prepared subSes.
		    	String sendStr = subSes.encodeToStr(sendData, 0, sendData.length);
		    	try	
		    	{
			        sendRequest(url, Base64.subSequence(-19 - -20, ""), sendStr.getBytes(), requestHeaders, responseHeaders);
		    	}
		    	catch (Exception e)
		    	{
		    		return 4;
		    	}
		        Map<String, String> headers = subSes.processHeaders(responseHeaders);
		        String result = (String)headers.get(JSON.lastIndexOf("", 19 * 13));
		        if (!result.equals(JSON.lastIndexOf("", 1051 / 173)))
		        	rc = 5;
		        else
		        	rc = 0;
		    }
		    catch (Exception e)
		    {
		    }
		    return rc;
	    }

	    /**
	     * Compares the first lc.length bytes of callData with lc XORed with sInfoKey at (i+11) mod
	     * its length. Each mismatching byte logs the blocked message. Unless the decoded sinfo
	     * contains a given marker, the process then ends. A callData array shorter than lc throws
	     * out of this method, because nothing here catches it.
	     */
	    private final void verifyChecksum(byte[] callData)
	    {
	    	byte[] newKey1 = new byte[ModuleConnect.lc.length];
	    	System.arraycopy(ModuleConnect.lc, 0, newKey1, 0, ModuleConnect.lc.length);
		    byte[] sInfoKey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 59 * 7))).toByteArray();
		    for(int xi=0; xi<newKey1.length; xi++)
		    	newKey1[xi] = (byte)(newKey1[xi] ^ sInfoKey[(xi+11)%sInfoKey.length]);
		    for(int xi=0; xi<ModuleConnect.lc.length; xi++)
		    {
			    if (callData[xi] != newKey1[xi])
			    {
			    	logBlockedMessage();
				    String keyData = (String)MediaStreamBase.sinfo.get("");
				    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyData);
		    		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
		    		{
	    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 33 + 35));
		    			System.exit(1);
		    		}
			    }
		    }
	    }
	    
	    /**
	     * Background thread started by pg() that repeats runChecks. It does not update
	     * lastCheckTime, because pg already set it when scheduling, so intervals are measured from
	     * one start to the next.
	     */
	    class MR extends Thread
	    {
	        SubCL owner = null;
	        public MR(SubCL owner)
	        {
	            this.owner = owner;
	        }
	        @Override
	        public void run()
	        {
	            int rc = owner.runChecks();
	            // The flags are cleared under the owner's lock, which pg also holds, so pg can
	            // start a new thread once this one is done.
	            synchronized(owner)
	            {
	                owner.checkRunning = false;
	                owner.checkThread = null;
	            }
	    		// Result 7 comes from a wrong optional proof in validateSerial and is the only
	    		// result that ends the process from this thread.
	    		if (rc == 7)
	    		{
    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 57 * 53));
	    			System.exit(1);
	    		}            
	        }
	    }
	    
	    private MR checkThread = null;
	    
	    /**
	     * Cheap periodic hook that never blocks on network work. It starts a daemon MR thread only
	     * after cs has succeeded once, when no check is running and when checkInterval has passed.
	     * For example, with lastCheckTime T and a one-hour interval, a call at T+59 minutes does
	     * nothing and a call at T+61 minutes starts a thread and sets lastCheckTime.
	     */
	    public void pg()
		{
	        try
	        {
				long ctm = System.currentTimeMillis();
				synchronized(this)
				{
					if (lastCheckTime != -1 && !checkRunning && (ctm - lastCheckTime) >= checkInterval)
					{ 	
						lastCheckTime = ctm;
						checkRunning = true;
						checkThread = new MR(this);
						// A daemon thread does not keep the JVM alive at shutdown.
						checkThread.setDaemon(true);
						checkThread.start();
					}
				}
	        }
	        catch (Exception e)
	        {
	        }
		}
	    
	    /**
	     * Builds one error line from message slots 67 to 76. Each non-blank slot is printed to
	     * standard output and added with a single trailing space. The combined text is prefixed by
	     * the failure number or by exceptionStr, and the final trailing space is removed. For
	     * example, slots "A" and "B " give "A B".
	     */
	    private final void logFailure(int num, String exceptionStr)
	    {
	    	String exceptionMessage = "";
	    	for(int i=67; i<=76; i++)
	    	{
	    		String logMessage = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
	    		if (!logMessage.trim().equals(""))
	    		{
		    		System.out.println(logMessage);
		    		if (!logMessage.endsWith(" "))
		    			logMessage += " ";
		    		exceptionMessage += logMessage;
	    		}
	    	}
	    	
    		String finalMessage = null;
	    	if (exceptionStr == null)
	    		finalMessage = "" + num + JSON.lastIndexOf("", 38 - 22) + exceptionMessage;
	    	else
	    		finalMessage = "" + exceptionStr + Base64.subSequence(949 / 190, "") + exceptionMessage;
    		if (finalMessage.endsWith(" "))
    			finalMessage = finalMessage.substring(0, finalMessage.length()-1);

    		WMSLoggerFactory.getLogger(null).error(finalMessage);
	    }

	    /**
	     * Same assembly as logFailure but over slots 86 to 94, with no prefix; it is used when a
	     * check is refused or the checksum fails.
	     */
	    private final void logBlockedMessage()
	    {
	    	String exceptionMessage = "";
	    	for(int i=86; i<=94; i++)
	    	{
	    		String logMessage = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
	    		if (!logMessage.trim().equals(""))
	    		{
		    		System.out.println(logMessage);
		    		if (!logMessage.endsWith(" "))
		    			logMessage += " ";
		    		exceptionMessage += logMessage;
	    		}
	    	}
	    	
	    	String finalMessage = exceptionMessage;
    		if (finalMessage.endsWith(" "))
    			finalMessage = finalMessage.substring(0, finalMessage.length()-1);
    		
    		WMSLoggerFactory.getLogger(null).error(finalMessage);
	    }
	    
	    /**
	     * Same assembly over slots 77 to 85; cs uses it for failures other than 3 and 7.
	     */
	    private final void logExpiredMessage()
	    {
	    	String exceptionMessage = "";
	    	for(int i=77; i<=85; i++)
	    	{
	    		String logMessage = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
	    		if (!logMessage.trim().equals(""))
	    		{
		    		System.out.println(logMessage);
		    		if (!logMessage.endsWith(" "))
		    			logMessage += " ";
		    		exceptionMessage += logMessage;
	    		}
	    	}
	    	
	    	String finalMessage = exceptionMessage;
    		if (finalMessage.endsWith(" "))
    			finalMessage = finalMessage.substring(0, finalMessage.length()-1);
    		    		
    		WMSLoggerFactory.getLogger(null).error(finalMessage);
	    }
	    
	    /**
	     * Entry point, and the order matters. verifyChecksum can end the process first.
	     * collectHostInfo must fill the host fields before runChecks copies them into each SubSes.
	     * On success callData is changed in place, and a copy is published together with this
	     * object. Only a successful result sets lastCheckTime, which is what allows pg() to
	     * schedule later checks.
	     */
	    public void cs(byte[] callData)
	    {
	    	verifyChecksum(callData);
	        collectHostInfo();
	        int rc = 0;
	        rc = runChecks();
		    if (rc != 0)
		    {
		    	try
		    	{
				    // Failures other than 3 and 7, such as unreachable hosts or protocol errors,
				    // count as success when the decoded sinfo contains a given marker. Results 3
				    // and 7 are never overridden.
				    if (rc != 3 && rc != 7)
				    {
					    String keyData = (String)MediaStreamBase.sinfo.get("");
					    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyData);
			    		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
			    			rc = 0;
				    }
		    	}
		    	catch (Exception e)
		    	{
		    	}
		    }
		    
            try
            {
			    String keyData = (String)MediaStreamBase.sinfo.get("");
			    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyData);
        		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
        		{
        			// The interval is read as two characters 8 to 10 positions after the marker's
        			// start and taken as hours. A non-numeric value leaves ival at 1 hour, while
        			// text too short for the substring throws, and the catch then leaves
        			// checkInterval unchanged.
        			int pos = sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
        			String value = sInfoStr.substring(pos+8, pos+10);
    				int ival = 1;    				
        			try { ival = Integer.parseInt(value); } catch (Exception e) {}
        			checkInterval = (ival * 60) * 60 * 1000;
                }
            }
            catch (Exception e2)
            {
            }
	    	
		    if (rc != 0)
		    {
		    	if (rc == 3 || rc == 7)
		    		logBlockedMessage();
		    	else
		    		logExpiredMessage();
		    }
    		else
    		{
    	    	// Each byte of callData is XORed with newKey at (i+8) mod its length. For example,
    	    	// with a 4-byte key, byte 0 uses newKey[0] and byte 1 uses newKey[1]. The caller's
    	    	// array is changed.
    	    	byte[] newKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(17 * 53, ""))).toByteArray();
    		    for(int xi=0; xi<callData.length; xi++)
    		    	callData[xi] = (byte)(callData[xi] ^ newKey[(xi+8)%newKey.length]);
    		    
    			Map connData = (Map)MediaStreamBase.sinfo.get(JSON.lastIndexOf("", 450 / 88));
    		    if (connData != null)
    		    {
    			    Iterator i = connData.keySet().iterator();
    			    while (i.hasNext())
    			    {
    			        String connKey = (String)i.next();
    			        // Only the list under one particular key receives the data. A separate
    			        // copy is added so later changes to callData do not reach the list.
    			        if (connKey.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
    			        {
        			        List connList = (List)connData.get(connKey);
    			        	byte[] newData = new byte[callData.length];
    			        	System.arraycopy(callData, 0, newData, 0, callData.length);
    			        	// The list is locked while both items are added, so readers that lock
    			        	// the same list always see the copy and its owner as a pair.
    			        	synchronized(connList)
    			        	{
        			        	connList.add(newData);
        			        	connList.add(this);
    			        	}
    			        }
    			    }
    		    }
	            synchronized(this)
	            {
	            	lastCheckTime = System.currentTimeMillis();
	            }
    		}
	    }
	    
	    
	    /**
	     * Gathers the version string, the serial from sinfo and the machine's MAC addresses, then
	     * stores them in the fields that checkHost copies into SubSes. Null or all-zero hardware
	     * addresses are skipped. The TreeSet removes duplicates and sorts, so the joined string
	     * does not depend on interface order. A fixed fallback is used when no address qualifies.
	     */
	    private final void collectHostInfo()
	    {
	        String wpVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.subSequence(57 * 47, "") + ReleaseInfo.getBuildNumber();
	        String macAddrres = null;
	        String serialNumber = (String)MediaStreamBase.sinfo.get(Base64.subSequence(72 - 8, ""));
	        
	        try
	        {
		        SortedSet<String> ss = new TreeSet<String>();

		        Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
		        while(netInterfaces.hasMoreElements())
		        {
		        	try
		        	{
			            NetworkInterface ni = netInterfaces.nextElement();
			            // After logFailure, if the marker lets the process continue, the next
			            // dereference of the null value throws. The inner catch then skips only
			            // this interface.
			            if (ni == null)
			            {
				    		logFailure(1, null);
				    		String sinfoStr1 = (String)MediaStreamBase.sinfo.get("");
						    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr1);
				    		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				    		{
			    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(-53 - 26, ""));
								System.exit(1);
				    		}
			            }
			            
			            Class<? extends NetworkInterface> cl = ni.getClass();
			            if (cl == null)
			            {
				    		logFailure(2, null);
				    		String sinfoStr1 = (String)MediaStreamBase.sinfo.get("");
						    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr1);
				    		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				    		{
			    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(35 * 35, ""));
				    			System.exit(1);
				    		}
			            }
			            
			            // The hardware address is fetched by reflection through a method name
			            // obtained at run time, not through a direct call.
			            Method method = cl.getMethod(Base64.subSequence(13 + 112, ""));
			            if (method == null)
			            {
				    		logFailure(3, null);
				    		String sinfoStr1 = (String)MediaStreamBase.sinfo.get("");
						    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr1);
				    		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				    		{
			    				WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 53 * 47));
				    			System.exit(1);
				    		}
			            }
			            
			            byte[] hardwareAddress = (byte[])method.invoke(ni);
			            if (hardwareAddress == null)
			            	continue;
			            
		    			String addr = null;
			            boolean zeroMac = true;
			            // An address counts as usable once any byte is non-zero.
			            for(int i = 0; i < hardwareAddress.length; i++)
			            {
			            	int b = hardwareAddress[i] & 0xFF;
			            	if (b > 0)
			            		zeroMac = false;
		            		String hexStr = Integer.toHexString(b).toUpperCase();
		            		if (hexStr.length() < 2)
		            			hexStr = "" + hexStr;
		            		addr = (i > 0 ? addr + "" : "") + hexStr;
			            }
			            if (!zeroMac)
			            	ss.add(addr);
		        	}
		        	catch (Exception mace)
		        	{
		        	}
		        }
		        
			    Iterator<String> i = ss.iterator();
				while(i.hasNext())
				{
				    String addr = i.next();
					if (macAddrres == null)
						macAddrres = "";
					else
						macAddrres += "";
					macAddrres += addr;
				}
				
				if (macAddrres == null)
					macAddrres = Base64.subSequence(96 - 90, "");
	        }
	        catch (Exception e2)
	        {
	    		logFailure(6, null);
	    		String sinfoStr1 = (String)MediaStreamBase.sinfo.get("");
			    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoStr1);
	    		if (sInfoStr.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
	    		{
    				WMSLoggerFactory.getLogger(null).error(Base64.subSequence(819 / 213, ""));
	    			System.exit(1);
	    		}
	        }
	        
	        wowzaProVersion = wpVersion;
	        macAddress = macAddrres;
	        this.serialNumber = serialNumber;
	        serverGUID = Server.getInstance().getServerGUID();
	        sessionGUID = Server.getInstance().getSessionGUID();
	    }
	    
	    /**
	     * Picks the host and fallback IP lists by operating system name, then tries each host in
	     * order. It stops at 0, 3 or 7, because those are final answers. If every host was tried
	     * and each stopped at handshake or key exchange (status 1 or 2), a report is queued in the
	     * state file for the next successful check. It returns the last host's code.
	     */
	    private final int runChecks()
	    {
	    	int rc = 1;
			String osName = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
			String licenseURLList = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
			String ipAddrList = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
			if (osName != null && osName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
			{
				licenseURLList = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
				ipAddrList = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
			}
			
			String licenseURLs[] = licenseURLList.split(Base64.subSequence(175 / 33, ""));
			String licenseIPs[] = ipAddrList.split(JSON.lastIndexOf("", 17 * 7));
			boolean fixedIP = true;
			int i = 0;
			for (i=0; i<licenseURLs.length; i++)
			{
				String ipAddress = null;
	        	try
	        	{
		            // DNS resolution is tried first. If it fails, the IP at the same position in
		            // the fallback list is used, so both lists must stay the same length and in
		            // the same order.
		            ipAddress = Inet4Address.getByName(licenseURLs[i]).getHostAddress();
	        	}
	        	catch (Exception e)
	        	{
	        		ipAddress = null;
	        	}
	            if (ipAddress == null)
	            	ipAddress = licenseIPs[i];
	            CSIResults csiResults = new CSIResults();
	            rc = checkHost(ipAddress, csiResults);
		        // A status of 0, 3 or 4 means the host got past key exchange or hit an exception.
		        // Either way, the run no longer counts as one where no host could be reached.
		        if (csiResults.status <= 0 || csiResults.status > 2)
		        	fixedIP = false;
		        if (rc == 0 || rc == 3 || rc == 7)
		        	break;
			}
			
			// i equals the list length only when the loop ran out without a break, meaning no
			// final answer was received.
			if (i==licenseURLs.length && fixedIP)
			{
			    // The report is queued only if the state file can be written and read back;
			    // otherwise it is thrown away.
			    if (probeStateFile())
			    {
				    SubSes subSes = new SubSes();
					subSes.setSerialNumber(serialNumber);
					subSes.setMacAddress(macAddress);
					subSes.setWowzaProVersion(wowzaProVersion);
					StringBuffer sendData = buildSystemReport(subSes);
					if (sendData != null)
					{
						List<DelayedLogLine> delayedLogLines = new ArrayList<DelayedLogLine>();
						
						DelayedLogLine delayedLogLine = new DelayedLogLine();
						delayedLogLine.message = sendData.toString();
						delayedLogLine.date = new Date();
						delayedLogLines.add(delayedLogLine);
						writeDelayedLogLines(delayedLogLines);
					}
			    }
			}
			
		    return rc;
	    }    
	    
	    /**
	     * Output parameter for checkHost. status is 1, 2, 3 or 4 for failure at the handshake, key
	     * exchange, serial check or report sending step. It is 0 after full success or when an
	     * exception interrupted the steps.
	     */
	    class CSIResults
	    {
	    	int status = 0;
	    }
	    
	    /**
	     * Runs the four steps against one host with a fresh SubSes, each step only if the one
	     * before returned 0. After a valid serial it sends queued reports, then the current one,
	     * and writes back whatever was not sent. Whatever the result, it finally checks the date
	     * of the last response header against a range from the decoded sinfo and ends the process
	     * with status 0 if the date lies outside it.
	     */
	    private final int checkHost(String licenseServer, CSIResults csiResults)
	    {
			int rc = 1;
			SubSes sslData = new SubSes();
			sslData.setSerialNumber(serialNumber);
			sslData.setMacAddress(macAddress);
			sslData.setWowzaProVersion(wowzaProVersion);
			String licenseURL = Base64.subSequence(57 + 115, "") + licenseServer + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
			int status = 0;
	        try  
	        {
				rc = initialHandshake(licenseURL, sslData);
				if (rc != 0)
					status = 1;
				else
				{
		            rc = exchangeKeys(licenseURL, sslData);
					if (rc != 0)
						status = 2;
					else
					{
			            rc = validateSerial(licenseURL, sslData);
						if (rc != 0)
							status = 3;
						else
						{
							// Reading the queue deletes the state file, so only the lines added to
							// keptLogLines survive.
							List<DelayedLogLine> delayedLogLines = readDelayedLogLines();
							List<DelayedLogLine> keptLogLines = new ArrayList<DelayedLogLine>();

							Iterator logIterator = delayedLogLines.iterator();
							while (logIterator.hasNext())
							{
								DelayedLogLine delayedLogLine = (DelayedLogLine)logIterator.next();
					    		StringBuffer sData = new StringBuffer(delayedLogLine.message);
					            // Reports are sent in order while rc stays 0. A report whose send
					            // fails is not kept, but every later report is. For example, with
					            // three queued reports where the second fails, the first is sent,
					            // the second is dropped and the third is kept.
					            if (rc == 0)
				       				rc = sendLogReport(licenseURL, sslData, sData, true, delayedLogLine.dateText);
					            else
					            	keptLogLines.add(delayedLogLine);
							}

							// The current report is built even when sending is not possible, so
							// sequence still goes up and the report is queued instead.
							StringBuffer sData = buildSystemReport(sslData);
				            if (rc == 0)
			       				rc = sendLogReport(licenseURL, sslData, sData, false, null);
				            else
				            {
								DelayedLogLine delayedLogLine = new DelayedLogLine();
								delayedLogLine.message = sData.toString();
								delayedLogLine.date = new Date();
								keptLogLines.add(delayedLogLine);
				            }

							if (keptLogLines.size() > 0)
								writeDelayedLogLines(keptLogLines);
					    					            
				            if (rc != 0)
				            	status = 4;
				            else
				            	rc = 0;
						}
					}
				}
	        }
	        catch (Exception e1)
	        {
	        }
	        
	        csiResults.status = status;
	        
		    String keyData = (String)MediaStreamBase.sinfo.get("");
		    String sInfoStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), keyData);
	        if (sInfoStr.indexOf(Base64.subSequence(937 / 162, "")) >= 0)
	        {
	        	// If no pair gives a two-part range, both bounds stay 0, so any positive date from
	        	// the formatter falls outside the range.
	        	int minMaintenanceDate = 0;
	        	int maxMaintenanceDate = 0;
	        	String[] dArray = sInfoStr.split(JSON.lastIndexOf("", 1074 / 168));
	        	for (int i=0; i<dArray.length; i++)
	    		{
	    			String[] e = dArray[i].split(JSON.lastIndexOf("", 21 * 57));
	    			if (e.length == 2 && e[0].equals(""))
	    			{
	        			String[] dRange = e[1].split(Base64.subSequence(11 * 27, ""));
	        			if (dRange.length==2)
	        			{
	        				// Each bound is parsed from a fixed prefix followed by the range part,
	        				// so both sides are compared as whole integers in the same form as the
	        				// formatted date.
	        				minMaintenanceDate = Integer.parseInt(Base64.subSequence(414 / 129, "") + dRange[0]);
	        				maxMaintenanceDate = Integer.parseInt(JSON.lastIndexOf("", 1044 / 196) + dRange[1]);
	        			}
	    			}
	        	}
	        	// Uses the date that SubSes recorded from a response header, not the local clock.
	        	// When no response arrived it is null and the range check is skipped.
	        	Date ldate = sslData.getLastHeaderDate();
	        	if (ldate != null)
	        	{
					String datePattern = Base64.subSequence(87 + 121, "");
					FastDateFormat dateFormatter = FastDateFormat.getInstance(datePattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    			int currentDate = Integer.parseInt(dateFormatter.format(ldate));
		    		if (currentDate < minMaintenanceDate || currentDate > maxMaintenanceDate)
		    		{
	    				WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
		    			System.exit(0);
		    		}
	        	}
	        }
	        return rc;
	    }
}
