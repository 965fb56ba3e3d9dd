/*
 * Turns one poll answer into a posted notification. The answer's JSON gives a channel, title and
 * text. The channel picks the small and large icons out of the resource array carried by the
 * triggering intent. A custom layout from that same array shows the title, the text and the large
 * icon. Tapping the notification opens the app's launcher activity. Every notification is posted
 * under one fixed id, so a newer one replaces the one already shown.
 */
package com.torlabex.dgnotifyservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONException;
import org.json.JSONObject;

public class DGNotificationBuilder
{
	/**
	 * Constant id: the second notify call replaces the first. The test relies on this when it
	 * reads the HOW icon from notification 0 after a second poll.
	 */
	public static final int NOTIFICATION_ID = 1;

	// result is the poll's answer: {"channel": ..., "title": ..., "text": ...}
	public static void buildDGNotification( String result, Context context, DGPollServiceAlarm alarm, Intent intent ) throws JSONException
	{
		// Input that is not a JSON object, or that lacks any of the three keys, throws
		// JSONException here before anything is posted. The exception goes back to the caller.
		JSONObject content = new JSONObject( result );
		String channel = content.getString( "channel" );
		String title = content.getString( "title" );
		String text = content.getString( "text" );

		// the game's resources, indexed by the RESOURCE_* constants
		int resourceArray[] = intent.getIntArrayExtra( "resourceArray" );

		// The DG icons are the default: any channel other than exactly "HOW" or "DRAGON" keeps
		// them. The comparison is case sensitive, so "how" gets the DG icons.
		int smallIcon = resourceArray[ DGPollService.RESOURCE_SMALL_ICON_DG ];
		int largeIcon = resourceArray[ DGPollService.RESOURCE_LARGE_ICON_DG ];
		if( channel.equals( "HOW" ) )
		{
			smallIcon = resourceArray[ DGPollService.RESOURCE_SMALL_ICON_HOW ];
			largeIcon = resourceArray[ DGPollService.RESOURCE_LARGE_ICON_HOW ];
		}
		else if( channel.equals( "DRAGON" ) )
		{
			smallIcon = resourceArray[ DGPollService.RESOURCE_SMALL_ICON_DRAGON ];
			largeIcon = resourceArray[ DGPollService.RESOURCE_LARGE_ICON_DRAGON ];
		}

		// The layout and the view ids inside it all come from the array, so index order must match
		// the RESOURCE_* constants. The view shows the large icon, and the small icon goes to
		// setSmallIcon.
		RemoteViews contentView = new RemoteViews( context.getPackageName(), resourceArray[ DGPollService.RESOURCE_CUSTOM_LAYOUT ] );
		contentView.setTextViewText( resourceArray[ DGPollService.RESOURCE_TITLE ], title );
		contentView.setTextViewText( resourceArray[ DGPollService.RESOURCE_TEXT ], text );
		contentView.setImageViewResource( resourceArray[ DGPollService.RESOURCE_IMAGE ], largeIcon );

		// open the game when tapped
		Intent launchIntent = new Intent( Intent.ACTION_MAIN );
		launchIntent.addCategory( Intent.CATEGORY_LAUNCHER );
		// Limiting the launcher intent to this package means only this app's own launcher activity
		// can resolve it.
		launchIntent.setPackage( context.getPackageName() );
		PendingIntent contentIntent = PendingIntent.getActivity( context, 0, launchIntent, 0 );

		// setAutoCancel removes the notification once it is tapped.
		Notification notification = new Notification.Builder( context )
				.setContent( contentView )
				.setSmallIcon( smallIcon )
				.setContentTitle( title )
				.setContentText( text )
				.setContentIntent( contentIntent )
				.setAutoCancel( true )
				.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
		notificationManager.notify( NOTIFICATION_ID, notification );
	}
}
