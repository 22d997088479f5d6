/*
 * Reads values from the application's manifest metadata, fetching the metadata bundle afresh
 * through ContextHolder's application context on every getter call. getEncodedString reverses
 * encodeString: Base64 decode, then XOR with JET_SALT. A single shared instance is created lazily
 * by getInstance, and its field initialiser reads ContextHolder, so ContextHolder must hold an
 * application context before the first call.
 */
package com.melsavel.jet.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

public class ManifestManager {

	public static ManifestManager m_Instance = null;
	private static boolean ENABLE_DEBUG = true;

	private static final String JET_SALT = "YOUR_JET_SALT";
    private Context m_Context = ContextHolder.getInstance().GetApplicationContext();
    
	
	public static ManifestManager getInstance(){
		if ( m_Instance == null )
		   m_Instance = new ManifestManager(); 
		 return m_Instance;
	}
	
	/**
	 * Returns null when the package lookup throws, and also when the app declares no metadata,
	 * since metaData is then null.
	 */
	public Bundle getMetaData() {
	    Bundle aBundle = null;
		Log.d("Jet", "getMetaData()");
		try {
		     PackageManager mgr=ContextHolder.getInstance().GetApplicationContext().getPackageManager();
		     String packageName = ContextHolder.getInstance().GetApplicationContext().getPackageName();
		     Log.d("Jet", "getMetaData() packageName '"+packageName+"' ");
		     ApplicationInfo app=mgr.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		     aBundle = app.metaData;
		} catch (Exception e) {
		     Log.d("Jet", "getMetaData() FAILED");
		     aBundle = null;
		}	    
	    return aBundle;
	}
	
	public boolean containsKey(String key) {
		Bundle b = getMetaData();
		return b.containsKey(key);
	}
	
	public int getInt(String key) {
		Bundle b = getMetaData();
		if ( ENABLE_DEBUG ) Log.d("Jet", "getIntManifestValue '"+key+"' value '"+b.getInt(key)+"'");
		return b.getInt(key);
	}
	
	public boolean getBoolean(String key) {
		Bundle b = getMetaData();
		if ( ENABLE_DEBUG ) Log.d("Jet", "getIntManifestValue '"+key+"' value '"+b.getBoolean(key)+"'");
		return b.getBoolean(key);
	}
	
	public String getString(String key) {
		Bundle b = getMetaData();
		if ( ENABLE_DEBUG ) Log.d("Jet", "getStringManifestValue '"+key+"' value '"+b.getString(key)+"'");
		return b.getString(key);
	}
	
	/**
	 * Expects a metadata string produced by encodeString with JET_SALT as its key.
	 */
	public String getEncodedString(String key) {
		Bundle b = getMetaData();
		String value = decodeString(b.getString(key),JET_SALT );
		if ( ENABLE_DEBUG ) Log.d("Jet", "getEncodedString '"+key+"' value '"+value+"'");
		return value;
	}
	
	
	/**
	 * XOR is its own inverse, so decodeString(encodeString(s, k), k) gives s back when both sides
	 * use the same default charset.
	 */
	public static String decodeString(String base64String, String salt)
	{
	    byte[] bytes = Base64.decode(base64String, Base64.DEFAULT);
	    String s = new String(xorWithKey(bytes, salt.getBytes()));
	    return s; 
	}
	
	public static String encodeString(String asciiString, String key)
	{
	    byte[] bytes = xorWithKey(asciiString.getBytes(), key.getBytes());
	    return Base64.encodeToString(bytes, Base64.DEFAULT);
	}


	/**
	 * Key bytes repeat cyclically: for a 5-byte input and a 3-byte key, the key indices run 0, 1,
	 * 2, 0, 1.
	 */
	private static byte[] xorWithKey(byte[] a, byte[] key)
	{
	    byte[] out = new byte[a.length];

	    for (int i = 0; i < a.length; i++) {
	        out[i] = (byte) (a[i] ^ key[i%key.length]);
	    }
	    return out;
	}

}
