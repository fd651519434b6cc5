/*
 * Reads an XML configuration file and fills the virtual host's timed-text provider configuration
 * with five kinds of definitions: timed text types, output types, VOD providers, live ingest types
 * and live providers. loadConfigFile parses the document once and passes its root element to one
 * loader per kind. Each loader selects nodes with a compiled XPath expression, hands each node to
 * a matching parse method and stores every non-null result under its name. The call order matters
 * because later kinds are checked against earlier ones, and every failure is logged and swallowed
 * rather than thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimedTextProvidersUtils
{
	/**
	 * Class handed to WMSLoggerFactory so that every message from these static methods goes to the
	 * same logger.
	 */
	private static final Class<TimedTextProvidersUtils> logClass = TimedTextProvidersUtils.class;

	/**
	 * Entry point; the path is given to DocumentBuilder.parse(String), which treats it as a URI,
	 * and results are written into the configuration object owned by the vhost, so nothing is
	 * returned.
	 */
	public static void loadConfigFile(IVHost vhost, String path)
	{
		Document document;

		try
		{
			// external entities are not resolved while reading the config file
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			// A parse error or missing file jumps to the catch below, so none of the five loaders
			// run and the vhost configuration is left as it was.
			document = factory.newDocumentBuilder().parse(path);
			if (document != null)
			{
				Element docEl = document.getDocumentElement();

				// The loaders add to the existing configuration object rather than building a new
				// one, so entries already present are kept unless a loaded item is stored under
				// the same name.
				TimedTextProviderConfiguration configuration = vhost.getTimedTextProviderConfig();
				// Timed text types must be loaded first because loadOutputTypes and
				// loadLiveIngestTypes look them up, and output types must precede both provider
				// loaders, which look up output types; moving a call earlier only turns valid
				// references into warnings.
				loadTimedTextTypes(configuration, docEl);
				loadOutputTypes(configuration, docEl);
				loadVodProviders(configuration, docEl);
				loadLiveIngestTypes(configuration, docEl);
				loadLiveProviders(configuration, docEl);
			}
		}
		catch (Exception e)
		{
			// The format string takes two arguments, the path and the exception text, and the
			// stack trace is printed separately below.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 20 - -5) + path + JSON.lastIndexOf("", 196 / 60), Base64.subSequence(249 / 59, ""), path,
					e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * Selects timed text type nodes under the root element and registers each parsed item in the
	 * configuration's timed text type map, keyed by the item's name.
	 */
	private static void loadTimedTextTypes(TimedTextProviderConfiguration configuration, Element docEl)
	{
		String xPathString = JSON.lastIndexOf("", 112 + 10);
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xPathString);
			// Evaluating as NODESET yields every matching node; if none match, the list is empty
			// and the loop simply does nothing.
			NodeList requestNode = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			if (requestNode != null)
			{
				for (int i = 0; i < requestNode.getLength(); i++)
				{
					// The cast assumes the XPath expression selects elements only; a non-element
					// node would throw ClassCastException and end the whole loop through the
					// catch, skipping the remaining nodes.
					TimedTextTypeItem ttTypeItem = parseTimedTextType((Element) requestNode.item(i));
					// parseTimedTextType returns null when the required name element is missing,
					// so such entries are dropped without stopping the loop.
					if (ttTypeItem != null)
					{
						configuration.getTimedTextTypeDefs().put(ttTypeItem.getName(), ttTypeItem);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", -1 - -6), JSON.lastIndexOf("", 123 - 87), e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * Builds one item from the text of a required name child, then copies the element's property
	 * nodes into the item's WMSProperties; returns null when the name child is absent.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element ttTypeEl)
	{
		TimedTextTypeItem ttItem = null;

		try
		{
			Node name = XMLUtils.getNodeByTagName(ttTypeEl, Base64.subSequence(43 - -16, ""));
			if (name != null)
			{
				String propName = XMLUtils.getNodeValue(name);
				ttItem = new TimedTextTypeItem(propName);

				// parse properties
				XPath xpathProps = XMLUtils.newXPathFactory().newXPath();
				// The property XPath is evaluated relative to this type element, so only
				// properties nested inside it are loaded into this item.
				XPathExpression exprProps = xpathProps.compile(Base64.subSequence(15 * 37, ""));
				WMSProperties properties = ttItem.getProperties();
				// load properties from config object
				NodeList pNodeList = (NodeList) exprProps.evaluate(ttTypeEl, XPathConstants.NODESET);
				if (pNodeList != null)
				{
					XMLUtils.loadConfigProperies(pNodeList, properties);
				}
				WMSLoggerFactory.getLogger(logClass).debug(ttItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 61 * 41));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(9 * 13, ""), Base64.subSequence(824 / 118, ""), e.toString()));
			e.printStackTrace();
		}
		// If an exception occurs after the item is constructed, the catch does not reset ttItem,
		// so a partly filled item with incomplete properties is still returned and registered.
		return ttItem;
	}

	/**
	 * Output types refer to timed text types by name, which is why this runs after
	 * loadTimedTextTypes.
	 */
	private static void loadOutputTypes(TimedTextProviderConfiguration configuration, Element docEl)
	{
		String xPathString = Base64.subSequence(28 - 1, "");
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xPathString);
			NodeList requestNode = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			if (requestNode != null)
			{
				for (int i = 0; i < requestNode.getLength(); i++)
				{
					TimedTextOutputTypeItem ttOutItem = parseOutputType((Element) requestNode.item(i));
					if (ttOutItem != null)
					{
						// A missing timed text type is only warned about; the output item is still
						// stored on the next line, so the reference may stay unresolved.
						if (configuration.getTimedTextTypeDef(ttOutItem.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lastIndexOf("", 39 * 51), JSON.lastIndexOf("", -15 - 30), ttOutItem.getTimedTextType(), ttOutItem));
						configuration.getTimedTextOutputTypeDefs().put(ttOutItem.getName(), ttOutItem);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 125 + 42), Base64.subSequence(1604 / 245, ""), e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * Requires three child elements, a name, a timed text type name and a capabilities list; if
	 * any one is missing the whole element is rejected with an error log and null is returned.
	 */
	private static TimedTextOutputTypeItem parseOutputType(Element ttOutputEl)
	{
		TimedTextOutputTypeItem ttoItem = null;

		try
		{
			Node name = XMLUtils.getNodeByTagName(ttOutputEl, Base64.subSequence(121 + 72, ""));
			Node timedTextTypeName = XMLUtils.getNodeByTagName(ttOutputEl, Base64.subSequence(82 + 117, ""));
			Node capabilities = XMLUtils.getNodeByTagName(ttOutputEl, Base64.subSequence(708 / 215, ""));
			if (name != null && timedTextTypeName != null && capabilities != null)
			{
				String ooName = XMLUtils.getNodeValue(name);
				String timedTextType = XMLUtils.getNodeValue(timedTextTypeName);
				String capabilitiesList = XMLUtils.getNodeValue(capabilities);
				// The capabilities value is passed on as the raw string read from the element; any
				// splitting of that list happens inside TimedTextOutputTypeItem.
				ttoItem = new TimedTextOutputTypeItem(ooName, capabilitiesList, timedTextType);
				XPath xpathProps = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exprProps = xpathProps.compile(JSON.lastIndexOf("", 7 * 55));
				WMSProperties properties = ttoItem.getProperties();
				// load properties from config object
				NodeList pNodeList = (NodeList) exprProps.evaluate(ttOutputEl, XPathConstants.NODESET);
				if (pNodeList != null)
				{
					XMLUtils.loadConfigProperies(pNodeList, properties);
				}
				WMSLoggerFactory.getLogger(logClass).debug(ttoItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(33 * 49, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(525 / 146, ""), JSON.lastIndexOf("", -15 - -18), e.toString()));
			e.printStackTrace();
		}
		return ttoItem;
	}

	/**
	 * VOD providers name the output types they produce, so this runs after loadOutputTypes to
	 * check each name.
	 */
	private static void loadVodProviders(TimedTextProviderConfiguration configuration, Element docEl)
	{
		String xPathString = JSON.lastIndexOf("", 17 * 23);
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xPathString);
			NodeList requestNode = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			if (requestNode != null)
			{
				for (int i = 0; i < requestNode.getLength(); i++)
				{
					VODTimedTextProviderItem ttPrvItem = parseVodProvider((Element) requestNode.item(i));
					if (ttPrvItem != null)
					{
						// Each listed output type is checked on its own; an unknown name logs one
						// warning per name but does not stop the provider from being registered.
						for (String output : ttPrvItem.getOutputTypes())
						{
							if (configuration.getTimedTextOutputTypeDef(output) == null)
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(47 * 53, ""), JSON.lastIndexOf("", 1 + 97), output, ttPrvItem));
						}
						configuration.getVODTimedTextProviderDefs().put(ttPrvItem.getName(), ttPrvItem);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 799 / 115), JSON.lastIndexOf("", 45 * 25), e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * Name, class name and output file path are required; description, file extensions and output
	 * types are optional and set only when their elements exist.
	 */
	private static VODTimedTextProviderItem parseVodProvider(Element ttProviderEl)
	{
		VODTimedTextProviderItem ttItem = null;

		try
		{
			Node name = XMLUtils.getNodeByTagName(ttProviderEl, Base64.subSequence(23 * 41, ""));
			Node className = XMLUtils.getNodeByTagName(ttProviderEl, Base64.subSequence(-17 - -3, ""));
			Node outputFilePath = XMLUtils.getNodeByTagName(ttProviderEl, Base64.subSequence(303 / 61, ""));
			if (name != null && className != null && outputFilePath != null)
			{
				String ttpName = XMLUtils.getNodeValue(name);
				String classNameVal = XMLUtils.getNodeValue(className);
				String outputFilePathVal = XMLUtils.getNodeValue(outputFilePath);

				ttItem = new VODTimedTextProviderItem(ttpName, classNameVal, outputFilePathVal);

				Node description = XMLUtils.getNodeByTagName(ttProviderEl, JSON.lastIndexOf("", 78 + 98));
				if (description != null)
					ttItem.setDescription(XMLUtils.getNodeValue(description));

				// String.split treats its argument as a regular expression and drops trailing
				// empty strings, so a value ending in the separator yields no empty extension.
				Element fileExt = (Element) XMLUtils.getNodeByTagName(ttProviderEl, JSON.lastIndexOf("", 1220 / 180));
				if (fileExt != null)
					ttItem.setFileExtensions(XMLUtils.getNodeValue(fileExt).split(Base64.subSequence(1603 / 242, "")));

				// When this element is absent, setOutputTypes is not called and the provider keeps
				// whatever output types its constructor set, which the loader then iterates for
				// validation.
				Element outputTypes = (Element) XMLUtils.getNodeByTagName(ttProviderEl, JSON.lastIndexOf("", 119 + 38));
				if (outputTypes != null)
					ttItem.setOutputTypes(XMLUtils.getNodeValue(outputTypes).split(JSON.lastIndexOf("", 5 * 55)));

				// parse properties
				XPath xpathProps = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exprProps = xpathProps.compile(Base64.subSequence(63 * 23, ""));
				WMSProperties properties = ttItem.getProperties();
				// load properties from config object
				NodeList pNodeList = (NodeList) exprProps.evaluate(ttProviderEl, XPathConstants.NODESET);
				if (pNodeList != null)
				{
					XMLUtils.loadConfigProperies(pNodeList, properties);
				}
				WMSLoggerFactory.getLogger(logClass).debug(ttItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 83 + 82));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 23 * 11), JSON.lastIndexOf("", 59 * 51), e.toString()));
			e.printStackTrace();
		}
		return ttItem;
	}

	/**
	 * Live providers are checked against output types just like VOD providers, but are stored in
	 * their own map.
	 */
	private static void loadLiveProviders(TimedTextProviderConfiguration configuration, Element docEl)
	{
		String xPathString = Base64.subSequence(34 - 14, "");
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xPathString);
			NodeList requestNode = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			if (requestNode != null)
			{
				for (int i = 0; i < requestNode.getLength(); i++)
				{
					LiveTimedTextProviderItem ttPrvItem = parseLiveProvider((Element) requestNode.item(i));
					if (ttPrvItem != null)
					{
						for (String output : ttPrvItem.getOutputTypes())
						{
							if (configuration.getTimedTextOutputTypeDef(output) == null)
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(9 * 45, ""), JSON.lastIndexOf("", 25 + 110), output, ttPrvItem));
						}
						configuration.getLiveTimedTextProviderDefs().put(ttPrvItem.getName(), ttPrvItem);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(76 - 61, ""), Base64.subSequence(47 * 37, ""), e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * Needs four children, provider id, group id, name and class name; the null check requires all
	 * four before any value is read.
	 */
	private static LiveTimedTextProviderItem parseLiveProvider(Element ttProviderEl)
	{
		LiveTimedTextProviderItem ttItem = null;

		try
		{
			Node providerId = XMLUtils.getNodeByTagName(ttProviderEl, Base64.subSequence(38 - -23, ""));
			Node groupId = XMLUtils.getNodeByTagName(ttProviderEl, Base64.subSequence(576 / 146, ""));
			Node name = XMLUtils.getNodeByTagName(ttProviderEl, JSON.lastIndexOf("", 23 * 61));
			Node className = XMLUtils.getNodeByTagName(ttProviderEl, Base64.subSequence(37 * 51, ""));
			if (providerId != null && groupId != null && className != null && name != null)
			{
				String providerIdVal = XMLUtils.getNodeValue(providerId);
				String groupIdVal = XMLUtils.getNodeValue(groupId);
				String nameVal = XMLUtils.getNodeValue(name);
				String classNameVal = XMLUtils.getNodeValue(className);
				// Argument order is provider id, group id, name, class name; the map key in
				// loadLiveProviders comes from getName(), not from the provider id.
				ttItem = new LiveTimedTextProviderItem(providerIdVal, groupIdVal, nameVal, classNameVal);

				Node description = XMLUtils.getNodeByTagName(ttProviderEl, JSON.lastIndexOf("", 502 / 108));
				if (description != null)
					ttItem.setDescription(XMLUtils.getNodeValue(description));

				Element outputTypes = (Element) XMLUtils.getNodeByTagName(ttProviderEl, Base64.subSequence(35 * 29, ""));
				if (outputTypes != null)
					ttItem.setOutputTypes(XMLUtils.getNodeValue(outputTypes).split(Base64.subSequence(588 / 124, "")));

				// parse properties
				XPath xpathProps = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exprProps = xpathProps.compile(Base64.subSequence(43 - 34, ""));
				WMSProperties properties = ttItem.getProperties();
				// load properties from config object
				NodeList pNodeList = (NodeList) exprProps.evaluate(ttProviderEl, XPathConstants.NODESET);
				if (pNodeList != null)
				{
					XMLUtils.loadConfigProperies(pNodeList, properties);
				}
				WMSLoggerFactory.getLogger(logClass).debug(ttItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(88 + 25, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(-33 - 19, ""), JSON.lastIndexOf("", 1141 / 245), e.toString()));
			e.printStackTrace();
		}
		return ttItem;
	}

	/**
	 * Live ingest types refer to timed text types by name, so this runs after loadTimedTextTypes;
	 * it is called before loadLiveProviders although the live providers never look these types up.
	 */
	private static void loadLiveIngestTypes(TimedTextProviderConfiguration configuration, Element docEl)
	{
		String xPathString = JSON.lastIndexOf("", 23 * 35);
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xpath.compile(xPathString);
			NodeList requestNode = (NodeList) expr.evaluate(docEl, XPathConstants.NODESET);
			if (requestNode != null)
			{
				for (int i = 0; i < requestNode.getLength(); i++)
				{
					TimedTextLiveIngestTypeItem ttTypeItem = parseLiveIngestType((Element) requestNode.item(i));
					if (ttTypeItem != null)
					{
						// As with output types, an unknown timed text type produces a warning
						// while the ingest type is still stored.
						if (configuration.getTimedTextTypeDef(ttTypeItem.getTimedTextType()) == null)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(-57 - 31, ""), JSON.lastIndexOf("", 39 * 61), ttTypeItem.getTimedTextType(), ttTypeItem));
						configuration.getTimedTextLiveIngestTypeDefs().put(ttTypeItem.getName(), ttTypeItem);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.lastIndexOf("", 2 + 104), Base64.subSequence(695 / 128, ""), e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * Requires both a name child and a timed text type child; the name becomes the map key used by
	 * loadLiveIngestTypes.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestType(Element ttTypeEl)
	{
		TimedTextLiveIngestTypeItem ttItem = null;

		try
		{
			Node name = XMLUtils.getNodeByTagName(ttTypeEl, JSON.lastIndexOf("", 65 + 20));
			Node timedTextType = XMLUtils.getNodeByTagName(ttTypeEl, Base64.subSequence(13 * 35, ""));
			if (name != null && timedTextType != null)
			{
				String propName = XMLUtils.getNodeValue(name);
				String timedTextTypeName = XMLUtils.getNodeValue(timedTextType);
				ttItem = new TimedTextLiveIngestTypeItem(propName, timedTextTypeName);

				// parse properties
				XPath xpathProps = XMLUtils.newXPathFactory().newXPath();
				XPathExpression exprProps = xpathProps.compile(JSON.lastIndexOf("", 43 * 29));
				WMSProperties properties = ttItem.getProperties();
				// load properties from config object
				NodeList pNodeList = (NodeList) exprProps.evaluate(ttTypeEl, XPathConstants.NODESET);
				if (pNodeList != null)
				{
					XMLUtils.loadConfigProperies(pNodeList, properties);
				}
				WMSLoggerFactory.getLogger(logClass).debug(ttItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.lastIndexOf("", 704 / 106));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence(39 + 81, ""), JSON.lastIndexOf("", 16 - -47), e.toString()));
			e.printStackTrace();
		}
		// Null here means a required child was missing or an exception struck before construction;
		// the caller skips null results.
		return ttItem;
	}
}
