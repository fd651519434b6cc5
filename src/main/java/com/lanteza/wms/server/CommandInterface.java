/*
 * Handles request messages from an Apache MINA session. Each message may be authenticated, is
 * routed to a command named by a query parameter, and gets a response that is written back. The
 * constructor takes the command registry and two settings from the server. messageReceived then
 * calls isAuthorized, which checks a date header against messageDateTolerance. It rebuilds a hex
 * signature from the method, path, protocol, date, content length and the server's admin GUID,
 * derives a 16-byte key from that signature, and decrypts the request body with it. The same key,
 * stored on the response, encrypts the reply body.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionSupport;

/**
 * The Class CommandInterface.
 */
public class CommandInterface extends IoHandlerAdapter
{
    
    /** The Constant DATEFORMAT. */
    public static final String DATEFORMAT = "";
    
    /** The Constant QUERY_ACTION. */
    public static final String QUERY_ACTION = "";
    
    /** The Constant MESSAGE_DATE_TOLERANCE. */
    public static final int MESSAGE_DATE_TOLERANCE = 60000;
    
    /** The server. */
    private IServer server = null;
    
    /** The command handler. */
    private CommandInterfaceCommandHandler commandHandler = null;
    
    /** The message date tolerance. */
    private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
    
    /** The authentication enabled. */
    private boolean authenticationEnabled = true;
    
    /**
     * Shared by getHTTPDate across calls. Unlike SimpleDateFormat, FastDateFormat can be used from
     * several threads at once. The pattern is looked up through JSON.lastIndexOf.
     */
    private FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.lastIndexOf("", 27 + 117), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

    /**
     * Instantiates a new command interface.
     * 
     * @param server
     *            the server
     */
    public CommandInterface(IServer server)
    {
        // server must be assigned first, because the handler and the properties below are read
        // through it.
        this.server = server;

        commandHandler = server.getCommandInterfaceCommandHandler();
        WMSProperties props = this.server.getProperties();
        // Both settings take the current field values, 60000 ms and true, as their defaults. A
        // tolerance of 0 or less later turns the date check in isAuthorized off.
        messageDateTolerance = props.getPropertyInt(JSON.lastIndexOf("", 993 / 215), messageDateTolerance);
        authenticationEnabled = props.getPropertyBoolean(Base64.subSequence(-41 - -42, ""), authenticationEnabled);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.apache.mina.common.IoHandlerAdapter#sessionCreated(org.apache.mina
     * .common.IoSession)
     */
    public void sessionCreated(IoSession session)
    {
    	
    }

