/*
 * Comparator that sorts IData documents by the value stored under a single key, ascending or
 * descending.
 */
package com.oblano.wm.is.data;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Comparator;

/**
 * Orders documents by the Comparable value under one key; a missing value sorts before any other.
 */
public final class IDataComparator implements Comparator
{
	private final String	mKey;

	private final boolean	mIsAscending;


	//	--------------------------------------------------------------------------
	public IDataComparator(String key, boolean ascending)
	{
		mKey = key;
		mIsAscending = ascending;
	}


	//	--------------------------------------------------------------------------
	public int compare(Object o1, Object o2)
	{
		Comparable	xValue1 = getValue((IData)o1);
		Comparable	xValue2 = getValue((IData)o2);
		int	xResult;

		// Null values sort first in ascending order. Because the result is negated below, they
		// come last when descending.
		if (null == xValue1)
			xResult = (null == xValue2) ? 0 : -1;
		else if (null == xValue2)
			xResult = 1;
		else
			xResult = xValue1.compareTo(xValue2);

		return mIsAscending ? xResult : -xResult;
	}


	//	--------------------------------------------------------------------------
	private Comparable getValue(IData document)
	{
		IDataCursor	xCursor = document.getCursor();

		try
		{
			// The cast requires any value under the key to be Comparable. Values of different
			// classes must also be comparable to each other.
			return (Comparable)IDataUtil.get(xCursor, mKey);
		}
		finally
		{
			// The cursor is released even when the cast or the lookup throws.
			xCursor.destroy();
		}
	}
}
