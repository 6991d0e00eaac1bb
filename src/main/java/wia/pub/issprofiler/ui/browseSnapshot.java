/*
 * Turns a profiler snapshot, which is a server root with nested service invocations, into a paged
 * JavaScript script that builds a dTree, and answers later detail requests about the server and
 * about single nodes. generateTreeScript walks the invocation tree depth first and gives each node
 * a consecutive id from 1. It stores one script row per node and splits top-level subtrees into
 * pages. The result is kept as a BrowsingState in the server session under one key, and paging
 * calls, getServerFormattedDetails and getServiceDetails read only that object, so the building
 * call must run first in the same session. A node with id n sits at serviceNodes[n - 1].
 */
package wia.pub.issprofiler.ui;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.Time;
import com.oblano.wm.is.data.IDataComparator;
import com.oblano.wm.is.profiler.ui.BSScriptHelper;
import com.oblano.wm.is.profiler.ui.ServiceCommentsViewer;
import com.oblano.wm.is.profiler.ui.ValueHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The public entry points are static and read inputs from, and write outputs into, the pipeline
 * IData; the inner classes are non-static, so they are created through _instance.
 */
public final class browseSnapshot
{
	//	--------------------------------------------------------------------------
	static final browseSnapshot	_instance = new browseSnapshot();
	static browseSnapshot _newInstance() { return new browseSnapshot(); }
	static browseSnapshot _cast(Object o) { return (browseSnapshot)o; }


	//	--------------------------------------------------------------------------
	private static final int ROOT_ID = -1;
	/**
	 * The server row gets id 0 with parent ROOT_ID; top-level invocations hang under it, and only
	 * their rows may show a calling service as a false-root overlay.
	 */
	private static final int SERVERNODE_ID = 0;
	/**
	 * Session key shared by all three public methods; it holds the BrowsingState built without a
	 * pageNumber.
	 */
	private static final String KEY_BROWSINGSTATE = "BrowsingState";


