/*
 * Serializes a profiling sample and its running-thread snapshots as XML, writing everything
 * through the one XmlPrinter given to the constructor, in call order. The sample overload opens a
 * service-counters element with metadata attributes. It then walks each root invocation tree
 * recursively, then the running-threads group, and closes the element. Each running thread writes
 * its counters (its root invocation tree), its open call-stack frames and, if present, JVM thread
 * info with a Java stack trace. Writing the header, flushing and closing are left to the caller,
 * and an IOException midway propagates with earlier tags still open.
 */
package com.oblano.profiler.data.xml;

import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IInvocationStackFrame;
import com.oblano.profiler.data.IProfiledThreadInfo;
import com.oblano.profiler.data.IProfiledThreadState;
import com.oblano.profiler.data.IProfiledThreadsStateGroup;
import com.oblano.profiler.data.IProfilingDataSample;
import com.oblano.profiler.data.IProfilingInvocationStats;
import com.oblano.profiler.data.IProfilingMetadata;
import com.oblano.profiler.data.ProfiledThreadInvocationEvent;
import com.oblano.profiler.data.ProfilingSamplerId;
import com.oblano.profiler.util.XmlPrinter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/*
 * Helper class to export the profiling results and running threads into the XML format.
 */
public class ProfilerXmlPrintHelper implements XmlConstants {
	/**
	 * Written as the value of boolean flag attributes; those attributes are only added when the
	 * flag is set, so a missing attribute means false.
	 */
	private static final String TRUE_STRING = "true";

	public ProfilerXmlPrintHelper(XmlPrinter i_target) {
		m_currentPrinter = i_target;
	}

	/**
	 * A null group writes nothing, while a null thread array still yields an empty running-threads
	 * element.
	 */
	public void print(IProfiledThreadsStateGroup threadsStateGroup) throws IOException {
		if (threadsStateGroup != null) {
			m_currentPrinter.openTag(XML_RUNNING_THREADS);
			IProfiledThreadState [] xThreadStateList = threadsStateGroup.getThreadsState();
			
			if (xThreadStateList != null) {
				for (int i = 0; i < xThreadStateList.length; i++) {
					print(xThreadStateList[i]);
				}
			}
			m_currentPrinter.closeTag(XML_RUNNING_THREADS);
		}
	}

	public void print(IProfiledThreadState source) throws IOException {
		if (source != null) {
			ProfiledThreadInvocationEvent xLastInvocationEvent = source.getLastInvocationEvent();
			final String [][] xLastInvocationEventAttribs; 
			
			// Without a last invocation event the running-thread tag gets no attributes at all,
			// not even the thread name.
			if (xLastInvocationEvent == null) {
				xLastInvocationEventAttribs = null;
			}
			else {
				long lastEventMillis = xLastInvocationEvent.getEventEarthTimeMillis();
				
				// The same millisecond value is written twice, once raw and once through
				// formattedTime with XML_TIMEFORMAT_PATTERN.
				xLastInvocationEventAttribs = new String [][] {
						new String [] {XML_THREAD_NAME, XmlPrinter.encodedText(source.getThreadName())}
						,new String [] {XML_LASTEVENT_THREADCPU_TIME_NS, Long.toString(xLastInvocationEvent.getEventThreadCpuTimeNanos())}
						,new String [] {XML_LASTEVENT_SYSTEM_TIME_MS, Long.toString(lastEventMillis)}
						,new String [] {XML_LASTEVENT_SYSTEM_TIME_TXT, formattedTime(lastEventMillis)}
						,new String [] {XML_THREAD_USER_NAME, XmlPrinter.encodedText(getThreadUserName(source))}
				};
			}
			m_currentPrinter.openTag(XML_RUNNING_THREAD, xLastInvocationEventAttribs);
			m_currentPrinter.openTag(XML_THREAD_COUNTERS);
	
			// The IInvocationNode overload writes nothing for null, so counters can be an empty
			// element.
			print(source.getRootInvocation());
	
			m_currentPrinter.closeTag(XML_THREAD_COUNTERS);
	
			{
				IInvocationStackFrame[] xStackFrames = source.getFrames();
				
				// The call-stack element is left out entirely when there are no frames, rather
				// than written empty.
				if (xStackFrames != null && xStackFrames.length > 0) {
					m_currentPrinter.openTag(XML_THREAD_CALL_STACK);
	
					for (int i = 0; i < xStackFrames.length; i++)
						print(xStackFrames[i]);
					
					m_currentPrinter.closeTag(XML_THREAD_CALL_STACK);
				}
			}
			
			{
				IProfiledThreadInfo xThreadInfo = source.getThreadInfo();
				
				if (xThreadInfo != null) {
					// A Vector is used because the attribute count varies; for example, a
					// suspended thread with no lock owner gets three attributes: id, state and
					// is-suspended.
					Vector xAttr = new Vector();
	
					xAttr.add(new String[] { XML_THI_ID
											,Long.toString(xThreadInfo.getThreadId())});
					xAttr.add(new String[] { XML_THI_STATE
											,XmlPrinter.encodedText(xThreadInfo.getThreadStateText())});
					if (xThreadInfo.isSuspended())
						xAttr.add(new String[] { XML_THI_SUSPENDED
												,TRUE_STRING});
						
					// -1 means the lock owner id is not available
					if (xThreadInfo.getLockOwnerId() != -1L) {
						// Lock name, lock owner name and the deadlock flag are only looked at when
						// an owner id exists. For example, owner id 42 with a deadlock gives
						// lock-owner-id="42" and is-deadlocked="true", plus each name that is
						// non-null.
						xAttr.add(new String[] { XML_THI_LOCK_OWNER_ID
												,Long.toString(xThreadInfo.getLockOwnerId())});
						if (xThreadInfo.getLockName() != null)
							xAttr.add(new String[] { XML_THI_LOCK_NAME
													,XmlPrinter.encodedText(xThreadInfo.getLockName())});
						if (xThreadInfo.getLockOwnerName() != null)
							xAttr.add(new String[] { XML_THI_LOCK_OWNER_NAME
													,XmlPrinter.encodedText(xThreadInfo.getLockOwnerName())});
						if (xThreadInfo.isDeadlocked())
							xAttr.add(new String[] { XML_THI_DEADLOCKED
													,TRUE_STRING});
							
					}
					
					// toArray with a zero-length String[][] returns the String[][] that openTag
					// takes.
					m_currentPrinter.openTag(XML_THREAD_INFO, (String[][])xAttr.toArray(new String[0][]));
					// A null stack trace writes nothing, leaving thread-info with attributes only.
					print(xThreadInfo.getStackTrace());
					m_currentPrinter.closeTag(XML_THREAD_INFO);
				}
			}
			m_currentPrinter.closeTag(XML_RUNNING_THREAD);
		}
	}
	
