/*
 * Stand-in for the integration server's API (not the real one): a service's failure.
 */
package com.wm.app.b2b.server;

public class ServiceException extends Exception
{
    public ServiceException(String message)
    {
        super(message);
    }
}
