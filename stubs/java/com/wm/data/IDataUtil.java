/*
 * Stand-in for the integration server's API (not the real one): reads and writes a document's
 * values by key through a cursor.
 */
package com.wm.data;

public class IDataUtil
{
    public static Object get(IDataCursor cursor, String key)
    {
        IDataFactory.Document document = ((IDataFactory.Cursor)cursor).document;
        int index = document.keys.indexOf(key);
        return (index < 0) ? null : document.values.get(index);
    }

    /**
     * Replaces the key's value, or appends the key when the document lacks it.
     */
    public static void put(IDataCursor cursor, String key, Object value)
    {
        IDataFactory.Document document = ((IDataFactory.Cursor)cursor).document;
        int index = document.keys.indexOf(key);
        if (index < 0)
        {
            document.keys.add(key);
            document.values.add(value);
        }
        else
        {
            document.values.set(index, value);
        }
    }

    public static String getString(IDataCursor cursor, String key)
    {
        Object value = get(cursor, key);
        return (value instanceof String) ? (String)value : null;
    }

    /**
     * Takes a number or its text; the default when the key is missing or its text is no number.
     */
    public static int getInt(IDataCursor cursor, String key, int defaultValue)
    {
        Object value = get(cursor, key);
        if (value instanceof Number)
            return ((Number)value).intValue();
        try
        {
            return (value == null) ? defaultValue : Integer.parseInt(value.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public static boolean getBoolean(IDataCursor cursor, String key)
    {
        Object value = get(cursor, key);
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue();
        return (value != null) && Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    public static IData getIData(IDataCursor cursor, String key)
    {
        Object value = get(cursor, key);
        return (value instanceof IData) ? (IData)value : null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key)
    {
        Object value = get(cursor, key);
        return (value instanceof IData[]) ? (IData[])value : null;
    }

    public static String[] getStringArray(IDataCursor cursor, String key)
    {
        Object value = get(cursor, key);
        return (value instanceof String[]) ? (String[])value : null;
    }
}
