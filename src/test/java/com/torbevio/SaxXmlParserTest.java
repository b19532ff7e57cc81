/*
 * Feeds KML strings to the parser and checks the markers it builds: one per Placemark in document
 * order, each with name, description, position and the icon of the style it refers to.
 */
package com.torbevio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.torbevio.Other.MarkerData;
import com.torbevio.Other.SaxXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaxXmlParserTest {

	@Test
	public void placemarksBecomeMarkers() {
		// The first placemark refers to its style by id with a leading hash; the second has no
		// styleUrl at all.
		String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Style id=\"red\"><IconStyle><Icon><href>http://127.0.0.1:1/red.png</href></Icon></IconStyle></Style>"
				+ "<Placemark><name>Duomo</name><description>The cathedral</description><styleUrl>#red</styleUrl>"
				+ "<Point><coordinates>9.1916,45.4641,0</coordinates></Point></Placemark>"
				+ "<Placemark><name>Castle</name><description>Sforza</description>"
				+ "<Point><coordinates>9.1794,45.4705,0</coordinates></Point></Placemark>"
				+ "</Document></kml>";
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();

		// The parser takes the whole KML as a string together with a context, here a bare
		// activity.
		MarkerData[] markers = new SaxXmlParser(kml, a).getMarkerData();

		assertEquals(2, markers.length);
		assertEquals("Duomo", markers[0].getNome());
		assertEquals("The cathedral", markers[0].getDescrizione());
		// KML writes longitude first, then latitude, then altitude, so 9.1916,45.4641,0 gives
		// latitude 45.4641 and longitude 9.1916.
		assertEquals(45.4641, markers[0].getLat(), 1e-9);
		assertEquals(9.1916, markers[0].getLng(), 1e-9);
		assertEquals("http://127.0.0.1:1/red.png", markers[0].getIconUrl());
		assertEquals("Castle", markers[1].getNome());
		assertEquals(45.4705, markers[1].getLat(), 1e-9);
	}

	@Test
	public void textInSeveralPiecesIsKeptWhole() {
		// Entity references can make a SAX parser deliver one element's text in several pieces;
		// the name and the href must come out joined, with each entity decoded once.
		String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Style id=\"bar\"><IconStyle><Icon><href>http://127.0.0.1:1/icon?a=1&amp;b=2</href></Icon></IconStyle></Style>"
				+ "<Placemark><name>Bar &amp; Grill</name><styleUrl>#bar</styleUrl>"
				+ "<Point><coordinates>9.1916,45.4641,0</coordinates></Point></Placemark></Document></kml>";
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();

		MarkerData marker = new SaxXmlParser(kml, a).getMarkerData()[0];

		assertEquals("Bar & Grill", marker.getNome());
		assertEquals("http://127.0.0.1:1/icon?a=1&b=2", marker.getIconUrl());
	}
}
