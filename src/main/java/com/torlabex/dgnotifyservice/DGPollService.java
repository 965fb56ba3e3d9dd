package com.torlabex.dgnotifyservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fgl.dsoNotify.DeviceSharedObject;
import com.fgl.fudiDGPoll.utils.Fudi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DGPollService extends IntentService
{
	public static final String TAG = "DGPollService";
    public static final boolean DEBUG_MODE = false; // DEBUG switch
	public static final boolean USE_OPTOUT = true;

    public static final String POLL_URI = "https://notify.example:29445/notification";
    public static final String SERVICE_INTENT_TYPE_CREATE = "createAlarm";
	public static final String SERVICE_INTENT_TYPE_ALARM = "runAlarms";
	public static final String SERVICE_INTENT_TYPE_DELETE = "deleteIntent";
	public static final int POLL_INTERVAL = 3 * 60 * 60 * 1000; // 3 hours

	// VERSION STRING FOR THE WORK WE HAVE DONE:
	public static final String SERVICE_VERSION = "1.3.17";

	// constants for different resource type
	public static final int RESOURCE_CUSTOM_LAYOUT = 0;
	public static final int RESOURCE_SMALL_ICON_DG = 1;
	public static final int RESOURCE_SMALL_ICON_HOW = 2;
	public static final int RESOURCE_SMALL_ICON_DRAGON = 3;
	public static final int RESOURCE_LARGE_ICON_DG = 4;
	public static final int RESOURCE_LARGE_ICON_HOW = 5;
	public static final int RESOURCE_LARGE_ICON_DRAGON = 6;
	public static final int RESOURCE_TITLE = 7;
	public static final int RESOURCE_TEXT = 8;
	public static final int RESOURCE_IMAGE = 9;

	private DGPollServiceDatabaseHelper alarmDatabaseHelper;

	public DGPollService()
	{
		super( "DGPollService" );
	}

	protected void onHandleIntent( Intent intent )
	{
        DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor tmpAlarmCursor = null;
        try
        {
			alarmDatabaseHelper = new DGPollServiceDatabaseHelper(this);

            Log.d(TAG, "onHandleIntent: " + intent.getStringExtra("serviceIntentType") + " :: " + SERVICE_VERSION);

            if (intent.getStringExtra("serviceIntentType").equals(SERVICE_INTENT_TYPE_CREATE)) // our service call
            {
                // record this alarm (so it can be restarted on reboot, we need info for each unique alarm)
                insertAlarm(intent);
                alarmDatabaseHelper.close();        }
            else if (intent.getStringExtra("serviceIntentType").equals(SERVICE_INTENT_TYPE_DELETE)) // in case we want to wipe out the AlarmManager
            {
                Log.d(TAG, "Deleting all alarms...");
                alarmDatabaseHelper.deleteAlarms();
                alarmDatabaseHelper.close();
            }
            else // alarm call
            {
                Log.i(TAG, "Alarm!");

                // list of channels having notifications dispatched
                String tmpChannels = "";
                // list of channels we want to ignore due to optouts or don't exists
                String ignoredChannels = "";

                // the alarm currently being read
                DGPollServiceAlarm tmpAlarm = null;

                // connect to the db and pull out alarms to see what we need to do here
                tmpAlarmCursor = alarmDatabaseHelper.queryAlarms();

                Log.d(TAG, "Total alarms in DB: " + tmpAlarmCursor.getCount());
                if (tmpAlarmCursor.getCount() > 0 )
                {
					DeviceSharedObject dso = null;

					 // loop through all the alarms we have setup
                    while (tmpAlarmCursor.moveToNext())
                    {
                        tmpAlarm = tmpAlarmCursor.getAlarm();
                        if (tmpAlarm != null)
                        {
							Log.d(TAG, "Alarm: " + tmpAlarm.getFudiId() + " :: " + tmpAlarm.getChannel() + " :: " + tmpAlarm.getMobileContext());

							// only null the first time
							if(dso == null)
							{
								dso = DeviceSharedObject.getFromServer(tmpAlarm.getFudiId(),
										getApplication().getPackageName(), tmpAlarm.getMobileContext());
							}

							if(!dso.fromServer)
							{
								Log.e(TAG, "Failed to obtain DSO from server");

								tmpAlarmCursor.close();
								alarmDatabaseHelper.close();
								DeviceSharedObject.trackEvent(4,
										new String[]{tmpAlarm.getFudiId(), tmpAlarm.getMobileContext(),
												"In alarm loop", "Failed to obtain DSO from server", "0"});
								return;
							}

							// check to see if we have a rule for this alarm
							// if none exists, we havn't set it ON locally yet
							if(!USE_OPTOUT || dso.data.containsKey("notify" + tmpAlarm.getChannel()))
							{
								if(USE_OPTOUT)
								{
									String optinValue = dso.data.get("notify" + tmpAlarm.getChannel());
									Log.d(TAG, "Rule is: " + "notify" + tmpAlarm.getChannel() + " = " + optinValue);
									if(optinValue.equalsIgnoreCase("false"))
									{
										ignoredChannels = ignoredChannels + tmpAlarm.getChannel() + ",";
										Log.d(TAG, "We are specifically not allowed to dispatch notifications to channel " + tmpAlarm.getChannel());
										continue;
									}
								}

                                tmpChannels = tmpChannels + tmpAlarm.getChannel() + ",";

							}
							else
							{
								ignoredChannels = ignoredChannels + tmpAlarm.getChannel() + ",";
								Log.d(TAG, "Client has not registered for notifications from " + tmpAlarm.getChannel());
							}
                        }
                    }

					// check validity of tmpChannels
					if(tmpChannels.length() == 0)
					{
						// error out
						DeviceSharedObject.trackEvent(5,
								new String[]{tmpAlarm.getFudiId(), tmpAlarm.getMobileContext(),
								"", ignoredChannels, "optout"});
						Log.d(TAG, "We have no valid channels to check");
						tmpAlarmCursor.close();
						alarmDatabaseHelper.close();
						return;
					}

					// strip last comma
					tmpAlarm.setChannel(tmpChannels.substring(0, tmpChannels.length() - 1));

					Log.d(TAG, "Concatenated Channels: " + tmpAlarm.getChannel());
					DeviceSharedObject.trackEvent(5,
							new String[]{tmpAlarm.getFudiId(), tmpAlarm.getMobileContext(),
									tmpAlarm.getChannel(), ignoredChannels, "optin"});

                    // execute a poll request
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(POLL_URI + "?p=" + tmpAlarm.getChannel()  + "&c=" + tmpAlarm.getMobileContext() + "&d=" + tmpAlarm.getFudiId() + "&v=" + SERVICE_VERSION );

                    try
                    {
                        HttpResponse response = httpclient.execute(httpget);

                        // parse result
                        InputStream instream = response.getEntity().getContent();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
                        StringBuilder builder = new StringBuilder();
                        String line;
                        boolean noNotification = false;

                        while ((line = reader.readLine()) != null)
                        {
                            if(line.equals("false"))
                            {
                                noNotification = true;
                            }
                            builder.append(line + "\n");
                        }

                        // free resources
                        instream.close();
                        String result = builder.toString();

                        Log.d(TAG, "Result: " + result);


                        // send notification if returned valid content
                        if(!noNotification)
                        {
                            // track
                            DeviceSharedObject.trackEvent(7, new String[]{tmpAlarm.getFudiId(), tmpAlarm.getMobileContext()});
                            Log.d(TAG, "Devliery received!");

                            // package content into a notificaiton
                            DGNotificationBuilder.buildDGNotification(result, this, tmpAlarm, intent);
                        }
                    }
                    catch (Exception e)
                    {
                        // track
						DeviceSharedObject.trackEvent(4,
								new String[]{tmpAlarm.getFudiId(), tmpAlarm.getMobileContext(),
										"Attempting to hit the server for new notifications", e.getMessage(), "2"});

                        Log.e(TAG, "Failed to fetch data from server: " + e.getMessage());

                        // free resources
                        tmpAlarmCursor.close();
						alarmDatabaseHelper.close();
                        return;
                    }
                    finally
                    {
                        httpclient.getConnectionManager().shutdown();
                    }
                }

                // free resources
                tmpAlarmCursor.close();
				alarmDatabaseHelper.close();
            }
        }
        catch(Exception e)
        {
            if (tmpAlarmCursor != null)
            {
                tmpAlarmCursor.close();
            }
            alarmDatabaseHelper.close();
            DeviceSharedObject.trackEvent(4,
					new String[]{Fudi.get(this), "", "General error while firing Intent", e.getMessage(), "902"});
            Log.e(TAG, "General Intent Error: " + e.getMessage());
        }
	}

	protected void insertAlarm( Intent intent )
    {
        // create alarm to track
        DGPollServiceAlarm tmpAlarm = new DGPollServiceAlarm();
        tmpAlarm.setChannel( intent.getStringExtra("channel") );
        tmpAlarm.setFudiId( intent.getStringExtra("fudiID") );
        tmpAlarm.setMobileContext( intent.getStringExtra("contextString") );
        Log.d(TAG, "insertAlarm: " + tmpAlarm.getFudiId() + " :: " + tmpAlarm.getChannel() + " :: " + tmpAlarm.getMobileContext());

        // see if we already have one setup for this app_id
        DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor tmpAlarmCursor = alarmDatabaseHelper.querySpecificAlarm( tmpAlarm );
        
        // insert a new one
        if( tmpAlarmCursor.getCount() == 0 )
        {
        	alarmDatabaseHelper.insertAlarm( tmpAlarm );
        	Log.d(TAG, "Inserted new Alarm into DB");
        }
        
        tmpAlarmCursor.close();
    }

	protected static void insertResources( int resourceArray[], DGPollServiceDatabaseHelper helper )
    {
        Log.d(TAG, "Inserting resources: " + resourceArray.length);
        
		for( int i = 0; i < resourceArray.length; ++i )
        {        
			helper.insertResource( i,  resourceArray[i] );
        }
    }

	public static void checkPollService( Context context, String channel, String contextString, int resourceArray[] )
    {
        DGPollServiceDatabaseHelper tmpDatabaseHelper = new DGPollServiceDatabaseHelper( context );

    	// look to see if any resources have been entered in
        DGPollServiceDatabaseHelper.DGPollServiceResourceCursor tmpResourceCursorRaw = tmpDatabaseHelper.queryResources();
		String fudiIDString = Fudi.get(context);

		Log.d(TAG, "checkPollService - fudiID: " + fudiIDString + " :: " + channel + " :: " + contextString);

		// always refresh the alarm service
		// build intent
		Intent alarmCreationIntent = new Intent( context, DGPollService.class );
		alarmCreationIntent.putExtra( "fudiID", fudiIDString );
		alarmCreationIntent.putExtra( "contextString", contextString );
		alarmCreationIntent.putExtra( "channel", channel );
		alarmCreationIntent.putExtra( "serviceIntentType", SERVICE_INTENT_TYPE_CREATE);
		// fire off the service, we need this to always run, even if we setup the alarm
		context.startService( alarmCreationIntent );


		// setup our repeat alarm neccessary to pull down pending notifications
		Intent targetIntent;
		targetIntent = new Intent( context, DGPollService.class );
		targetIntent.putExtra( "serviceIntentType", SERVICE_INTENT_TYPE_ALARM );
		targetIntent.putExtra( "resourceArray", resourceArray );

		PendingIntent sender = PendingIntent.getService(context, 0, targetIntent, PendingIntent.FLAG_NO_CREATE);
        if( sender == null )
        {
			DeviceSharedObject.trackEvent(3, new String[]{fudiIDString, contextString, "new"});
        	Log.d(TAG, "ALARM SET");

			Log.d(TAG, "Total resources in DB: " + tmpResourceCursorRaw.getCount());
			if( tmpResourceCursorRaw.getCount() == 0 )
			{
				insertResources(resourceArray, tmpDatabaseHelper);
			}

        	sender = PendingIntent.getService(context, 0, targetIntent, 0);
       
        	// get the system clock and start the watcher to run every POLL_INTERVAL
        	AlarmManager tmpAlarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        	tmpAlarmManager.setRepeating( AlarmManager.RTC, System.currentTimeMillis(), POLL_INTERVAL, sender );
        }
        else
        {
			DeviceSharedObject.trackEvent(3, new String[]{fudiIDString, contextString, "already set"});
            Log.d(TAG, "Alarm already set, do nothing");
        }

        tmpResourceCursorRaw.close();
		tmpDatabaseHelper.close();
    }

	public static void onBootCompleted(Context context, Intent intent)
    {
        Log.d(TAG, "onBootCompleted - Fire up the AlarmManager");
        try
        {
            // hit the dbhelper to loop over entries and fire the alarm for each one, passing it the correct data
            DGPollServiceDatabaseHelper tmpDatabaseHelper = new DGPollServiceDatabaseHelper( context );

            // grab an alarm's info to use on reboot
            DGPollServiceAlarm tmpAlarm = null;
            DGPollServiceDatabaseHelper.DGPollServiceAlarmCursor tmpAlarmCursor = tmpDatabaseHelper.queryAlarms();

            Log.d(TAG, "Total alarms in DB: " + tmpAlarmCursor.getCount());
            if (tmpAlarmCursor.getCount() > 0)
            {
                // we just fetch from the first item here
                tmpAlarmCursor.moveToNext();
                // grab this alarm
                tmpAlarm = tmpAlarmCursor.getAlarm();
                if (tmpAlarm == null)
                {
                    // failed read from db, return
                    Log.d(TAG, "No alarms found, can't restart");
                    tmpAlarmCursor.close();
                    tmpDatabaseHelper.close();
                    return;
                }

                DeviceSharedObject.trackEvent(1,
                        new String[]{tmpAlarm.getFudiId(), tmpAlarm.getMobileContext()});
                Log.d(TAG, "Tracked this reboot");
            }

        	// pull a list of custom resources that should be autoloaded
	    	DGPollServiceDatabaseHelper.DGPollServiceResourceCursor tmpResourceCursorRaw = tmpDatabaseHelper.queryResources();
            Log.d(TAG, "Found resources: " + tmpResourceCursorRaw.getCount());
	    	int tmpResourceArray[] = new int[tmpResourceCursorRaw.getCount()];
	    	
	    	if( tmpResourceCursorRaw.getCount() > 0 )
	    	{
	    		DGPollServiceResource tmpResource = null;

		    	// loop through all the stored resources
	            while (tmpResourceCursorRaw.moveToNext())
	            {
	            	tmpResource = tmpResourceCursorRaw.getResource();
	                if (tmpResource != null)
	                {
	                	tmpResourceArray[ tmpResource.getId() ] = tmpResource.getValue();
	                    Log.d(TAG, "After boot, resource[" + tmpResource.getId() + "] = " + tmpResource.getValue());
	                }
	            }
	    	}

	    	// setup our repeat alarm neccessary to pull down pending notifications
	        Intent targetIntent = new Intent( context, DGPollService.class );
	        targetIntent.putExtra( "serviceIntentType", SERVICE_INTENT_TYPE_ALARM );
	        targetIntent.putExtra( "resourceArray", tmpResourceArray );

	        PendingIntent sender = PendingIntent.getService(context, 0, targetIntent, PendingIntent.FLAG_NO_CREATE);
	        if( sender == null )
	        {
	        	Log.d(TAG, "ALARM SET");

	        	sender = PendingIntent.getService(context, 0, targetIntent, 0);
	        
	        	// get the system clock and start the watcher to run every POLL_INTERVAL
	        	AlarmManager tmpAlarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
	        	tmpAlarmManager.setRepeating( AlarmManager.RTC, System.currentTimeMillis(), POLL_INTERVAL, sender );

                if (tmpAlarm != null)
                {
                    DeviceSharedObject.trackEvent(3, new String[] { tmpAlarm.getFudiId(), tmpAlarm.getMobileContext(), "new" });
                }
	        }
	        else
	        {
                if (tmpAlarm != null)
                {
                    DeviceSharedObject.trackEvent(3, new String[]{ tmpAlarm.getFudiId(), tmpAlarm.getMobileContext(), "already set" });
                }
	            Log.d(TAG, "Alarm already set, do nothing");
	        }

            tmpAlarmCursor.close();
            tmpResourceCursorRaw.close();
            tmpDatabaseHelper.close();
        }
        catch(Exception e)
        {
            // track any error, warning we may not have registered yet
            DeviceSharedObject.trackEvent(4,
                    new String[]{Fudi.get(context), "", "Attempting to handle a reboot", e.getMessage(), "901"});
            Log.e(TAG, "Reboot Error: " + e.getMessage());
        }
    }

	public static void clearAllAlarms(Context context)
    {
        Log.d(TAG, "clearAllAlarms");

        // build the intent to call
        Intent alarmDeletionIntent = new Intent( context, DGPollService.class );
        alarmDeletionIntent.putExtra( "serviceIntentType", SERVICE_INTENT_TYPE_DELETE );
        // fire off the service, we need this to always run, even if we setup the alarm
        context.startService( alarmDeletionIntent );


        // also relay that we want to kill the alarms as well
        PendingIntent waitAlarm = PendingIntent.getService(context, 0, alarmDeletionIntent, PendingIntent.FLAG_NO_CREATE);
        // tell the AlarmManager to kill this, and drop it so a later check sets it again
        if( waitAlarm != null )
        {
            AlarmManager manager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
            manager.cancel(waitAlarm);
            waitAlarm.cancel();
        }
    }

	public static void checkPollServiceNative(Context context, String channel, String contextString, int resourceArray[] )
    {
        DGPollServiceDatabaseHelper tmpDatabaseHelper = new DGPollServiceDatabaseHelper( context );

    	// look to see if any resources have been entered in
        DGPollServiceDatabaseHelper.DGPollServiceResourceCursor tmpResourceCursorRaw = tmpDatabaseHelper.queryResources();
		String fudiIDString = Fudi.get(context);


		Log.d(TAG, "checkPollServiceNative - fudiID: " + fudiIDString +
				" :: " + channel + " :: " + contextString + " :: " + SERVICE_VERSION + " :: " + POLL_INTERVAL);

		// always refresh the alarm service
		// build intent
		Intent alarmCreationIntent = new Intent( context, DGPollService.class );
		alarmCreationIntent.putExtra( "fudiID", fudiIDString );
		alarmCreationIntent.putExtra( "contextString", contextString );
		alarmCreationIntent.putExtra( "channel", channel );
		alarmCreationIntent.putExtra( "serviceIntentType", SERVICE_INTENT_TYPE_CREATE );
		// fire off the service, we need this to always run, even if we setup the alarm
		context.startService( alarmCreationIntent );


		// setup our repeat alarm neccessary to pull down pending notifications
		Intent targetIntent;
		targetIntent = new Intent( context, DGPollService.class );
		targetIntent.putExtra( "serviceIntentType", SERVICE_INTENT_TYPE_ALARM );
		targetIntent.putExtra( "resourceArray", resourceArray );

		PendingIntent sender = PendingIntent.getService(context, 0, targetIntent, PendingIntent.FLAG_NO_CREATE);
        if( sender == null )
        {
			DeviceSharedObject.trackEvent(3, new String[]{fudiIDString, contextString, "new"});
        	Log.d(TAG, "ALARM SET");

			Log.d(TAG, "Total resources in DB: " + tmpResourceCursorRaw.getCount());
			if( tmpResourceCursorRaw.getCount() == 0 )
			{
				insertResources(resourceArray, tmpDatabaseHelper);
			}

        	sender = PendingIntent.getService(context, 0, targetIntent, 0);
       
        	// get the system clock and start the watcher to run every POLL_INTERVAL
        	AlarmManager tmpAlarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        	tmpAlarmManager.setRepeating( AlarmManager.RTC, System.currentTimeMillis(), POLL_INTERVAL, sender );
        }
        else
        {
			DeviceSharedObject.trackEvent(3, new String[]{fudiIDString, contextString, "already set"});
            Log.d(TAG, "Alarm already set, do nothing");
        }

        tmpResourceCursorRaw.close();
		tmpDatabaseHelper.close();
    }
}
