package com.jalvovik.parser;

import com.jalvovik.interfaces.CallBackXML;
import com.jalvovik.messages.AstroBean;
import com.jalvovik.util.LogSnap;
import com.jalvovik.util.XMLUtil;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AstroParser {

	final AstroBean bean = new AstroBean();
	private String responseXML;
	private CallBackXML callbackXML;

	/**
	 * The callback is invoked before the constructor returns, so it must be ready before this
	 * object is created.
	 */
	public AstroParser(String response, CallBackXML callbackXML) {
		responseXML = response;
		this.callbackXML = callbackXML;
		parseXML();
	}

	private void parseXML() {
		try {
			Node ENode = XMLUtil.findNamedElementNodeR(XMLUtil.stringToDocument(responseXML), "I");
			NodeList nodelist =ENode.getChildNodes();

			LogSnap.i("NodeList Properties ", Integer.toString(nodelist.getLength()));

			for (int j = 0; j < nodelist.getLength(); j++) {
				Node property = nodelist.item(j);
				String name = property.getNodeName();
				LogSnap.i("Node Name ", name);

				// Names are matched without regard to case, so t and T both count. Only the first
				// child node's value is used. An empty element such as <T/> has no children, so
				// the field keeps its empty default.
				if (name.equalsIgnoreCase("T")) {
					if (property.hasChildNodes()) {
						bean.setT(property.getFirstChild().getNodeValue());
					}
				} else if (name.equalsIgnoreCase("P1")) {
					if (property.hasChildNodes()) {
						bean.setP1(property.getFirstChild().getNodeValue());
					}
				} else if (name.equalsIgnoreCase("P2")) {
					if (property.hasChildNodes()) {
						bean.setP2(property.getFirstChild().getNodeValue());
					}
				} else if (name.equalsIgnoreCase("C")) {
					if (property.hasChildNodes()) {
						bean.setC(property.getFirstChild().getNodeValue());
					}
				}

			}
			Vector<Object> v = new Vector<Object>();
			v.addElement(bean);

			callbackXML.setXMLResponse(v);

		} catch (Exception e) {
			callbackXML.setXMLResponseError(e, "Error to Document");
		}
	}

}
