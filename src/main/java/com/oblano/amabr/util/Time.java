/*
 * Immutable holder of a single span in milliseconds, fixed when constructed.
 */
package com.oblano.amabr.util;

/**
 * A span of time, in milliseconds.
 */
public final class Time
{
	private final long	mMillis;


	//	--------------------------------------------------------------------------
	public Time(long millis) { mMillis = millis; }


	//	--------------------------------------------------------------------------
	public long getMillis() { return mMillis; }
}
