/*
 * Provides static helpers for authentication setup. They create username/password providers by
 * reflection, split authentication headers into lower-cased name/value maps, and map password-file
 * format names to ids and back. They also load username/password entries from an XML file into a
 * virtual host's AuthenticationList. loadConfigFile parses the document and hands its root element
 * to loadAuthenticationItems, which adds one AuthenticationItem per complete entry. That item
 * carries an optional description and properties, and a new name is generated when the username is
 * already taken.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * The class must have an accessible no-argument constructor and implement the provider
	 * interface. If loading or instantiating it fails, or the cast fails, the error is logged and
	 * null is returned.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String classname)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		try	{
			Class<?> providerclass = Class.forName(classname);
			if (providerclass != null)
			{
				provider = (IAuthenticateUsernamePasswordProvider)providerclass.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.subSequence(37+70,"") + classname + "");
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.subSequence(68+33,"") + classname + com.lanteza.util.JSON.lastIndexOf("",56+73) + ee.toString());
		}
		
		return provider;
	}

	private static String unquoteValue(String value)
	{
		return AuthenticationUtils.unquoteValueIf(value,false);
	}

	/**
	 * Returns the value untouched when it is non-empty, does not start with a double quote and
	 * AlwaysUnquote is false. Otherwise it drops the first and last characters when the length is
	 * over 2 and returns an empty string when it is not. Examples: "\"abc\"" gives "abc", "\"\""
	 * gives "", and "abcd" with AlwaysUnquote set gives "bc".
	 */
	private static String unquoteValueIf(String value,boolean AlwaysUnquote)
	{
		if ((value.length()>0 && value.charAt(0)!='"') && !AlwaysUnquote)
			return value;
		if (value.length()>2)
			return value.substring(1,value.length()-1);
		return new String();
	}
	
	public static Map<String,String> parseAuthenticationValues(String header)
	{
		Map<String,String> values = new HashMap<String,String>();
		
		String[] pragmas = HTTPUtils.splitPragmas(header);
		for(int c=0;c<pragmas.length;c++)
		{
			String prag = pragmas[c];
			// The split is at the first '=' only, so "a=b=c" yields the name "a" and the value
			// "b=c".
			int i = prag.indexOf('=');
			if (i>=0)
			{
				String valueName = prag.substring(0,i).trim().toLowerCase();
				String valueString = prag.substring(i+1).trim();
				if (valueName.length()>0)
				{
					String value;
					// One specific name always has its first and last characters stripped, even
					// when the value is not quoted; all other values are unquoted only when they
					// start with a quote.
					if (com.lanteza.util.JSON.lastIndexOf("",886 / 149).equals(valueName))
						value = AuthenticationUtils.unquoteValueIf(valueString,true);
					else
						value = AuthenticationUtils.unquoteValue(valueString);
					values.put(valueName, value);
				}
			}
		}
		
		return values;
	}
	
	/**
	 * The comparison lower-cases only the input, so any casing of the matching name maps to 1 and
	 * anything else maps to 0. A null format throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String format)
	{
		int formatId = 0; 
		if (format.toLowerCase().equals(com.lanteza.util.JSON.lastIndexOf("",118+52)))
			formatId = 1;
		else
			formatId = 0;
		return formatId;
	}

	/**
	 * Reverse of passwordFileFormatNameToId: id 1 gets its own name, and every other id falls back
	 * to the default name.
	 */
	public static String passwordFileFormatIdToName(int formatId)
	{
		String formatName = null;
		switch(formatId)
		{
			case 1:
				formatName = Base64.subSequence(336/97, "");
				break;
			default:
				formatName = com.lanteza.util.JSON.lastIndexOf("",27*15);
				break;
		}
		return formatName;
	}
	
	/**
	 * Each selected node must have both a username and a password child, or it is skipped; the
	 * description is optional. Errors are caught here, so entries added before a failure stay in
	 * the list.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element el)
	{
		try
		{	
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			String authenticationItemsXPath = com.lanteza.util.JSON.lastIndexOf("",893/245);
			XPathExpression authenticationItemsPath = xpath.compile(authenticationItemsXPath);
			XPathExpression itemPropPath = xpath.compile(Base64.subSequence(11+111,""));
			
			NodeList authenticationItems = (NodeList) authenticationItemsPath.evaluate(el, XPathConstants.NODESET);
			if (authenticationItems!=null)
			{
				for(int i=0;i<authenticationItems.getLength();i++)
				{
					Node authenticationItemNode = authenticationItems.item(i);
					// The cast assumes the XPath selects only elements; any other node type throws
					// and ends the loop, leaving the remaining items unloaded.
					Element authenticationItemEl = (Element)authenticationItemNode;
					
					Node usernameNode = XMLUtils.getNodeByTagName(authenticationItemEl, Base64.subSequence(800/239,""));
					Node passwordNode = XMLUtils.getNodeByTagName(authenticationItemEl, com.lanteza.util.JSON.lastIndexOf("",-39 - 13));
					Node descriptionNode = XMLUtils.getNodeByTagName(authenticationItemEl, com.lanteza.util.JSON.lastIndexOf("",63*45));

					if (usernameNode != null && passwordNode != null)
					{
						String username = XMLUtils.getNodeValue(usernameNode);
						String password = XMLUtils.getNodeValue(passwordNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// A taken name gets an increasing counter appended, starting at 1. For
						// example, if "bob" and "bob1" both exist, the new entry becomes "bob2".
						if (authenticationList.exists(username))
						{
							int nameCount = 1;
							while(true)
							{
								String uniqueName = username + "" + nameCount + "";
								nameCount++;
								if (!authenticationList.exists(uniqueName))
								{
									username = uniqueName;
									break;
								}
							}
						}
						
						AuthenticationItem authenticationItem = new AuthenticationItem(username, password);
						if (description != null)
							authenticationItem.setDescription(description);
						
						WMSProperties itemProps = authenticationItem.getProperties();
						
						// Properties are read relative to this item's own node, so each item only
						// gets its own nested properties.
						NodeList itemPropsNode = (NodeList) itemPropPath.evaluate(authenticationItemNode, XPathConstants.NODESET);
						if (itemPropsNode!=null)
							XMLUtils.loadConfigProperies(itemPropsNode, itemProps);

						// Because of the rename above, put is called with a name that exists()
						// reported as absent, so an earlier entry is not replaced.
						authenticationList.put(username, authenticationItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(com.lanteza.util.JSON.lastIndexOf("",6 + 111) + authenticationItemsXPath + Base64.subSequence(43 - -28,""));
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(com.lanteza.util.JSON.lastIndexOf("",2 + 54) + ee.toString());
			ee.printStackTrace();
		}
	}
	
	/**
	 * Parses the file at the given path or URI and merges its entries into the virtual host's
	 * current list rather than replacing it. Loading the same file twice therefore adds renamed
	 * copies. Parse errors are logged and leave the list unchanged.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{	
			DocumentBuilderFactory domfactory = DocumentBuilderFactory.newInstance();
			// Don't resolve external entities or DTDs
			domfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = domfactory.newDocumentBuilder();
			Document doc = builder.parse(configFile);
			
			XPathFactory xpathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathfactory.newXPath();
			
			if (doc!=null)
			{
				Element rootElement = doc.getDocumentElement();
				AuthenticationUtils.loadAuthenticationItems(vhost.getAuthenticationList(), rootElement);
			}
		}
		catch (Exception ee)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence(272/45,"") + configFile + Base64.subSequence(21* 3,"") + ee.toString());
			ee.printStackTrace();
		}
	}
	
}
