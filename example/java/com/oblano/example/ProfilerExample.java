/*
 * Runs a fixed demo in four steps, printing a heading before each. A profiler subclass is given a
 * licence key and activated, and any refusal is printed rather than thrown. A tracer records two
 * nested order calls, one of them failing, plus one call left open; a sample with counters and a
 * thread dump is then printed as XML. Hand-built pipeline documents go to browseSnapshot and json,
 * and the values they then hold are printed. The document and get helpers build and read IData
 * through cursors that they open and destroy themselves.
 */
package com.oblano.example;

import com.oblano.profiler.data.snapshot.ProfilingDataSample;
import com.oblano.profiler.data.xml.ProfilerXmlTool;
import com.oblano.profiler.intercept.IInvocationContext;
import com.oblano.profiler.tracer.AbstractInvocationProfiler;
import com.oblano.profiler.tracer.InvocationTracer;
import com.oblano.profiler.tracer.LicenseException;
import com.oblano.profiler.tracer.SnapshotParameters;
import com.oblano.profiler.util.XmlPrinter;
import com.oblano.tracy.aspects.IMethodCallData;
import com.oblano.wm.is.json.IDataToJSON;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import wia.pub.issprofiler.ui.browseSnapshot;
import wia.util.json;

/**
 * Does the part of the library's caller and of the integration server that loads the services:
 * meets the licence, traces and samples a few calls, and calls the services.
 */
public final class ProfilerExample
{
    /**
     * A caller of the library names each intercepted call after its method.
     */
    static final class ExampleProfiler extends AbstractInvocationProfiler
    {
        ExampleProfiler()
        {
            super("example");
        }

        /**
         * The signature gets a null first argument and the key from getSignatureKey, so the two
         * always agree.
         */
        protected CallSignature getCallSignature(IMethodCallData data)
        {
            return new CallSignature(null, getSignatureKey(data));
        }

        protected String getSignatureKey(IMethodCallData data)
        {
            // The key joins the type name and the method name with a colon: type "shop.Orders" and
            // method "place" give "shop.Orders:place".
            return data.getDeclaringTypeName() + ":" + data.getMethodName();
        }
    }

    public static void main(String[] args) throws Exception
    {
        System.out.println("== Licence");
        final ExampleProfiler xProfiler = new ExampleProfiler();
        try
        {
            // Each call has its own try, so activate is still tried after the key is refused.
            xProfiler.setLicenseKey("no key of ours");
        }
        catch (LicenseException e)
        {
            System.out.println("setLicenseKey refused: " + e.getMessage());
        }
        try
        {
            xProfiler.activate();
        }
        catch (LicenseException e)
        {
            System.out.println("activate refused: " + e.getMessage());
        }

        System.out.println("== Sample as XML");
        final InvocationTracer xTracer = new InvocationTracer("example-server");
        // The first call completes normally; the second records a thrown exception on the stock
        // reservation, so the same tree ends up with two calls and one exception.
        placeOrder(xTracer, false);
        placeOrder(xTracer, true);
        // This invocation is begun and never ended, so it is still open when the sample below is
        // taken.
        xTracer.traceInvocationBegin(null, "demo.orders:place", "bob");
        // The parameters ask for both the service counters and the thread dump.
        final ProfilingDataSample xSample = xTracer.getDataSample(new SnapshotParameters()
            .withServiceCountersIncluded(true).withThreadDumpIncluded(true));
        final XmlPrinter xPrinter = new XmlPrinter(System.out, "UTF-8");
        ProfilerXmlTool.print(xPrinter, xSample);
        xPrinter.newLine();
        // The printer writes to System.out, so it must be flushed here or its XML could appear
        // after the text printed next.
        xPrinter.flush();

        System.out.println("== Result browser script");
        // The source document copies the sample's key and times but carries a hand-written
        // invocation tree; the config document holds the settings the tree script is generated
        // with.
        final IData xPipeline = document(new Object[] {
            "source", document(new Object[] { "SampleKey", xSample.getMetadata().getId(), "ServerName", "example-server",
                "SampleBeginTime", xSample.getMetadata().getSamplingBeginTime(), "SampleEndTime", xSample.getMetadata().getSamplingEndTime(),
                "RootInvocations", new IData[] {
                    invocation("demo.orders:place", 2, 1, 120, new IData[] { invocation("demo.stock:reserve", 2, 1, 80, null) }),
                    invocation("demo.orders:list", 1, 0, 30, null) } }),
            "config", document(new Object[] { "objectName", "bs", "serverPageURL", "server.dsp", "servicePageURL", "service.dsp",
                "imagesFolder", "images/", "pageSize", "100" }) });
        browseSnapshot.generateTreeScript(xPipeline);
        // This prints whatever the pipeline holds under "script" once generateTreeScript has run.
        System.out.println(get(xPipeline, "script"));

        System.out.println("== Details of service 1");
        final IData xDetails = document(new Object[] { "id", "1" });
        browseSnapshot.getServiceDetails(xDetails);
        // The details pipeline is printed as JSON through IDataToJSON.
        System.out.println(new IDataToJSON(xDetails, null).getEncoded());

        System.out.println("== JSON");
        final IData xJsonPipeline = document(new Object[] { "name", "order",
            "Document", document(new Object[] { "id", "A-1", "quantity", new Integer(2), "tags", new String[] { "new", "paid" } }) });
        // After fromIData the pipeline is read back under "json".
        json.fromIData(xJsonPipeline);
        System.out.println(get(xJsonPipeline, "json"));
    }

