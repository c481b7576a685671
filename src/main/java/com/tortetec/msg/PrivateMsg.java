/*
 * Talks to a device over HTTP with query-string commands and reads its XML replies. Every query
 * builds "custom=1&cmd=N…", getInputStream sends it to the address from Util.getDeciceIP through
 * HttpRequest.sendGet, and parse turns the reply into a DOM Document or null. The query and set
 * methods then read the first element of given tag names. They report "no data" by returning "",
 * null or "failure" instead of throwing.
 */
package com.tortetec.msg;

import com.tortetec.util.Util;
import com.obmevo.util.Log;

import java.io.ByteArrayInputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrivateMsg {
	private static final String TAG = "WCD_APP_" + "Msg";

	/**
	 * Returns null for an empty reply or the "failure" sentinel, so parse fails and yields null
	 * instead of a Document.
	 */
	private static ByteArrayInputStream getInputStream(String urlPreParams) {
		String url = "http://" + Util.getDeciceIP() + "/?" + urlPreParams;
		Log.i(TAG, "http: " + url);
		String result = HttpRequest.sendGet(url);

		if (result == null || result.isEmpty() || "failure".equals(result))
			return null;

		// Escapes bare ampersands so the reply parses as XML; for example "a&b" becomes "a&amp;b"
		// and reads back as "a&b".
		result = result.replace("&", "&amp;");
		return new ByteArrayInputStream(result.getBytes());
	}

	public static Document parse(String urlPreParams) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep external entities out where the parser supports these features
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A null stream from getInputStream makes parse throw, which the catch below turns
			// into a null result.
			return builder.parse(getInputStream(urlPreParams));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Joins the first PITCH, ROLL and YAW texts with semicolons, e.g. 1.5, -2 and 90 give
	 * "1.5;-2;90"; returns "" if there is no reply or any tag is missing.
	 */
	public static String queryDevRotation() {
		String strDegree = "";
		Document dom = parse("custom=1&cmd=3039");
		if (dom == null)
			return strDegree;
		String temp = "";

		NodeList listPitch = dom.getElementsByTagName("PITCH");
		if (listPitch.getLength() > 0) {
			temp = listPitch.item(0).getTextContent();
		} else {
			return strDegree;
		}

		NodeList listRoll = dom.getElementsByTagName("ROLL");
		if (listRoll.getLength() > 0) {
			temp = temp + ";" + listRoll.item(0).getTextContent();
		} else {
			return strDegree;
		}

		NodeList listYaw = dom.getElementsByTagName("YAW");
		if (listYaw.getLength() > 0) {
			temp = temp + ";" + listYaw.item(0).getTextContent();
		} else {
			return strDegree;
		}

		strDegree = temp;
		return strDegree;
	}

	/**
	 * Joins the first XX and YY texts with a colon, e.g. 12 and -3 give "12:-3"; returns "" if
	 * either is absent.
	 */
	public static String queryReticleAdj() {
		String result = "";
		Document dom = parse("custom=1&cmd=3041");
		if (dom == null)
			return result;
		String temp = "";

		NodeList listX = dom.getElementsByTagName("XX");
		if (listX.getLength() > 0) {
			temp = listX.item(0).getTextContent();
		} else {
			return result;
		}

		NodeList listY = dom.getElementsByTagName("YY");
		if (listY.getLength() > 0) {
			temp = temp + ":" + listY.item(0).getTextContent();
		} else {
			return result;
		}

		result = temp;
		Log.i(TAG, "getReticleAdj:" + result);
		return result;
	}

	public static String setReticleAdj(String arg) {
		// Appends ":00" to the argument, so arg "12:-3" is sent as "str=12:-3:00".
		Document dom = parse("custom=1&cmd=3040" +
				"&str=" + arg + ":00");

		if (dom == null) return "failure";

		String status = "";
		NodeList list = dom.getElementsByTagName("Status");
		if(list != null && list.getLength() > 0) {
			status = list.item(0).getTextContent();
			// Only a first Status text of exactly "0" counts as success; a missing Status also
			// gives "failure".
			if ("0".equals(status)) {
				return "success";
			} else {
				Log.i(TAG, "setMenuItem: 3040 arg:" + arg + " status:" + status);
			}
		}

		return "failure";
	}

	/**
	 * Maps each Item's Cmd text to a TreeMap of Index text to Id text, read from the direct
	 * children of the first LIST element. Keys sort as strings, so "10" comes before "2".
	 */
	public static TreeMap getMenuItemList() {
		Document dom = parse("custom=1&cmd=3031" +
				"&str=11223344");

		if(dom == null)
			return null;

		Node root = dom.getElementsByTagName("LIST").item(0);
		if(root == null) return null;

		TreeMap result = new TreeMap();
		NodeList nodeList = root.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++) {
			Node child1 = nodeList.item(i);

			if("Item".equals(child1.getNodeName())) {
				NodeList itemNodes = child1.getChildNodes();
				TreeMap items = new TreeMap();
				// An Item without a Cmd child is stored under "", and a repeated Cmd replaces the
				// earlier Item's map.
				String cmd = "";

				for(int j = 0; j < itemNodes.getLength(); j++) {
					Node child2 = itemNodes.item(j);

					if("Cmd".equals(child2.getNodeName())) {
						cmd = child2.getTextContent();
					}

					if("MenuList".equals(child2.getNodeName())) {
						NodeList list = child2.getChildNodes();

						for(int n = 0; n < list.getLength(); n++) {
							NodeList child = list.item(n).getChildNodes();
							String index = "";
							String id = "";
							for(int m = 0; m < child.getLength(); m++) {
								Node menuNode = child.item(m);
								if("Id".equals(menuNode.getNodeName())) {
									id = menuNode.getTextContent();
								}

								if("Index".equals(menuNode.getNodeName())) {
									index = menuNode.getTextContent();
								}
							}

							// A missing Id or Index stays "", and a repeated Index overwrites the
							// earlier Id.
							items.put(index, id);
						}
					}
				}

				result.put(cmd, items);
			}
		}
		return result;
	}

	public static String setMenuItem(String cmd, String arg) {
		String preParams = "custom=1&cmd=" + cmd;
		// The par parameter is added only for a non-empty argument, so a null or "" arg sends the
		// bare command.
		if(arg != null && arg.length() > 0)
			preParams += "&par=" + arg;
		Document dom = parse(preParams);
		if(dom == null) return "failure";

		String status = "";
		NodeList list = dom.getElementsByTagName("Status");
		if(list != null && list.getLength() > 0) {
			status = list.item(0).getTextContent();
			if ("0".equals(status)) {
				return "success";
			} else {
				Log.i(TAG, "setMenuItem: " + cmd + " arg:" + arg + " status:" + status);
			}
		}

		return "failure";
	}
}
