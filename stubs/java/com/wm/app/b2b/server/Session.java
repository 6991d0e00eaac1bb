/*
 * Stand-in for the integration server's API (not the real one): values a client's session keeps
 * between service calls.
 */
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

public class Session
{
    private final Map values = new HashMap();

    public Object get(String key)
    {
        return values.get(key);
    }

    public void put(String key, Object value)
    {
        values.put(key, value);
    }
}
