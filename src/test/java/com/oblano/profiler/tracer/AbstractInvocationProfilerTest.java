/*
 * Exercises AbstractInvocationProfiler through TestInvocationProfiler. Without a valid licence,
 * licensed operations throw LicenseException while deactivate and resetCounters still run.
 * resetCounters takes an installed listener off MethodProfilerAspect. The static helpers compute
 * class CRCs, list reference classes and read thread CPU time.
 */
package com.oblano.profiler.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblano.profiler.intercept.MethodProfilerAspect;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;

import org.junit.Test;

public class AbstractInvocationProfilerTest
{
    @Test
    public void theLicenceRefusesEverythingBehindIt() throws Exception
    {
        final TestInvocationProfiler xProfiler = new TestInvocationProfiler();
        try
        {
            xProfiler.setLicenseKey("any key");
            fail();
        }
        catch (LicenseException e)
        {
        }
        try
        {
            xProfiler.activate();
            fail();
        }
        catch (LicenseException e)
        {
            // Only activate's message is pinned down; the other refusals are checked by exception
            // type alone.
            assertEquals("Profiler not correctly initialized: E01.", e.getMessage());
        }
        assertFalse(xProfiler.isActive());
        assertFalse(xProfiler.getLicenseInfo().isValid());
        // Neither call may throw without a licence, and the profiler stays inactive.
        xProfiler.deactivate();
        xProfiler.resetCounters();
        assertFalse(xProfiler.isActive());
        try
        {
            xProfiler.takeSnapshot(new SnapshotParameters().withServiceCountersIncluded(true));
            fail();
        }
        catch (LicenseException e)
        {
        }
        try
        {
            xProfiler.takeXmlSnapshot("UTF-8", new SnapshotParameters());
            fail();
        }
        catch (LicenseException e)
        {
        }
    }

    @Test
    public void resettingAnActiveProfilerTakesItsListenerOffTheAspect() throws Exception
    {
        final TestInvocationProfiler xProfiler = new TestInvocationProfiler();
        // Starts behind the licence, with the listener that an activation holds and registers.
        final AbstractInvocationProfiler.SimpleInvocationTracerListener xListener =
            new AbstractInvocationProfiler.SimpleInvocationTracerListener(xProfiler, "web1");
        // The listener is put into the private field by reflection, so the profiler counts as
        // active without going through activate.
        final Field xListenerField = AbstractInvocationProfiler.class.getDeclaredField("mInvocationListener");
        xListenerField.setAccessible(true);
        xListenerField.set(xProfiler, xListener);
        MethodProfilerAspect.registerInvocationListener(xListener);
        assertTrue(xProfiler.isActive());

        // Resetting an active profiler is expected to unregister and drop its listener, so
        // isActive turns false.
        xProfiler.resetCounters();
        assertFalse(MethodProfilerAspect.isRegistered(xListener));
        assertFalse(xProfiler.isActive());
    }

    @Test
    public void classCrcReferenceClassesAndTheNativeLibrary() throws Exception
    {
        // The expected value is the CRC32 of the raw class-file bytes loaded from the classpath,
        // so calculateClassCRC must checksum exactly those bytes.
        final CRC32 xExpected = new CRC32();
        try (InputStream xIn = InvocationTracer.class.getResourceAsStream("InvocationTracer.class"))
        {
            final byte[] xBuffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int xRead; (xRead = xIn.read(xBuffer)) > 0; )
                xExpected.update(xBuffer, 0, xRead);
        }
        assertEquals(xExpected.getValue(), AbstractInvocationProfiler.calculateClassCRC(InvocationTracer.class));

        final Object[][] xReferences = AbstractInvocationProfiler.getReferenceClasses();
        // Five rows are expected, with the class in column 1: LicenseInfo first and
        // InvocationTracer last.
        assertEquals(5, xReferences.length);
        assertEquals(AbstractInvocationProfiler.LicenseInfo.class, xReferences[0][1]);
        assertEquals(InvocationTracer.class, xReferences[4][1]);

        assertTrue(AbstractInvocationProfiler.isLibraryLoaded());
        assertNull(AbstractInvocationProfiler.getLibraryLoadError());
        final long xCpuBefore = AbstractInvocationProfiler.getCurrentThreadCpuTime();
        // Five million loop steps of busy work make the thread's CPU time grow measurably between
        // the two reads.
        for (long i = 0, x = 0; i < 5000000; i++)
            x += i ^ x;
        assertTrue(AbstractInvocationProfiler.getCurrentThreadCpuTime() > xCpuBefore);
    }
}
