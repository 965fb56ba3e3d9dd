package com.torlabex.dgnotifyservice;

public class DGPollServiceResource
{
	private final int id;
	private final int value;

	public DGPollServiceResource( int id, int value )
	{
		this.id = id;
		this.value = value;
	}

	// index in the game's resource array
	public int getId()
	{
		return id;
	}

	// resource id stored at that index
	public int getValue()
	{
		return value;
	}
}
