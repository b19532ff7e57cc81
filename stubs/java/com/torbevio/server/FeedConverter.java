/*
 * Part of the stand-in for the app builder's server: the feed converter behind /feed/convert.
 * Turns an RSS 2.0 document into the app's feed JSON: {"infos":{...},"items":[...]},
 * each item shaped like a category (nome, descrizione, img, url, date, coords, option).
 */
package com.torbevio.server;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class FeedConverter {

	private static final String MEDIA = "http://search.yahoo.com/mrss/";
	private static final String GEORSS = "http://www.georss.org/georss";

	/** The feed JSON of an RSS document; filter (may be null) keeps the items holding each of its non-empty values. */
	static JSONObject convert(byte[] xml, JSONObject filter) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));

		JSONArray items = new JSONArray();
		boolean allGeo = true;
		String channelTitle = "";

		NodeList channels = doc.getElementsByTagNameNS("*", "channel");
		if (channels.getLength() > 0)
			channelTitle = childText((Element) channels.item(0), null, "title");

		NodeList nodes = doc.getElementsByTagNameNS("*", "item");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			String title = childText(e, null, "title");
			String html = childText(e, null, "description");
			String text = plainText(html);

			if (!matches(filter, title + " " + text))
				continue;

			JSONObject item = new JSONObject();
			item.put("nome", title);
			item.put("descrizione", text);

			String img = "";
			String url = "";
			Element enclosure = child(e, null, "enclosure");
			if (enclosure != null) {
				url = enclosure.getAttribute("url");
				String type = enclosure.getAttribute("type");
				if (type.length() == 0 || type.startsWith("image/"))
					img = url;
			}
			if (img.length() == 0) {
				Element media = child(e, MEDIA, "thumbnail");
				if (media == null)
					media = child(e, MEDIA, "content");
				if (media != null)
					img = media.getAttribute("url");
			}
			if (url.length() == 0)
				url = childText(e, null, "link");
			item.put("img", img);
			item.put("url", url);
			item.put("date", childText(e, null, "pubDate"));

			String point = childText(e, GEORSS, "point").trim();
			String[] latLong = point.split("\\s+");
			if (latLong.length == 2) {
				item.put("coords", new JSONObject()
						.put("lat", Double.parseDouble(latLong[0]))
						.put("long", Double.parseDouble(latLong[1])));
			}
			else {
				allGeo = false;
			}

			item.put("option", new JSONObject()
					.put("type", "text")
					.put("txt", java.util.Base64.getEncoder().encodeToString(html.getBytes("UTF-8"))));
			items.put(item);
		}

		JSONObject infos = new JSONObject();
		infos.put("title", channelTitle);
		if (allGeo && items.length() > 0)
			infos.put("order", "geo");
		return new JSONObject().put("infos", infos).put("items", items);
	}

	private static boolean matches(JSONObject filter, String text) {
		if (filter == null)
			return true;
		String lower = text.toLowerCase(Locale.ROOT);
		Iterator<String> keys = filter.keys();
		while (keys.hasNext()) {
			String value = filter.optString(keys.next(), "").trim();
			if (value.length() > 0 && !lower.contains(value.toLowerCase(Locale.ROOT)))
				return false;
		}
		return true;
	}

	/** The first child element of e named name (namespace ns; null for none). */
	private static Element child(Element e, String ns, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
			String uri = n.getNamespaceURI();
			if (local.equals(name) && (ns == null ? uri == null : ns.equals(uri)))
				return (Element) n;
		}
		return null;
	}

	private static String childText(Element e, String ns, String name) {
		Element c = child(e, ns, name);
		return c == null ? "" : c.getTextContent().trim();
	}

	/** Html as plain text: tags dropped, the common entities read, spaces collapsed. */
	static String plainText(String html) {
		String s = html.replaceAll("(?s)<[^>]*>", " ");
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		return s.replaceAll("\\s+", " ").trim();
	}
}
