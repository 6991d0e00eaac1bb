/*
 * Formats time spans as short clock-style strings for display.
 */
package com.oblano.wm.is.profiler.ui;

import com.oblano.amabr.util.Time;

public final class ValueHelper
{
	//	--------------------------------------------------------------------------
	private ValueHelper() {}


	//	--------------------------------------------------------------------------
	/**
	 * The span as h:mm:ss.mmm, leaving out leading units that are zero: 250 ms gives "0.250",
	 * 61,500 ms "1:01.500" and 3,723,004 ms "1:02:03.004".
	 */
	public static String getTrimmedTime(Time time)
	{
		long	xMillis = time.getMillis();
		// Minutes and seconds are taken modulo 60, so only the hour part is unbounded. For
		// example, 90,061,001 ms gives 25 h, 1 min, 1 s and 1 ms, written as 25:01:01.001.
		long	xHours = xMillis / 3600000;
		long	xMinutes = (xMillis / 60000) % 60;
		long	xSeconds = (xMillis / 1000) % 60;
		StringBuffer	xResult = new StringBuffer();

		// With hours present, minutes are padded even when zero, so 3,600,000 ms gives
		// 1:00:00.000.
		if (xHours > 0)
			xResult.append(xHours).append(':').append(padded(xMinutes, 2)).append(':');
		else if (xMinutes > 0)
			xResult.append(xMinutes).append(':');

		// Seconds are zero-padded only after an hour or minute prefix. So 5,000 ms gives 5.000,
		// while 65,000 ms gives 1:05.000.
		xResult.append(xResult.length() > 0 ? padded(xSeconds, 2) : String.valueOf(xSeconds));
		xResult.append('.').append(padded(xMillis % 1000, 3));

		return xResult.toString();
	}


	//	--------------------------------------------------------------------------
	private static String padded(long value, int width)
	{
		StringBuffer	xResult = new StringBuffer(String.valueOf(value));

		// Left-pads with zeros up to the width. Values already that long or longer are returned
		// unchanged.
		while (xResult.length() < width)
			xResult.insert(0, '0');

		return xResult.toString();
	}
}