	/**
	 * Each StackTraceElement becomes one empty stack-element. StackTraceElement reports a negative
	 * line number when it is unknown, so only real line numbers are written.
	 */
	public void print(StackTraceElement [] source) throws IOException {
		if (source != null) {
			m_currentPrinter.openTag(XML_THREAD_JAVA_STACK_TRACE);
			for (int xIdx = 0; xIdx < source.length; xIdx++) {
				Vector xAttr = new Vector();
				
				xAttr.add(new String[] {XML_TJST_CLASS_NAME
										,XmlPrinter.encodedText(source[xIdx].getClassName())});
				xAttr.add(new String[] {XML_TJST_METHOD_NAME
										,XmlPrinter.encodedText(source[xIdx].getMethodName())});
				if (source[xIdx].getLineNumber() > -1)
					xAttr.add(new String[] {XML_TJST_LINE_NUMBER
											,Integer.toString(source[xIdx].getLineNumber())});
				if (source[xIdx].isNativeMethod())
					xAttr.add(new String[] {XML_TJST_IS_NATIVE_METHOD, TRUE_STRING});
				if (source[xIdx].getFileName() != null)
					xAttr.add(new String[] {XML_TJST_SOURCE_FILE_NAME
											,XmlPrinter.encodedText(source[xIdx].getFileName())});
					
				m_currentPrinter.putElement(XML_TJST_ELEMENT, (String[][])xAttr.toArray(new String[0][]));
			}
			m_currentPrinter.closeTag(XML_THREAD_JAVA_STACK_TRACE);
		}
	}

	public void print(IInvocationStackFrame source) throws IOException {
		// Both source and its invocation node must be non-null, since they are dereferenced
		// without checks. The "" + concatenation turns a null service name into the text "null".
		final long xBeginTimeMillis = source.getBeginEarthTimeMillis();
		
		m_currentPrinter.putElement(XML_THREAD_CALL_STACK_FRAME
				,new String[][] {new String [] {XML_SERVICE, XmlPrinter.encodedText("" + source.getInvocationNode().getServiceName())}
				,new String [] {XML_BEGIN_SYSTEM_TIME_TXT, formattedTime(xBeginTimeMillis)}
				,new String [] {XML_BEGIN_SYSTEM_TIME_MS, Long.toString(xBeginTimeMillis)}
				,new String [] {XML_BEGIN_THREADCPU_TIME_NS, Long.toString(source.getBeginThreadCpuTimeNanos())}});
	}

