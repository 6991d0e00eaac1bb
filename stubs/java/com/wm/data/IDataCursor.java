/*
 * Stand-in for the integration server's API (not the real one): a position in an IData's ordered
 * keys. A new cursor stands before the first key.
 */
package com.wm.data;

public interface IDataCursor
{
    public boolean first();
    public boolean next();
    public String getKey();
    public Object getValue();
    /**
     * Inserts the key after the cursor's position and moves the cursor onto it.
     */
    public void insertAfter(String key, Object value);
    public void destroy();
}
