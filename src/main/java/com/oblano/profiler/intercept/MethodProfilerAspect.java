package com.oblano.profiler.intercept;

import com.oblano.tracy.aspects.IMethodCallData;

import java.util.HashSet;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Hands every profiled method execution to the registered listeners. The pointcut is abstract: a
 * deployment names the profiled methods in META-INF/aop.xml, with a concrete-aspect that extends
 * this one, and runs with the aspectjweaver agent.
 */
@Aspect
public abstract class MethodProfilerAspect
{
    private static final IInvocationListener[] EMPTY_INVOCATIONLISTENER_ARRAY = new IInvocationListener[0];

    /**
     * A listener is held once however often it is registered. Null is never held.
     */
    private static final Set m_listeners = new HashSet();

    public static void registerInvocationListener(IInvocationListener i_listener)
    {
        if (i_listener != null)
        {
            synchronized (m_listeners)
            {
                m_listeners.add(i_listener);
            }
        }
    }

    public static void unregisterInvocationListener(IInvocationListener i_listener)
    {
        synchronized (m_listeners)
        {
            m_listeners.remove(i_listener);
        }
    }

    public static boolean isRegistered(IInvocationListener i_listener)
    {
        synchronized (m_listeners)
        {
            return m_listeners.contains(i_listener);
        }
    }

    @Pointcut
    public abstract void profiledMethods();

    /**
     * Every listener registered when the call begins is told of its begin and of its end. A thrown
     * exception is first set on each context, then goes on to the caller.
     */
    @Around("profiledMethods()")
    public Object profileInvocation(ProceedingJoinPoint i_joinPoint) throws Throwable
    {
        final IInvocationListener[] xListeners;
        synchronized (m_listeners)
        {
            xListeners = (IInvocationListener[])m_listeners.toArray(EMPTY_INVOCATIONLISTENER_ARRAY);
        }

        final IMethodCallData xCallData = new MethodCallData(i_joinPoint.getSignature());
        final IInvocationContext[] xContexts = new IInvocationContext[xListeners.length];
        for (int i = 0; i < xListeners.length; i++)
            xContexts[i] = xListeners[i].notifyInvocationBegin(xCallData);

        try
        {
            return i_joinPoint.proceed();
        }
        catch (Throwable xTh)
        {
            for (int i = 0; i < xContexts.length; i++)
                xContexts[i].setLastThrownException(xTh);
            throw xTh;
        }
        finally
        {
            for (int i = 0; i < xListeners.length; i++)
                xListeners[i].notifyInvocationEnd(xContexts[i]);
        }
    }

    private static final class MethodCallData implements IMethodCallData
    {
        private final Signature m_signature;

        private MethodCallData(Signature i_signature)
        {
            m_signature = i_signature;
        }

        public String getDeclaringTypeName()
        {
            return m_signature.getDeclaringTypeName();
        }

        public String getMethodName()
        {
            return m_signature.getName();
        }
    }
}
