/*
 * Holds one channel registration as a mutable bean: device id, channel and mobile context. It is
 * written into the alarm table and rebuilt from its rows by the database cursor.
 */
package com.torlabex.dgnotifyservice;

public class DGPollServiceAlarm
{
	private String fudiId;
	private String channel;
	private String mobileContext;

	public String getFudiId()
	{
		return fudiId;
	}

	public void setFudiId( String fudiId )
	{
		this.fudiId = fudiId;
	}

	public String getChannel()
	{
		return channel;
	}

	public void setChannel( String channel )
	{
		this.channel = channel;
	}

	public String getMobileContext()
	{
		return mobileContext;
	}

	public void setMobileContext( String mobileContext )
	{
		this.mobileContext = mobileContext;
	}
}
