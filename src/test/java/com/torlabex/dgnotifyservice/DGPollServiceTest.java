/*
 * Robolectric tests that drive DGPollService end to end. Robolectric does not run started services
 * or fire alarms by itself. So each test takes the started intent, or the intent saved in the
 * scheduled alarm, and runs it synchronously through buildIntentService. Results are read from the
 * shadow AlarmManager and NotificationManager and from the database through
 * DGPollServiceDatabaseHelper. Tests that poll first start a local NotifyServer. They give it the
 * device's per-channel opt-in values and queued messages, and afterwards check which channel lists
 * it was asked for.
 */
package com.torlabex.dgnotifyservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fgl.fudiDGPoll.utils.Fudi;

import java.util.Arrays;
import java.util.List;

import notify.NotifyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class DGPollServiceTest
{
	// the game's resource array, indexed by DGPollService.RESOURCE_*
	static final int[] RESOURCES = {
			android.R.layout.two_line_list_item,
			android.R.drawable.star_on, android.R.drawable.ic_dialog_info, android.R.drawable.ic_dialog_alert,
			android.R.drawable.star_big_on, android.R.drawable.ic_menu_info_details, android.R.drawable.ic_menu_help,
			android.R.id.text1, android.R.id.text2, android.R.id.icon };

	private Application app;
	private AlarmManager alarmManager;
	private NotificationManager notificationManager;
	/**
	 * Stays null in tests that never poll, hence the null check in tearDown.
	 */
	private NotifyServer server;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) app.getSystemService( Context.ALARM_SERVICE );
		notificationManager = (NotificationManager) app.getSystemService( Context.NOTIFICATION_SERVICE );
	}

	@After
	public void tearDown()
	{
		if( server != null )
		{
			server.stop();
		}
	}

	private void startServer() throws Exception
	{
		server = new NotifyServer();
		// The server binds a fixed port, so tearDown must stop it before the next test starts
		// another one.
		server.start();
	}

	// the game registers a channel; the service handles the started createAlarm intent
	private void register( String channel )
	{
		DGPollService.checkPollService( app, channel, "ctx", RESOURCES );
		// checkPollService only starts the service. getNextStartedService removes that started
		// intent from the queue, so each register call consumes exactly one intent.
		handle( shadowOf( app ).getNextStartedService() );
	}

	private void handle( Intent intent )
	{
		// create followed by handleIntent runs onHandleIntent on the test thread, so its effects
		// are visible as soon as this returns.
		Robolectric.buildIntentService( DGPollService.class, intent ).create().handleIntent();
	}

	// AlarmManager fires the repeating alarm
	private void fireAlarm()
	{
		// Peeking leaves the alarm scheduled, so a test can fire it several times.
		handle( shadowOf( shadowOf( alarmManager ).peekNextScheduledAlarm().operation ).getSavedIntent() );
	}

	private List<Notification> notifications()
	{
		return shadowOf( notificationManager ).getAllNotifications();
	}

	private int storedAlarms()
	{
		// Opens a fresh helper and closes it, so each count sees what the service has written by
		// then.
		DGPollServiceDatabaseHelper helper = new DGPollServiceDatabaseHelper( app );
		int count = helper.queryAlarms().getCount();
		helper.close();
		return count;
	}

	private void assertPollAlarm( int[] resources )
	{
		List<ScheduledAlarm> alarms = shadowOf( alarmManager ).getScheduledAlarms();
		// Exactly one alarm must exist, even after several registrations. It must repeat at
		// POLL_INTERVAL and carry the alarm type and the full resource array.
		assertEquals( 1, alarms.size() );
		assertEquals( DGPollService.POLL_INTERVAL, alarms.get( 0 ).interval );
		Intent intent = shadowOf( alarms.get( 0 ).operation ).getSavedIntent();
		assertEquals( DGPollService.SERVICE_INTENT_TYPE_ALARM, intent.getStringExtra( "serviceIntentType" ) );
		assertArrayEquals( resources, intent.getIntArrayExtra( "resourceArray" ) );
	}

	@Test
	public void registerStoresTheAlarmAndArmsThePoll()
	{
		register( "DG" );

		DGPollServiceDatabaseHelper helper = new DGPollServiceDatabaseHelper( app );
		DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor alarms = helper.queryAlarms();
		assertEquals( 1, alarms.getCount() );
		// The cursor starts before the first row, so getAlarm gives null until moveToNext.
		assertNull( alarms.getAlarm() );
		alarms.moveToNext();
		DGPollServiceAlarm alarm = alarms.getAlarm();
		assertEquals( Fudi.get( app ), alarm.getFudiId() );
		assertEquals( "DG", alarm.getChannel() );
		assertEquals( "ctx", alarm.getMobileContext() );
		assertEquals( RESOURCES.length, helper.queryResources().getCount() );
		helper.close();
		assertPollAlarm( RESOURCES );

		// the same channel again: no second alarm stored, none armed
		register( "DG" );
		// Still one row, and assertPollAlarm still finds exactly one alarm.
		assertEquals( 1, storedAlarms() );
		assertPollAlarm( RESOURCES );

		// the native call registers another channel the same way
		DGPollService.checkPollServiceNative( app, "HOW", "ctx", RESOURCES );
		handle( shadowOf( app ).getNextStartedService() );
		assertEquals( 2, storedAlarms() );
		assertPollAlarm( RESOURCES );
	}

	@Test
	public void pollPostsTheNotificationOfTheChannel() throws Exception
	{
		startServer();
		// Opt-in uses the device's "notify" + channel values, which the service reads from the
		// server.
		server.setValue( Fudi.get( app ), "notifyDG", "true" );
		server.setValue( Fudi.get( app ), "notifyHOW", "true" );
		server.queue( "DG", "Daily bonus", "Come back for your coins" );
		register( "DG" );
		register( "HOW" );

		fireAlarm();

		// One request carries both channels, joined by commas in registration order. The server
		// answers with the oldest message of the first channel that has one: here, DG's.
		assertEquals( Arrays.asList( "DG,HOW" ), server.asked );
		assertEquals( 1, notifications().size() );
		Notification notification = notifications().get( 0 );
		assertEquals( RESOURCES[ DGPollService.RESOURCE_SMALL_ICON_DG ], notification.icon );
		View content = notification.contentView.apply( app, null );
		assertEquals( "Daily bonus", ( (TextView) content.findViewById( android.R.id.text1 ) ).getText().toString() );
		assertEquals( "Come back for your coins", ( (TextView) content.findViewById( android.R.id.text2 ) ).getText().toString() );

		// a message of another channel takes that channel's icon
		server.queue( "HOW", "New level", "Try it" );
		// DG's queue is now empty, so the server answers with HOW's message. It replaces the
		// earlier notification under the same id.
		fireAlarm();
		assertEquals( RESOURCES[ DGPollService.RESOURCE_SMALL_ICON_HOW ], notifications().get( 0 ).icon );
	}

	@Test
	public void optedOutChannelsAreNotAsked() throws Exception
	{
		startServer();
		server.setValue( Fudi.get( app ), "notifyDG", "true" );
		// HOW is opted out with "false", and DRAGON has no key at all. The test expects neither
		// one to be asked for.
		server.setValue( Fudi.get( app ), "notifyHOW", "false" );
		server.queue( "HOW", "Opted out", "Not for you" );
		server.queue( "DRAGON", "No key", "Not for you" );
		register( "HOW" );
		register( "DRAGON" );

		// no allowed channel: no request
		fireAlarm();
		// With no channel left to ask, the test expects no request to be sent at all.
		assertTrue( server.asked.isEmpty() );

		// only the allowed channel is asked, and its answer of false posts nothing
		register( "DG" );
		// The server's DG queue is empty, so it answers "false". The test expects that answer to
		// post nothing.
		fireAlarm();
		assertEquals( Arrays.asList( "DG" ), server.asked );
		assertTrue( notifications().isEmpty() );
	}

	@Test
	public void withoutTheServerNothingIsPosted()
	{
		// No server is running, so the poll's connection fails. The test expects no notification
		// and no exception out of the handler.
		register( "DG" );
		fireAlarm();
		assertTrue( notifications().isEmpty() );
	}

	@Test
	public void clearAllAlarmsDeletesAndCancels()
	{
		// nothing armed yet: nothing to cancel
		DGPollService.clearAllAlarms( app );
		handle( shadowOf( app ).getNextStartedService() );
		register( "DG" );

		DGPollService.clearAllAlarms( app );
		handle( shadowOf( app ).getNextStartedService() );

		assertEquals( 0, storedAlarms() );
		// Both the stored rows and the scheduled alarm are gone.
		assertTrue( shadowOf( alarmManager ).getScheduledAlarms().isEmpty() );

		// a later registration arms the poll again
		register( "DG" );
		assertPollAlarm( RESOURCES );
	}

	@Test
	public void bootCompletedRearmsThePoll()
	{
		// what a registration left in the database before the reboot
		DGPollServiceDatabaseHelper helper = new DGPollServiceDatabaseHelper( app );
		DGPollServiceAlarm alarm = new DGPollServiceAlarm();
		alarm.setFudiId( Fudi.get( app ) );
		alarm.setChannel( "DG" );
		alarm.setMobileContext( "ctx" );
		helper.insertAlarm( alarm );
		DGPollService.insertResources( RESOURCES, helper );
		helper.close();

		app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
		// sendBroadcast only queues delivery. Idling the main looper runs DGBootReceiver, which
		// hands the broadcast to onBootCompleted.
		shadowOf( Looper.getMainLooper() ).idle();

		// The alarm must come back with the resource array rebuilt from the database.
		assertPollAlarm( RESOURCES );
	}
}
