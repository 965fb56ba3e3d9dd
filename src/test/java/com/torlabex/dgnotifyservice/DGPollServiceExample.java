/*
 * Runs one full round of the poll service under Robolectric and prints what the user would see. It
 * starts the local notification server, opts this device into the DG channel and queues one
 * message. It then registers the channel, runs the started service intent and fires the scheduled
 * alarm by hand. Finally it prints the title and text of each posted notification's custom view.
 */
package com.torlabex.dgnotifyservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fgl.fudiDGPoll.utils.Fudi;

import notify.NotifyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Plays the game and Android's part: registers the DG channel, fires the poll alarm and
// prints the notification that was posted. Run with: mvn -B test -Dtest=DGPollServiceExample
@RunWith(RobolectricTestRunner.class)
public class DGPollServiceExample
{
	@Test
	public void run() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		NotifyServer server = new NotifyServer();
		server.start();
		try
		{
			// The device's "notifyDG" value set to "true" opts it into DG polling. The tests show
			// that an opted-out channel is never asked for.
			server.setValue( Fudi.get( app ), "notifyDG", "true" );
			server.queue( "DG", "Your dragon hatched", "Come and give it a name" );

			// the game registers its channel with its layout, icons and views
			DGPollService.checkPollService( app, "DG", "example", new int[]{
					android.R.layout.two_line_list_item,
					android.R.drawable.star_on, android.R.drawable.ic_dialog_info, android.R.drawable.ic_dialog_alert,
					android.R.drawable.star_big_on, android.R.drawable.ic_menu_info_details, android.R.drawable.ic_menu_help,
					android.R.id.text1, android.R.id.text2, android.R.id.icon } );

			// Android starts the service, then the alarm fires
			Robolectric.buildIntentService( DGPollService.class, shadowOf( app ).getNextStartedService() ).create().handleIntent();
			AlarmManager alarmManager = (AlarmManager) app.getSystemService( Context.ALARM_SERVICE );
			// Robolectric never fires alarms, so the intent saved in the alarm's PendingIntent is
			// taken out and handled directly.
			Intent alarmIntent = shadowOf( shadowOf( alarmManager ).peekNextScheduledAlarm().operation ).getSavedIntent();
			Robolectric.buildIntentService( DGPollService.class, alarmIntent ).create().handleIntent();

			NotificationManager notificationManager = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
			for( Notification notification : shadowOf( notificationManager ).getAllNotifications() )
			{
				// apply inflates the RemoteViews into real views. text1 and text2 are the title
				// and text ids passed in the resource array above.
				View content = notification.contentView.apply( app, null );
				System.out.println( "Notification: " + ( (TextView) content.findViewById( android.R.id.text1 ) ).getText()
						+ " | " + ( (TextView) content.findViewById( android.R.id.text2 ) ).getText() );
			}
		}
		finally
		{
			// Stopping in finally frees the fixed server port even when the run fails.
			server.stop();
		}
	}
}
