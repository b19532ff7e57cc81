/*
 * Holds one map marker: position, name, description and an icon bitmap that Volley fetches
 * asynchronously from iconUrl. Setting the URL, either through the full constructor or through
 * setIconFromUrl, sends the request. Its listener stores the bitmap through setIcon(Bitmap), so
 * getIcon returns null until the download finishes.
 */
package com.torbevio.Other;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.torbevio.AppsBuilderApplication;

public class MarkerData {
	
	private double lat, lng;
	private String nome, descrizione, iconUrl;
	private Bitmap icon;
	private Activity activity;
	private AppsBuilderApplication app;
	

	public MarkerData(Activity activity){
		this.activity = activity;
		this.lat = 0;
		this.lng = 0;
		this.nome = null;
		this.descrizione = null;
		this.iconUrl = null;
		this.icon = null;
		
		// The application context must be an AppsBuilderApplication, otherwise this cast throws
		// ClassCastException.
		this.app = (AppsBuilderApplication) activity.getApplicationContext();
	}
	
	public MarkerData(Activity activity, float lat, float lng, String nome, String descrizione, String iconUrl){
		this.lat = lat;
		this.lng = lng;
		this.nome = nome;
		this.descrizione = descrizione;
		this.iconUrl = iconUrl;
		this.activity = activity;
		app = (AppsBuilderApplication) activity.getApplicationContext();
		
		setIcon();
		
	}
	
	public void setLatLng(double lat, double lng){
		this.lat = lat;
		this.lng = lng;
	}
	
	public void setNome(String nome){
		this.nome = nome;
	}
	
	public void setDescrizione(String descrizione){
		this.descrizione = descrizione;
	}
	
	public void setIconFromUrl(String iconUrl){
		this.iconUrl = iconUrl;
		setIcon();
	}
	
	public void setIcon(Bitmap icon){
		this.icon = icon;
	}
	
	/**
	 * A max width and height of 0 keep the bitmap at its decoded size. With no error listener, a
	 * failed download leaves icon null.
	 */
	private void setIcon(){
		
		ImageRequest imageRequest = new ImageRequest(iconUrl,  new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				setIcon(response);
			}
		}, 0, 0, null, null);
		
		// The request is handed, together with the activity, to
		// AppsBuilderApplication.addImageRequest.
		AppsBuilderApplication.addImageRequest(activity, imageRequest);
		
	}
	
	public double getLat(){
		return lat;
	}
	
	public double getLng(){
		return lng;
	}
	
	public String getNome(){
		return nome;
	}
	
	public String getDescrizione(){
		return descrizione;
	}
	
	public String getIconUrl(){
		return iconUrl;
	}
	
	public Bitmap getIcon(){
		return icon;
	}

	@Override
	public String toString() {
		
		String s = "MarkerData: ";
		
		s += "lat: " + lat + " " +
				  "lng: " + lng + " " +
				  "nome: " + nome + "\n" +
				  "descrizione: " + descrizione + " " +
				  "iconUrl: " + iconUrl;
		return  s;
	}

	
}