	//	--------------------------------------------------------------------------
	public static final void generateTreeScript(IData pipeline) throws ServiceException
	{
		IDataCursor	xPipelineCursor = pipeline.getCursor();
		Integer		xPageNumber		= (Integer)IDataUtil.get(xPipelineCursor, "pageNumber");
		// getString yields null for an absent key; appending "" turns that into "null", which
		// parses as false, so a missing flag means plain totals rather than averages.
		boolean		xIsAverageTimes	= new Boolean(IDataUtil.getString(xPipelineCursor, "isAverageTimes") + "").booleanValue();
		Boolean		xIsLoadedFromXML = (Boolean)IDataUtil.get(xPipelineCursor, "isLoadFromXMLFile");

		try
		{
			// A pageNumber means a page of an already built tree is wanted; no source or config is
			// read in this branch.
			if (null != xPageNumber)
			{
				// Get required page
				Session	xSession = Service.getSession();

				if (null == xSession)
					throw new ServiceException("Paging requires a active Session.");

				BrowsingState	xBS = (BrowsingState)xSession.get(KEY_BROWSINGSTATE);

				if (null == xBS)
					throw new ServiceException("BrowsingState object is missing from Session.");

				int xTargetPage = xPageNumber.intValue();

				// Pages are numbered from 1, so with pageCount 3 only 1 to 3 pass; a snapshot with
				// no root invocations has pageCount 0 and rejects every number.
				if (xTargetPage < 1 || xTargetPage > xBS.pageCount)
					throw new ServiceException("Invalid page number: " + xTargetPage);

				IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, xTargetPage).toString());
				setPaging(xPipelineCursor, xBS, xTargetPage);
			}
			else
			{
				// Generate browsing state out of source invocation data
				IData	xSource = IDataUtil.getIData(xPipelineCursor, "source");
				IData	xConfig = IDataUtil.getIData(xPipelineCursor, "config");

				// If either map is missing, nothing is written to the pipeline and the session
				// keeps whatever BrowsingState it already had.
				if (null != xSource && null != xConfig)
				{
					IDataCursor	xConfig_CUR = xConfig.getCursor();
					String	xObjectName		= IDataUtil.getString(xConfig_CUR, "objectName");
					String	xServerPageURL		= IDataUtil.getString(xConfig_CUR, "serverPageURL");
					String	xServicePageURL		= IDataUtil.getString(xConfig_CUR, "servicePageURL");
					String	xImagesFolder		= IDataUtil.getString(xConfig_CUR, "imagesFolder");
					// Counts node ids per page, defaulting to 1000 when the key is absent.
					int	xPageSize			= IDataUtil.getInt(xConfig_CUR, "pageSize", 1000);

					xConfig_CUR.destroy();
					IDataCursor	xSourceCursor = xSource.getCursor();
					ScriptBuildingState	xBuildState	= _instance.new ScriptBuildingState(xPageSize);
					xBuildState.scriptHelper = new BSScriptHelper();
					xBuildState.treeObjectName = xObjectName;

					int	xRootNodeId = ROOT_ID;
					// Everything appended here is shared by reference with the BrowsingState and
					// repeated at the top of every rendered page.
					StringBuffer xTargetScript = xBuildState.scriptHeading;

					// Root declarations, defines
					xBuildState.scriptHelper.renderVariableNameDeclarations(xTargetScript);
					// u1 and f1 are declared once so each node row can refer to them by name; a
					// row's link is u1 plus its id, so node 7 links to the service page URL ending
					// in ?id=7.
					xTargetScript.append("var u1='").append(xServicePageURL).append("?id='").append(';')
						.append(xBuildState.EOL);		// service detail page URL
					xTargetScript.append("var f1='bs_detail';").append(xBuildState.EOL);

					// Root element
					xTargetScript.append(xObjectName).append("=new dTree('").append(xObjectName).append("');").append(xBuildState.EOL);
					xTargetScript.append(xObjectName).append(".setImagesFolder('").append(xImagesFolder).append("');").append(xBuildState.EOL);
					int	xParentNodeId = xRootNodeId;
					// The server row takes id 0 with parent -1; xRootNodeId then stays 0, so
					// invocation ids start at 1.
					int	xNodeId = ++xRootNodeId;
					xBuildState.sampleKey = IDataUtil.getString(xSourceCursor, "SampleKey");
					xBuildState.serverName = IDataUtil.getString(xSourceCursor, "ServerName");
					xBuildState.sampleBeginTime = (Date)IDataUtil.get(xSourceCursor, "SampleBeginTime");
					xBuildState.sampleEndTime = (Date)IDataUtil.get(xSourceCursor, "SampleEndTime");
					// Server name and sample key pass through toScriptText because they land
					// inside single-quoted script strings.
					xTargetScript.append(xObjectName).append(".add(").append(xNodeId).append(',').append(xParentNodeId).append(",'")
						.append(toScriptText(xBuildState.serverName)).append("','").append(xServerPageURL).append("?id=").append(xNodeId).append("','")
						.append(toScriptText(xBuildState.sampleKey)).append("',f1);").append(xBuildState.EOL);

					// Service top invocations
					IData[]	xRootInvocations = IDataUtil.getIDataArray(xSourceCursor, "RootInvocations");

					// With no root invocations no page is added, so pageCount ends at 0 and the
					// rendered script is empty.
					if (null != xRootInvocations && xRootInvocations.length > 0)
					{
						ServiceDetail	xRootNode = newServiceDetail(xRootNodeId);

						// addPage(0) records 1 as the first page's top node id, matching the first
						// id generateInvocationScript hands out.
						xBuildState.addPage(xRootNodeId);		// 1st page
						// canBreakPage true lets only top-level invocations start new pages;
						// nested calls pass false.
						generateInvocationListScript(xRootNode, xRootInvocations, xBuildState, true, xIsAverageTimes);
					}

					// Built after all rows exist so the same closing lines end every page.
					StringBuffer	xTrailingScript = xBuildState.scriptTrailing;

					xTrailingScript.append(xObjectName).append(".icon.root='images/tree_server.gif';").append(xBuildState.EOL);
					xTrailingScript.append("document.write(").append(xObjectName).append(");").append(xBuildState.EOL);
					xSourceCursor.destroy();

					// Build paging figures
					BrowsingState	xBS = _instance.new BrowsingState();
					xBS.pageSize = xBuildState.pageSize;
					xBS.pageCount = xBuildState.getPageCount();
					xBS.scriptHeading = xBuildState.scriptHeading;
					xBS.scriptTrailing = xBuildState.scriptTrailing;
					// Vectors are frozen into arrays; serviceNodes is in id order because each
					// node is added before its children are walked.
					xBS.pageTopNodeIds = (Integer[])xBuildState.pageTopNodeIds.toArray(new Integer[0]);
					xBS.serviceNodes = (ServiceDetail[])xBuildState.serviceNodes.toArray(new ServiceDetail[0]);
					xBS.sampleKey = xBuildState.sampleKey;
					xBS.serverName = xBuildState.serverName;
					xBS.sampleBeginTime = xBuildState.sampleBeginTime;
					xBS.sampleEndTime = xBuildState.sampleEndTime;
					xBS.isLoadedFromXML = (xIsLoadedFromXML != null && true == xIsLoadedFromXML.booleanValue());
					// The first rendering always shows page 1.
					IDataUtil.put(xPipelineCursor, "script", renderPageScript(xBS, 1).toString());
					setPaging(xPipelineCursor, xBS, 1);

					// Store browsing items in session
					Session	xSession = Service.getSession();

					// Without a session the script is still returned, but later paging and detail
					// calls throw for lack of a BrowsingState.
					if (null != xSession)
						xSession.put(KEY_BROWSINGSTATE, xBS);
				}
			}
		}
		finally
		{
			// Runs on the exception paths too.
			xPipelineCursor.destroy();
		}
	}


	//	--------------------------------------------------------------------------
	public static final void getServerFormattedDetails(IData pipeline) throws ServiceException
	{
		IDataCursor	xPipelineCursor = pipeline.getCursor();

		try
		{
			Session	xSession = Service.getSession();

			if (null == xSession)
				throw new ServiceException("Paging requires a active Session.");

			BrowsingState	xBS = (BrowsingState)xSession.get(KEY_BROWSINGSTATE);

			if (null == xBS)
				throw new ServiceException("BrowsingState object is missing from Session.");

			// Render details
			String	xDateFormatMask = IDataUtil.getString(xPipelineCursor, "dateFormatMask");
			// The mask follows SimpleDateFormat pattern syntax; both sample times are formatted
			// with it into sbt and set.
			SimpleDateFormat	xSDF = new SimpleDateFormat(xDateFormatMask);
			IDataUtil.put(xPipelineCursor, "sk", xBS.sampleKey);
			IDataUtil.put(xPipelineCursor, "sn", xBS.serverName);
			IDataUtil.put(xPipelineCursor, "sbt", xSDF.format(xBS.sampleBeginTime));
			IDataUtil.put(xPipelineCursor, "set", xSDF.format(xBS.sampleEndTime));
		}
		finally
		{
			xPipelineCursor.destroy();
		}
	}


	//	--------------------------------------------------------------------------
	public static final void getServiceDetails(IData pipeline) throws ServiceException
	{
		IDataCursor	xPipelineCursor = pipeline.getCursor();

		// Validate id & get ServiceDetail object
		String	xIdStr = IDataUtil.getString(xPipelineCursor, "id");

		try
		{
			// Input problems only fill xErrMsg and end as a message output, while a missing
			// session or BrowsingState still throws.
			String	xErrMsg = null;
			int	xId		= 0;

			if (null != xIdStr)
			{
				// Surrounding spaces are dropped, so " 7 " reads as 7; an all-blank id trims to
				// empty and is reported as ''.
				xIdStr = xIdStr.trim();

				if (xIdStr.length() > 0)
				{
					try
					{
						xId		= Integer.parseInt(xIdStr);
					}
					catch (NumberFormatException nfe)
					{
						xErrMsg	= "Invalid 'id' value: '" + xIdStr + "'.";
					}
				}
				else
				{
					xErrMsg	= "Invalid 'id' value: '" + xIdStr + "'.";
				}
			}
			else
			{
				xErrMsg = "Missing mandatory parameter: 'id'.";
			}

			if (null == xErrMsg)
			{
				Session	xSession = Service.getSession();

				if (null == xSession)
					throw new ServiceException("Paging requires an active Session.");

				BrowsingState	xBS = (BrowsingState)xSession.get(KEY_BROWSINGSTATE);

				if (null == xBS)
					throw new ServiceException("BrowsingState object is missing from Session.");

				// Ids are 1-based over serviceNodes; id 0 names the server row, which has no
				// ServiceDetail, so it is reported out of range.
				if (xId > 0 && xId <= xBS.serviceNodes.length)
				{
					ServiceDetail	xSD = xBS.serviceNodes[xId - 1];
					IDataUtil.put(xPipelineCursor, "pn", xSD.packageName);
					IDataUtil.put(xPipelineCursor, "cc", xSD.callCount + "");
					IDataUtil.put(xPipelineCursor, "ec", xSD.exceptionCount + "");

					// Only unlicensed nodes read an aggregated count; the others keep 0 and omit
					// ac.
					if (xSD.aggregatedCount > 0)
						IDataUtil.put(xPipelineCursor, "ac", xSD.aggregatedCount + "");

					IDataUtil.put(xPipelineCursor, "oce", ValueHelper.getTrimmedTime(new Time(xSD.ownElapsedTime)));
					// CPU times are kept in nanoseconds and elapsed times in milliseconds, so CPU
					// values are divided by 1,000,000 and rounded first: 2,500,000 ns becomes 3
					// ms.
					IDataUtil.put(xPipelineCursor, "ocs", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.ownSpentTime/1000000.0))));
					IDataUtil.put(xPipelineCursor, "wce", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTime)));
					IDataUtil.put(xPipelineCursor, "wcs", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTime/1000000.0))));

					// Min and max values are shown only when the source invocation carried them.
					if (xSD.hasWithChildrenMinMax)
					{
						IDataUtil.put(xPipelineCursor, "wcemn", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMin)));
						IDataUtil.put(xPipelineCursor, "wcemx", ValueHelper.getTrimmedTime(new Time(xSD.withChildrenElapsedTimeMax)));
						IDataUtil.put(xPipelineCursor, "wcsmn", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTimeMin/1000000.0))));
						IDataUtil.put(xPipelineCursor, "wcsmx", ValueHelper.getTrimmedTime(new Time(Math.round(xSD.withChildrenSpentTimeMax/1000000.0))));
					}

					if (null != xSD.callingServiceName)
						IDataUtil.put(xPipelineCursor, "csn", xSD.callingServiceName);

					if (null != xSD.userNames)
						IDataUtil.put(xPipelineCursor, "ul", xSD.userNames);

					// Unlicensed nodes get "void" instead of a comments viewer URL; a snapshot
					// loaded from XML never gets scvu.
					if (ServiceCommentsViewer.isAllowed() && false == xBS.isLoadedFromXML)
						IDataUtil.put(xPipelineCursor, "scvu",
							(xSD.isUnlicensed ? "void" : ServiceCommentsViewer.getURL(xSD.serviceName)));

					// Child nodes percentages
					calculateChildrenPercentages(xPipelineCursor, xSD, xBS.serviceNodes);
				}
				else
				{
					xErrMsg	= "'id' out of range: '" + xId + "'.";
				}
			}

			if (null != xErrMsg)
			{
				IDataUtil.put(xPipelineCursor, "message", xErrMsg);
			}
		}
		finally
		{
			xPipelineCursor.destroy();
		}
	}


	//	--------------------------------------------------------------------------
	private static void calculateChildrenPercentages(IDataCursor target, ServiceDetail parentService, ServiceDetail[] serviceNodes)
	{
		// Builds one IData per direct child, holding its share of the parent's time in children
		// and its CPU share of its own elapsed time, for two-part bars; with no children it
		// returns without writing dcnp.
		if (null == parentService || null == parentService.childrenIdList || parentService.childrenIdList.size() == 0)
			return;

		final int	xPrecision = 3;

		// Get 100% both separate values
		long	xElapsed_100percent = parentService.withChildrenElapsedTime - parentService.ownElapsedTime;

		// The base is the parent's with-children elapsed time minus its own, i.e. the time in
		// children, for example 1000 - 200 = 800 ms; a negative difference is clamped to 0, which
		// leaves every elapsed percent at 0.
		if (xElapsed_100percent < 0)
			xElapsed_100percent = 0;

		double	xElapsedPercent;
		double	xSpentPercent;

		// Collect child nodes
		IData[]	xResult = new IData[parentService.childrenIdList.size()];
		IDataCursor	xResult_CUR;
		ServiceDetail	xChildService;
		int	xIdx = 0;

		for (Enumeration xEnum = parentService.childrenIdList.elements(); xEnum.hasMoreElements(); xIdx++)
		{
			Integer	xServiceId = (Integer)xEnum.nextElement();
			xResult[xIdx] = IDataFactory.create();

			if (null != xServiceId)
			{
				// Child ids are 1-based node ids, hence the -1 index.
				xChildService = serviceNodes[xServiceId.intValue() - 1];
				xResult_CUR = xResult[xIdx].getCursor();
				xResult_CUR.insertAfter("sn", xChildService.serviceName);

				// Write both times as percentage of total
				// Elapsed time first
				xElapsedPercent = 0.0;

				// A child taking 400 ms against a base of 800 ms gets 50%.
				if (xChildService.withChildrenElapsedTime > 0 && xElapsed_100percent > 0)
					xElapsedPercent = (xChildService.withChildrenElapsedTime * 100.0) / xElapsed_100percent;

				// Spent time next
				long	xSpent_100percent = xChildService.withChildrenElapsedTime;

				if (xSpent_100percent < 0)
					xSpent_100percent = 0;

				xSpentPercent = 0.0;

				// The spent percent puts the child's CPU time, in ms, against the child's own
				// with-children elapsed time: 100,000,000 ns is 100 ms, and over 400 ms that gives
				// 25%.
				if (xChildService.withChildrenSpentTime > 0 && xSpent_100percent > 0)
					xSpentPercent = (getMillis(xChildService.withChildrenSpentTime) * 100.0) / xSpent_100percent;

				// Friendly numbers/text
				xResult_CUR.insertAfter("tsp", trimNumber(xSpentPercent, xPrecision));
				// tsp and tep are display text rounded to three decimals, so 50.0 shows as 50.
				xResult_CUR.insertAfter("tep", trimNumber(xElapsedPercent, xPrecision));

				// Numeric values
				double	xBarSpentPercent, xBarElapsedPercent;

				// Graphic bars have 2 components
				if (xSpentPercent >= 100)	// CPU-based value (outer bar)
				{
					// When CPU time reaches or exceeds elapsed time, the whole elapsed length is
					// drawn as spent and the second part is empty.
					xBarSpentPercent = xElapsedPercent;
					xBarElapsedPercent = 0.0;	// inner with transparent bg
				}
				else
				{
					// Otherwise the elapsed length is split by the CPU share: 50% elapsed with 25%
					// CPU gives 12.5 spent and 37.5 elapsed-only.
					xBarSpentPercent = (xElapsedPercent * (xSpentPercent / 100.0));
					xBarElapsedPercent = xElapsedPercent - xBarSpentPercent;
				}

				// Add numbers to result
				xResult_CUR.insertAfter("nsp", new Double(roundNumber(xBarSpentPercent, xPrecision)));
				xResult_CUR.insertAfter("nep", new Double(roundNumber(xBarElapsedPercent, xPrecision)));
				// Keeps the unrounded elapsed percent as the sort key.
				xResult_CUR.insertAfter("neps", new Double(xElapsedPercent));
				xResult_CUR.destroy();
			}
		}

		// Rows are ordered by IDataComparator on neps before being written as dcnp.
		Arrays.sort(xResult, new IDataComparator("neps", false));
		target.insertAfter("dcnp", xResult);
	}


	//	--------------------------------------------------------------------------
	private static String trimNumber(double value, int precision)
	{
		double	xValue = roundNumber(value, precision);
		String	xResult = new Double(xValue).toString();

		// Double.toString writes whole values with a trailing ".0", which is cut: 50.0 gives "50",
		// while 12.5 stays "12.5".
		if (xResult.endsWith(".0"))
			xResult = xResult.substring(0, xResult.length() - 2);

		return xResult;
	}


	//	--------------------------------------------------------------------------
	private static long getMillis(long nanos)
	{
		// Rounds half up: 1,499,999 ns gives 1 ms and 1,500,000 ns gives 2 ms.
		return Math.round(nanos/1000000.0);
	}


	//	--------------------------------------------------------------------------
	private static double roundNumber(double value, int precision)
	{
		double xRounder = Math.pow(10, precision);
		// Scales, rounds half up to a long and scales back: 12.34567 at precision 3 becomes 12346
		// / 1000 = 12.346.
		return Math.round(value * xRounder) / xRounder;
	}


	//	--------------------------------------------------------------------------
	private static void setPaging(IDataCursor pipeline, BrowsingState state, int pageNumber)
	{
		// Counts go out as strings and flags as Booleans; with pageCount 3 and page 3, isPaging
		// and hasPreviousPage are true and hasNextPage is false.
		IDataUtil.put(pipeline, "pageCount", state.pageCount + "");
		IDataUtil.put(pipeline, "pageNumber", pageNumber + "");
		IDataUtil.put(pipeline, "isPaging", new Boolean(state.pageCount > 1));
		IDataUtil.put(pipeline, "hasPreviousPage", new Boolean(pageNumber > 1));
		IDataUtil.put(pipeline, "hasNextPage", new Boolean(pageNumber < state.pageCount));
	}


	//	--------------------------------------------------------------------------
	private static StringBuffer renderPageScript(BrowsingState state, int pageNumber)
	{
		StringBuffer	xTargetScript = new StringBuffer();

		// No pages yields an empty script; callers check pageNumber against pageCount before
		// calling.
		if (null != state.pageTopNodeIds && state.pageTopNodeIds.length > 0)
		{
			// A page runs from its top node id up to, but not including, the next page's top id:
			// with tops [1, 601], page 1 covers indexes 0 to 599 (ids 1 to 600) and the last page
			// runs to the end.
			int	xStartingIndex = state.pageTopNodeIds[pageNumber - 1].intValue() - 1;
			int	xBreakIndex = state.serviceNodes.length;

			if (pageNumber < state.pageCount)
				xBreakIndex = state.pageTopNodeIds[pageNumber].intValue() - 1;

			xTargetScript.append(state.scriptHeading);

			for (int xIdx = xStartingIndex; xIdx < xBreakIndex; xIdx++)
				xTargetScript.append(state.serviceNodes[xIdx].scriptRow);

			xTargetScript.append(state.scriptTrailing);
		}

		return xTargetScript;
	}


	//	--------------------------------------------------------------------------
	private static int generateInvocationListScript(ServiceDetail parentNode, IData[] source, ScriptBuildingState buildingState, boolean canBreakPage, boolean isAverageTimes)
	{
		// Threads the running id through siblings: each call returns the highest id used in its
		// subtree, so the next sibling continues after it; null entries are skipped without using
		// an id.
		int	xRunningId = parentNode.nodeId;

		for (int xIdx = 0; xIdx < source.length; xIdx++)
		{
			if (source[xIdx] != null)
				xRunningId = generateInvocationScript(parentNode, xRunningId, source[xIdx], buildingState, canBreakPage, isAverageTimes);
		}

		return xRunningId;
	}


	//	--------------------------------------------------------------------------
	private static int generateInvocationScript(ServiceDetail parentNode, int runningId, IData source, ScriptBuildingState buildingState, boolean canBreakPage, boolean isAverageTimes)
	{
		// New node
		int	xRunningId = runningId;
		// The node takes the next id and its children take ids after it, so every subtree's ids
		// are consecutive, in preorder.
		xRunningId++;
		ServiceDetail	xServiceNode	= newServiceDetail(xRunningId);

		// Data
		IDataCursor	xInvocation_CUR	= source.getCursor();
		xServiceNode.packageName	= IDataUtil.getString(xInvocation_CUR, "PackageName");
		xServiceNode.serviceName	= IDataUtil.getString(xInvocation_CUR, "ServiceName");
		xServiceNode.serviceType	= IDataUtil.getString(xInvocation_CUR, "ServiceType");
		// These counters are unboxed directly, so the source must carry them as Long values.
		xServiceNode.callCount		= ((Long)IDataUtil.get(xInvocation_CUR, "CallCount")).longValue();
		xServiceNode.exceptionCount	= ((Long)IDataUtil.get(xInvocation_CUR, "ExceptionCount")).longValue();
		xServiceNode.ownElapsedTime	= ((Long)IDataUtil.get(xInvocation_CUR, "OwnElapsedMillis")).longValue();
		xServiceNode.ownSpentTime	= ((Long)IDataUtil.get(xInvocation_CUR, "OwnCPUNanos")).longValue();
		xServiceNode.withChildrenElapsedTime = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillis")).longValue();
		xServiceNode.withChildrenSpentTime	 = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanos")).longValue();
		xServiceNode.isUnlicensed	 = IDataUtil.getBoolean(xInvocation_CUR, "IsUnlicensed");
		// Presence of the minimum elapsed key alone decides whether all four min and max values
		// are read.
		xServiceNode.hasWithChildrenMinMax = (null != IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin"));

		if (xServiceNode.hasWithChildrenMinMax)
		{
			xServiceNode.withChildrenElapsedTimeMin = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMin")).longValue();
			xServiceNode.withChildrenElapsedTimeMax = ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenElapsedMillisMax")).longValue();
			xServiceNode.withChildrenSpentTimeMin	= ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMin")).longValue();
			xServiceNode.withChildrenSpentTimeMax	= ((Long)IDataUtil.get(xInvocation_CUR, "WithChildrenCPUNanosMax")).longValue();
		}

		if (xServiceNode.isUnlicensed)
			xServiceNode.aggregatedCount	= ((Long)IDataUtil.get(xInvocation_CUR, "AggregatedCount")).longValue();

		xServiceNode.callingServiceName	= IDataUtil.getString(xInvocation_CUR, "CallingServiceName");
		xServiceNode.userNames	 = IDataUtil.getStringArray(xInvocation_CUR, "UserNames");

		// Children
		IData[]	xChildInvocations = IDataUtil.getIDataArray(xInvocation_CUR, "ChildInvocations");
		xInvocation_CUR.destroy();

		// Script
		String xNodeIconVar = null;

		// Icon depends on service type, or on service name when no type is given
		if (null != xServiceNode.serviceType)
			xNodeIconVar = buildingState.scriptHelper.getIconVariableName(xServiceNode.serviceType);
		else
			xNodeIconVar = buildingState.scriptHelper.getIconVariableName(xServiceNode.serviceName, xServiceNode.isUnlicensed);

		String	xElapsedTime4Display = ValueHelper.getTrimmedTime(new Time(xServiceNode.withChildrenElapsedTime));
		// Builds a single-quoted script string such as 'Called 3 times, taking an average of
		// <time>'; the plural s is left off only for a count of exactly 1.
		StringBuffer	xTooltip = new StringBuffer("'Called ").append(xServiceNode.callCount).append(" time");

		if (xServiceNode.callCount != 1)
			xTooltip.append('s');

		xTooltip.append(", taking ");

		if (isAverageTimes)
			xTooltip.append("an average of ");

		xTooltip.append(xElapsedTime4Display).append('\'');
		// The overlay state is configured by the two setters below for this node before its
		// overlay array variable name is looked up.
		BSScriptHelper.OverlayState	xOS = buildingState.scriptHelper.getOverlayState();
		String	xCallingServiceName = null;

		// Only rows directly under the server node can show a calling service; nested rows always
		// pass null and get no false-root overlay.
		if (parentNode.nodeId == SERVERNODE_ID)
			xCallingServiceName = xServiceNode.callingServiceName;

		xOS.setFalseRoot(xCallingServiceName != null);
		xOS.setWithExceptions(xServiceNode.exceptionCount > 0);

		// Each node builds/has its scriptRow
		xServiceNode.scriptRow.append(buildingState.treeObjectName).append(".add(")
			.append(xRunningId).append(",")
			.append(parentNode.nodeId).append(",'").append(toScriptText(xServiceNode.serviceName))
			.append("',u1+").append(xRunningId).append(",")
			.append(xTooltip).append(",f1,").append(xNodeIconVar).append(',').append(xNodeIconVar)
			.append(", ").append(buildingState.scriptHelper.getOverlayArrayVariableName(xOS.getOverlayState()))
			.append(");").append(buildingState.EOL);
		// Added before the children are walked, which keeps serviceNodes in id order; the parent
		// then records this id as a child.
		buildingState.serviceNodes.add(xServiceNode);

		// Store current child invocation & its id within children list
		parentNode.addChildId(xRunningId);

		// Add children
		if (xChildInvocations != null && xChildInvocations.length > 0)
		{
			xRunningId = generateInvocationListScript(xServiceNode, xChildInvocations, buildingState, false, isAverageTimes);
		}

		// Evaluated after the whole subtree is numbered, so a page break, if any, starts at this
		// node and never inside its subtree.
		if (canBreakPage)
			buildingState.evalPageBreak(xRunningId, xServiceNode.nodeId);

		return xRunningId;
	}


	//--------------------------------------------------------------------------
	private static ServiceDetail newServiceDetail(int id)
	{
		// ServiceDetail is a non-static inner class and needs an enclosing instance, which
		// _instance supplies.
		return _instance.new ServiceDetail(id);
	}


	//	--------------------------------------------------------------------------
	private static String toScriptText(String value)
	{
		// A null value becomes the text "null".
		String	xValue = String.valueOf(value);
		StringBuffer	xResult = new StringBuffer(xValue.length() + 16);

		for (int xIdx = 0; xIdx < xValue.length(); xIdx++)
		{
			char	xChar = xValue.charAt(xIdx);

			switch (xChar)
			{
				// Markup characters become entities, and the apostrophe entity keeps a quote from
				// ending the single-quoted script string.
				case '&':	xResult.append("&amp;"); break;
				case '<':	xResult.append("&lt;"); break;
				case '>':	xResult.append("&gt;"); break;
				case '"':	xResult.append("&quot;"); break;
				case '\'':	xResult.append("&#39;"); break;
				// Backslashes and line breaks are escaped for the script literal, so a newline
				// becomes the two characters \n.
				case '\\':	xResult.append("\\\\"); break;
				case '\n':	xResult.append("\\n"); break;
				case '\r':	xResult.append("\\r"); break;
				default:
					if (xChar < 0x20 || xChar == '\u2028' || xChar == '\u2029')
					{
						String	xHex = Integer.toHexString(xChar);
						xResult.append("\\u");

						for (int xPad = xHex.length(); xPad < 4; xPad++)
							xResult.append('0');

						xResult.append(xHex);
					}
					else
					{
						xResult.append(xChar);
					}
			}
		}

		return xResult.toString();
	}


	//	--------------------------------------------------------------------------
	private class ScriptBuildingState
	{
		public int	topNodeId	= 0;

		/**
		 * Replaced by the constructor with the configured page size.
		 */
		public int	pageSize	= 1000;			// default page size

		/**
		 * Holds the declarations, tree creation and server row; BrowsingState takes this same
		 * buffer.
		 */
		public StringBuffer	scriptHeading		= new StringBuffer();

		public StringBuffer	scriptTrailing	= new StringBuffer();

		/**
		 * ServiceDetail objects in id order, one per invocation.
		 */
		public Vector	serviceNodes	= new Vector();

		/**
		 * Integer id of the first node of each page, in page order.
		 */
		public Vector	pageTopNodeIds	= new Vector();

		public String	sampleKey	= null;

		public String	serverName	= null;

		public java.util.Date	sampleBeginTime	= null;

		public java.util.Date	sampleEndTime = null;

		public String	treeObjectName		= null;

		public BSScriptHelper	scriptHelper	= null;

		public String	EOL	= BSScriptHelper.EOL;

		/**
		 * Top node id of the current page; ROOT_ID until the first addPage.
		 */
		private int	mCurrentPageNodeId= ROOT_ID;


		//	--------------------------------------------------------------------------
		public ScriptBuildingState(int pageSize) { this.pageSize = pageSize; }


		//	--------------------------------------------------------------------------
		public int addPage(int runningId)
		{
			// Stores runningId + 1 as the new page's top id, so addPage(0) records 1.
			pageTopNodeIds.add(new Integer(++runningId));
			mCurrentPageNodeId = runningId;
			return runningId;
		}


		//	--------------------------------------------------------------------------
		public int getPageCount()
		{
			// Zero when no page was ever added.
			return pageTopNodeIds.size();
		}


		//	--------------------------------------------------------------------------
		public boolean evalPageBreak(int runningId, int newPageNodeId)
		{
			// With pageSize 1000 and the current page starting at 1, top-level node 601 whose
			// subtree ends at 1200 gives 1199 >= 1000 and 601 > 1, so a page starting at 601 is
			// added; node 1 with a subtree up to 1500 never breaks, since 1 > 1 is false.
			boolean	xResult = false;
			// The page size counts node ids since the current page's first node, not rendered rows
			// of the tree. A subtree that already starts the current page stays on it, so no page
			// is left empty.
			xResult = (runningId - mCurrentPageNodeId >= pageSize) && newPageNodeId > mCurrentPageNodeId;

			if (xResult)
			{
				// The decrement cancels addPage's increment, so the new page's top id is this node
				// itself.
				newPageNodeId--;		// Last node in previous page
				addPage(newPageNodeId);
			}

			return xResult;
		}
	}


	//	--------------------------------------------------------------------------
	private class BrowsingState
	{
		public int	pageSize		= 1000;

		/**
		 * Replaced by the build state's page count, which is 0 when there were no root
		 * invocations.
		 */
		public int	pageCount		= 1;

		public StringBuffer	scriptHeading	= new StringBuffer();

		public StringBuffer	scriptTrailing	= new StringBuffer();

		public String	sampleKey	= null;

		public String	serverName	= null;

		public java.util.Date	sampleBeginTime	= null;

		public java.util.Date	sampleEndTime = null;

		/**
		 * Indexed by node id minus 1.
		 */
		public ServiceDetail[]	serviceNodes		= null;

		public Integer[]	pageTopNodeIds	= null;

		/**
		 * Set from isLoadFromXMLFile; when true, getServiceDetails never writes scvu.
		 */
		public boolean	isLoadedFromXML = false;
	}


	//	--------------------------------------------------------------------------
	private class ServiceDetail
	{
		/**
		 * 1-based invocation id; 0 only for the server row's placeholder parent.
		 */
		public int	nodeId		= 0;

		public String	packageName	= null;

		public String	callingServiceName= null;

		public String	serviceName	= null;

		public String	serviceType	= null;

		public long	callCount	= 0;

		public long	exceptionCount= 0;

		/**
		 * Milliseconds, like every elapsed field here.
		 */
		public long	ownElapsedTime= 0;

		/**
		 * Nanoseconds, like every spent field here; readers divide by 1,000,000 before display.
		 */
		public long	ownSpentTime	= 0;

		public long	withChildrenElapsedTimeMin= 0;

		public long	withChildrenElapsedTimeMax= 0;

		public long	withChildrenSpentTimeMin	= 0;

		public long	withChildrenSpentTimeMax	= 0;

		public long	withChildrenElapsedTime	= 0;

		public long	withChildrenSpentTime	= 0;

		public long	aggregatedCount= 0;

		public boolean	hasWithChildrenMinMax	= false;

		public boolean	isUnlicensed	= false;

		/**
		 * Stays null until the first child is added, which calculateChildrenPercentages treats as
		 * no children.
		 */
		public Vector	childrenIdList	= null;

		public String[]	userNames= null;

		/**
		 * This node's single tree-adding script line, appended to pages by renderPageScript.
		 */
		public StringBuffer	scriptRow		= new StringBuffer();


		//	--------------------------------------------------------------------------
		public ServiceDetail(int id) { nodeId = id; }


		//	--------------------------------------------------------------------------
		public void addChildId(int id)
		{
			if (null == childrenIdList)
				childrenIdList = new Vector();

			childrenIdList.add(new Integer(id));
		}
	}
}
