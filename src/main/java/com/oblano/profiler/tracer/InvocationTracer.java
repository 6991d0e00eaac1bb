/*
 * Merges traced invocations into counters and hands out snapshots of them. traceInvocationBegin
 * forwards to a TracerThreadsStateGroup that tracks open invocations. When a thread's root
 * invocation ends, the group calls back into this tracer, which drops the thread and merges the
 * finished invocation tree into the current counters. getDataSample reads counters and thread
 * state together, optionally swaps in new counters, and builds metadata from the begin and end
 * times and the peak thread count.
 */
package com.oblano.profiler.tracer;

import com.oblano.profiler.data.AbstractProfilingMetadata;
import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IProfiledThreadsStateGroup;
import com.oblano.profiler.data.IProfilingInvocationStats;
import com.oblano.profiler.data.ProfiledThreadInvocationEvent;
import com.oblano.profiler.data.ProfilingSamplerId;
import com.oblano.profiler.data.snapshot.ProfilingDataSample;
import com.oblano.profiler.data.snapshot.ProfilingMetadata;
import com.oblano.profiler.intercept.IInvocationContext;
import com.oblano.profiler.tracer.samplers.TracerInvocationStats;

import java.util.Date;

public final class InvocationTracer
{
	/**
	 * The derived values are 8 * 100 = 800 and 100 / 2 = 50, and both follow any change to
	 * FRAME_COUNT_INITIAL.
	 */
	public static final int FRAME_COUNT_INITIAL = 100;
	public static final int FRAME_COUNT_DUPLICATION_TOP = 8 * FRAME_COUNT_INITIAL;
	public static final int FRAME_COUNT_DELTA = FRAME_COUNT_INITIAL / 2;
	
	
	protected static final TracerThreadState[] EMPTY_INVOCATIONSTACK_ARRAY = new TracerThreadState[0];
	
	public InvocationTracer()
	{
		this("UNKNOWN");
	}
	/**
	 * The callback is an inner instance tied to this tracer, so root-end events from the group
	 * reach this tracer's counters.
	 */
	public InvocationTracer(String i_serverName)
	{
		super();

		m_serverName = i_serverName;
		m_threadsStateGroup = new TracerThreadsStateGroup(new ThreadStateCallback());
		
	}


	private String m_serverName;
	protected final TracerThreadsStateGroup m_threadsStateGroup;


    public final IInvocationContext traceInvocationBegin(String i_callingServiceName, String i_serviceName, String i_userName)
    {		
    	return m_threadsStateGroup.traceInvocationBegin(i_callingServiceName, i_serviceName, i_userName);
    }

	public ProfilingDataSample getDataSample(SnapshotParameters parameters)
	{		
		Date xBeginTime;
		IProfilingInvocationStats xCountersSnapshot;
		ProfilingSamplerId xSamplerId;
		IProfiledThreadsStateGroup xThreadStateSnapshot;
		Date xEndTime;
		int xThreadMaxCount;
		// Locks are taken group first, then counters. processThreadCounters takes only the group
		// lock, so a finished tree is merged either wholly before or wholly after this snapshot
		// and reset.
		synchronized(m_threadsStateGroup)
		{
			synchronized(m_invocationCounters)
			{				
				long xNowMillis = System.currentTimeMillis();
				// Read before any reset, so it marks the start of the period this sample reports.
				xBeginTime = m_invocationCounters.getBeginTime();
				if(parameters.isServiceCountersIncluded())
				{
					xCountersSnapshot = m_invocationCounters.takeSnapshot();
				}
				else
				{
					xCountersSnapshot = null;
				}
				if(xCountersSnapshot != null) xSamplerId = xCountersSnapshot.getProfilingSamplerId();
				else xSamplerId = null;
				xThreadMaxCount = m_threadsStateGroup.getThreadMaxCount();
				if(parameters.isThreadDumpIncluded())
				{
					// The stack-trace flag is stored on the shared group and stays in effect for
					// later snapshots until the next thread dump sets it again.
					m_threadsStateGroup.setJavaStackTraceIncluded(parameters.isJavaStackTraceIncluded());
					xThreadStateSnapshot = m_threadsStateGroup.takeSnapshot();
				}
				else
				{
					xThreadStateSnapshot = null;
				}
				// After a reset, the end time is the new counters' begin time, so the next
				// sample's period starts exactly where this one ends. Without a reset, it is the
				// time read on entering the block.
				if(parameters.isServiceCountersReset())
				{
					invocationCountersReset();
					xEndTime = m_invocationCounters.getBeginTime();
				}
				else
				{
					xEndTime = new Date(xNowMillis);
				}
			}//synchronized(m_invocationCounters)
		}//synchronized(m_threadsStateGroup)
		// Built after both locks are released. The sampler id is null when counters were excluded.
		ProfilingMetadata xMeta = ProfilingMetadata.createMetadata(xSamplerId, getServerName(), xBeginTime, xEndTime, xThreadMaxCount);
		
		return new ProfilingDataSample(xMeta, xCountersSnapshot, xThreadStateSnapshot);
	}

	/**
	 * Set a new value for the node name.
	 * 
	 * @param i_serverName
	 * the new node name value.
	 */
	public void setServerName(String i_serverName)
	{	synchronized(this)
		{	m_serverName = AbstractProfilingMetadata.fixedServerName(i_serverName); }
	}
	/**
	 * Get the server name.
	 * 
	 * @return the server name.
	 */
	public String getServerName()
	{	synchronized(this)
		{	return m_serverName; }
	}

    //Counters.
    private TracerInvocationStats m_invocationCounters = new TracerInvocationStats(ProfilingSamplerId.ADHOC_LEGACY);

    /**
     * Swaps in a new counters object and restarts the peak thread count. The new object's begin
     * time becomes the start of the next sampling period.
     */
    public void invocationCountersReset()
    {
		synchronized(m_invocationCounters)
		{	m_invocationCounters = new TracerInvocationStats(ProfilingSamplerId.ADHOC_LEGACY); }
		m_threadsStateGroup.resetThreadMaxCount();
    }

    
    /**
     * Callbacks that this tracer gives to its thread state group.
     */
    public interface IThreadStateCallback 
    {
    	void notifyInvocationEvent(ProfiledThreadInvocationEvent i_lastInvocationEvent);
    	
    	void rootInvocationHasEnded(TracerThreadState i_threadState);
    }
    
    private class ThreadStateCallback implements IThreadStateCallback
    {
    	protected ThreadStateCallback()
    	{
    		super();
    	}

		/**
		 * Per-event notifications are ignored; only the end of a root invocation affects the
		 * counters, and in that case the thread is removed from the group before its tree is
		 * merged.
		 */
		public void notifyInvocationEvent(ProfiledThreadInvocationEvent i_lastInvocationEvent)
		{
		}

		public void rootInvocationHasEnded(TracerThreadState i_threadState)
		{
			
			m_threadsStateGroup.removeThread(i_threadState.getUsedThread());
			processThreadCounters(i_threadState.getRootInvocation());
		}    	
    }

	/**
	 * Holds the thread group lock, which getDataSample keeps while it takes and resets the
	 * counters, so a tree never lands in counters that a sample has already discarded.
	 */
	protected void processThreadCounters(IInvocationNode i_invocationTree)
	{
		synchronized(m_threadsStateGroup)
		{	m_invocationCounters.accumCounterTree(i_invocationTree); }
	}
}
