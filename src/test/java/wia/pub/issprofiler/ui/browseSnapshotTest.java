/*
 * Checks the snapshot browser's services against a sample built from IData documents: the tree
 * script of bs.add rows, the paging, the details of one service and the server's formatted
 * details. generateTreeScript gets the sample and config first, and later calls that pass only an
 * id or a page number read back what it was given, so the order of calls in each test matters.
 * Rows are numbered depth first from 1, with 0 as the server row. The helpers build documents
 * whose values each expected string can be traced to.
 */
package wia.pub.issprofiler.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class browseSnapshotTest
{
	/**
	 * Matches one tree row of the script: group 1 is the row id, 2 the parent id, 3 the name
	 * between quotes, and 4 to 6 three variable names the row passes, of which 4 and 6 are
	 * compared below.
	 */
	private static final Pattern	ROW = Pattern.compile("bs\\.add\\((\\d+),(\\d+),'([^']*)',u1\\+\\d+,'[^']*',f1,(\\w+),(\\w+), (\\w+)\\);");


	@Test
	public void theTreeScriptAndDetailsDescribeTheSample() throws Exception
	{
		IData	xPipeline = doc(new Object[] { "source", source(new IData[] { mainInvocation(), invocation("pkg.b:other", "unknownType", 1, 0, 500, null) }),
			"config", config(1000), "isAverageTimes", "true" });
		browseSnapshot.generateTreeScript(xPipeline);

		assertEquals("1", get(xPipeline, "pageCount"));
		assertEquals(Boolean.FALSE, get(xPipeline, "isPaging"));
		String	xScript = (String)get(xPipeline, "script");
		assertTrue(xScript.indexOf("bs.add(0,-1,'web1','server.dsp?id=0','web1-sample',f1);") >= 0);
		// 1:01.500 is the 61500 ms WithChildrenElapsedMillis of mainInvocation, written as
		// minutes, seconds and milliseconds.
		assertTrue(xScript.indexOf("'Called 2 times, taking an average of 1:01.500'") >= 0);
		Matcher	xRow = ROW.matcher(xScript);
		String	xRows = "";

		while (xRow.find())
		{
			// Every variable a row names is declared by the script.
			for (int xGroup = 4; xGroup <= 6; xGroup++)
				assertTrue(xRow.group(xGroup), xScript.indexOf("var " + xRow.group(xGroup) + "=") >= 0);

			// Builds "id<parent:name:icon:overlay " for each row, e.g.
			// "2<1:pkg.a:step1:icJava:ovl0 ".
			xRows += xRow.group(1) + "<" + xRow.group(2) + ":" + xRow.group(3) + ":" + xRow.group(4) + ":" + xRow.group(6) + " ";
		}

		// The apostrophe in pkg.a'main comes out as &#39;, and the icon follows the type: flow
		// gives icFlow, java gives icJava, the unlicensed step2 gives icUnl and the unknown type
		// gives icSvc. Row 4 hangs from 0, the server row.
		assertEquals("1<0:pkg.a&#39;main:icFlow:ovl3 2<1:pkg.a:step1:icJava:ovl0 3<1:pkg.a:step2:icUnl:ovl0 4<0:pkg.b:other:icSvc:ovl0 ", xRows);

		// The padding around the id must be ignored; 1 is the row id of pkg.a'main.
		IData	xDetails = doc(new Object[] { "id", " 1 " });
		browseSnapshot.getServiceDetails(xDetails);
		assertEquals("PkgA", get(xDetails, "pn"));
		assertEquals("2", get(xDetails, "cc"));
		assertEquals("1", get(xDetails, "ec"));
		assertNull(get(xDetails, "ac"));
		// OwnElapsedMillis 250 shows as 0.250 seconds, and OwnCPUNanos 2500000 (2.5 ms) rounds to
		// 0.003.
		assertEquals("0.250", get(xDetails, "oce"));
		assertEquals("0.003", get(xDetails, "ocs"));
		assertEquals("1:01.500", get(xDetails, "wce"));
		// 3723004 ms is 1 hour, 2 minutes and 3.004 seconds.
		assertEquals("1:02:03.004", get(xDetails, "wcemx"));
		assertEquals("caller:x", get(xDetails, "csn"));
		assertArrayEquals(new String[] { "alice" }, (String[])get(xDetails, "ul"));
		// In the URL the apostrophe is percent-encoded as %27 rather than HTML-escaped.
		assertEquals("service-comments.dsp?service=pkg.a%27main", get(xDetails, "scvu"));

		IData[]	xChildren = (IData[])get(xDetails, "dcnp");
		assertEquals(2, xChildren.length);
		assertEquals("pkg.a:step1", get(xChildren[0], "sn"));
		// 65.306 matches 40000 / (61500 - 250) * 100, and nep below is exactly half of it.
		assertEquals("65.306", get(xChildren[0], "tep"));
		assertEquals("50", get(xChildren[0], "tsp"));
		assertEquals(new Double(32.653), get(xChildren[0], "nep"));
		assertEquals("pkg.a:step2", get(xChildren[1], "sn"));

		IData	xUnlicensed = doc(new Object[] { "id", "3" });
		browseSnapshot.getServiceDetails(xUnlicensed);
		// Row 3 is step2, whose AggregatedCount of 3 comes from invocation(); being unlicensed, it
		// gets "void" as its comments URL.
		assertEquals("3", get(xUnlicensed, "ac"));
		assertEquals("void", get(xUnlicensed, "scvu"));

		IData	xServer = doc(new Object[] { "dateFormatMask", "yyyy-MM-dd" });
		browseSnapshot.getServerFormattedDetails(xServer);
		assertEquals("web1-sample", get(xServer, "sk"));
		assertEquals("web1", get(xServer, "sn"));
		// SampleBeginTime is 86400000 ms, one day after the epoch.
		assertEquals("1970-01-02", get(xServer, "sbt"));
	}


	@Test
	public void aSubtreeStartsANewPageOnlyAfterTheFirstFullOne() throws Exception
	{
		// A third root with one child, so the three roots take 3, 1 and 2 rows.
		IData	xWithChild = doc(new Object[] { "ServiceName", "pkg.c:third", "CallCount", new Long(1), "ExceptionCount", new Long(0),
			"OwnElapsedMillis", new Long(1), "OwnCPUNanos", new Long(1), "WithChildrenElapsedMillis", new Long(2), "WithChildrenCPUNanos", new Long(2),
			"ChildInvocations", new IData[] { invocation("pkg.c:leaf", null, 1, 0, 1, null) } });
		IData	xPipeline = doc(new Object[] { "source", source(new IData[] { mainInvocation(), invocation("pkg.b:other", null, 1, 0, 1, null), xWithChild }),
			"config", config(2) });
		browseSnapshot.generateTreeScript(xPipeline);
		// With a page size of 2, the first root's three rows stay together on page 1, and each
		// later root starts a new page because the one before it is full, which makes 3 pages.
		assertEquals("3", get(xPipeline, "pageCount"));
		assertEquals(Boolean.TRUE, get(xPipeline, "hasNextPage"));
		assertEquals("1 2 3 ", rowIds((String)get(xPipeline, "script")));

		// A top-level invocation without children starts a page too.
		IData	xPage2 = doc(new Object[] { "pageNumber", new Integer(2) });
		// Only the page number is passed; the sample and config come from the call above.
		browseSnapshot.generateTreeScript(xPage2);
		assertEquals("4 ", rowIds((String)get(xPage2, "script")));

		IData	xPage3 = doc(new Object[] { "pageNumber", new Integer(3) });
		browseSnapshot.generateTreeScript(xPage3);
		assertEquals("5 6 ", rowIds((String)get(xPage3, "script")));
		assertEquals(Boolean.FALSE, get(xPage3, "hasNextPage"));
		assertEquals(Boolean.TRUE, get(xPage3, "hasPreviousPage"));

		try
		{
			// With 3 pages, page 4 must be refused with a ServiceException.
			browseSnapshot.generateTreeScript(doc(new Object[] { "pageNumber", new Integer(4) }));
			fail();
		}
		catch (ServiceException se)
		{
			assertEquals("Invalid page number: 4", se.getMessage());
		}
	}


	@Test
	public void badServiceIdsAreReported() throws Exception
	{
		// One root with two children makes rows 1 to 3, so 0 (the server row) and 4 are out of
		// range below.
		browseSnapshot.generateTreeScript(doc(new Object[] { "source", source(new IData[] { mainInvocation() }), "config", config(1000) }));
		// A null id is dropped by doc(), so the key is missing; a blank id is trimmed to an empty
		// string before it is reported.
		String[][]	xCases = { { null, "Missing mandatory parameter: 'id'." }, { " ", "Invalid 'id' value: ''." },
			{ "x", "Invalid 'id' value: 'x'." }, { "0", "'id' out of range: '0'." }, { "4", "'id' out of range: '4'." } };

		for (int xIdx = 0; xIdx < xCases.length; xIdx++)
		{
			IData	xDetails = doc(new Object[] { "id", xCases[xIdx][0] });
			browseSnapshot.getServiceDetails(xDetails);
			assertEquals(xCases[xIdx][1], get(xDetails, "message"));
			// An id that fails must leave no details behind, only the message.
			assertFalse(null != get(xDetails, "cc"));
		}
	}


	/**
	 * Adds to invocation()'s values the package, a caller, users and min/max bounds, and overrides
	 * OwnCPUNanos and WithChildrenElapsedMillis with the numbers the detail checks expect.
	 */
	private static IData mainInvocation()
	{
		IData	xInvocation = invocation("pkg.a'main", "flow", 2, 1, 250, new IData[] {
			invocation("pkg.a:step1", "java", 1, 0, 40000, null), invocation("pkg.a:step2", null, 1, 0, 20000, null) });
		IDataCursor	xCursor = xInvocation.getCursor();
		IDataUtil.put(xCursor, "PackageName", "PkgA");
		IDataUtil.put(xCursor, "OwnCPUNanos", new Long(2500000));
		IDataUtil.put(xCursor, "WithChildrenElapsedMillis", new Long(61500));
		IDataUtil.put(xCursor, "WithChildrenElapsedMillisMin", new Long(1000));
		IDataUtil.put(xCursor, "WithChildrenElapsedMillisMax", new Long(3723004));
		IDataUtil.put(xCursor, "WithChildrenCPUNanosMin", new Long(1000000));
		IDataUtil.put(xCursor, "WithChildrenCPUNanosMax", new Long(9000000));
		IDataUtil.put(xCursor, "CallingServiceName", "caller:x");
		IDataUtil.put(xCursor, "UserNames", new String[] { "alice" });
		xCursor.destroy();
		return xInvocation;
	}


	private static IData invocation(String serviceName, String serviceType, long calls, long exceptions, long elapsedMillis, IData[] children)
	{
		// CPU nanos are set to elapsedMillis * 500000, i.e. half the elapsed time; for 1 ms that
		// is 500000 ns.
		IData	xInvocation = doc(new Object[] { "ServiceName", serviceName, "ServiceType", serviceType, "CallCount", new Long(calls),
			"ExceptionCount", new Long(exceptions), "OwnElapsedMillis", new Long(elapsedMillis), "OwnCPUNanos", new Long(elapsedMillis * 500000),
			"WithChildrenElapsedMillis", new Long(elapsedMillis), "WithChildrenCPUNanos", new Long(elapsedMillis * 500000), "ChildInvocations", children });

		// Only a step2 without a type is marked unlicensed and given an AggregatedCount of 3.
		if (null == serviceType && serviceName.endsWith("step2"))
		{
			IDataCursor	xCursor = xInvocation.getCursor();
			IDataUtil.put(xCursor, "IsUnlicensed", "true");
			IDataUtil.put(xCursor, "AggregatedCount", new Long(3));
			xCursor.destroy();
		}

		return xInvocation;
	}


	private static IData source(IData[] rootInvocations)
	{
		// Begin and end are one and two days after the epoch.
		return doc(new Object[] { "SampleKey", "web1-sample", "ServerName", "web1", "SampleBeginTime", new Date(86400000L),
			"SampleEndTime", new Date(86400000L * 2), "RootInvocations", rootInvocations });
	}


	private static IData config(int pageSize)
	{
		return doc(new Object[] { "objectName", "bs", "serverPageURL", "server.dsp", "servicePageURL", "service.dsp",
			"imagesFolder", "images/", "pageSize", String.valueOf(pageSize) });
	}


	private static String rowIds(String script)
	{
		Matcher	xRow = ROW.matcher(script);
		String	xResult = "";

		while (xRow.find())
			xResult += xRow.group(1) + " ";

		return xResult;
	}


	/**
	 * Takes alternate keys and values; a null value is skipped so its key stays absent, which is
	 * how a missing type, missing children or a missing id are built.
	 */
	private static IData doc(Object[] keysAndValues)
	{
		IData	xResult = IDataFactory.create();
		IDataCursor	xCursor = xResult.getCursor();

		for (int xIdx = 0; xIdx < keysAndValues.length; xIdx += 2)
		{
			if (null != keysAndValues[xIdx + 1])
				IDataUtil.put(xCursor, (String)keysAndValues[xIdx], keysAndValues[xIdx + 1]);
		}

		xCursor.destroy();
		return xResult;
	}


	private static Object get(IData document, String key)
	{
		IDataCursor	xCursor = document.getCursor();
		Object	xResult = IDataUtil.get(xCursor, key);
		xCursor.destroy();
		return xResult;
	}
}
