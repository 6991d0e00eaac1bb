/*
 * Writes a profiling sample as nested XML through one shared XmlPrinter. The entry point,
 * print(IProfilingDataSample), opens a service-counters element holding the sample metadata.
 * Inside it, it prints each root invocation node with its child nodes, then the running-thread
 * states. Each thread prints its root invocation under counters and its stack frames under
 * call-stack. Output order follows call order, and every method closes each tag it opens. Times
 * are written both as formatted local time and as raw milliseconds.
 */
package com.oblano.profiler.data.xml;

import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IInvocationStackFrame;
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

/** This class responsible to print the Profiler-specific
 * XML structures into a single {@link XmlPrinter}.
 */
@SuppressWarnings("javadoc")
public class ProfilerXmlPrintHelper implements XmlConstants
{
	/** The printer we're writing current IProfilingDataSample to
	 */
	private final XmlPrinter m_currentPrinter;

	//--------------		Construction 	-------------------------------------------//

	public ProfilerXmlPrintHelper( XmlPrinter i_target )
	{
		// Every print overload appends to this one printer, and the helper keeps no other state
		// between calls.
		m_currentPrinter = i_target;
	}

	//--------------		Printers		-------------------------------------------//

	public void print( IProfiledThreadsStateGroup i_threadsStateGroup ) throws IOException
	{
	    // A null group writes nothing at all. A group whose thread array is null still yields an
	    // empty running-threads element.
	    if( i_threadsStateGroup != null )
	    {
		    m_currentPrinter.openTag( "running-threads" );
	
		    IProfiledThreadState[] threadsState = i_threadsStateGroup.getThreadsState();
		    if( threadsState != null )
		    {
			    // Threads are written in array order. Null entries are skipped by
			    // print(IProfiledThreadState).
			    for( int i = 0; i < threadsState.length; i++ )
				    print( threadsState[i] );
		    }
	
		    m_currentPrinter.closeTag( "running-threads" );
	    }
    }

    public void print( IProfiledThreadState i_source ) throws IOException
    {
	    if ( i_source != null )
	    {   
	        ProfiledThreadInvocationEvent lastInvocationEvent = i_source.getLastInvocationEvent();
	        String[][] lastInvocationEventAttribs;
	        // With no last event, the tag is opened with a null attribute array. Because
	        // thread-name lives only in that array, it is omitted too.
	        if( lastInvocationEvent == null )
	            lastInvocationEventAttribs = (String[][]) null;
	        else
	        {
	            // One millisecond value feeds both the raw and the formatted attribute, so the two
	            // always agree.
	            final long lastEventMillis = lastInvocationEvent.getEventEarthTimeMillis();
	            lastInvocationEventAttribs = new String[][]
			        {
		                { "thread-name", XmlPrinter.encodedText( i_source.getThreadName() ) },
		                
		                { "lastevent-threadcpu-time-ns", String.valueOf( lastInvocationEvent.getEventThreadCpuTimeNanos() ) },
		                
		                { "lastevent-system-time-ms", String.valueOf( lastEventMillis ) },
		                { "lastevent-system-time", formattedTime( lastEventMillis ) }
			        };
	        }
		    m_currentPrinter.openTag( "running-thread", lastInvocationEventAttribs );
	    	m_currentPrinter.openTag( "counters" );
	    	// print(IInvocationNode) ignores null, so counters may come out empty.
	    	print( i_source.getRootInvocation() );	    	
	    	m_currentPrinter.closeTag( "counters" );
	    	IInvocationStackFrame[] frames = i_source.getFrames();
	    	// The call-stack element is left out entirely when there are no frames. Otherwise
	    	// frames appear in array order.
	    	if ( frames != null && frames.length > 0 )
	    	{ 
	        	m_currentPrinter.openTag( "call-stack" );
	            for ( int i = 0; i < frames.length; i++ )
	        	    print( frames[i] );
	        	m_currentPrinter.closeTag( "call-stack" );
	    	}
		    m_currentPrinter.closeTag( "running-thread" );
	    }
    }

    public void print( IInvocationStackFrame i_source ) throws IOException
    {
        // There is no null check here, so the frame and its invocation node must be non-null.
        // Appending "" turns a null service name into the text null before encoding.
        final long xBeginTimeMillis = i_source.getBeginEarthTimeMillis();
        m_currentPrinter.putElement( "frame", new String[][] {
    		    { "service", XmlPrinter.encodedText( i_source.getInvocationNode().getServiceName() + "" ) },
	            { "begin-system-time", formattedTime( xBeginTimeMillis ) },
	            { "begin-system-time-ms", xBeginTimeMillis + "" },
	            { "begin-threadcpu-time-ns", i_source.getBeginThreadCpuTimeNanos() + "" }
    		}
	        );
    }

