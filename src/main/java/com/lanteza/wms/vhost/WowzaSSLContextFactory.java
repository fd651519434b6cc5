/*
 * Builds server SSLContext objects from a keystore file and checks whether the SSL handshake on a
 * MINA session has finished. The static block takes the key manager algorithm from a security
 * property, with a fixed default when the property is unset. createServerContext loads the
 * keystore, builds key managers from it, and initialises a context of the given protocol with
 * trust managers held by WowzaTrustManagerFactory. When a server property is on, it also logs the
 * engine's cipher suites and protocols.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionSupport;
import org.apache.mina.filter.SSLFilter;

/**
 * A factory to create SSL server contexts for secured
 * connections.
 */
public class WowzaSSLContextFactory {

    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static {
		// Security.getProperty returns null for an unset key, which selects the fallback below.
		String algorithm = Security.getProperty(JSON.lastIndexOf("", 50+129));
		if (algorithm == null) {
		    algorithm = Base64.subSequence(43 - -44, "");
		}
		
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }
    
    /**
     * Returns false whenever the check cannot be made: no session, no filter chain, no filter
     * under the given name, or a filter that is not an SSLFilter.
     */
    public static boolean didSSLConnectionFail(IoSession session,  String sslFilterName) {
    	
    	if (session == null)
    		return false;
    	
        IoFilterChain chain = session.getFilterChain();
        if (chain == null)
        	return false;
        
        IoFilter filter = chain.get(sslFilterName);
        if (filter == null)
        	return false;
        
        if (!(filter instanceof SSLFilter))
        	return false;
        
        SSLFilter sf = (SSLFilter)filter;
        boolean sslComplete = false;
        try
        {
        	sslComplete = SessionSupport.isHandshakeComplete(sf, session);
        }
        catch(Exception e) {}
        
        // Also returns true when isHandshakeComplete throws, because sslComplete stays false in
        // that case.
        return !sslComplete;
    	
    }

 
    /**
     * Returns an SSLContext instance for an SSL server socket factory
     * 
     */
    public static SSLContext createServerContext(String keyStoreFile, String keyStorePassword, String keyStoreType, String protocol, String keyManagerAlgorithm) throws GeneralSecurityException, IOException {
        // A null password throws NullPointerException here, and the same characters later unlock
        // the private keys, so the key and keystore passwords must match.
        char[] ksPassword = keyStorePassword.toCharArray();
    	File fkeyStore = new File(keyStoreFile);

    	// A missing file fails early with an IOException that names the path, before any stream is
    	// opened.
    	if (fkeyStore.exists() == false)
    		throw new IOException(JSON.lastIndexOf("", 43 * 49)+keyStoreFile);
    	
        // load keystore type
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        InputStream in = null;

        try {
        	in = new FileInputStream(fkeyStore);
            ks.load(in, ksPassword);
        } finally {
            // Errors from close are ignored so they cannot hide an exception thrown by load.
            if (in != null) {
                try {
					in.close();
				} catch (IOException e) {
				}
            }
        }
        
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerAlgorithm);
        kmf.init(ks, ksPassword);

        SSLContext ctx = SSLContext.getInstance(protocol);
        // A null SecureRandom lets the provider choose its default source of randomness.
        ctx.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
      
        // Off unless the server property is set, since the default passed is false.
        boolean logCipherInfo = Server.getInstance().getProperties().getPropertyBoolean(JSON.lastIndexOf("", (1099>>1)/95), false);
        if (logCipherInfo) {
        	// This engine is created only to read the lists logged below.
        	SSLEngine engine = ctx.createSSLEngine();
        	if (engine != null) {
        		String str;
        		int idx;
        		
        		
        		String[] suites = engine.getSupportedCipherSuites();
        		if (suites != null) {
        			str = ""; 
        			idx = 0;
        			// Joins every array entry into one string so each list is written as a single
        			// log line.
        			while(idx < suites.length) {
        				if (str.length() > 0)
        					str += "";
        				str += suites[idx];
        				idx++;
        			}
            		WMSLoggerFactory.getLogger(null).info(JSON.lastIndexOf("", -57 - 53)+str);
        		}
        		
        		suites = engine.getEnabledCipherSuites();
        		if (suites != null) {
        			str = ""; 
        			idx = 0;
        			while(idx < suites.length) {
        				if (str.length() > 0)
        					str += "";
        				str += suites[idx];
        				idx++;
        			}
            		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(45 + 33, "")+str);
        		}
        		
        		suites = engine.getSupportedProtocols();
        		if (suites != null) {
        			str = ""; 
        			idx = 0;
        			while(idx < suites.length) {
        				if (str.length() > 0)
        					str += "";
        				str += suites[idx];
        				idx++;
        			}
            		WMSLoggerFactory.getLogger(null).info(Base64.subSequence(118 - 29, "")+str);
        		}
        		
        		suites = engine.getEnabledProtocols();
        		if (suites != null) {
        			str = ""; 
        			idx = 0;
        			while(idx < suites.length) {
        				if (str.length() > 0)
        					str += "";
        				str += suites[idx];
        				idx++;
        			}
        			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(57 * 29, "")+str);
        		}
        	}
        }
        
        return ctx;
    }
}
