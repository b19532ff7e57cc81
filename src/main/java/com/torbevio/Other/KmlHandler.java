/*
 * Builds a list of map markers from KML through SAX callbacks. startElement and endElement set one
 * flag per element of interest, and characters appends text to whichever of those elements is
 * open. A Placemark start creates a MarkerData, which collects the name, description, coordinates
 * and icon and is added to the list at the Placemark end. Style elements fill a map from style id
 * to icon href, and a Placemark's styleUrl is looked up in that map. Each startDocument begins a
 * fresh list and map.
 */
package com.torbevio.Other;

import android.app.Activity;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlHandler extends DefaultHandler {
	
	private static final String LOG_TAG = "Kml Handler";
	
	private List<MarkerData> markerData; 
	private MarkerData currentMarkerData;

	/**
	 * Maps a style id to its icon URL, filled from the href text inside Style/Icon.
	 */
	private HashMap<String, String> icons;
	
	private boolean kml_tag = false,
    				placemark_tag = false,
    				name_tag = false,
    				description_tag = false,
    				styleurl_tag = false,
    				coordinates_tag = false,
    				style_tag = false,
    				icon_tag = false,
    				href_tag = false;
	
	private Activity activity;
	
	/**
	 * Holds the id attribute of the latest Style start tag; it is the key under which that style's
	 * href text is stored.
	 */
	private String styleId;
	private String descrizione;
	private String nome, styleUrl, href;
	
	public KmlHandler(Activity activity){
		this.activity = activity;
	}
	
	@Override
	public void startDocument() throws SAXException {
		markerData = new ArrayList<MarkerData>();
		icons = new HashMap<String, String>();
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		
		if(localName.equalsIgnoreCase("kml")){
			kml_tag = true;
		} else if(localName.equalsIgnoreCase("Placemark")){
			placemark_tag = true;
			currentMarkerData = new MarkerData(activity);
			
		} else if(localName.equalsIgnoreCase("name")){
			name_tag = true;
			// Text fields are reset at the start tag and then appended to, because SAX may split
			// one element's text over several characters calls.
			nome = "";
			
		} else if(localName.equalsIgnoreCase("description")){
			description_tag = true;
			descrizione = "";
			
		} else if(localName.equalsIgnoreCase("styleUrl")){
			styleurl_tag = true;
			styleUrl = "";
			
		} else if(localName.equalsIgnoreCase("coordinates")){
			coordinates_tag = true;
			
		} else if(localName.equalsIgnoreCase("Style")){
			style_tag = true;
			styleId = atts.getValue("id");
			
		} else if(localName.equalsIgnoreCase("Icon")){
			icon_tag = true;
			
		} else if(localName.equalsIgnoreCase("href")){
			href_tag = true;
			href = "";
			
		}
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if(localName.equalsIgnoreCase("kml")){
			kml_tag = false;
			
		} else if(localName.equalsIgnoreCase("Placemark")){
			placemark_tag = false;
			markerData.add(currentMarkerData);
			
		} else if(localName.equalsIgnoreCase("name")){
			name_tag = false;
			
		} else if(localName.equalsIgnoreCase("description")){
			description_tag = false;
			
		} else if(localName.equalsIgnoreCase("styleUrl")){
			styleurl_tag = false;
			styleId = "";
			
		} else if(localName.equalsIgnoreCase("coordinates")){
			coordinates_tag = false;
			
		} else if(localName.equalsIgnoreCase("Style")){
			style_tag = false;
			
		} else if(localName.equalsIgnoreCase("Icon")){
			icon_tag = false;
			
		} else if(localName.equalsIgnoreCase("href")){
			href_tag = false;
			
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		String data = new String(ch, start, length);
		
		// Text outside a kml root element is never recorded.
		if(kml_tag){
			
			if(placemark_tag){
				
				if(name_tag){
					nome = nome + data;
					currentMarkerData.setNome(nome);
					
				}
				if(description_tag){
					descrizione = descrizione + data;
					currentMarkerData.setDescrizione(descrizione);
					
				}
				if(styleurl_tag){
					
					styleUrl = styleUrl + data;
					// A styleUrl of "#pin" becomes the key "pin". Only hrefs already read by this
					// point resolve, so a Style must come before the Placemarks that use it.
					String id = styleUrl.trim().replaceFirst("^#", "");
					String url = icons.get(id);
					
					if(url != null && !TextUtils.isEmpty(url)){
						currentMarkerData.setIconFromUrl(url);
					}
					
				}
				if(coordinates_tag){
					// KML coordinates are "longitude,latitude[,altitude]", so "12.5,41.9,0" sets
					// latitude 41.9 and longitude 12.5. Text without a comma is ignored.
					String[] splittedData = data.split(",");
					
					if(splittedData.length >1){
						currentMarkerData.setLatLng( Double.parseDouble(splittedData[1]),
												 Double.parseDouble(splittedData[0]) );
					}
					
				}
				
			}
			
			if(style_tag){
				if(icon_tag){
					if(href_tag){
						href = href + data;
						icons.put(styleId, href);
						
					}
					
				}
				
			}
		}
			
	}

	/**
	 * Returns an array of the markers whose Placemark has ended so far; it is empty if none has.
	 */
	public MarkerData[] getMarkerData(){
		return markerData.toArray(new MarkerData[0]);
	}

}
