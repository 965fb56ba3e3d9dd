/*
 * Stand-in for the device-shared-object library, which can't be had here.
 * getFromServer reads the device's object from the stand-in notification server
 * (stubs/notify/NotifyServer.java); trackEvent stands in for its analytics: it logs
 * the event and sends nothing.
 */
package com.fgl.dsoNotify;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DeviceSharedObject
{
	public static final String TAG = "DeviceSharedObject";
	public static final String DSO_URI = "https://notify.example:29445/dso";

	public boolean fromServer = false;
	public Map<String, String> data = new HashMap<String, String>();

	public static DeviceSharedObject getFromServer( String fudiId, String appId, String mobileContext )
	{
		DeviceSharedObject dso = new DeviceSharedObject();
		try
		{
			URL url = new URL( DSO_URI + "?d=" + encode( fudiId ) + "&a=" + encode( appId ) + "&c=" + encode( mobileContext ) );
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try( InputStream in = connection.getInputStream() )
			{
				JSONObject object = new JSONObject( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
				for( Iterator<String> keys = object.keys(); keys.hasNext(); )
				{
					String key = keys.next();
					dso.data.put( key, object.getString( key ) );
				}
			}
			dso.fromServer = true;
		}
		catch( Exception e )
		{
			Log.e( TAG, "Failed to read DSO: " + e );
		}
		return dso;
	}

	public static void trackEvent( int event, String[] values )
	{
		Log.i( TAG, "trackEvent " + event + ": " + Arrays.toString( values ) );
	}

	private static String encode( String value )
	{
		return URLEncoder.encode( String.valueOf( value ), StandardCharsets.UTF_8 );
	}
}
