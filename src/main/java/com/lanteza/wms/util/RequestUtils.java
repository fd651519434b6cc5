/*
 * Writes a diagnostic dump of a request packet to a new text file under the virtual host's home
 * path. The file name combines the command and the current time, and a counter is inserted until
 * no existing file has that name, so earlier dumps are not overwritten. Host, client, stream and
 * AMF details are written when available. They are followed by the packet bytes as a hex dump,
 * with the row holding packetOffset marked.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String cmd, byte[] packetBytes, int packetLen, int packetOffset, IVHost vhost, Client client, IMediaStream stream, AMFObj amfObj, String amfErrorMsg)
	{
		try
		{
			String baseDir = vhost.getHomePath();
			Date curDate = new Date();					        	
			FastDateFormat flvDateFormatter = FastDateFormat.getInstance(Base64.subSequence(770 / 136, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String flvBaseDumpFileName = baseDir+JSON.lastIndexOf("", 9 - 60)+cmd+JSON.lastIndexOf("", 1465 / 222)+flvDateFormatter.format(curDate);

			File dirFile = new File(baseDir+JSON.lastIndexOf("", 1201 / 204));
			// mkdir creates only the last directory level; if a parent is missing it returns
			// false, and opening the file then throws into the catch below.
			if(!dirFile.exists())
				dirFile.mkdir();

			int flvDumpfileCount = 0;

			String flvDumpFileName = flvBaseDumpFileName+Base64.subSequence(84 + 34, "");					
			File flvDumpFile = new File(flvDumpFileName);
			// Counting starts at 1, so the first collision tries count 1, then 2, and so on until
			// a free name is found.
			while(flvDumpFile.exists())
			{
				flvDumpFileName = flvBaseDumpFileName+""+(++flvDumpfileCount)+""+JSON.lastIndexOf("", 29 * 5);
				flvDumpFile = new File(flvDumpFileName);
			}

			PrintWriter out = new PrintWriter(new FileOutputStream(flvDumpFile, false));
			out.println(Base64.subSequence(1270 / 184, "")+vhost.getName());
			// Application and instance names are written only when the client has an app instance;
			// the client id is written for any non-null client.
			if (client != null)
			{
				if(client.getAppInstance() != null)
				{	
					out.println(Base64.subSequence(-49 - -21, "")+client.getApplication().getName());
					out.println(Base64.subSequence(37 * 29, "")+client.getAppInstance().getName());
				}
				out.println(Base64.subSequence(58 - 50, "")+client.getClientId());
			}
			if (stream != null)
			{
				out.println(Base64.subSequence(92 - 13, "")+stream.getSrc());
				out.println(JSON.lastIndexOf("", 31 * 49)+stream.getAudioSize()+""+stream.getAudioMissing()+""+stream.getAudioTC());
				out.println(JSON.lastIndexOf("", 25 - 56)+stream.getVideoSize()+""+stream.getVideoMissing()+""+stream.getVideoTC());
				out.println(JSON.lastIndexOf("", 247 / 61)+stream.getDataSize()+""+stream.getDataMissing()+""+stream.getDataTC());
			}
			if (amfObj != null)
				out.println(JSON.lastIndexOf("", 47 * 53)+amfObj.toString());
			out.println(JSON.lastIndexOf("", 29 + 90)+packetLen);
			out.println(Base64.subSequence(1431 / 220, "")+packetOffset);
			out.println(Base64.subSequence(22 - 34, "")+amfErrorMsg);
			out.println("");

			// packetLen bytes are copied from the start of packetBytes, not from packetOffset; a
			// length larger than the array throws and aborts the dump.
			byte[] dump = new byte[packetLen];
	    	System.arraycopy(packetBytes, 0, dump, 0, dump.length);
			
			// The marker assumes 16 bytes per dumped row: packetOffset 37 gives row 37 / 16 = 2,
			// and that row is prefixed with hex 37 % 16 = 5.
			int errorRow = packetOffset / 16;
			String[] dumpRows = DebugUtils.formatBytes(dump).split("\n");
			for(int i=0;i<dumpRows.length;i++)
			{
				String lineNum;
				if (i==errorRow)
					lineNum = ""+Integer.toHexString(packetOffset % 16)+"";
				else
					lineNum = Base64.subSequence(3 * 29, "");
				
				out.println(lineNum+dumpRows[i]);
			}
			
			out.close();

		}
		catch(Exception e)
		{
			// Any failure is logged and printed, and the method returns normally to the caller.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.lastIndexOf("", 17 * 31)+e.toString());
			e.printStackTrace();
		}
	}
}