	public void print(IProfilingDataSample source) throws IOException {
		// One formatter serves both sample times here; getTimeFormat builds a new instance on
		// every call, so no formatter is shared between calls.
		final SimpleDateFormat xTimeFmt = getTimeFormat();
		// Metadata and both sampling times are dereferenced unchecked, so they must be non-null;
		// only the sampler id may be null.
		final IProfilingMetadata xMetaData = source.getMetadata();
		final ProfilingSamplerId xSamplerId = xMetaData.getSamplerId();
		final Date xSampleBeginTime = xMetaData.getSamplingBeginTime();
		final Date xSampleEndTime = xMetaData.getSamplingEndTime();
		final String xSamplerName;
		final String xSamplerLifecycleKey;
		
		if (xSamplerId != null) {
			xSamplerName = xSamplerId.getName();
			xSamplerLifecycleKey = xSamplerId.getLifeCycleKey();
		}
		else {
			xSamplerName = null;
			xSamplerLifecycleKey = null;
		}
		
		// The version attribute is the fixed value "1.2", written before the metadata attributes.
		m_currentPrinter.openTag(XML_SERVICE_COUNTERS			
				,new String[][] {new String [] {STRUCT_VERSION, "1.2"}
		,new String [] {META_SAMPLE_KEY, "" + XmlPrinter.encodedText(xMetaData.getId())}
		,new String [] {META_SERVER_NAME, "" + XmlPrinter.encodedText(xMetaData.getServerName())}
		,new String [] {SAMPLER_LIFECYCLE, "" + XmlPrinter.encodedText(StrTool.nullAsEmpty(xSamplerLifecycleKey))}
		,new String [] {SAMPLER_NAME, "" + XmlPrinter.encodedText(StrTool.nullAsEmpty(xSamplerName))}
		,new String [] {META_MAX_THREAD_COUNT, Integer.toString(xMetaData.getThreadMaxCount())}
		,new String [] {META_BEGIN_TIME_TXT, xTimeFmt.format(xSampleBeginTime)}
		,new String [] {META_END_TIME_TXT, xTimeFmt.format(xSampleEndTime)}
		,new String [] {META_BEGIN_TIME_MS, Long.toString(xSampleBeginTime.getTime())}  
		,new String [] {META_END_TIME_MS, Long.toString(xSampleEndTime.getTime())}  
		});

		// Invocation statistics come first, then the running threads, both inside
		// service-counters.
		print(source.getInvocationStats());
		print(source.getRunningServicesState());
		m_currentPrinter.newLine();
		m_currentPrinter.closeTag(XML_SERVICE_COUNTERS);
	}

