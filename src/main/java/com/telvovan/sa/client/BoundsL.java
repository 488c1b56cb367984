package com.telvovan.sa.client;

/**
 * Simple class for storing lower, upper bounds of a long element along with a resolution
 */
public class BoundsL 
{
	protected long lower;
	protected long upper;
	protected long resolution;
	
	public BoundsL(long lower, long upper)
	{
		this(lower, upper, 1);
	}
	
	/**
	 * Values are stored as given; nothing checks that lower is at most upper.
	 */
	public BoundsL(long lower, long upper, long resolution)
	{
		this.lower = lower;
		this.upper = upper;
		this.resolution = resolution;
	}
	
	public long getMin()
	{
		return lower;
	}
	
	public long getMax()
	{
		return upper;
	}
	
	public long getResolution()
	{
		return resolution;
	}
}
