/*
 * Stand-in for the integration server's API (not the real one): the session of the calling
 * thread, made on first use.
 */
package com.wm.app.b2b.server;

public class Service
{
    private static final ThreadLocal sessions = new ThreadLocal();

    public static Session getSession()
    {
        Session session = (Session)sessions.get();
        if (session == null)
        {
            session = new Session();
            sessions.set(session);
        }
        return session;
    }
}