	/**
	 * Recurses once per child node, so the call depth equals the depth of the invocation tree.
	 */
	public void print(IInvocationNode source) throws IOException {
		if (source != null) {
			final long xCallCount = source.getInvocationCount();
			final int xAggregatedCount = source.getAggregatedCount();
			String xCallingServiceName = null;
			
			// Only a root node (no parent) carries its calling service; for every other node the
			// attribute value stays null.
			if (source.getParent() == null)
				xCallingServiceName = XmlPrinter.encodedText(source.getCallingServiceName());
			
			// attributes that are always exported:
			final String [][] xAttribs4Always = {
					new String [] {XML_SERVICE, XmlPrinter.encodedText(source.getServiceName())}
					,new String [] {XML_CALLINGSERVICE, xCallingServiceName} 
					,new String [] {XML_CALL_COUNT, Long.toString(xCallCount)}
					,new String [] {XML_EXCEPTION_COUNT, Long.toString(source.getExceptionCount())}
					,new String [] {XML_ELAPSED_MS, Long.toString(source.getTotalElapsedTimeMillis())}
					,new String [] {XML_CPU_NS, Long.toString(source.getTotalConsumedCpuTimeNanos())}
			};

			// attributes that are only exported if the call count is greater than zero
			final String [][] xAttribs4CallsCompleted;
			// Min and max figures only mean something after at least one call, so a node with call
			// count 0 gets only the six fixed attributes.
			if (xCallCount > 0) {
				xAttribs4CallsCompleted = new String [][] {
						new String [] {XML_MIN_ELAPSED_MS, Long.toString(source.getMinElapsedTimeMillis())}
						,new String [] {XML_MIN_CPU_NS, Long.toString(source.getMinConsumedCpuTimeNanos())}
						,new String [] {XML_MAX_ELAPSED_MS, Long.toString(source.getMaxElapsedTimeMillis())}
						,new String [] {XML_MAX_CPU_NS, Long.toString(source.getMaxConsumedCpuTimeNanos())}
				};				
			}
			else {
				xAttribs4CallsCompleted = new String [][] {};
			}

			// attributes that are only exported if the node includes more than one summary;
			// such nodes are marked as unlicensed
			final String [][] xAttribs4Licensed;
			// For example, an aggregated count of 3 adds aggregated-count="3" and
			// unlicensed="true"; a count of 0 or 1 adds nothing.
			if (xAggregatedCount > 1) {
				xAttribs4Licensed = new String [][] {
						new String [] {XML_AGGREGATED_COUNT, Integer.toString(xAggregatedCount)}
						,new String [] {XML_UNLICENSED, TRUE_STRING}
				};
			}
			else {
				xAttribs4Licensed = new String [][] {};
			}
			
			// The three groups are joined in a fixed order. With calls and aggregation that is 6 +
			// 4 + 2 = 12 entries, copied at offsets 0, 6 and 10.
			final String [][] xAttribs = new String [xAttribs4Always.length + xAttribs4CallsCompleted.length + xAttribs4Licensed.length][]; 
			System.arraycopy(xAttribs4Always, 0, xAttribs, 0, xAttribs4Always.length);
			if (xAttribs4CallsCompleted.length > 0) {
				System.arraycopy(xAttribs4CallsCompleted, 0, xAttribs, xAttribs4Always.length, xAttribs4CallsCompleted.length);
			}
			if (xAttribs4Licensed.length > 0) {
				System.arraycopy(xAttribs4Licensed, 0, xAttribs, xAttribs4Always.length + xAttribs4CallsCompleted.length, xAttribs4Licensed.length);
			}
			
			final IInvocationNode[] xChildNodes = source.getChildNodes();
			final String [] xUserNames = source.getUserNames();
			// A node with children or user names needs an open and a close tag; otherwise it is
			// written as one self-contained element.
			final boolean xHasInnerTags = (xChildNodes != null && xChildNodes.length > 0) || (xUserNames != null && xUserNames.length > 0);
			
			if (xHasInnerTags) {
				m_currentPrinter.openTag(XML_INVOCATION, xAttribs);

				// child nodes:
				{
					int xChildCount = xChildNodes != null ? xChildNodes.length : 0; 
					
					if (xChildCount > 0) {
						m_currentPrinter.newLine();
						// Child nodes are printed recursively inside child-invocations, each
						// preceded by a new line.
						m_currentPrinter.openTag(XML_CHILD_INVOCATIONS);
						for (int i = 0; i < xChildCount; i++) {
							m_currentPrinter.newLine();
							print(xChildNodes[i]);
						}
						m_currentPrinter.newLine();
						m_currentPrinter.closeTag(XML_CHILD_INVOCATIONS);
					}
				}

				// user names:
				if (xUserNames != null && xUserNames.length > 0) {
					m_currentPrinter.newLine();
					for (int xIdx = 0; xIdx < xUserNames.length; xIdx++) {
						// Each user name becomes the text content of its own user-names element,
						// with no attributes.
						m_currentPrinter.putElement(XML_INVOCATION_USER_NAMES, null, xUserNames[xIdx]);
						m_currentPrinter.newLine();
					}
				}
				m_currentPrinter.newLine();
				m_currentPrinter.closeTag(XML_INVOCATION);
			}
			else {
				// A leaf node with no user names is written as a single element that carries only
				// attributes.
				m_currentPrinter.putElement(XML_INVOCATION, xAttribs);
			}
		}
	}

	/**
	 * Returns a fresh SimpleDateFormat on each call, using the pattern from XmlConstants.
	 */
	private static final SimpleDateFormat getTimeFormat() {
		return new SimpleDateFormat(XML_TIMEFORMAT_PATTERN);
	}
	
	/**
	 * Interprets timeMillis as milliseconds since 1-Jan-1970 and formats it in the default time
	 * zone of SimpleDateFormat.
	 */
	private static final String formattedTime(long timeMillis) {
		return getTimeFormat().format(new Date(timeMillis));
	}
	
	/**
	 * A null stats object or a null root array writes nothing; otherwise each root tree is printed
	 * after a new line.
	 */
	private void print(IProfilingInvocationStats i_invocationStats)	throws IOException {
		if (i_invocationStats != null) {
			IInvocationNode[] rootInvocations = i_invocationStats.getRootInvocations();
			
			if (rootInvocations != null) {
				for (int i = 0; i < rootInvocations.length; i++) {
					m_currentPrinter.newLine();
					print(rootInvocations[i]); 
				}
			}
		}
	}

	/**
	 * Returns the first user name of the root invocation. For example, root user names {"anna",
	 * "bob"} give "anna", while a missing root or an empty array gives null.
	 */
	private static String getThreadUserName(IProfiledThreadState source) {
		String xResult = null;
		IInvocationNode xRootInvocation = source.getRootInvocation();
		
		if (xRootInvocation != null) {
			String [] xUserNames = xRootInvocation.getUserNames();
			
			if (xUserNames != null && xUserNames.length > 0)
				xResult = xUserNames[0];
		}
		return xResult; 
	}
	
	/**
	 * The single printer shared by every print overload; output order follows call order.
	 */
	private final XmlPrinter m_currentPrinter;
}
