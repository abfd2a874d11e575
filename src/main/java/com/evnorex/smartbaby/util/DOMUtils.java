/*
 * Parses XML text into a DOM Document and looks up direct child elements by name. Null input and
 * parse failures are both reported as WDMMException, each with its own code.
 */
package com.evnorex.smartbaby.util;

import com.evnorex.smartbaby.exception.WDMMException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML(DOM)解析工具类。
 */
public class DOMUtils {

	/**
	 * 把XML字符串解析成Document。
	 *
	 * @throws WDMMException xml为null（NULL_POINT_ERROR）或解析失败（DOM_PARSER_ERROR）
	 */
	public static Document getDocument(String xml) throws WDMMException {
		if (xml == null) {
			throw new WDMMException("xml is null", WDMMException.NULL_POINT_ERROR);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// 解析错误只以异常报出，不打印到stderr
			builder.setErrorHandler(new DefaultHandler());
			// The text goes in as a character stream, so an encoding declaration inside the XML
			// does not change how characters are read.
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Every exception from factory setup or parsing, including configuration errors, is
			// rewrapped with only its message kept.
			throw new WDMMException(e.getMessage(), WDMMException.DOM_PARSER_ERROR);
		}
	}

	/**
	 * 取parent下名为tagName的直接子元素（不含更深层的后代），按文档顺序。
	 *
	 * @return 子元素列表，没有时为空列表
	 */
	public static List<Element> getElementsByTagName(Element parent, String tagName) {
		List<Element> elements = new ArrayList<Element>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Names are compared exactly, and getChildNodes lists only one level, so a matching
			// grandchild or a text node is never returned.
			if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName())) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * 取parent下第一个名为name的直接子元素。
	 *
	 * @return 子元素，没有时为null
	 */
	public static Element getFirstChildByName(Element parent, String name) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Stops at the first match in document order, without building a list.
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				return (Element) node;
			}
		}
		return null;
	}
}