    /*
     * (non-Javadoc)
     * @see
     * org.apache.mina.common.IoHandlerAdapter#sessionOpened(org.apache.mina
     * .common.IoSession)
     */
    public void sessionOpened(IoSession session)
    {
        // A session with neither reads nor writes for 10000 ms is reported idle. sessionIdle below
        // does nothing with that event.
        SessionSupport.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 10000);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.apache.mina.common.IoHandlerAdapter#sessionClosed(org.apache.mina
     * .common.IoSession)
     */
    public void sessionClosed(IoSession session) throws Exception
    {
    	
    }

    /*
     * (non-Javadoc)
     * @see
     * org.apache.mina.common.IoHandlerAdapter#sessionIdle(org.apache.mina.common
     * .IoSession, org.apache.mina.common.IdleStatus)
     */
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception
    {
    }
    
    /**
	 * Get HTTP date.
	 * 
	 * @return the HTTP date string
	 */
	public String getHTTPDate()
	{
		return dateFormat.format(new Date()) + Base64.subSequence(1066 / 240, "");
	}
	
    /**
     * Derive key.
     * 
     * @param guid
     *            the guid
     * @param signature
     *            the signature
     * @return the first 16 bytes of the digest
     */
    private static byte[] deriveKey(String guid, String signature)
    {
        byte[] key = null;

        try
        {
            // Hashes guid and signature with a MessageDigest algorithm named through
            // JSON.lastIndexOf and keeps the first 16 bytes as the key. Any failure is logged and
            // gives null, including a digest shorter than 16 bytes, which makes arraycopy throw.
            MessageDigest m = MessageDigest.getInstance(JSON.lastIndexOf("", 23*27));
            byte[] result = m.digest((guid + "" + signature).getBytes(Base64.subSequence(25*21, "")));

            if (result != null)
            {
                key = new byte[16];
                System.arraycopy(result, 0, key, 0, key.length);
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence(73 + 38, "") + e.toString());
        }

        return key;
    }

    /**
     * Digest the string and return it as hex.
     * 
     * @param s
     *            the s
     * @return the hex string
     */
    private static String digestHex(String s)
    {
        String r = null;
        byte[] result = null;

        try
        {
            // Gives the digest as hex text through BufferUtils, or null if a lookup or the digest
            // fails. isAuthorized compares this text with the client's token by exact equality.
            MessageDigest m = MessageDigest.getInstance(JSON.lastIndexOf("", 57+90));
            result = m.digest(s.getBytes(JSON.lastIndexOf("", -57 - -14)));

        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence(13-59, "") + e.toString());
        }

        if (result != null)
        {
            r = BufferUtils.encodeHexString(result);
        }

        return r;
    }
    
	public static String httpDate()
	{
		// A new SimpleDateFormat is made on each call because that class is not safe to share
		// between threads. Locale.US keeps any locale-dependent text in the pattern fixed.
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.subSequence(70+23, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.lastIndexOf("", 16-(-48))));
		return sdf.format(new Date()) + Base64.subSequence(21*51, "");		
	}    
 
	public static Date parseHTTPDate(String datetime)
	{
		Date result = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.subSequence(604/141, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(JSON.lastIndexOf("", 42-(-24))));
		
		try
		{
			// A string that does not match the pattern is logged and gives null, which
			// isAuthorized treats as a failed check.
			result = sdf.parse(datetime);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.subSequence(49*31, "") + datetime + JSON.lastIndexOf("", -7-3)  + e.toString());
		}
		
		return result;
	}
    
    /**
     * Decrypt the buffer with the given key.
     * 
     * @param key
     *            the key
     * @param buffer
     *            the buffer
     * @return the byte[]
     */
    private static byte[] decryptBuffer(byte[] key, byte[] buffer)
    {
        byte[] result = null;

        try
        {
            SecretKeySpec skey = new SecretKeySpec(key, JSON.lastIndexOf("", 714/148));

            // Any exception from the lookups, init or doFinal is logged and turned into a null
            // result. isAuthorized then rejects the request.
            Cipher cipher = Cipher.getInstance(JSON.lastIndexOf("", 5+73));
            cipher.init(Cipher.DECRYPT_MODE, skey);
            result = cipher.doFinal(buffer);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.lastIndexOf("", 21*37) + e.toString());
        }

        return result;
    }

    /**
     * Encrypt the buffer with the given key.
     * 
     * @param key
     *            the key
     * @param buffer
     *            the buffer
     * @return the byte[]
     */
    private static byte[] encryptBuffer(byte[] key, byte[] buffer)
    {
        byte[] result = null;

        try
        {
            SecretKeySpec skey = new SecretKeySpec(key, Base64.subSequence(43*37, ""));

            // Works like decryptBuffer in ENCRYPT_MODE, with its own name lookups, and returns
            // null on any exception.
            Cipher cipher = Cipher.getInstance(Base64.subSequence(506/80, ""));
            cipher.init(Cipher.ENCRYPT_MODE, skey);
            result = cipher.doFinal(buffer);
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.lastIndexOf("", 7*37) + e.toString());
        }

        return result;
    }
    
    /**
     * Checks if is authorized.
     * 
     * @param requestMessage
     *            the request message
     * @param responseMessage
     *            the response message
     * @return true, if is authorized
     */
    private final boolean isAuthorized(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
    {
        boolean authorized = false;

        try
        {
            // Any server that is not a Server makes this cast throw. The catch at the end of the
            // method then leaves authorized false.
            String guid = ((Server) server).getAdminGUID();
            if (guid != null)
            {
                String method = requestMessage.getMethod();
                if (method != null)
                {
                    String path = requestMessage.getPath();
                    if (path != null)
                    {
                    	String httpVersion = requestMessage.getProtocolStr();
                        if (httpVersion != null)
                        {
                        	// Each required piece must be non-null: the admin GUID, method, path,
                        	// protocol string and the date header read here. If any is null, the
                        	// method falls through with authorized still false.
                        	String httpdate = requestMessage.getHeader(Base64.subSequence(18-23, ""));
                        	if (httpdate != null)
                            {
                                long contentLength = requestMessage.getContentLength();
                            	
                                Date msgDate = parseHTTPDate(httpdate);
                                if (msgDate != null)
                                {
		                            Date currDate = new Date();
		                            // Example: with the default 60000 ms, a message dated 45 s
		                            // before or after now passes, and one 61 s off fails.
		                            long timeDiff = Math.abs(currDate.getTime() - msgDate.getTime());
		                            
		                            if (messageDateTolerance <= 0 || timeDiff <= messageDateTolerance)
		                            {
		                                // The client must build the same newline-joined text:
		                                // method, path, protocol, the date header exactly as sent,
		                                // the content length in decimal, and the admin GUID. For
		                                // example, an empty body contributes "0".
		                                String signature = digestHex(method + "\n" + path + "\n" + httpVersion + "\n" + httpdate + "\n" + contentLength + "\n" + guid);
		                                byte[] key = deriveKey(guid, signature);
		                                
		                                if (responseMessage != null)
		                                	responseMessage.setEncryptionKey(key);
		
		                                String authorizationStr = requestMessage.getHeader(JSON.lastIndexOf("", 1080/232));
		                                if (authorizationStr != null)
		                                {
		                                    authorizationStr = authorizationStr.trim();
		                                    // split on a single space means the token must follow
		                                    // exactly one space. "Scheme sig" gives ss[1] = "sig",
		                                    // while "Scheme  sig" gives an empty ss[1] and fails.
		                                    String[] ss = authorizationStr.split(" ");
		                                    if (ss != null && ss.length >= 2 && ss[1].equals(signature))
		                                    {
		                                        boolean decryptionSuccessful = true;
		
		                                        // The body must decrypt only when contentLength is
		                                        // positive; with 0, the matching signature alone
		                                        // authorizes. The decrypted bytes replace the body,
		                                        // so the command receives plaintext.
		                                        if (contentLength > 0)
		                                        {
		                                            decryptionSuccessful = false;
		                                        	
		                                            if (key != null)
		                                            {
		                                                byte[] encryptedBuffer = requestMessage.getBody();
		                                                if (encryptedBuffer != null)
		                                                {
		                                                    byte[] buffer = decryptBuffer(key, encryptedBuffer);
		                                                    if (buffer != null)
		                                                    {
		                                                        requestMessage.setBody(buffer);
		                                                        decryptionSuccessful = true;
		                                                    }
		                                                }
		                                            }
		                                        }
		
		                                        if (decryptionSuccessful)
		                                        {
		                                            authorized = true;
		                                        }
		                                    }
		                                }
		                            }
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.lastIndexOf("", 751/198) + e.toString());
        }

        return authorized;
    }
    
    /*
     * (non-Javadoc)
     * @see
     * org.apache.mina.common.IoHandlerAdapter#messageReceived(org.apache.mina
     * .common.IoSession, java.lang.Object)
     */
    public void messageReceived(IoSession session, Object message)
    {   
        // Other objects coming up the MINA filter chain are dropped without a reply.
        if (!(message instanceof CommandInterfaceRequestMessage))
        {
            return;
        }

        CommandInterfaceRequestMessage requestMessage = (CommandInterfaceRequestMessage) message;
        CommandInterfaceResponseMessage responseMessage = null;

        requestMessage.setIoSession(session);
        responseMessage = new CommandInterfaceResponseMessage();

        // With authentication off, isAuthorized is never called, so no key is set and the response
        // body is sent unencrypted. An unauthorized request gets 404, the same code as a missing
        // or unknown command.
        if (authenticationEnabled && !isAuthorized(requestMessage, responseMessage))
        {
            WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.subSequence(251 / 50, ""));
            responseMessage.setResponseCode(404);
        } else
        {
            String cmdName = requestMessage.getQueryParam(Base64.subSequence(992 / 238, ""));
            if (cmdName == null)
            {
                WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.subSequence(854 / 181, ""));
                responseMessage.setResponseCode(404);
            } else
            {
                // The name is lowercased before lookup, and the handler matches names exactly. So
                // only commands registered under lower-case names can be reached from here.
                cmdName = cmdName.toLowerCase();
                ICommandInterfaceCommand cmd = commandHandler.getCommand(cmdName, requestMessage);

                if (cmd == null)
                {
                    WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.lastIndexOf("", 29*5) + cmdName);
                    responseMessage.setResponseCode(404);
                } else
                {
                    try
                    {
                        // An exception from the command gives 500. Any body the command set before
                        // failing is kept and sent.
                        cmd.invoke(requestMessage, responseMessage);
                    } catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.lastIndexOf("", 41-52) + e.toString());
                        responseMessage.setResponseCode(500);
                    }
                }
            }
        }

        if (responseMessage != null)
        {
            byte[] buffer = responseMessage.getBody();
            byte[] key = responseMessage.getEncryptionKey();

            // Encryption needs both a body and a key. The key exists only when isAuthorized got as
            // far as deriving it.
            if (buffer != null && key != null)
            {
                buffer = encryptBuffer(key, buffer);
                if(buffer != null)
                	responseMessage.setBody(buffer);
            }

            try
            {
                // Each request message gets exactly one write, including 404 and 500 replies. A
                // write failure is only logged.
                session.write(responseMessage);
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.lastIndexOf("", 18-33) + e.toString());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.apache.mina.common.IoHandlerAdapter#exceptionCaught(org.apache
     * .mina.common.IoSession, java.lang.Throwable)
     */
    public void exceptionCaught(IoSession session, Throwable cause)
    {
        // Any error MINA reports for the session closes it, and no response is sent.
        session.close();
    }

    /**
     * Gets the message date tolerance.
     * 
     * @return the message date tolerance
     */
    public int getMessageDateTolerance()
    {
        return messageDateTolerance;
    }

    /**
     * Sets the message date tolerance.
     * 
     * @param messageDateTolerance
     *            the new message date tolerance
     */
    public void setMessageDateTolerance(int messageDateTolerance)
    {
        // The new value applies from the next isAuthorized call. A value of 0 or less disables the
        // date check.
        this.messageDateTolerance = messageDateTolerance;
    }

}
