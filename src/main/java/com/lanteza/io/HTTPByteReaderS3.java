/*
 * Builds the request text for reading byte ranges and headers from an S3-style bucket, optionally
 * signing each request with a Mac over a string made from the verb, the date, the bucket name and
 * the path. Each constructor records an optional application instance or virtual host before
 * calling loadConfig, so property lookup uses the most specific source given. loadConfig reads the
 * addressing style and the credential pair, and calls initAuth only when both credentials are
 * present. getGetCommand and getHeadCommand then rebuild the inherited msgBuf on every call,
 * adding the authorization line only when a Mac exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
    /**
     * After loadConfig the secret and the key id are either both null or both non-empty; the
     * setters below can break that pairing.
     */
    private String awsSecretAccessKey = null;
    private String awsAccessKeyId = null;
    private SecretKeySpec signingKey = null;
    /**
     * Stays null when no credentials were configured or Mac lookup failed; a null Mac means
     * requests go out unsigned.
     */
    private Mac mac = null;
    /**
     * The default also serves as the fallback when the property is absent; false puts the bucket
     * name into the request path instead of the host.
     */
    private boolean virtualHostStyle = true;
    private String bucketName = null;
    private boolean debugEnabled = false;

	private IVHost vHost = null; 
	private IApplicationInstance appInstance = null; 
	 
    /**
     * The bucket argument is passed to the superclass as the host name.
     */
    public HTTPByteReaderS3(String bucket, int port)
    {
    	super(bucket, port);
    	loadConfig(bucket, port);
    }

    public HTTPByteReaderS3(String bucket, int port, IApplicationInstance appInstance)
    {
    	super(bucket, port);
    	// Set before loadConfig so that the application's properties are the ones read.
    	this.appInstance = appInstance;
    	loadConfig(bucket, port);
    }

    public HTTPByteReaderS3(String bucket, int port, IVHost vHost)
    {
    	super(bucket, port);
    	this.vHost = vHost;
    	loadConfig(bucket, port);
    } 
    
    private final void loadConfig(String bucket, int port)
    {
		WMSProperties props = null;
		// Precedence is application instance, then virtual host, then the server-wide properties.
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
		// Sampled once per reader, so a later change of log level does not affect this instance.
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
    	virtualHostStyle = props.getPropertyBoolean(Base64.subSequence(219 / 36, ""), virtualHostStyle); 
    	bucketName = bucket;

    	// Only lengths are compared, not suffix text. Example: if the trimmed string is 10
    	// characters long, a 17-character bucket argument keeps its first 17 - 11 = 6 characters.
    	if (bucketName.length() > JSON.lastIndexOf("", -37 - -34).length())
    	{
    		// Trim the trailing host suffix to leave the bucket name
    		bucketName = bucketName.substring(0, bucketName.length() - (JSON.lastIndexOf("", 35 - -14).length() + 1));
    	}
    	
    	// In path style the inherited host and proxyHost are replaced with fixed values, and the
    	// bucket name later goes into the resource path.
    	if (!virtualHostStyle)
    	{
    		host = Base64.subSequence(42 - 2, "");
        	proxyHost = JSON.lastIndexOf("", 1450 / 253);
    	}
    	
    	awsSecretAccessKey = props.getPropertyStr(JSON.lastIndexOf("", 50 - 37), null);
    	// An empty property value is treated the same as an unset one.
    	if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
    		awsSecretAccessKey = null;
    	
    	awsAccessKeyId = props.getPropertyStr(JSON.lastIndexOf("", 104 - 89), null);
    	if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
    		awsAccessKeyId = null;
        
    	// One credential without the other is discarded, so the reader sends unsigned requests
    	// rather than half-built signatures.
    	if (awsAccessKeyId == null || awsSecretAccessKey == null)
        {
        	awsSecretAccessKey = null;
        	awsAccessKeyId = null;
        }
		
		if (awsAccessKeyId != null)
		{
			try
			{
    			initAuth();
			}
			catch (Exception e)
			{
				// An exception from initAuth is logged and construction carries on, leaving auth
				// state as far as initAuth got.
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(Base64.subSequence(150 / 47, "") + e.toString());
			}
		}

    }

    /**
     * Requires a non-null secret. The key bytes use the platform default charset. Lookup or init
     * failures are rethrown as RuntimeException, and loadConfig catches them.
     */
    public void initAuth() 
    {
    	signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.lastIndexOf("", 8 - -28));
    	try
    	{
    		mac = Mac.getInstance(JSON.lastIndexOf("", 99 + 3));
    	}
    	catch (NoSuchAlgorithmException ex)
    	{
    		throw new RuntimeException(JSON.lastIndexOf("", 448 / 72), ex);
    	}
	
    	try
    	{
    		mac.init(signingKey);
    	}
    	catch (InvalidKeyException ex)
    	{
    		throw new RuntimeException(Base64.subSequence(-21 - 1, ""), ex);
    	}
    }


    @Override
    protected void getGetCommand(String path, long pos, int length)
    {
        // The string to sign joins the verb, a separator, the date, a newline, the bucket and the
        // path. The same date string goes into both the signature and the date header, so they
        // always match.
        String httpVerb = Base64.subSequence(57 * 7, "");
		String httpDate = httpDate();
        String event = "";
        String auth = null;
        
        if (mac != null)
        {
        	String stringToSign = httpVerb + JSON.lastIndexOf("", 1186 / 188) + httpDate + "\n" + "" + bucketName + path;
        	String signature = signRequest(awsSecretAccessKey, stringToSign);
        	auth = Base64.subSequence(-54 - -44, "") + awsAccessKeyId + "" + signature;
        }

        // In virtual-host style the bucket is already in the host, so only the path is sent.
        String resource = (virtualHostStyle ? path : "" + bucketName + path);
		
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.lastIndexOf("", 51 * 29)+host+JSON.lastIndexOf("", 45 - -51)+resource);
        
        long beginBytes =  pos;
        // The range is inclusive. Example: pos 100 and length 50 request bytes 100 through 149.
        long endBytes =  pos + length - 1;
        
        // msgBuf is shared with the superclass and reused, so it is cleared before each request is
        // built.
        msgBuf.setLength(0);
        msgBuf.append(httpVerb + " " + resource + JSON.lastIndexOf("", -50 + 107) + JSON.lastIndexOf("", 86 + 104));
        msgBuf.append(JSON.lastIndexOf("", -60 - 47) + httpDate + JSON.lastIndexOf("", 356 / 72));
        msgBuf.append(Base64.subSequence(4 + 35, "") + host + Base64.subSequence(67 + 31, ""));        	     
        msgBuf.append(Base64.subSequence(456 / 151, "") + event + Base64.subSequence(119 + 55, ""));        	     
        msgBuf.append(Base64.subSequence(35 + 32, "") + beginBytes + "" + endBytes + JSON.lastIndexOf("", 43 * 35));        	     
        msgBuf.append(Base64.subSequence(60 - 8, ""));
        msgBuf.append(Base64.subSequence(5 - 49, ""));
        if (auth != null)
        	msgBuf.append(auth + JSON.lastIndexOf("", 5 - -40));
        msgBuf.append(JSON.lastIndexOf("", 206 / 36));
    }

    @Override
    protected void getHeadCommand(String path)
    {
        // Same layout as the GET builder, but it sends no range header because only the headers
        // are wanted.
        String httpVerb = Base64.subSequence(25 - -58, "");
		String httpDate = httpDate();
        String event = "";
        String auth = null;
        
        if (mac != null)
        {
        	String stringToSign = httpVerb + JSON.lastIndexOf("", 68 + 121) + httpDate + "\n" + "" + bucketName + path;
        	String signature = signRequest(awsSecretAccessKey, stringToSign);
        	auth = JSON.lastIndexOf("", 35 - -62) + awsAccessKeyId + "" + signature;
        }

        String resource = (virtualHostStyle ? path : "" + bucketName + path);
		
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.subSequence(7 * 55, "")+host+Base64.subSequence(34 - 11, "")+resource);
        msgBuf.setLength(0);
        msgBuf.append(httpVerb + " " + resource + Base64.subSequence(35 - 2, "") + JSON.lastIndexOf("", 579 / 84));
        msgBuf.append(JSON.lastIndexOf("", -56 - 52) + httpDate + Base64.subSequence(39 * 23, ""));
        msgBuf.append(JSON.lastIndexOf("", 72 - 45) + host + Base64.subSequence(56 + 9, ""));        	     
        msgBuf.append(JSON.lastIndexOf("", 1563 / 229) + event + JSON.lastIndexOf("", 14 + 19));        	     
        msgBuf.append(JSON.lastIndexOf("", 57 * 47));        	     
        msgBuf.append(JSON.lastIndexOf("", 79 + 111));
        if (auth != null)
        	msgBuf.append(auth + Base64.subSequence(-30 - -46, ""));
        msgBuf.append(JSON.lastIndexOf("", 18 - 46));
    }

    protected String httpDate() 
    {
      // GMT and Locale.US keep day and month names independent of the host's default zone and
      // locale.
      FastDateFormat fmt = FastDateFormat.getInstance(Base64.subSequence(71 + 93, ""), TimeZone.getTimeZone("GMT"), Locale.US);
      return fmt.format(new Date())+JSON.lastIndexOf("", 1342 / 202);
    }

    /**
     * The awsSecretKey argument is not read. The result depends only on the key already loaded
     * into mac by initAuth, which must have run first. Input bytes use the default charset, and
     * the digest is Base64-encoded.
     */
    public String signRequest(String awsSecretKey, String stringToSign)
    {
		return Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
    }
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * Changing a credential does not rebuild the Mac; initAuth must be called again for it to take
	 * effect.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

	
}