    /**
     * Two services deep; the stock reservation fails when asked to.
     */
    private static void placeOrder(InvocationTracer i_tracer, boolean i_isStockFailing)
    {
        // The outer invocation has a calling service name; the inner ones pass null.
        final IInvocationContext xPlace = i_tracer.traceInvocationBegin("demo.web:submit", "demo.orders:place", "alice");
        // The validate call begins and ends at once, so it is a finished child of the place call.
        i_tracer.traceInvocationBegin(null, "demo.orders:validate", "alice").invocationHasEnded();
        final IInvocationContext xReserve = i_tracer.traceInvocationBegin(null, "demo.stock:reserve", "alice");
        // The exception is set before invocationHasEnded, so the end of the invocation already
        // carries it.
        if (i_isStockFailing)
            xReserve.setLastThrownException(new IllegalStateException("out of stock"));
        xReserve.invocationHasEnded();
        // Invocations end innermost first, so the outer call is ended last.
        xPlace.invocationHasEnded();
    }

    /**
     * Figures are derived from the elapsed total; for 120 ms, own elapsed is 30 ms, own CPU is
     * 30,000,000 ns and CPU with children is 60,000,000 ns.
     */
    private static IData invocation(String i_serviceName, long i_calls, long i_exceptions, long i_elapsedMillis, IData[] i_children)
    {
        return document(new Object[] { "ServiceName", i_serviceName, "ServiceType", "flow", "CallCount", new Long(i_calls),
            "ExceptionCount", new Long(i_exceptions), "OwnElapsedMillis", new Long(i_elapsedMillis / 4),
            "OwnCPUNanos", new Long(i_elapsedMillis * 250000), "WithChildrenElapsedMillis", new Long(i_elapsedMillis),
            "WithChildrenCPUNanos", new Long(i_elapsedMillis * 500000), "UserNames", new String[] { "alice" },
            "ChildInvocations", i_children });
    }

    /**
     * Takes alternating key and value entries, so the array length must be even and each key a
     * String.
     */
    private static IData document(Object[] i_keysAndValues)
    {
        final IData xResult = IDataFactory.create();
        final IDataCursor xCursor = xResult.getCursor();
        for (int i = 0; i < i_keysAndValues.length; i += 2)
        {
            // A null value is skipped, so a leaf built with null children has no ChildInvocations
            // key at all.
            if (i_keysAndValues[i + 1] != null)
                IDataUtil.put(xCursor, (String)i_keysAndValues[i], i_keysAndValues[i + 1]);
        }
        // The cursor is destroyed once all pairs have been put.
        xCursor.destroy();
        return xResult;
    }

    private static Object get(IData i_document, String i_key)
    {
        final IDataCursor xCursor = i_document.getCursor();
        final Object xResult = IDataUtil.get(xCursor, i_key);
        xCursor.destroy();
        return xResult;
    }
}
