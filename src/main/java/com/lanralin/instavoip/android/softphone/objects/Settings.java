/*
 * Holds the app-wide settings, which PersistenceManager saves as a single Gson JSON value because
 * the annotation disallows multiple instances.
 */
package com.lanralin.instavoip.android.softphone.objects;

import java.util.ArrayList;

@Persistable(allowMultiple = false, prefixString ="voip.settings")
public class Settings {

	private String stunServer;
	/**
	 * Both codec lists start empty, so their getters return a list rather than null unless a
	 * setter passes null.
	 */
	private ArrayList<String> dataCodecs = new ArrayList<String>();
	private ArrayList<String> wifiCodecs = new ArrayList<String>();
	private boolean enableLogging = false;
	
	public Settings()
	{
		super();
	}

	/**
	 * The lists are assigned by reference, so the copy and s share the same codec lists, and a
	 * change to one shows in the other.
	 */
	public Settings(Settings s)
	{
		super();
		this.stunServer = s.stunServer;
		this.dataCodecs = s.dataCodecs;
		this.wifiCodecs = s.wifiCodecs;
		this.enableLogging = s.enableLogging;
	}

	public String getStunServer()
	{
		// No null fallback here, unlike AccountSettings, so this stays null until set.
		return stunServer;
	}

	public void setStunServer(String stunServer)
	{
		this.stunServer = stunServer;
	}

	public ArrayList<String> getDataCodecs() {
		return dataCodecs;
	}

	public void setDataCodecs(ArrayList<String> dataCodecs) {
		this.dataCodecs = dataCodecs;
	}

	public ArrayList<String> getWifiCodecs() {
		return wifiCodecs;
	}

	public void setWifiCodecs(ArrayList<String> wifiCodecs) {
		this.wifiCodecs = wifiCodecs;
	}

	public boolean isEnableLogging()
	{
		return enableLogging;
	}

	public void setEnableLogging(boolean enableLogging)
	{
		this.enableLogging = enableLogging;
	}

}
