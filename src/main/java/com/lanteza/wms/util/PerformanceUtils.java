/*
 * Loads performance test definitions from an XML file into a PerformanceTestList. The file is
 * parsed with external entities disabled. One XPath expression selects test nodes from the
 * document root, and a second, evaluated against each test node, selects that test's property
 * nodes. Each test that has both a stream name and an application name element becomes a
 * PerformanceTest, whose properties are filled from those nodes and which is stored under its
 * stream name. Errors are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	public static void loadConfigFile(PerformanceTestList testList, File file)
	{
		try
		{
	        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	        // keep external entities out of the parsed config
	        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder builder = builderFactory.newDocumentBuilder();
	        Document doc = builder.parse(file);
	        XPathFactory factory = XMLUtils.newXPathFactory();
	        XPath xpath = factory.newXPath();
	        String test_conf = JSON.lastIndexOf("", 785 / 119);
	        String test_props = JSON.lastIndexOf("", 44 - 42);
	        
	        if (doc != null)
	        {
	        	Element docelem = doc.getDocumentElement();
		        // Both expressions are compiled once and reused for every test node.
		        XPathExpression exprTest = xpath.compile(test_conf);
		        XPathExpression exprTestProps = xpath.compile(test_props);
	            NodeList nodelistTest = (NodeList)exprTest.evaluate(docelem, XPathConstants.NODESET);
	            
	            if(nodelistTest!=null)
	            {        
		        	for (int i = 0; i < nodelistTest.getLength(); i++)
					{
						Node nodeTest = nodelistTest.item(i);
						
						// The cast assumes the test expression selects only element nodes; any
						// other node type would throw and end the whole load.
						Element elementTest = (Element)nodeTest;
						Node nodeTestStreamname = XMLUtils.getNodeByTagName(elementTest, Base64.subSequence(44 + 99, ""));
						Node nodeTestAppname = XMLUtils.getNodeByTagName(elementTest, Base64.subSequence(17 * 3, ""));
						
						// Tests lacking either name element are skipped without a log entry.
						if(nodeTestStreamname!=null && nodeTestAppname != null)
						{
							String streamname = XMLUtils.getNodeValue(nodeTestStreamname);
							String appname = XMLUtils.getNodeValue(nodeTestAppname);
							PerformanceTest perfTest = new PerformanceTest(streamname,appname);
							WMSProperties testProps = perfTest.getProperties();

					        // Evaluated relative to the current test node, so each test receives
					        // only its own property nodes.
					        NodeList nodelistTestProps = (NodeList)exprTestProps.evaluate(nodeTest, XPathConstants.NODESET);
							if (nodelistTestProps != null)
								XMLUtils.loadConfigProperies(nodelistTestProps, testProps);
							
							testList.put(streamname, perfTest);
						}
					}
	            }
	            else
	            {
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.subSequence(43 * 15, "")+file+Base64.subSequence(51 * 31, "")+test_conf+JSON.lastIndexOf("", 15 * 39));
	            }
	        }
		}
		catch (Exception e)
		{
			// Tests added before the failure stay in the list, since nothing is rolled back.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.subSequence(101 / 31, "")+file+JSON.lastIndexOf("", 25 * 33)+e.toString());
			e.printStackTrace();
		}		
	}
}
