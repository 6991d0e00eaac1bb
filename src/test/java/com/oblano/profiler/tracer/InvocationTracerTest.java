/*
 * Drives an InvocationTracer named web1 from several threads and checks what its data samples
 * hold. It covers per-service counters merged into call trees, threads still inside a call, the
 * XML written by ProfilerXmlTool, counter resets and the metadata helpers. JUnit makes a new
 * instance for each test method, so each test starts with a fresh tracer. Worker threads are
 * joined before sampling so their calls have ended, while one thread is held on a latch so it
 * still shows as running.
 */
package com.oblano.profiler.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IProfilingMetadata;
import com.oblano.profiler.data.ProfilingSamplerId;
import com.oblano.profiler.data.snapshot.ProfilingDataSample;
import com.oblano.profiler.data.snapshot.ProfilingMetadata;
import com.oblano.profiler.data.xml.ProfilerXmlTool;
import com.oblano.profiler.intercept.IInvocationContext;
import com.oblano.profiler.tracer.samplers.TracerInvocationStats;
import com.oblano.profiler.tracer.samplers.snapshot.ILicProfilingInvocationStats;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InvocationTracerTest
{
    private final InvocationTracer m_tracer = new InvocationTracer("web1");
    private final XPath m_xpath = XPathFactory.newInstance().newXPath();

    @Test
    public void tracedCallsOnTwoThreadsAreSampledAndPrintedAsXml() throws Exception
    {
        // xBegun tells the main thread that the open call has begun; xRelease keeps that call open
        // until the sample has been taken.
        final CountDownLatch xBegun = new CountDownLatch(1);
        final CountDownLatch xRelease = new CountDownLatch(1);
        final Thread xOpenThread = new Thread(() -> {
            // The third argument is the user name; its ampersand checks that it survives the XML
            // output, as asserted below.
            IInvocationContext xOpen = m_tracer.traceInvocationBegin(null, "svc.Open", "dave & co");
            xBegun.countDown();
            await(xRelease);
            xOpen.invocationHasEnded();
        }, "open-call");
        xOpenThread.start();
        // Waiting here makes sure the open call is on record before any sample is taken.
        xBegun.await();

        runInThread(() -> {
            IInvocationContext xA = m_tracer.traceInvocationBegin("caller.X", "svc.A", "alice&bob");
            // A nested begin on the same thread, so svc.B becomes a child of svc.A in this
            // thread's tree.
            IInvocationContext xFailing = m_tracer.traceInvocationBegin("svc.A", "svc.B", "alice&bob");
            // The 40 ms sleep makes this svc.B call the slowest one, which the max-elapsed check
            // below relies on.
            sleep(40);
            xFailing.setLastThrownException(new IllegalStateException("failed"));
            xFailing.invocationHasEnded();
            m_tracer.traceInvocationBegin("svc.A", "svc.C", "alice&bob").invocationHasEnded();
            xA.invocationHasEnded();
        });
        runInThread(() -> {
            // This thread passes a null caller for svc.A; the merged node still reports caller.X
            // from the first thread.
            IInvocationContext xA = m_tracer.traceInvocationBegin(null, "svc.A", "carol");
            m_tracer.traceInvocationBegin("svc.A", "svc.B", "carol").invocationHasEnded();
            xA.invocationHasEnded();
        });

        // Taken while the open-call thread still waits on xRelease, so that thread appears under
        // running threads as WAITING.
        final ProfilingDataSample xSample = m_tracer.getDataSample(new SnapshotParameters()
            .withServiceCountersIncluded(true).withThreadDumpIncluded(true).withJavaStackTraceIncluded(true));
        xRelease.countDown();
        xOpenThread.join();

        // The finished threads traced three distinct services, svc.A, svc.B and svc.C, and three
        // is the expected count.
        assertEquals(3, ((ILicProfilingInvocationStats)xSample.getInvocationStats()).getAccountableNodeCount());

        final Document xXml = parse(ProfilerXmlTool.openXmlStream(xSample));
        final Element xCounters = xXml.getDocumentElement();
        assertEquals("service-counters", xCounters.getTagName());
        assertEquals("web1", xCounters.getAttribute("server-name"));
        assertEquals("ADHOC", xCounters.getAttribute("sampler-lifecycle"));
        assertEquals("ADHOC_LEGACY", xCounters.getAttribute("sampler-name"));
        // Expected to be 2, although three threads traced calls.
        assertEquals("2", xCounters.getAttribute("sample-max-thread-count"));

        final Element xA = element(xXml, "/service-counters/invocation[@service='svc.A']");
        // The svc.A calls of both threads merge into one root node: 2 calls and no exceptions at
        // this level.
        assertEquals("2", xA.getAttribute("call-count"));
        assertEquals("0", xA.getAttribute("exception-count"));
        assertEquals("caller.X", xA.getAttribute("calling-service"));
        // text() sorts and joins the user names, so the order in which the threads ran does not
        // matter.
        assertEquals("alice&bob,carol", text(xXml, "/service-counters/invocation[@service='svc.A']/user-names"));

        final Element xB = element(xXml, "/service-counters/invocation/child-invocations/invocation[@service='svc.B']");
        assertEquals("2", xB.getAttribute("call-count"));
        // Only the first thread's svc.B got an exception, set through setLastThrownException
        // before the call ended.
        assertEquals("1", xB.getAttribute("exception-count"));
        // Child nodes carry no calling service, which shows as an empty attribute.
        assertEquals("", xB.getAttribute("calling-service"));
        assertTrue(Long.parseLong(xB.getAttribute("max-elapsed-ms")) >= 40);
        // This check is strict because the second thread's svc.B did not sleep, so it must be
        // shorter than the 40 ms call.
        assertTrue(Long.parseLong(xB.getAttribute("min-elapsed-ms")) < Long.parseLong(xB.getAttribute("max-elapsed-ms")));
        assertTrue(Long.parseLong(xB.getAttribute("min-cpu-ns")) <= Long.parseLong(xB.getAttribute("max-cpu-ns")));
        assertEquals("1", element(xXml, "//child-invocations/invocation[@service='svc.C']").getAttribute("call-count"));

        final String xRunning = "/service-counters/running-threads/running-thread[@thread-name='open-call']";
        assertEquals("dave & co", element(xXml, xRunning).getAttribute("user-name"));
        // The open call has not ended, so its counters show zero calls while its frame is still on
        // the call stack.
        assertEquals("0", element(xXml, xRunning + "/counters/invocation[@service='svc.Open']").getAttribute("call-count"));
        assertEquals("svc.Open", element(xXml, xRunning + "/call-stack/frame").getAttribute("service"));
        final Element xThreadInfo = element(xXml, xRunning + "/thread-info");
        // The WAITING state comes from the thread blocking on the latch inside await.
        assertEquals(String.valueOf(xOpenThread.getId()), xThreadInfo.getAttribute("thread-id"));
        assertEquals("WAITING", xThreadInfo.getAttribute("state-text"));
        // The waiting thread's stack runs through await and the lambda, both compiled into this
        // class, so at least one frame names it.
        assertTrue(nodes(xXml, xRunning + "/thread-info/java-stack-trace/stack-element[@class-name='"
                         + InvocationTracerTest.class.getName() + "']").getLength() > 0);
    }

    @Test
    public void aResetSampleEndsWhereTheNewCountersBegin()
    {
        // A reset sample returns the counters gathered so far and starts new ones.
        trace("svc.A");
        final ProfilingDataSample xReset = m_tracer.getDataSample(new SnapshotParameters()
            .withServiceCountersIncluded(true).withServiceCountersReset(true));
        assertEquals(1, xReset.getInvocationStats().getRootInvocations().length);

        final ProfilingDataSample xNext = m_tracer.getDataSample(new SnapshotParameters().withServiceCountersIncluded(true));
        // The reset sample's end time becomes the next sample's begin time, so consecutive samples
        // leave no gap.
        assertEquals(xReset.getMetadata().getSamplingEndTime(), xNext.getMetadata().getSamplingBeginTime());
        assertEquals(0, xNext.getInvocationStats().getRootInvocations().length);
        // No calls were made since the reset, so there are no roots and the thread maximum is
        // zero.
        assertEquals(0, xNext.getMetadata().getThreadMaxCount());
    }

    @Test
    public void countersLeftOutGiveNoSamplerId()
    {
        trace("svc.A");
        // Counters were not requested, so there are no invocation stats and no sampler id; the
        // traced call has ended, so no thread is running.
        final ProfilingDataSample xSample = m_tracer.getDataSample(new SnapshotParameters().withThreadDumpIncluded(true));
        assertNull(xSample.getInvocationStats());
        assertNull(xSample.getMetadata().getSamplerId());
        assertEquals(0, xSample.getRunningServicesState().getThreadsState().length);
    }

    @Test
    public void aSecondOutermostCallStartsAFreshTree()
    {
        // Both calls run one after the other on the test thread, and each outermost call becomes
        // its own root with no children.
        trace("svc.A");
        trace("svc.B");
        final IInvocationNode[] xRoots = m_tracer.getDataSample(new SnapshotParameters().withServiceCountersIncluded(true))
                                                 .getInvocationStats().getRootInvocations();
        assertEquals(2, xRoots.length);
        for (int i = 0; i < xRoots.length; i++)
            assertEquals(0, xRoots[i].getChildNodes().length);
    }

    @Test
    public void aSampledNodeFindsItsChildByName()
    {
        // svc.A stays open while svc.B is traced, so svc.B is recorded as its child, found by name
        // below.
        final IInvocationContext xA = m_tracer.traceInvocationBegin(null, "svc.A", null);
        trace("svc.B");
        xA.invocationHasEnded();
        final IInvocationNode xRoot = m_tracer.getDataSample(new SnapshotParameters().withServiceCountersIncluded(true))
                                              .getInvocationStats().getRootInvocations()[0];
        assertEquals(1, xRoot.getChildNode("svc.B").getInvocationCount());
    }

    @Test
    public void countersRefuseASamplerWithoutLifeCycle()
    {
        try
        {
            // A sampler id whose second argument is NOT_APPLIABLE must be refused with
            // IllegalArgumentException.
            new TracerInvocationStats(new ProfilingSamplerId("x", "NOT_APPLIABLE"));
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    @Test
    public void metadataNamesItsServerAndRefusesMissingTimes()
    {
        // fixedServerName trims the name and maps a blank or null name to UNKNOWN_SERVER.
        assertEquals("web1", ProfilingMetadata.fixedServerName("  web1 "));
        assertEquals(IProfilingMetadata.UNKNOWN_SERVER, ProfilingMetadata.fixedServerName("   "));
        assertEquals(IProfilingMetadata.UNKNOWN_SERVER, ProfilingMetadata.fixedServerName(null));

        final Date xBegin = new Date(1700000000000L);
        final ProfilingMetadata xMeta = ProfilingMetadata.createMetadata(null, " web1 ", xBegin, new Date(), 3);
        // The id joins the trimmed server name and the begin time, formatted as yyyyMMddHHmmss in
        // the default time zone.
        assertEquals("web1-" + new SimpleDateFormat("yyyyMMddHHmmss").format(xBegin), xMeta.getId());
        // Metadata derived from existing metadata keeps its thread maximum of 3.
        assertEquals(3, ProfilingMetadata.createMetadata(xMeta, new Date()).getThreadMaxCount());

        try
        {
            ProfilingMetadata.createMetadata(null, "web1", null, new Date(), 0);
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
        try
        {
            ProfilingMetadata.createMetadata(null, "web1", xBegin, null, 0);
            fail();
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    private void trace(String i_serviceName)
    {
        // Begins and at once ends a call on the calling thread, with no caller and no user name.
        m_tracer.traceInvocationBegin(null, i_serviceName, null).invocationHasEnded();
    }

    private static void runInThread(Runnable i_task) throws InterruptedException
    {
        final Thread xThread = new Thread(i_task);
        xThread.start();
        xThread.join();
    }

    private static void await(CountDownLatch i_latch)
    {
        try
        {
            i_latch.await();
        }
        catch (InterruptedException e)
        {
            // Interruption is rethrown unchecked so the lambdas, which cannot throw checked
            // exceptions, can use these helpers.
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long i_millis)
    {
        try
        {
            Thread.sleep(i_millis);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Document parse(InputStream i_xml) throws Exception
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(i_xml);
        }
        finally
        {
            i_xml.close();
        }
    }

    private NodeList nodes(Document i_xml, String i_path) throws Exception
    {
        return (NodeList)m_xpath.evaluate(i_path, i_xml, XPathConstants.NODESET);
    }

    private Element element(Document i_xml, String i_path) throws Exception
    {
        final NodeList xNodes = nodes(i_xml, i_path);
        // The path is passed as the assertion message, so a failure names the query that matched
        // zero or several nodes.
        assertEquals(i_path, 1, xNodes.getLength());
        return (Element)xNodes.item(0);
    }

    private String text(Document i_xml, String i_path) throws Exception
    {
        final NodeList xNodes = nodes(i_xml, i_path);
        // A TreeSet sorts the texts and drops duplicates, which makes the joined result
        // independent of node order.
        final TreeSet xTexts = new TreeSet();
        for (int i = 0; i < xNodes.getLength(); i++)
            xTexts.add(xNodes.item(i).getTextContent());
        return String.join(",", xTexts);
    }
}
