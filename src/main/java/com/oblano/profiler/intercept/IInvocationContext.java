package com.oblano.profiler.intercept;

/**
 * An invocation that a listener opened: it is told of an exception the invocation threw, then of
 * its end.
 */
public interface IInvocationContext
{
    public void setLastThrownException(Throwable i_thrownException);
    public void invocationHasEnded();
}
