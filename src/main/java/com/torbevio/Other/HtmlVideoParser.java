/*
 * Extracts a title and the video source URLs from an HTML fragment, parsing it once in the
 * constructor with an XML pull parser, so the markup must be well-formed XML. On a parse error the
 * stack trace is printed, and the URLs and title found before the error are kept. The getters only
 * read what the parse collected.
 */
package com.torbevio.Other;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlVideoParser {

	private boolean video;
	private ArrayList<String> videoUrls;
	private String htmlToParse, videoTitle;
	private final String LOG_TAG = "HtmlVideoParser";
	

	public HtmlVideoParser(String html) {
		htmlToParse = html;
		video = false;
		videoUrls = new ArrayList<String>();

		parse();
	}

	public String getVideoTitle() {
		return videoTitle;
	}

	public String[] getVideoUrls() {
		return ordina();
	}

	/**
	 * Puts the last .mp4 URL in slot 0, the last .3gp URL in slot 1 and each other URL from slot 2
	 * onward, leaving unfilled slots null. For example, ["a.webm", "b.mp4"] gives [b.mp4, null,
	 * a.webm, null].
	 */
	private String[] ordina() {
		String ordinati[];
		int cont = 2;

		if (videoUrls.size() > 0) {
			ordinati = new String[videoUrls.size() + 2];
		} else {
			ordinati = new String[2];
		}

		for (String s : videoUrls) {
			if (s.endsWith(".mp4")) {
				ordinati[0] = s;
			} else if (s.endsWith(".3gp")) {
				ordinati[1] = s;
			} else {
				ordinati[cont] = s;
				cont++;
			}
		}

		return ordinati;
	}

	private boolean parse() {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xpp;

			xpp = factory.newPullParser();

			xpp.setInput(new StringReader(htmlToParse));

			int eventType = xpp.getEventType();

			String tag;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				if (eventType == XmlPullParser.START_TAG) {

					tag = xpp.getName();

					// Only source tags between a video start tag and its end tag add URLs.
					if (tag.equals("video")) {
						video = true;
					} else if (tag.equals("source")) {
						if (video == true) {
							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								if (xpp.getAttributeName(i).equals("src")) {
									videoUrls.add(xpp.getAttributeValue(i));
								}
							}
						}
					} else if (tag.equals("h3")) {
						// Each h3 overwrites the title, so the last h3 in the document wins.
						videoTitle = xpp.nextText();
					}

				} else if (eventType == XmlPullParser.END_TAG) {

					if (xpp.getName().equals("video")) {
						video = false;
					}

				}

				eventType = xpp.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return true;
	}

}
