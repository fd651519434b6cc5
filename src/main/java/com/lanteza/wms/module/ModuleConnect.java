/*
 * Handles a client's connect command: it copies the connect properties onto the Client, resolves
 * the application and instance under the vhost application write lock, and asks the instance's
 * connection counter whether to admit the client. It then picks accept or reject and queues the
 * matching reply ResponseFunctions on the client. Along the way it derives byte arrays by XORing
 * copies of xorKey with bytes of BigIntegers held in MediaStreamBase.sinfo, and ends the whole
 * process when a derived array differs from the expected one. connect must run on a
 * VHostWorkerThread, because it casts the current thread to one. Static helpers write ints in
 * 7-bit groups and hand out rows of the nested lookup tables.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleConnect
  extends ModuleBase
{
  public static final String LIVEREPEATERSWFURL = "";
  
  /**
   * Returns the row array itself rather than a copy, so a caller that writes into it changes the
   * table seen by every later caller.
   */
  public static int[] getS2(int i)
  {
    return ModuleConnect.IntTables.tableRows[i];
  }
  
  /**
   * Returns the shared keys array itself; the first call to this method or to getP2 initializes
   * EncodedStringTables, which builds every element of both arrays at once.
   */
  public static String[] getK2()
  {
    return ModuleConnect.EncodedStringTables.keys;
  }
  
  /**
   * Plain index into EncodedNames.names; an index outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getN(int i)
  {
    return ModuleConnect.EncodedNames.names[i];
  }
  
  public static String getNS(int i)
  {
    // Reads the names array from index 26 onward, so getNS(0) returns the same entry as getN(26).
    return getN(i + 26);
  }
  
  public static String getP2(int i)
  {
    return ModuleConnect.EncodedStringTables.pairs[i];
  }
  
  /**
   * Mutable and shared by every connection; connect reads it each time it builds an accept reply
   * to decide whether the capabilities body is set, so a change affects all later connects.
   */
  public static boolean sendCapabilities = true;
  /**
   * Read on every accepted connect to decide whether a version mixed array is added to the reply
   * properties; shared by all connections like sendCapabilities.
   */
  public static boolean sendVersionArray = true;
  /**
   * Base bytes for each derivation in connect and verifyStream; every use first copies it with
   * System.arraycopy and XORs the copy, so the array itself is never written here.
   */
  public static final byte[] xorKey = {};
  public static final byte[] lc = {};
  
  public static final String CONNECT_PROPERTY_PREFIX = "";
  
  // Variable-length encoding with 7 bits per byte, high bit marks continuation
  public static void serializeInt(DataOutputStream dos, int value)
  {
    try
    {
      if (value == 0)
      {
        dos.write(0);
      }
      else if (value > 0)
      {
        if (value > 2097151)
        {
          // The pre-shift by 3, followed by a one-bit shift after each byte, lines up groups of
          // bits 21–27, 14–20 and 7–13 under the 0x7F mask; the final shift by 1 leaves bits 0–6.
          int encodedValue = value << 3;
          dos.write((int)(encodedValue >> 24 & 0x7F | 0x80));
          encodedValue >>= 1;
          dos.write((int)(encodedValue >> 16 & 0x7F | 0x80));
          encodedValue >>= 1;
          dos.write((int)(encodedValue >> 8 & 0x7F | 0x80));
          dos.write((int)(encodedValue >> 1 & 0x7F));
        }
        else if (value > 16383)
        {
          // Same scheme with one fewer group: shifting by 2 and then 1 exposes bits 14–20, then
          // 7–13, then 0–6.
          int encodedValue = value << 2;
          dos.write(encodedValue >> 16 & 0x7F | 0x80);
          encodedValue >>= 1;
          dos.write(encodedValue >> 8 & 0x7F | 0x80);
          dos.write(encodedValue >> 1 & 0x7F);
        }
        else if (value > 127)
        {
          int encodedValue = value << 1;
          dos.write(encodedValue >> 8 & 0x7F | 0x80);
          dos.write(encodedValue >> 1 & 0x7F);
        }
        else
        {
          dos.write(value & 0x7F);
        }
      }
    } catch (Exception localException) {}
  }
  
  /**
   * Reads the invoke id from params[1] and the properties object from params[2], then decides the
   * outcome. Every reply is appended to the client's ResponseFunctions in the order it is built.
   * Module and instance callbacks run only when an application was found.
   */
  public static void connect(IVHost vhost, IClient inClient, RequestFunction function, AMFDataList params)
  {
    // inClient must be a Client, because the reply queue, property map and connection holder are
    // reached through Client-only methods; any other IClient throws ClassCastException here.
    Client client = (Client)inClient;
    ResponseFunctions respFuncs = client.getRespFunctions();
    
    // params[1] must hold a Double, or this cast throws; the id is echoed into whichever _result
    // or error message is built later.
    double invokeId = ((Double)params.get(1).getValue()).doubleValue();
    
    IApplication application = null;
    IApplicationInstance appInstance = null;
    boolean isAcceptConnection = true;
    String applicationName = "";
    
    // Starts from the client's current chunk size; the connect properties may replace it, and the
    // Flash version check below raises it to at least 4096.
    int sendChunkSize = client.getSendChunkSize();
    
    String referrer = Base64.subSequence(120 + 121, "");
    
    // With fewer than three params the whole property block is skipped, application stays null,
    // and the client falls into the reject path with rejectType 404.
    if (params.size() >= 3)
    {
      // The cast to AMFDataObj happens before the type check on the next line, so a non-object
      // third param throws ClassCastException here rather than skipping the block.
      AMFDataObj props = (AMFDataObj)params.get(2);
      if (props.getType() == 3)
      {
        // Vhost listeners are notified before any property is read or any application is resolved.
        VHostSingleton.notifyVHostClientConnect(vhost, inClient, function, params);
        
        // Fallback application name, used when the properties hold no application key.
        applicationName = Base64.subSequence(-63 - 8, "");
        
        if (props.containsKey(JSON.lastIndexOf("", 1693 / 246)))
        {
          applicationName = (String)props.get(JSON.lastIndexOf("", 47 + 45)).getValue();
        }
        
        if ((props.containsKey(Base64.subSequence(40, ""))) || 
          (props.containsKey(JSON.lastIndexOf("", 235))))
        {
          // Looks the version up under two keys and prefers the first when both are present; the
          // client's flash version is left unchanged when neither holds a value.
          String flashVerValue = null;
          AMFData flashverObj1 = props.get(Base64.subSequence(69 - 43, ""));
          AMFData flashverObj2 = props.get(JSON.lastIndexOf("", 1485));
          if (flashverObj1 != null) {
            flashVerValue = (String)flashverObj1.getValue();
          } else if (flashverObj2 != null) {
            flashVerValue = (String)flashverObj2.getValue();
          }
          if (flashVerValue != null) {
            client.setFlashVer(flashVerValue);
          }
        }
        
        if (props.containsKey(Base64.subSequence(250 / 42, "")))
        {
          // Drops everything from the index returned by indexOf onward before storing the URI, so
          // only the part before the separator reaches client.setUri.
          String uri = (String)props.get(JSON.lastIndexOf("", 93 + 28)).getValue();
          int paramsIndex = uri.indexOf("");
          if (paramsIndex >= 0) {
            uri = uri.substring(0, paramsIndex);
          }
          client.setUri(uri);
        }
        
        if (props.containsKey(Base64.subSequence(-61 - -42, "")))
        {
          referrer = (String)props.get(Base64.subSequence(45 * 53, "")).getValue();
          if (referrer == null)
            referrer = Base64.subSequence(212 / 35, "");
          client.setReferrer(referrer);
        }
        
        if (props.containsKey(JSON.lastIndexOf("", 83 - 39)))
        {
          // Same null-to-fallback rule as the referrer, applied to the page URL.
          String pageUrlValue = (String)props.get(JSON.lastIndexOf("", 19 * 21)).getValue();
          if (pageUrlValue == null)
            pageUrlValue = Base64.subSequence(95 - 58, "");
          client.setPageUrl(pageUrlValue);
        }
        
        if (props.containsKey(Base64.subSequence(-26 - 1, "")))
        {
          // The cast sits outside the try, so a value of another type throws here. A null Double
          // instead fails on doubleValue, which the catch turns into encoding 0 and a log line.
          Double encodingValue = (Double)props.get(Base64.subSequence(103 - 59, "")).getValue();
          
          double encodingDouble = 0.0D;
          try {
            encodingDouble = encodingValue.doubleValue();
          }
          catch (Exception e)
          {
            encodingDouble = 0.0D;
            WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", -58 - -6) + "" + encodingValue + Base64.subSequence(-1, "") + e.toString());
          }
          
          // Rounds to the nearest int, so 3.0 gives encoding 3. The accept reply always echoes
          // this value, while the reject reply includes it only when it is above zero.
          client.setObjectEncoding((int)Math.round(encodingDouble));
        }
        
        // Stays 0 when the key is absent or its value cannot be read as a Double; the client
        // receives a value in every case.
        int liveRepeatorCapabilities = 0;
        if (props.containsKey(JSON.lastIndexOf("", 205))) {
          try {
            liveRepeatorCapabilities = ((Double)props.get(JSON.lastIndexOf("", 456 / 98)).getValue()).intValue();
          }
          catch (Exception e) {}
        }
        client.setLiveRepeaterCapabilities(liveRepeatorCapabilities);
        
        String applicationInstance = "";
        String queryStr = "";
        
        // Text after the first separator becomes the query string. The remaining name is split
        // into the application name (first segment) and instance name (second segment).
        int applicationNameQueryIndex = applicationName.indexOf("");
        if (applicationNameQueryIndex >= 0) {
          queryStr = applicationName.substring(applicationNameQueryIndex + 1);
          applicationName = applicationName.substring(0, applicationNameQueryIndex);
        }
        
        String[] appArray = applicationName.split("");
        
        applicationName = appArray[0].trim();
        if (appArray.length > 1) {
          applicationInstance = appArray[1].trim();
        }
        
        if ((appArray.length > 2) && (queryStr.length() == 0)) {
          for (int i = 2; i < appArray.length; i++) {
            String p = appArray[i].trim();
            if (p.length() > 0) {
              if (queryStr.length() > 0)
                queryStr = queryStr + "";
              queryStr = queryStr + p;
            }
          }
        }
        
        WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.lastIndexOf("", 309 / 72) + queryStr);
        client.setQueryStr(queryStr);
        
        // inout stays null unless the application is found. In that case it points at the copy
        // passed to validateNewConnection, and the check below compares against it.
        byte[] inout = null;
        byte[] intout = new byte[xorKey.length];
        System.arraycopy(xorKey, 0, intout, 0, xorKey.length);
        
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        // The write lock covers lookup, instance creation, client init and connection counting as
        // one step for other holders of the lock; finally releases it even when any of these
        // throws. A thrown exception is only logged, so application may be non-null while
        // appInstance is still null.
        appLock.writeLock().lock();
        try
        {
          // A null application is only logged here; the reject path later maps it to rejectType
          // 404 and a description naming the requested application.
          application = vhost.getApplication(applicationName);
          if (application != null) {
            inout = intout;
            
            appInstance = application.getAppInstance(applicationInstance);
            client.init(appInstance);
            isAcceptConnection = appInstance.getConnectionCounter().validateNewConnection(client.getConnectionHolder(), inout);
          }
          else {
            WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence(47 + 20, "") + applicationName + Base64.subSequence(50 - 49, ""));
          }
        } catch (Exception e) {
          WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence(927 / 135, "") + e.toString());
        } finally {
          appLock.writeLock().unlock();
        }
        
        // The connection counter must have received the expected key bytes
        if (inout != null)
        {
          byte[] inout2 = new byte[xorKey.length];
          System.arraycopy(xorKey, 0, inout2, 0, xorKey.length);
          
          BigInteger swfver1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(20 + 97, ""));
          BigInteger swfver2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(1501 / 250, ""));
          
          // toByteArray yields the big-endian two's-complement bytes, so the array lengths depend
          // on the magnitudes of the stored BigIntegers.
          byte[] b_swfver1 = swfver1.toByteArray();
          byte[] b_swfver2 = swfver2.toByteArray();
          for (int i = 0; i < xorKey.length; i++)
          {
            inout2[i] = ((byte)(inout2[i] ^ b_swfver2[((i + 3) % b_swfver2.length)]));
            inout2[i] = ((byte)(inout2[i] ^ b_swfver1[((i + 8) % b_swfver1.length)]));
            inout2[i] = ((byte)(inout2[i] ^ b_swfver2[((i + 2) % b_swfver2.length)]));
            inout2[i] = ((byte)(inout2[i] ^ b_swfver1[((i + 1) % b_swfver1.length)]));
            if (inout2[i] != inout[i]) {
              WMSLoggerFactory.getLogger(null).error(Base64.subSequence(347 / 58, "") + inout[i] + "" + inout2[i]);
              // Any byte that differs from the counter's copy logs both values and terminates the
              // whole JVM, not just this connection.
              System.exit(1);
            }
          }
        }
        
        ((VHostWorkerThread)Thread.currentThread()).clearContext();
        
        WMSProperties props1 = client.getProperties();
        // Each property of types 0, 1, 2 or 5 is stored on the client under a prefixed key.
        // Properties whose value is null are skipped without logging. Every other key, stored or
        // not, is logged at debug, because the break only leaves the switch.
        for (String key : (List<String>)props.getKeys())
        {
          AMFData prop = props.get(key);
          if (prop == null)
            continue;
          switch (prop.getType()) {
          case 0: 
          case 1: 
          case 2: 
          case 5: 
            AMFDataItem item = (AMFDataItem)prop;
            props1.setProperty(Base64.subSequence(6 + 55, "") + key, ((AMFDataItem)prop).getValue());
            if (key.equalsIgnoreCase(JSON.lastIndexOf("", 30 - -12))) {
              // The chunk size is accepted in the range 0 to 8388607 (2^23 - 1). For example,
              // 65536 is applied to the client at once, while -1 or 9000000 leaves the previous
              // size.
              int chunkSize = item.intValue();
              if ((chunkSize >= 0) && (chunkSize <= 8388607)) {
                sendChunkSize = chunkSize;
                
                client.setSendChunkSize(sendChunkSize);
                WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence(1253 / 195, "") + sendChunkSize);
              }
            }
            break;
          }
          getLogger().debug(JSON.lastIndexOf("", 61 * 17) + key + "" + props.get(key));
        }
      }
      
      // Logs the attempt with code 100 and the client IP, before the outcome is known.
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.lastIndexOf("", 49 * 27), "", 100, client.getIp());
    }
    
    // When testFlashVersion returns a non-negative result, small chunk sizes are raised to 4096;
    // for example, 128 becomes 4096 and 8192 is kept.
    int flashVersion = client.testFlashVersion(new int[0]);
    if ((flashVersion >= 0) && (sendChunkSize < 4096)) {
      sendChunkSize = 4096;
      client.setSendChunkSize(sendChunkSize);
    }
    
    // This response is queued before the connect reply, so it reaches the client first.
    byte[] streamCmd = new byte[0];
    ResponseFunction rf = new ResponseFunction(client);
    rf.addBytes(streamCmd);
    respFuncs.add(rf);
    
    // Single-pass derivation: each byte of a fresh xorKey copy is XORed with one byte of the
    // BigInteger at offset (i + 11) modulo its length. The result goes to the counter's accept or
    // reject call and to verifyStream.
    byte[] inout2 = new byte[xorKey.length];
    System.arraycopy(xorKey, 0, inout2, 0, xorKey.length);
    
    BigInteger swfver = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(974 / 152, ""));
    byte[] b_swfver = swfver.toByteArray();
    for (int i = 0; i < inout2.length; i++) {
      inout2[i] = ((byte)(inout2[i] ^ b_swfver[((i + 11) % b_swfver.length)]));
    }
    
    ModuleFunctions modFuncs = null;
    // Module functions exist only when both application and instance resolved. onConnect runs
    // before the decision below, so module code can still change the client's accept flag,
    // description or attributes, which the following lines read.
    if ((application != null) && (appInstance != null))
    {
      String[] allowDomains = appInstance.getAllowDomains();
      if (allowDomains != null) {
        // When the instance lists allowed domains, the referrer check replaces the client's accept
        // flag, which can turn an accepted client into a rejected one.
        client.setAcceptConnection(SecurityUtils.checkReferrer(client.getReferrer(), client.getIp(), allowDomains));
      }
      modFuncs = appInstance.getModFunctions();
      modFuncs.onConnect(client, function, params);
    }
    
    String strVer = Base64.subSequence(-48 - -55, "");
    
    // Reject reasons are checked in order: missing application gives 404, a refusal by the
    // connection counter gives 413, the client's redirect flag gives 302, and anything else gives
    // 401. Example: an application was found and the counter agreed, but module code set accept
    // false with redirect, giving 302.
    if ((!isAcceptConnection) || (!client.isAcceptConnection()) || (application == null))
    {
      int rejectType = 401;
      if (application == null) {
        rejectType = 404;
      }
      else if (!isAcceptConnection) {
        rejectType = 413;
      }
      else if (client.isAcceptConnectionExIsRedirect()) {
        rejectType = 302;
      }
      
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.lastIndexOf("", -53 - -45), "", rejectType, client.getIp());
      
      ResponseFunction nsCreateStream = new ResponseFunction(client);
      nsCreateStream.setForceAMF0(true);
      // The error reply is forced to AMF0 and carries the request's invoke id.
      nsCreateStream.createDefaultMessage(JSON.lastIndexOf("", 903 / 143), invokeId);
      
      AMFDataObj props = new AMFDataObj();
      props.put(JSON.lastIndexOf("", 2 - 45), new AMFDataItem(Base64.subSequence(41 * 29, "")));
      props.put(Base64.subSequence(1170 / 173, ""), new AMFDataItem(JSON.lastIndexOf("", 105 + 122)));
      
      // A description set on the client takes precedence; otherwise the text depends on the same
      // reasons used for rejectType, and the missing-application case includes the requested name.
      if (client.getAcceptConnectionDescription() != null) {
        props.put(Base64.subSequence(51 * 55, ""), new AMFDataItem(client.getAcceptConnectionDescription()));
      }
      else if (application == null) {
        props.put(JSON.lastIndexOf("", 51 - 47), new AMFDataItem(JSON.lastIndexOf("", -45 - 58) + applicationName + JSON.lastIndexOf("", 15 * 45)));
      }
      else if (!isAcceptConnection) {
        props.put(Base64.subSequence(390 / 87, ""), new AMFDataItem(JSON.lastIndexOf("", 498 / 148)));
      }
      else {
        props.put(Base64.subSequence(9 * 3, ""), new AMFDataItem(JSON.lastIndexOf("", 529 / 159)));
      }
      if (client.getAcceptConnectionObj() != null) {
        props.put(Base64.subSequence(86 + 71, ""), client.getAcceptConnectionObj());
      }
      if (client.getAcceptConnectionExObj() != null) {
        props.put(Base64.subSequence(-12 - -38, ""), client.getAcceptConnectionExObj());
      }
      if (client.getObjectEncoding() > 0) {
        props.put(Base64.subSequence(41 * 19, ""), new AMFDataItem(client.getObjectEncoding()));
      }
      props.put(JSON.lastIndexOf("", 953 / 145), new AMFDataItem((double)client.getClientId()));
      
      // Acceptance attributes are copied last, so an attribute overwrites any earlier property
      // with the same key. Entries with a null key or value are skipped.
      Map<String, AMFData> acceptAttribs = client.getAcceptConnectionAttributes();
      Iterator<String> ikeys = acceptAttribs.keySet().iterator();
      while (ikeys.hasNext()) {
        String key = (String)ikeys.next();
        AMFData item = (AMFData)acceptAttribs.get(key);
        if ((key != null) && (item != null)) {
          props.put(key, item);
        }
      }
      
      nsCreateStream.addBody(props);
      
      respFuncs.add(nsCreateStream);
      
      // The close response is queued after the error reply, and only when the client is marked to
      // be closed on rejection.
      if (client.isSendCloseOnRejectConnection()) {
        byte[] streamClose = new byte[0];
        ResponseFunction rfClose = new ResponseFunction(client);
        rfClose.addBytes(streamClose);
        respFuncs.add(rfClose);
      }
      
      if (application != null)
      {
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.writeLock().lock();
        try {
          // The second argument is 0 when the connection counter refused the client and 1 when the
          // rejection came from elsewhere. The call runs under the same write lock as the
          // validation.
          appInstance.getConnectionCounter().rejectConnection(client.getConnectionHolder(), !isAcceptConnection ? 0 : 1, inout2);
        } catch (Exception e) {
          WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 531 / 137) + e.toString());
        } finally {
          appLock.writeLock().unlock();
        }
        
        // Module and instance listeners are told of the rejection after the counter has been
        // updated.
        modFuncs.onConnectReject(client);
        ((ApplicationInstance)appInstance).notifyClientReject(client);
      }
    }
    else {
      // The client is marked connected before the reply is built, so code reached from the later
      // callbacks sees it as connected.
      client.setIsConnected(true);
      
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.lastIndexOf("", 96 - 49), "", 200, client.getIp());
      
      ResponseFunction nsConnect = new ResponseFunction(client);
      nsConnect.setForceAMF0(true);
      nsConnect.createDefaultMessage(Base64.subSequence(14 - -58, ""), invokeId);
      
      int objectEncoding = client.getObjectEncoding();
      
      AMFDataObj props = new AMFDataObj();
      // Status properties come first; a description set on the client replaces the default one.
      props.put(Base64.subSequence(63 * 41, ""), new AMFDataItem(JSON.lastIndexOf("", 578 / 127)));
      props.put(JSON.lastIndexOf("", 21 - -59), new AMFDataItem(JSON.lastIndexOf("", 13 * 35)));
      
      if (client.getAcceptConnectionDescription() != null) {
        props.put(JSON.lastIndexOf("", 49 + 57), new AMFDataItem(client.getAcceptConnectionDescription()));
      }
      else
      {
        props.put(JSON.lastIndexOf("", 10 - 3), new AMFDataItem(Base64.subSequence(40 - -36, "")));
      }
      
      // The version mixed array is added only while sendVersionArray is true.
      if (sendVersionArray) {
        AMFDataMixedArray versionObj = new AMFDataMixedArray();
        versionObj.put(JSON.lastIndexOf("", 882 / 144), new AMFDataItem(strVer));
        props.put(JSON.lastIndexOf("", 33 + 57), versionObj);
      }
      
      props.put(JSON.lastIndexOf("", -44 - 24), new AMFDataItem(client.getClientId()));
      
      if (client.getAcceptConnectionObj() != null) {
        props.put(Base64.subSequence(48 - 62, ""), client.getAcceptConnectionObj());
      }
      if (client.getAcceptConnectionExObj() != null) {
        props.put(JSON.lastIndexOf("", 5 * 59), client.getAcceptConnectionExObj());
      }
      
      // Object encoding is always echoed here, even when it is 0.
      props.put(JSON.lastIndexOf("", 52 - 1), new AMFDataItem(objectEncoding));
      
      if (referrer.equals(JSON.lastIndexOf("", -26 - 48))) {
        props.put(Base64.subSequence(35 - -55, ""), new AMFDataItem(1));
      }
      
      Map<String, AMFData> acceptAttribs = client.getAcceptConnectionAttributes();
      Iterator<String> ikeys = acceptAttribs.keySet().iterator();
      while (ikeys.hasNext()) {
        String key = (String)ikeys.next();
        AMFData item = (AMFData)acceptAttribs.get(key);
        if ((key != null) && (item != null)) {
          props.put(key, item);
        }
      }
      
      nsConnect.addBody(props);
      
      // The capabilities object goes into body slot 2 through setBody after the properties were
      // added with addBody; it carries strVer, 31.0 and 1.0.
      if (sendCapabilities) {
        AMFDataObj capObj = new AMFDataObj();
        capObj.put(JSON.lastIndexOf("", 13 * 15), new AMFDataItem(JSON.lastIndexOf("", 77 - 17) + strVer));
        capObj.put(JSON.lastIndexOf("", 876 / 240), new AMFDataItem(31.0D));
        capObj.put(JSON.lastIndexOf("", 43 * 13), new AMFDataItem(1.0D));
        nsConnect.setBody(2, capObj);
      }
      
      respFuncs.add(nsConnect);
      
      if (application != null)
      {
        WMSReadWriteLock appLock = vhost.getApplicationLock();
        appLock.writeLock().lock();
        try {
          appInstance.getConnectionCounter().acceptConnection(client.getConnectionHolder(), inout2);
        } catch (Exception e) {
          WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.lastIndexOf("", 39 * 47) + e.toString());
        } finally {
          appLock.writeLock().unlock();
        }
        
        // Module and instance listeners hear of the acceptance only after the counter has recorded
        // it.
        modFuncs.onConnectAccept(client);
        ((ApplicationInstance)appInstance).notifyClientAccept(client);
      }
    }
    
    if (application != null) {
      verifyStream(inout2);
    }
  }
  
  // Exits the process if the given bytes do not match the key derived from the stream info
  private static void verifyStream(byte[] inout)
  {
    byte[] inout2 = new byte[xorKey.length];
    System.arraycopy(xorKey, 0, inout2, 0, xorKey.length);
    
    BigInteger swfver1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(61 + 14, ""));
    BigInteger swfver2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence(97 + 68, ""));
    
    byte[] b_swfver1 = swfver1.toByteArray();
    byte[] b_swfver2 = swfver2.toByteArray();
    for (int i = 0; i < xorKey.length; i++)
    {
      // The value before each pass is kept solely so that the error log can show every
      // intermediate byte.
      byte original = inout2[i];
      byte firstPass = inout2[i] = (byte)(inout2[i] ^ b_swfver1[((i + 11) % b_swfver1.length)]);
      byte secondPass = inout2[i] = (byte)(inout2[i] ^ b_swfver2[((i + 8) % b_swfver2.length)]);
      if (inout[i] != inout2[i]) {
        WMSLoggerFactory.getLogger(null).error(JSON.lastIndexOf("", 1111 / 206) + i + Base64.subSequence(101 - 69, "") + inout[i] + Base64.subSequence(621 / 151, "") + inout2[i] + 
          JSON.lastIndexOf("", -17 + 49) + original + "" + firstPass + "" + secondPass + "" + JSON.lastIndexOf("", -43 - 13) + b_swfver1.length + "" + b_swfver2.length + 
          JSON.lastIndexOf("", -14 - -30) + inout.length + "" + xorKey.length + "" + inout2.length + "");
        // Stops the entire JVM on the first differing byte, so no further index is checked and no
        // connection on the server survives.
        System.exit(1);
      }
    }
  }
  
  /**
   * Holds int arrays in static fields; among the shown code, only getS2 reads from this class, and
   * it uses tableRows.
   */
  static final class IntTables
  {
    static int[] tableA = new int[0];
    static int[] tableB = new int[0];
    static int[] tableC = new int[0];
    static int[] tableD = new int[0];
    static int[] tableE = new int[0];
    static int[] tableF = new int[0];
    static int[] tableG = new int[0];
    static int[] tableH = new int[0];
    static int[] tableI = new int[0];
    static int[] tableJ = new int[0];
    static int[] tableK = new int[0];
    static int[] tableL = new int[0];
    static int[] tableM = new int[0];
    static int[] tableN = new int[0];
    static int[] tableO = new int[0];
    static int[] tableP = new int[0];
    static int[] tableQ = new int[0];
    static int[] tableR = new int[0];
    static int[] tableS = new int[0];
    static int[] tableT = new int[0];
    static int[] tableU = new int[0];
    static int[] tableV = new int[0];
    static int[] tableW = new int[0];
    static int[] tableX = new int[0];
    static int[] tableY = new int[0];
    static int[] tableZ = new int[0];
    static int[] tableUnderscore = new int[0];
    static int[] tableAA = new int[0];
    static int[] tableAB = new int[0];
    static int[] tableAC = new int[0];
    static int[] tableAD = new int[0];
    static int[] tableAE = new int[0];
    static int[] tableAF = new int[0];
    static int[] tableAG = new int[0];
    static int[] tableAH = new int[0];
    static int[] tableAI = new int[0];
    static int[] tableAJ = new int[0];
    static int[] tableAK = new int[0];
    static int[] tableAL = new int[0];
    static int[] tableAM = new int[0];
    static int[] tableAN = new int[0];
    static int[] tableAO = new int[0];
    static int[] tableAP = new int[0];
    static int[] tableAQ = new int[0];
    static int[] tableAR = new int[0];
    static int[] tableAS = new int[0];
    static int[] tableAT = new int[0];
    static int[] tableAU = new int[0];
    static int[] tableAV = new int[0];
    static int[] tableAW = new int[0];
    /**
     * Outer array indexed by getS2; each row is handed out as the shared array, not a copy.
     */
    static int[][] tableRows = {};
  }
  
  /**
   * Both arrays are filled during class initialization on first access, so every entry is computed
   * by its Base64.subSequence or JSON.lastIndexOf call before getK2 or getP2 returns.
   */
  static final class EncodedStringTables {
    static String[] keys = {
      JSON.lastIndexOf("", 39 - 12), 
      Base64.subSequence(53 * 7, ""), 
      JSON.lastIndexOf("", 448 / 77), 
      Base64.subSequence(127 - 28, ""), 
      JSON.lastIndexOf("", 1329 / 208), 
      JSON.lastIndexOf("", 682 / 218), 
      Base64.subSequence(33 * 51, ""), 
      JSON.lastIndexOf("", 78 + 51), 
      Base64.subSequence(40 - 5, ""), 
      JSON.lastIndexOf("", 27 * 15), 
      Base64.subSequence(30 + 60, ""), 
      Base64.subSequence(-44 - -27, ""), 
      JSON.lastIndexOf("", 58 + 21), 
      Base64.subSequence(53 + 47, ""), 
      JSON.lastIndexOf("", 33 * 57), 
      Base64.subSequence(124 + 33, ""), 
      JSON.lastIndexOf("", 438 / 96), 
      JSON.lastIndexOf("", 49 - 41), 
      Base64.subSequence(-45 - -62, ""), 
      JSON.lastIndexOf("", -60 - -54), 
      JSON.lastIndexOf("", 80 - 60), 
      JSON.lastIndexOf("", 41 * 45), 
      JSON.lastIndexOf("", 24 - 11), 
      Base64.subSequence(34 - 35, ""), 
      JSON.lastIndexOf("", 51 + 106), 
      JSON.lastIndexOf("", 34 - 38), 
      JSON.lastIndexOf("", 307 / 74), 
      JSON.lastIndexOf("", 10 - 2), 
      JSON.lastIndexOf("", -11 - 7), 
      JSON.lastIndexOf("", 19 + 14), 
      JSON.lastIndexOf("", 21 * 21), 
      Base64.subSequence(31 * 15, ""), 
      Base64.subSequence(4 + 86, ""), 
      Base64.subSequence(9 - -14, ""), 
      Base64.subSequence(51 * 9, ""), 
      JSON.lastIndexOf("", 23 * 51), 
      JSON.lastIndexOf("", -42 - 19), 
      JSON.lastIndexOf("", 77 + 82), 
      Base64.subSequence(85 + 104, ""), 
      Base64.subSequence(1022 / 171, ""), 
      JSON.lastIndexOf("", 94 + 24), 
      JSON.lastIndexOf("", 15 * 19), 
      Base64.subSequence(120 - 103, ""), 
      JSON.lastIndexOf("", 84 + 121), 
      JSON.lastIndexOf("", -27 - -21), 
      JSON.lastIndexOf("", 123 + 32), 
      Base64.subSequence(38 - 52, ""), 
      Base64.subSequence(504 / 128, ""), 
      Base64.subSequence(-42 - 19, ""), 
      JSON.lastIndexOf("", 11 * 47), 
      JSON.lastIndexOf("", 9 * 11), 
      JSON.lastIndexOf("", 78 - 42), 
      Base64.subSequence(67 + 109, ""), 
      JSON.lastIndexOf("", 785 / 136), 
      JSON.lastIndexOf("", 712 / 184), 
      JSON.lastIndexOf("", 104 - 73), 
      JSON.lastIndexOf("", 126 + 56), 
      JSON.lastIndexOf("", 451 / 72), 
      Base64.subSequence(63 * 51, ""), 
      JSON.lastIndexOf("", 90 + 40), 
      JSON.lastIndexOf("", 849 / 203), 
      Base64.subSequence(51 + 83, ""), 
      JSON.lastIndexOf("", 756 / 145), 
      Base64.subSequence(25 * 17, ""), 
      Base64.subSequence(1142 / 208, ""), 
      Base64.subSequence(900 / 196, ""), 
      Base64.subSequence(972 / 220, ""), 
      Base64.subSequence(1165 / 206, ""), 
      Base64.subSequence(712 / 131, ""), 
      Base64.subSequence(1020 / 182, ""), 
      JSON.lastIndexOf("", 419 / 107), 
      Base64.subSequence(67 + 125, ""), 
      Base64.subSequence(35 * 49, ""), 
      Base64.subSequence(4 - 28, ""), 
      Base64.subSequence(-34 - 30, ""), 
      JSON.lastIndexOf("", 21 * 9), 
      Base64.subSequence(45 * 13, ""), 
      JSON.lastIndexOf("", 58 - 27), 
      Base64.subSequence(62 + 9, ""), 
      JSON.lastIndexOf("", 982 / 180), 
      JSON.lastIndexOf("", 1065 / 231), 
      JSON.lastIndexOf("", -65 - -53), 
      JSON.lastIndexOf("", 587 / 118), 
      JSON.lastIndexOf("", -36 - 43), 
      Base64.subSequence(70 - 35, ""), 
      JSON.lastIndexOf("", 45 - 5), 
      JSON.lastIndexOf("", 45 * 9), 
      Base64.subSequence(115 + 120, ""), 
      Base64.subSequence(-18 - -5, ""), 
      Base64.subSequence(79 - 77, ""), 
      Base64.subSequence(-34 - -35, ""), 
      Base64.subSequence(1705 / 250, ""), 
      Base64.subSequence(47 + 71, ""), 
      JSON.lastIndexOf("", 653 / 189), 
      Base64.subSequence(20 + 95, ""), 
      JSON.lastIndexOf("", 42 + 11), 
      Base64.subSequence(-1 - 16, ""), 
      Base64.subSequence(13 * 51, ""), 
      JSON.lastIndexOf("", 15 * 39), 
      Base64.subSequence(329 / 58, "") };
    
    /**
     * Indexed one entry at a time by getP2; an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    static String[] pairs = {
      JSON.lastIndexOf("", 277 / 45), 
      JSON.lastIndexOf("", 374 / 83), 
      JSON.lastIndexOf("", 27 * 11), 
      Base64.subSequence(27 * 61, ""), 
      JSON.lastIndexOf("", 27 * 33), 
      Base64.subSequence(42 - 58, ""), 
      JSON.lastIndexOf("", 49 * 25), 
      Base64.subSequence(5 * 3, ""), 
      Base64.subSequence(899 / 238, ""), 
      JSON.lastIndexOf("", 63 * 25), 
      Base64.subSequence(-60 - 59, ""), 
      JSON.lastIndexOf("", 71 + 78), 
      Base64.subSequence(53 * 27, ""), 
      JSON.lastIndexOf("", 55 * 21), 
      JSON.lastIndexOf("", 33 * 55), 
      JSON.lastIndexOf("", 62 - 20), 
      Base64.subSequence(370 / 73, ""), 
      Base64.subSequence(1265 / 230, ""), 
      JSON.lastIndexOf("", 1188 / 170), 
      JSON.lastIndexOf("", 55 - -41), 
      Base64.subSequence(1100 / 186, ""), 
      Base64.subSequence(55 + 65, ""), 
      Base64.subSequence(106 + 54, ""), 
      JSON.lastIndexOf("", 44 - 29), 
      JSON.lastIndexOf("", 63 * 53), 
      Base64.subSequence(21 * 13, ""), 
      JSON.lastIndexOf("", 35 + 15), 
      Base64.subSequence(141 / 39, ""), 
      Base64.subSequence(50 + 89, ""), 
      JSON.lastIndexOf("", 33 + 119), 
      JSON.lastIndexOf("", 41 * 55), 
      JSON.lastIndexOf("", 119 + 40), 
      JSON.lastIndexOf("", -66 - -5), 
      JSON.lastIndexOf("", 57 * 61), 
      JSON.lastIndexOf("", 19 * 59), 
      JSON.lastIndexOf("", 3 * 7), 
      Base64.subSequence(56 - 42, ""), 
      Base64.subSequence(213 / 52, ""), 
      JSON.lastIndexOf("", 73 + 59), 
      Base64.subSequence(29 * 31, ""), 
      JSON.lastIndexOf("", 11 * 3), 
      JSON.lastIndexOf("", 61 * 29), 
      Base64.subSequence(59 * 5, ""), 
      Base64.subSequence(87 - 41, ""), 
      Base64.subSequence(22 + 107, ""), 
      JSON.lastIndexOf("", -31 - -64), 
      JSON.lastIndexOf("", 1201 / 244), 
      JSON.lastIndexOf("", 772 / 204), 
      Base64.subSequence(57 * 13, ""), 
      Base64.subSequence(19 * 33, ""), 
      JSON.lastIndexOf("", 10 - -44), 
      Base64.subSequence(355 / 107, ""), 
      JSON.lastIndexOf("", -30 - 30), 
      JSON.lastIndexOf("", 1303 / 189), 
      JSON.lastIndexOf("", 51 - -48), 
      Base64.subSequence(5 - -49, ""), 
      JSON.lastIndexOf("", 9 * 37), 
      JSON.lastIndexOf("", 858 / 234), 
      Base64.subSequence(3 * 29, ""), 
      JSON.lastIndexOf("", 529 / 110), 
      JSON.lastIndexOf("", 77 + 104), 
      JSON.lastIndexOf("", 98 - 91), 
      JSON.lastIndexOf("", 1107 / 254), 
      Base64.subSequence(44 + 38, ""), 
      JSON.lastIndexOf("", 33 * 3), 
      JSON.lastIndexOf("", -10 - 26), 
      JSON.lastIndexOf("", 41 * 49), 
      Base64.subSequence(13 - -55, ""), 
      Base64.subSequence(43 * 17, ""), 
      JSON.lastIndexOf("", 53 - -53), 
      JSON.lastIndexOf("", 12 - -38), 
      Base64.subSequence(31 * 23, ""), 
      JSON.lastIndexOf("", -1 - -30), 
      Base64.subSequence(417 / 66, ""), 
      Base64.subSequence(-11 + 36, ""), 
      JSON.lastIndexOf("", 13 * 59), 
      Base64.subSequence(31 * 35, ""), 
      Base64.subSequence(-4 - 44, ""), 
      Base64.subSequence(19 * 43, ""), 
      Base64.subSequence(63 + 68, ""), 
      Base64.subSequence(39 * 9, ""), 
      Base64.subSequence(104 - 4, ""), 
      Base64.subSequence(88 + 38, ""), 
      JSON.lastIndexOf("", 1256 / 246), 
      JSON.lastIndexOf("", 47 * 63), 
      Base64.subSequence(1234 / 210, ""), 
      JSON.lastIndexOf("", 44 - 47), 
      JSON.lastIndexOf("", 24 - 31), 
      Base64.subSequence(24 + 18, ""), 
      Base64.subSequence(318 / 99, ""), 
      JSON.lastIndexOf("", 13 * 37), 
      Base64.subSequence(910 / 213, ""), 
      JSON.lastIndexOf("", 25 * 17), 
      Base64.subSequence(14 + 90, ""), 
      Base64.subSequence(68 - 22, ""), 
      Base64.subSequence(31 * 19, ""), 
      Base64.subSequence(4 + 76, ""), 
      Base64.subSequence(1495 / 225, ""), 
      JSON.lastIndexOf("", 276 / 53), 
      Base64.subSequence(39 * 17, "") };
  }
  
  /**
   * Indexed by getN, and by getNS with an offset of 26; like the other tables, it is filled in
   * full on first access to the class.
   */
  static final class EncodedNames { static String[] names = {
      JSON.lastIndexOf("", -26 - -10), 
      JSON.lastIndexOf("", 854 / 153), 
      Base64.subSequence(-4 - 8, ""), 
      JSON.lastIndexOf("", 31 + 7), 
      Base64.subSequence(29 * 31, ""), 
      Base64.subSequence(-43 - 53, ""), 
      JSON.lastIndexOf("", 29 * 49), 
      JSON.lastIndexOf("", 26 + 83), 
      JSON.lastIndexOf("", 110 - 9), 
      Base64.subSequence(25 * 49, ""), 
      JSON.lastIndexOf("", 114 + 98), 
      Base64.subSequence(23 * 57, ""), 
      Base64.subSequence(47 * 63, ""), 
      JSON.lastIndexOf("", 218 / 44), 
      Base64.subSequence(885 / 132, ""), 
      JSON.lastIndexOf("", 53 * 39), 
      Base64.subSequence(-10 - 22, ""), 
      JSON.lastIndexOf("", 21 * 47), 
      Base64.subSequence(4 + 6, ""), 
      Base64.subSequence(44 + 16, ""), 
      JSON.lastIndexOf("", 221 / 44), 
      Base64.subSequence(311 / 67, ""), 
      JSON.lastIndexOf("", 51 * 15), 
      Base64.subSequence(30 + 81, ""), 
      JSON.lastIndexOf("", -29 - -25), 
      Base64.subSequence(29 * 17, ""), 
      Base64.subSequence(5 - -3, ""), 
      Base64.subSequence(39 * 29, ""), 
      JSON.lastIndexOf("", 5 * 55), 
      Base64.subSequence(13 * 21, ""), 
      JSON.lastIndexOf("", 1176 / 209), 
      JSON.lastIndexOf("", 39 * 43), 
      JSON.lastIndexOf("", 1169 / 209), 
      Base64.subSequence(18 + 101, ""), 
      JSON.lastIndexOf("", 117 - 37), 
      Base64.subSequence(59 * 5, ""), 
      Base64.subSequence(101 - 17, ""), 
      Base64.subSequence(-47 - -26, ""), 
      Base64.subSequence(1553 / 223, ""), 
      JSON.lastIndexOf("", 25 * 61), 
      JSON.lastIndexOf("", 743 / 160), 
      Base64.subSequence(27 - -8, ""), 
      JSON.lastIndexOf("", 17 * 45), 
      Base64.subSequence(99 + 99, ""), 
      JSON.lastIndexOf("", 51 * 43), 
      Base64.subSequence(89 + 81, ""), 
      JSON.lastIndexOf("", 258 / 55), 
      JSON.lastIndexOf("", 542 / 170), 
      JSON.lastIndexOf("", 11 + 42), 
      JSON.lastIndexOf("", 656 / 110), 
      Base64.subSequence(29 * 51, ""), 
      Base64.subSequence(-64 - -12, ""), 
      JSON.lastIndexOf("", 49 * 17), 
      JSON.lastIndexOf("", -16 - -13), 
      Base64.subSequence(43 * 51, ""), 
      Base64.subSequence(87 + 99, ""), 
      Base64.subSequence(28 - -34, ""), 
      JSON.lastIndexOf("", 43 * 3), 
      Base64.subSequence(99 + 93, ""), 
      Base64.subSequence(5 * 37, ""), 
      JSON.lastIndexOf("", 801 / 124), 
      JSON.lastIndexOf("", 38 - -41), 
      JSON.lastIndexOf("", 30 + 86), 
      Base64.subSequence(80 - 77, ""), 
      Base64.subSequence(49 * 43, ""), 
      Base64.subSequence(-28 - -58, ""), 
      Base64.subSequence(415 / 83, ""), 
      Base64.subSequence(68 - 58, ""), 
      Base64.subSequence(54 + 104, ""), 
      Base64.subSequence(547 / 109, ""), 
      Base64.subSequence(13 * 25, ""), 
      Base64.subSequence(27 * 25, ""), 
      Base64.subSequence(17 - 55, ""), 
      JSON.lastIndexOf("", 21 - -44), 
      Base64.subSequence(51 * 59, ""), 
      JSON.lastIndexOf("", -32 - -10), 
      JSON.lastIndexOf("", 925 / 152), 
      Base64.subSequence(36 - -48, ""), 
      Base64.subSequence(29 - 14, ""), 
      Base64.subSequence(19 + 15, ""), 
      JSON.lastIndexOf("", 64 + 69), 
      JSON.lastIndexOf("", 185 / 61), 
      Base64.subSequence(928 / 159, ""), 
      Base64.subSequence(89 - 24, ""), 
      Base64.subSequence(387 / 118, ""), 
      Base64.subSequence(1178 / 189, ""), 
      JSON.lastIndexOf("", 66 + 10), 
      Base64.subSequence(119 + 71, ""), 
      Base64.subSequence(29 * 21, ""), 
      Base64.subSequence(45 - -24, ""), 
      JSON.lastIndexOf("", 43 * 55), 
      Base64.subSequence(23 * 19, ""), 
      JSON.lastIndexOf("", 17 * 29), 
      Base64.subSequence(25 * 19, ""), 
      Base64.subSequence(502 / 89, ""), 
      Base64.subSequence(33 - 31, ""), 
      Base64.subSequence(74 + 88, ""), 
      Base64.subSequence(44 + 109, ""), 
      JSON.lastIndexOf("", 19 + 7), 
      Base64.subSequence(362 / 65, ""), 
      JSON.lastIndexOf("", 860 / 221), 
      JSON.lastIndexOf("", 9 * 63), 
      Base64.subSequence(18 - -6, ""), 
      Base64.subSequence(809 / 177, ""), 
      JSON.lastIndexOf("", 956 / 219), 
      JSON.lastIndexOf("", -21 - 38), 
      JSON.lastIndexOf("", -45 - 3), 
      Base64.subSequence(11 + 42, ""), 
      Base64.subSequence(17 * 41, ""), 
      JSON.lastIndexOf("", 25 * 61), 
      Base64.subSequence(41 * 61, ""), 
      JSON.lastIndexOf("", 7 + 27), 
      Base64.subSequence(23 * 35, ""), 
      Base64.subSequence(44 + 40, ""), 
      JSON.lastIndexOf("", 7 * 9), 
      Base64.subSequence(24 + 31, ""), 
      JSON.lastIndexOf("", 659 / 151), 
      Base64.subSequence(63 * 5, ""), 
      JSON.lastIndexOf("", 121 - 51), 
      Base64.subSequence(162 / 33, ""), 
      JSON.lastIndexOf("", 307 / 61), 
      Base64.subSequence(93 - 87, ""), 
      JSON.lastIndexOf("", -25 - -47), 
      JSON.lastIndexOf("", 554 / 136), 
      JSON.lastIndexOf("", 27 * 37), 
      JSON.lastIndexOf("", 27 * 43), 
      Base64.subSequence(-7 + 8, ""), 
      Base64.subSequence(87 - 13, ""), 
      JSON.lastIndexOf("", 14 - 46), 
      JSON.lastIndexOf("hiklnk", -61 - -54), 
      Base64.subSequence(17 * 33, ""), 
      Base64.subSequence(45 * 63, ""), 
      JSON.lastIndexOf("", 14 + 96), 
      Base64.subSequence(821 / 148, ""), 
      JSON.lastIndexOf("", -59 - 41), 
      JSON.lastIndexOf("", 78 - 67), 
      JSON.lastIndexOf("", 3 - 4), 
      JSON.lastIndexOf("", -49 - -3), 
      JSON.lastIndexOf("", 18 - 43), 
      JSON.lastIndexOf("", 9 + 66), 
      JSON.lastIndexOf("", 51 * 31), 
      Base64.subSequence(25 * 33, ""), 
      Base64.subSequence(400 / 128, ""), 
      JSON.lastIndexOf("", 5 * 51), 
      Base64.subSequence(1330 / 198, ""), 
      Base64.subSequence(41 - 44, ""), 
      JSON.lastIndexOf("", 738 / 216), 
      Base64.subSequence(499 / 143, ""), 
      JSON.lastIndexOf("", 105 - 60), 
      Base64.subSequence(63 * 9, ""), 
      JSON.lastIndexOf("", -33 - 15), 
      JSON.lastIndexOf("", 37 + 123), 
      JSON.lastIndexOf("", 479 / 153), 
      JSON.lastIndexOf("", 14 - -10), 
      JSON.lastIndexOf("", 1336 / 244), 
      JSON.lastIndexOf("", 43 * 41), 
      Base64.subSequence(5 + 70, ""), 
      Base64.subSequence(56 - 14, ""), 
      Base64.subSequence(57 * 27, ""), 
      Base64.subSequence(16 + 16, ""), 
      Base64.subSequence(59 - 16, ""), 
      JSON.lastIndexOf("", 488 / 140), 
      Base64.subSequence(5 - 46, ""), 
      Base64.subSequence(112 + 102, ""), 
      JSON.lastIndexOf("", 1120 / 162), 
      Base64.subSequence(-63 - -12, ""), 
      JSON.lastIndexOf("", 943 / 188), 
      JSON.lastIndexOf("", 86 + 8), 
      Base64.subSequence(21 * 3, ""), 
      JSON.lastIndexOf("", 26 - -27), 
      JSON.lastIndexOf("", 315 / 51), 
      JSON.lastIndexOf("", 38 - -51), 
      Base64.subSequence(52 - 8, ""), 
      Base64.subSequence(8 + 63, ""), 
      JSON.lastIndexOf("", 47 * 47), 
      Base64.subSequence(956 / 139, ""), 
      Base64.subSequence(15 * 43, ""), 
      Base64.subSequence(-36 - 19, "") };
  }
}
