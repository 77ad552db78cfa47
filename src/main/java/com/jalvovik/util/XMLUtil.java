/*
 * Parses reply text into a DOM and reads it in two ways: a depth-first search for the first
 * element with a given name, and the text directly under a node.
 */
package com.jalvovik.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the servers' XML replies.
 */
public class XMLUtil {

	/** Parses the text; null or malformed text throws. */
	public static Document stringToDocument(String xml)
			throws ParserConfigurationException, SAXException, IOException {
		// Uses a fresh default factory on each call, and that factory is not namespace-aware.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	/** First element with this name, depth first from node itself, or null. */
	public static Node findNamedElementNodeR(Node node, String name) {
		// Searches in pre-order: the node itself, then each child's subtree in document order.
		// getNodeName keeps any prefix, so p:item does not match item.
		if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name))
			return node;
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node found = findNamedElementNodeR(children.item(i), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The node's text (and CDATA) children joined. */
	public static String getChildTextNodes(Node node) {
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// CDATA sections are Text too. Text inside child elements is skipped, so
			// <a>x<b>y</b>z</a> gives xz.
			if (children.item(i) instanceof Text)
				sb.append(children.item(i).getNodeValue());
		}
		return sb.toString();
	}
}
