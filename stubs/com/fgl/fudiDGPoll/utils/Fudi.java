/*
 * Stand-in for the device-id library, which can't be had here: the device's id is a
 * random UUID made on the first call and kept in SharedPreferences.
 */
package com.fgl.fudiDGPoll.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Fudi
{
	private static final String PREFS = "fudi";
	private static final String KEY_ID = "fudiId";

	public static String get( Context context )
	{
		SharedPreferences prefs = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
		String id = prefs.getString( KEY_ID, null );
		if( id == null )
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString( KEY_ID, id ).commit();
		}
		return id;
	}
}