	public void print( IProfilingDataSample i_source ) throws IOException
	{
		// A new formatter is built for each call, so no formatter instance is shared between
		// calls.
		SimpleDateFormat timeFmt = getTimeFormat();

		// Metadata and both sampling dates are dereferenced without checks, so each must be
		// non-null or this call throws.
		IProfilingMetadata meta = i_source.getMetadata();
		final ProfilingSamplerId samplerId = meta.getSamplerId();
		final String samplerName;
		final String samplerLifecycleKey;
		// With no sampler id, both values stay null and pass through StrTool.nullAsEmpty before
		// encoding.
		if ( samplerId != null )
		{
			samplerName = samplerId.getName();
			samplerLifecycleKey = samplerId.getLifeCycleKey();
		}
		else
		{
			samplerName = null;
			samplerLifecycleKey = null;
		}
		final Date sampleBeginTime = meta.getSamplingBeginTime();
		final Date sampleEndTime = meta.getSamplingEndTime();
		m_currentPrinter.openTag( "service-counters", new String[][] {
		        { "sample-key", XmlPrinter.encodedText( meta.getId() ) + "" },
		        { "server-name", XmlPrinter.encodedText( meta.getServerName() ) + "" },
		        { "sampler-lifecycle", XmlPrinter.encodedText( StrTool.nullAsEmpty( samplerLifecycleKey ) ) + "" },
		        { "sampler-name", XmlPrinter.encodedText( StrTool.nullAsEmpty( samplerName ) ) + "" },
			    { "sample-begin-time", timeFmt.format( sampleBeginTime ) },
			    { "sample-end-time", timeFmt.format( sampleEndTime ) },
			    { "sample-begin-time-ms", sampleBeginTime.getTime() + "" },
			    { "sample-end-time-ms", sampleEndTime.getTime() + "" } } );

		// Invocation counters come before the running-thread state, and a newline precedes the
		// closing tag.
		print( i_source.getInvocationStats() );
		print( i_source.getRunningServicesState() );
		m_currentPrinter.newLine();
		m_currentPrinter.closeTag( "service-counters" ); 
    }
	
	public void print( IInvocationNode source ) throws IOException
	{
		if ( source != null )
		{
			final long xCallCount = source.getInvocationCount();
			final int xAggregatedCount = source.getAggregatedCount();
			// These six attributes are written for every node, whatever its counts.
			String[][] xAttribs4Always = new String[][]
			        {
						{ "service", XmlPrinter.encodedText( source.getServiceName() ) }, { "calling-service",
							XmlPrinter.encodedText( source.getCallingServiceName() ) }, { "call-count", xCallCount + "" },
						{ "exception-count", source.getExceptionCount() + "" },
						{ "elapsed-ms", source.getTotalElapsedTimeMillis() + "" },
						{ "cpu-ns", source.getTotalConsumedCpuTimeNanos() + "" }
					};

			String[][] xAttribs4CallsCompleted;
			// Min and max values are only added once at least one call is counted. A node with
			// call count 0 gets just the six base attributes.
			if ( xCallCount > 0 )
			{
				xAttribs4CallsCompleted = new String[][]
				        {
				            { "min-elapsed-ms", source.getMinElapsedTimeMillis() + "" },
				            { "min-cpu-ns", source.getMinConsumedCpuTimeNanos() + "" },
				            { "max-elapsed-ms", source.getMaxElapsedTimeMillis() + "" },
				            { "max-cpu-ns", source.getMaxConsumedCpuTimeNanos() + "" }
						};
			}
			else
				xAttribs4CallsCompleted = new String[0][];

			String[][] xAttribs4Licensed;
			// Only a count above 1 adds aggregated-count plus unlicensed="true". Counts of 0 or 1
			// add nothing.
			if ( xAggregatedCount > 1 )
				xAttribs4Licensed = new String[][] { { "aggregated-count", xAggregatedCount + "" },
						{ "unlicensed", "true" } };
			else
				xAttribs4Licensed = new String[0][];

			// The groups are joined in a fixed order: base, completed-call, aggregated. For
			// example, call count 3 and aggregated count 2 give 6+4+2 = 12 entries, with the
			// aggregated pair at indexes 10 and 11.
			String[][] xAttribs = new String[xAttribs4Always.length + xAttribs4CallsCompleted.length
			        + xAttribs4Licensed.length][];
			System.arraycopy( xAttribs4Always, 0, xAttribs, 0, xAttribs4Always.length );
			if( xAttribs4CallsCompleted.length > 0 )
			    System.arraycopy( xAttribs4CallsCompleted, 0, xAttribs, xAttribs4Always.length, xAttribs4CallsCompleted.length );
			if ( xAttribs4Licensed.length > 0 )
				System.arraycopy( xAttribs4Licensed, 0, xAttribs, xAttribs4Always.length + xAttribs4CallsCompleted.length,
					xAttribs4Licensed.length );

			final IInvocationNode[] xChildNodes = source.getChildNodes();
			// Leaf nodes become a single element via putElement. Nodes with children get an open
			// and close pair wrapping a child-invocations element, and recursion depth matches
			// tree depth.
			if ( xChildNodes != null && xChildNodes.length > 0 )
			{
				m_currentPrinter.openTag( "invocation", xAttribs );

				final int xChildCount = xChildNodes.length;
				if( xChildCount > 0 )
				{
					m_currentPrinter.newLine();
					m_currentPrinter.openTag( "child-invocations" );
					for ( int i = 0; i < xChildCount; i++ )
					{
					    m_currentPrinter.newLine();
						print( xChildNodes[i] );
					}
					m_currentPrinter.newLine();
					m_currentPrinter.closeTag( "child-invocations" );
				}
				m_currentPrinter.newLine();
				m_currentPrinter.closeTag( "invocation" );
			}
			else
				m_currentPrinter.putElement( "invocation", xAttribs );
		}
	}

    /**
     * The pattern gives millisecond precision in the JVM default time zone.
     */
    private static final SimpleDateFormat getTimeFormat()
    {
        return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
    }
    
    private static final String formattedTime( long timeMillis )
    {
    	SimpleDateFormat timeFormat = getTimeFormat();
        return timeFormat.format( new Date( timeMillis ) );
    }

    /**
     * A null stats object or a null root array writes nothing. Otherwise each root node is
     * preceded by a newline and printed recursively.
     */
    private void print( IProfilingInvocationStats i_invocationStats ) throws IOException
	{
		if ( i_invocationStats != null )
		{
			final IInvocationNode[] rootInvocations = i_invocationStats.getRootInvocations();
			if ( rootInvocations != null )
				for ( int i = 0; i < rootInvocations.length; i++ )
				{
					m_currentPrinter.newLine();
					print( rootInvocations[i] );
				}
		}
	}
}
