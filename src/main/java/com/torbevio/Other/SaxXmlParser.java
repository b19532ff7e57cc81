/*
 * Parses a KML string in its constructor with a namespace-aware SAX reader, sends the events to a
 * KmlHandler, and exposes the markers it built. Any exception during setup or parsing is logged
 * and swallowed. If the handler was already attached, callers still get the placemarks completed
 * before the failure.
 */
package com.torbevio.Other;

import android.app.Activity;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SaxXmlParser {
	
	private KmlHandler handler;
	
	private static final String LOG_TAG = "SaxXmlParser"; 
	
	public SaxXmlParser(String xmlToParse, Activity activity) {
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// KmlHandler matches elements on localName, which the reader fills in only when it is
			// namespace-aware.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			// External entities are never resolved
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			handler = new KmlHandler(activity);
		     
			xr.setContentHandler(handler);
			
			InputSource is = new InputSource(new StringReader(xmlToParse));
			
		    xr.parse(is);
		    
		} catch (Exception e) {
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}

	}
	
	public MarkerData[] getMarkerData(){
		return handler.getMarkerData();
	}
	
}
