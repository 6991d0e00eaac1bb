/*
 * Stand-in for the integration server's API (not the real one): a document of keys and values.
 */
package com.wm.data;

public interface IData
{
    public IDataCursor getCursor();
}
