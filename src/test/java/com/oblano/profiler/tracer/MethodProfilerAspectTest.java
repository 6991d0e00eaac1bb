/*
 * Runs TracedCalls through the method-interception aspect and checks that a registered
 * SimpleInvocationTracerListener builds the invocation tree from those calls. Registration is
 * static in MethodProfilerAspect and so shared between tests, which is why each test unregisters
 * its listener. A call made after unregistering must leave no trace, and a null listener must
 * never count as registered.
 */
package com.oblano.profiler.tracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.intercept.MethodProfilerAspect;

import org.junit.Test;

/**
 * Runs with the weaver agent; META-INF/aop.xml among the tests profiles TracedCalls' methods.
 */
public class MethodProfilerAspectTest
{
    /**
     * Prefix of the expected service names, since TestInvocationProfiler keys each call as its
     * declaring type name, a dot and the method name.
     */
    private static final String TRACED = TracedCalls.class.getName();

    /**
     * outer calls inner and then failing, and swallows failing's exception, which gives one root
     * with two children, one of them holding an exception.
     */
    public static class TracedCalls
    {
        public void outer()
        {
            inner();
            try
            {
                failing();
                // fail throws AssertionError rather than IllegalStateException, so it escapes the
                // catch below if failing ever returns normally.
                fail();
            }
            catch (IllegalStateException e)
            {
            }
        }

        public void inner()
        {
        }

        public void failing()
        {
            throw new IllegalStateException("failed");
        }
    }

    @Test
    public void interceptedCallsLandInTheListenersTracer()
    {
        final AbstractInvocationProfiler.SimpleInvocationTracerListener xListener =
            new AbstractInvocationProfiler.SimpleInvocationTracerListener(new TestInvocationProfiler(), "web1");
        // The listener is registered twice but unregistered once; the checks below require it to
        // end up unregistered and the counts not to double.
        MethodProfilerAspect.registerInvocationListener(xListener);
        MethodProfilerAspect.registerInvocationListener(xListener);
        try
        {
            new TracedCalls().outer();
        }
        finally
        {
            // Unregistering in finally keeps the static registration from leaking into other tests
            // when outer throws.
            MethodProfilerAspect.unregisterInvocationListener(xListener);
        }
        assertFalse(MethodProfilerAspect.isRegistered(xListener));
        // Runs again with no listener; the invocation count of 1 below shows that this call was
        // not recorded.
        new TracedCalls().outer();

        final IInvocationNode[] xRoots = xListener.getInvocationTracer()
            .getDataSample(new SnapshotParameters().withServiceCountersIncluded(true)).getInvocationStats().getRootInvocations();
        assertEquals(1, xRoots.length);
        assertEquals(TRACED + ".outer", xRoots[0].getServiceName());
        assertEquals(1, xRoots[0].getInvocationCount());
        assertEquals(0, xRoots[0].getExceptionCount());
        // "tester" is the user name TestInvocationProfiler puts into every CallSignature.
        assertArrayEquals(new String[] { "tester" }, xRoots[0].getUserNames());
        assertEquals(2, xRoots[0].getChildNodes().length);
        assertEquals(1, child(xRoots[0], TRACED + ".inner").getInvocationCount());
        assertEquals(0, child(xRoots[0], TRACED + ".inner").getExceptionCount());
        // The exception counts against failing, where it was thrown, while outer caught it and
        // keeps 0.
        assertEquals(1, child(xRoots[0], TRACED + ".failing").getExceptionCount());
    }

    /**
     * Looks a child up by its exact service name rather than its position, so the test does not
     * depend on child order; a missing child fails the test through AssertionError.
     */
    private static IInvocationNode child(IInvocationNode i_parent, String i_serviceName)
    {
        final IInvocationNode[] xChildren = i_parent.getChildNodes();
        for (int i = 0; i < xChildren.length; i++)
        {
            if (xChildren[i].getServiceName().equals(i_serviceName))
                return xChildren[i];
        }
        throw new AssertionError("no child " + i_serviceName);
    }

    @Test
    public void nullIsNeverRegistered()
    {
        // None of these calls with null may throw, and none may leave anything registered.
        MethodProfilerAspect.registerInvocationListener(null);
        assertFalse(MethodProfilerAspect.isRegistered(null));
        MethodProfilerAspect.unregisterInvocationListener(null);

        final AbstractInvocationProfiler.SimpleInvocationTracerListener xListener =
            new AbstractInvocationProfiler.SimpleInvocationTracerListener(new TestInvocationProfiler(), "web1");
        MethodProfilerAspect.registerInvocationListener(xListener);
        assertTrue(MethodProfilerAspect.isRegistered(xListener));
        MethodProfilerAspect.unregisterInvocationListener(xListener);
    }
}
