/*
 * Keeps the poll service's state in one SQLite file with two tables. The alarm table has one row
 * per channel registration. The resource table stores the game's resource array as pairs of array
 * index and resource id, so the array can be rebuilt later, for example after a reboot. Query
 * methods wrap their cursors, and the wrappers turn the current row back into an object. Callers
 * move those cursors themselves and must close them.
 */
package com.torlabex.dgnotifyservice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DGPollServiceDatabaseHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "dgpollservice.sqlite";
	private static final int VERSION = 1;

	private static final String TABLE_ALARM = "alarm";
	private static final String COLUMN_ALARM_FUDI_ID = "fudi_id";
	private static final String COLUMN_ALARM_CHANNEL = "channel";
	private static final String COLUMN_ALARM_MOBILE_CONTEXT = "mobile_context";

	private static final String TABLE_RESOURCE = "resource";
	private static final String COLUMN_RESOURCE_ID = "resource_id";
	private static final String COLUMN_RESOURCE_VALUE = "value";

	public DGPollServiceDatabaseHelper( Context context )
	{
		super( context, DB_NAME, null, VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db )
	{
		// The autoincrement _id gives insertion order, which the "_id asc" queries rely on.
		// Nothing here stops two rows for one channel: querySpecificAlarm lets a caller look for
		// an existing row first.
		db.execSQL( "create table " + TABLE_ALARM + " (_id integer primary key autoincrement, "
				+ COLUMN_ALARM_FUDI_ID + " text, " + COLUMN_ALARM_CHANNEL + " text, " + COLUMN_ALARM_MOBILE_CONTEXT + " text)" );
		// resource_id holds the array index and value holds the resource id stored at that index.
		// Reading them back in _id order restores the insertion sequence.
		db.execSQL( "create table " + TABLE_RESOURCE + " (_id integer primary key autoincrement, "
				+ COLUMN_RESOURCE_ID + " integer, " + COLUMN_RESOURCE_VALUE + " integer)" );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
	}

	public long insertAlarm( DGPollServiceAlarm alarm )
	{
		ContentValues cv = new ContentValues();
		cv.put( COLUMN_ALARM_FUDI_ID, alarm.getFudiId() );
		cv.put( COLUMN_ALARM_CHANNEL, alarm.getChannel() );
		cv.put( COLUMN_ALARM_MOBILE_CONTEXT, alarm.getMobileContext() );
		// Null getters are stored as SQL NULL. SQLiteDatabase.insert returns the new row id, or -1
		// when the insert fails.
		return getWritableDatabase().insert( TABLE_ALARM, null, cv );
	}

	// the stored alarms of this alarm's channel
	public DGPollServiceAlarmCursor querySpecificAlarm( DGPollServiceAlarm alarm )
	{
		// Matches on channel alone. The same channel under another device id or context still
		// counts as a match.
		return new DGPollServiceAlarmCursor( getReadableDatabase().query( TABLE_ALARM, null,
				COLUMN_ALARM_CHANNEL + " = ?", new String[]{ alarm.getChannel() }, null, null, null ) );
	}

	public DGPollServiceAlarmCursor queryAlarms()
	{
		// Passing null columns selects every column, which is why the cursors below look columns
		// up by name.
		return new DGPollServiceAlarmCursor( getReadableDatabase().query( TABLE_ALARM, null, null, null, null, null, "_id asc" ) );
	}

	public void deleteAlarms()
	{
		// Removes every alarm row but leaves the resource rows in place.
		getWritableDatabase().delete( TABLE_ALARM, null, null );
	}

	public long insertResource( int id, int value )
	{
		ContentValues cv = new ContentValues();
		cv.put( COLUMN_RESOURCE_ID, id );
		cv.put( COLUMN_RESOURCE_VALUE, value );
		return getWritableDatabase().insert( TABLE_RESOURCE, null, cv );
	}

	public DGPollServiceResourceCursor queryResources()
	{
		// Each insertResource call adds a row, so inserting the same array twice returns every
		// pair twice.
		return new DGPollServiceResourceCursor( getReadableDatabase().query( TABLE_RESOURCE, null, null, null, null, null, "_id asc" ) );
	}

	public static class DGPollServiceAlarmCursor extends CursorWrapper
	{
		public DGPollServiceAlarmCursor( Cursor c )
		{
			super( c );
		}

		// the alarm at the current row, null before the first row and after the last
		public DGPollServiceAlarm getAlarm()
		{
			// A fresh cursor sits before its first row. Callers must call moveToNext or
			// moveToFirst before getAlarm, and the test checks for null before that move.
			if( isBeforeFirst() || isAfterLast() )
			{
				return null;
			}
			DGPollServiceAlarm alarm = new DGPollServiceAlarm();
			alarm.setFudiId( getString( getColumnIndex( COLUMN_ALARM_FUDI_ID ) ) );
			alarm.setChannel( getString( getColumnIndex( COLUMN_ALARM_CHANNEL ) ) );
			alarm.setMobileContext( getString( getColumnIndex( COLUMN_ALARM_MOBILE_CONTEXT ) ) );
			return alarm;
		}
	}

	public static class DGPollServiceResourceCursor extends CursorWrapper
	{
		public DGPollServiceResourceCursor( Cursor c )
		{
			super( c );
		}

		// the resource at the current row, null before the first row and after the last
		public DGPollServiceResource getResource()
		{
			if( isBeforeFirst() || isAfterLast() )
			{
				return null;
			}
			// One object per row: index and resource id, read as ints.
			return new DGPollServiceResource( getInt( getColumnIndex( COLUMN_RESOURCE_ID ) ),
					getInt( getColumnIndex( COLUMN_RESOURCE_VALUE ) ) );
		}
	}
}
