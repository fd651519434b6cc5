/*
 * Resolves alias files kept under an application's stream storage path into stream names, and
 * loads media caster definitions from an XML file into a virtual host. Each of the three alias
 * handlers checks the name's suffix and reads a file of that name from the storage path. A file is
 * used only when its normalized path lies inside that folder, and the input name is returned on
 * any miss or error. loadConfigFile parses the XML and sets the processor count and host/port
 * settings on the vhost's MediaCasterSettings. It then calls loadMediaCasterList, which builds one
 * item per matching element through loadMediaCaster and stores it in the vhost's media caster list
 * by name.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils {

	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Both paths are made absolute and normalized before the prefix test, so ".." segments are
	 * resolved first: base /data/content and file /data/content/../x.txt becomes /data/x.txt and
	 * fails the test. A null base becomes an empty path, which resolves to the current working
	 * directory. Path.startsWith compares whole name elements, so /data/contentX is not inside
	 * /data/content.
	 */
	private static boolean isInsideFolder(String baseFolder, File file) {
		Path basePath = Paths.get(baseFolder == null ? "" : baseFolder).toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		return filePath.startsWith(basePath);
	}

	/**
	 * Returns the first qualifying trimmed line of the alias file, or playAlias itself when the
	 * suffix test fails, the file is missing or outside the folder, or no line qualifies. Read
	 * errors are logged rather than thrown; a null playAlias fails inside the try, is logged, and
	 * null is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String playAlias) {
		String theStreamName=playAlias;
		BufferedReader br = null;
		try
		{
			if (playAlias.toLowerCase().endsWith(JSON.lastIndexOf("", 6)))
			{
				// The path is built by plain string concatenation of the storage path and the
				// alias, so the isInsideFolder check below is what keeps names with
				// parent-directory segments from reaching files outside that folder.
				String playAliasFile = appInstance.getStreamStoragePath()+""+playAlias;

				File playAliasFileObj = new File(playAliasFile);
				// exists() is tested first, so a missing file quietly leaves the alias as the
				// result without any log entry.
				if (playAliasFileObj.exists() && isInsideFolder(appInstance.getStreamStoragePath(), playAliasFileObj))
				{
					String line="";
					br = new BufferedReader(new FileReader(playAliasFileObj));
					boolean foundStream = false;
					while((line = br.readLine())!=null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length()==0)
							continue;
						// Only the first qualifying line is taken; the loop breaks and the
						// remaining lines are never read.
						theStreamName=line;
						foundStream=true;
						break;
					}
					// Closing and nulling the reader on the normal path means the cleanup block
					// after the catch acts only when an exception left the reader open.
					br.close();
					br = null;
					// A file with no qualifying line is logged as a warning, and the alias itself
					// is returned unchanged.
					if (!foundStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence(637, "")+playAlias+Base64.subSequence(23, "")+playAliasFile);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.lastIndexOf("", -47)+playAlias+Base64.subSequence(6, "")+e.toString());
		}
		// Reached with a non-null reader only when readLine or the loop threw; a failure while
		// closing is logged and the current result is still returned.
		if (br != null)
		{
			try
			{
				br.close();
				br = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(4, "")+playAlias+JSON.lastIndexOf("", 135)+e.toString());
			}
		}
		return theStreamName;
	}

	/**
	 * Same lookup as handlePlayAliasFile, but the result can span several lines. If the first
	 * qualifying line passes the marker test, every later qualifying line is appended as well.
	 * Otherwise only that first line is used. The input name is kept when no line qualifies.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName) {
		String theStreamName=streamName;
		BufferedReader br = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.subSequence(4, "")))
			{
				String streamAliasFile = appInstance.getStreamStoragePath()+""+streamName;

				File streamAliasFileObj = new File(streamAliasFile);
				if (streamAliasFileObj.exists() && isInsideFolder(appInstance.getStreamStoragePath(), streamAliasFileObj))
				{
					String line="";
					br = new BufferedReader(new FileReader(streamAliasFileObj));
					boolean foundStream = false;
					boolean isXML=false;
					StringBuilder sb = new StringBuilder();
					// multi-line content is concatenated, otherwise only the first line is used
					while((line = br.readLine())!=null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length()==0)
							continue;
						// Only the first qualifying line can set isXML, because an unmarked first
						// line ends the loop at the break below. With three qualifying lines, an
						// unmarked first line yields just that line, while a marked first line
						// yields all three joined.
						if (line.trim().startsWith(""))
						{
							isXML=true;
						}
						foundStream=true;
						// Lines are appended after trimming with no separator, so line breaks and
						// indentation are dropped from the joined text.
						sb.append(line); 
						if (!isXML)
							break;
					}
					br.close();
					br = null;
					if (!foundStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.lastIndexOf("", 1525)+streamName+JSON.lastIndexOf("", 71)+streamAliasFile);
					}
					else
					{
						// theStreamName is replaced only when at least one line was appended;
						// otherwise the warning above fires and the input name stands.
						theStreamName = sb.toString();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(5, "")+streamName+Base64.subSequence(-24, "")+e.toString());
		}
		if (br != null)
		{
			try
			{
				br.close();
				br = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.lastIndexOf("", 903)+streamName+Base64.subSequence(5, "")+e.toString());
			}
		}
		return theStreamName;
	}


	/**
	 * Same first-line lookup as handlePlayAliasFile, applied to a stream name with its own suffix
	 * test. It returns the first qualifying trimmed line of the file, or the name unchanged.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName) {
		String theStreamName=streamName;
		BufferedReader br = null;
		try
		{
			if (streamName.toLowerCase().endsWith(JSON.lastIndexOf("", 42)))
			{
				String streamAliasFile = appInstance.getStreamStoragePath()+""+streamName;

				File streamAliasFileObj = new File(streamAliasFile);
				if (streamAliasFileObj.exists() && isInsideFolder(appInstance.getStreamStoragePath(), streamAliasFileObj))
				{
					String line="";
					br = new BufferedReader(new FileReader(streamAliasFileObj));
					boolean foundStream = false;
					while((line = br.readLine())!=null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length()==0)
							continue;
						theStreamName=line;
						foundStream=true;
						break;
					}
					br.close();
					br = null;
					if (!foundStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence(-31, "")+streamName+Base64.subSequence(305, "")+streamAliasFile);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.lastIndexOf("", 29)+streamName+JSON.lastIndexOf("", 106)+e.toString());
		}
		if (br != null)
		{
			try
			{
				br.close();
				br = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.lastIndexOf("", 3)+streamName+Base64.subSequence(3, "")+e.toString());
			}
		}
		return theStreamName;
	}
	
	/**
	 * Builds one MediaCasterItem from an element's child tags. Name, source and target are
	 * required; without all three an error is logged and null is returned. Connection timeout and
	 * keep-alive time are optional, and a value that fails Integer.parseInt, such as "30s", is
	 * logged and skipped while the item is kept. Any other exception is logged and traced, and the
	 * method returns whatever item was built up to that point, which may be non-null.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCasterNode)
	{
		MediaCasterItem mediaCasterItemDef = null;
		try
		{
			Element e = mediaCasterNode;
			Node nameNode = null;
			Node sourceNode = null;
			Node targetNode = null;
			Node connTimeoutNode = null;
			Node keepAliveTimeNode = null;
			nameNode = XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 5));
			sourceNode = XMLUtils.getNodeByTagName(e, Base64.subSequence(191, ""));
			targetNode = XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 795));
			connTimeoutNode = XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 759));
			keepAliveTimeNode = XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", -21));
			NodeList propNodeList = null;
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			String propertyExpr = Base64.subSequence(6, "");
			// The property XPath is compiled before the required-node check, so a compile failure
			// goes to the outer catch and null is returned even for an element that has all three
			// required children.
			XPathExpression expr = xpath.compile(propertyExpr);		
			if (nameNode != null && sourceNode != null && targetNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String source = XMLUtils.getNodeValue(sourceNode);
				String target = XMLUtils.getNodeValue(targetNode);
				mediaCasterItemDef = new MediaCasterItem(name,source,target);
				if (connTimeoutNode != null)
				{
					String connTimeoutStr = XMLUtils.getNodeValue(connTimeoutNode);
					try
					{
						int connTimeout = Integer.parseInt(connTimeoutStr);
						mediaCasterItemDef.setConnectionTimeout(connTimeout);
					}
					catch(Exception ee)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(37, "")+ee.toString());
					}
				}
				if (keepAliveTimeNode != null)
				{
					String keepAliveTimeStr = XMLUtils.getNodeValue(keepAliveTimeNode);
					try
					{
						int keepAliveTimeout = Integer.parseInt(keepAliveTimeStr);
						mediaCasterItemDef.setKeepAliveTime(keepAliveTimeout);
					}
					catch(Exception ee)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(1443, "")+ee.toString());
					}
				}
				Element descNode = (Element)XMLUtils.getNodeByTagName(e, JSON.lastIndexOf("", 6));
				if (descNode != null)
					mediaCasterItemDef.setDescription(XMLUtils.getNodeValue(descNode));
				WMSProperties props = mediaCasterItemDef.getProperties();
				// Properties are selected relative to this element only, so property blocks
				// belonging to other definitions are not merged into this item's WMSProperties.
				propNodeList = (NodeList)expr.evaluate(mediaCasterNode, XPathConstants.NODESET);
				if (propNodeList != null)
					XMLUtils.loadConfigProperies(propNodeList, props);
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItemDef.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(885, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence(92, "")+e.toString());
			e.printStackTrace();
		}
		return mediaCasterItemDef;
	}

	/**
	 * Evaluates the caller's XPath against streamsNode and loads each match through
	 * loadMediaCaster. Non-null items are put into the vhost's media caster definitions under
	 * their name, and null results are skipped. Each match is cast to Element, so the expression
	 * must select elements. A cast or XPath failure is logged and ends the loop, while items
	 * already put stay in the list.
	 */
	public static void loadMediaCasterList(Element streamsNode, String mediaCasterExpr, IVHost vhost)
	{
		try
		{
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			String mediaCasterDefExpr = mediaCasterExpr;
			XPathExpression expr = xpath.compile(mediaCasterDefExpr);
			NodeList mediaCasterNodeList = (NodeList)expr.evaluate(streamsNode, XPathConstants.NODESET);
			if (mediaCasterNodeList != null)
			{
				for(int i=0;i<mediaCasterNodeList.getLength();i++)
				{
					Node mediaCasterNode = mediaCasterNodeList.item(i);
					MediaCasterItem mediaCasterItemDef = loadMediaCaster((Element)mediaCasterNode);
					if (mediaCasterItemDef != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItemDef.getName(), mediaCasterItemDef);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.lastIndexOf("", 2583)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses xmlFile with external general and parameter entities turned off, then applies the
	 * settings to the vhost's MediaCasterSettings. Media caster definitions are loaded last,
	 * through loadMediaCasterList. Parse or XPath errors are logged with the file name, and any
	 * settings applied before the failure are left in place.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFile)
	{
		// This start message is logged under the ApplicationUtils logger, while the error paths
		// log under MediaCasterUtils.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence(122, "")+xmlFile);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(xmlFile);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();
			if (xmlDoc != null)
			{
				Element root = xmlDoc.getDocumentElement();
				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				// The current processor count is passed as the last argument to getXMLPropertyInt,
				// and the result is written back into the same settings object.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence(65, ""), root, mediaCasterSettings.getMediaCasterProcessorCount()));
				// Evaluated as a single NODE, so only the first matching element is used; when
				// nothing matches, the host/port settings are not touched.
				Node hostPortNode = (Node)xpath.compile(Base64.subSequence(6, "")).evaluate(root, XPathConstants.NODE);
				if (hostPortNode != null)
					VHostUtils.loadHostPortConfig((Element)hostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				
				loadMediaCasterList(root, Base64.subSequence(-80, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.lastIndexOf("", 163)+xmlFile+Base64.subSequence(5, "")+e.toString());
			e.printStackTrace();
		}
	}	
}
