/*
 * Keeps one TracerThreadState per thread that has begun a traced invocation, in a map keyed by
 * thread identity. traceInvocationBegin finds or creates the calling thread's state, tells it an
 * invocation has begun and returns it as the invocation context. A new state starts with a root
 * TracerInvocationNode built from that first call's names. removeThread drops a thread's entry,
 * getThreadsState and takeSnapshot copy the states out, and the group records the largest number
 * of threads held at once. Every access to the map happens under the group's lock.
 */
package com.oblano.profiler.tracer;

import com.oblano.profiler.data.IProfiledThreadState;
import com.oblano.profiler.data.IProfiledThreadsStateGroup;
import com.oblano.profiler.data.snapshot.ProfiledThreadStateSnapshot;
import com.oblano.profiler.data.snapshot.ProfiledThreadsStateGroupSnapshot;
import com.oblano.profiler.intercept.IInvocationContext;

import java.util.HashMap;
import java.util.Map;

class TracerThreadsStateGroup implements IProfiledThreadsStateGroup
{
    /**
     * The callback is handed to each TracerThreadState this group creates.
     */
    public TracerThreadsStateGroup(InvocationTracer.IThreadStateCallback i_tracerCallback)
    {
        m_stateByThread  = new HashMap();
        m_tracerCallback = i_tracerCallback;
    }
    
    public final synchronized
    IInvocationContext traceInvocationBegin(String callingServiceName, 
                                            String serviceName, 
                                            String userName)
    { 
        TracerThreadState xServiceThreadState = getCurrentThreadState(callingServiceName, 
                                                                       serviceName, 
                                                                       userName);
        xServiceThreadState.invocationHasBegun(serviceName);
        
        return(xServiceThreadState);
    }
    
// IMPLEMENTING: IProfiledThreadsStateGroup    
    public synchronized
    IProfiledThreadState[] getThreadsState()
    {
        // The empty array only supplies the element type; toArray allocates one of the right size.
        IProfiledThreadState[] threadStateArray = 
         (IProfiledThreadState[])m_stateByThread.values().toArray(EMPTY_PROFILEDTHREADSTATE_ARRAY);
        
        // Whether Java stack traces are copied into the snapshot follows the current
        // JavaStackTraceIncluded setting.
        return(ProfiledThreadStateSnapshot.takeSnapshot(threadStateArray, isJavaStackTraceIncluded()));
    }

    public synchronized
    ProfiledThreadsStateGroupSnapshot takeSnapshot()
    {
        // Holds the group's lock while the snapshot is built, so no thread state is added or
        // removed meanwhile.
        return(ProfiledThreadsStateGroupSnapshot.takeSnapshot(this));
    }    
    
    protected synchronized void removeThread(Thread i_thread)
    {
        // The key is rebuilt the same way as when the thread was stored, so a subclassed thread is
        // still found through ThreadKey equality.
        m_stateByThread.remove(newKey(i_thread));
    }
    
    /**
     * Must run with the group's lock held, as traceInvocationBegin does, because it reads and
     * writes an unsynchronized HashMap.
     */
    private TracerThreadState getCurrentThreadState(String callingServiceName, 
                                                     String serviceName, 
                                                     String userName)
    {
        TracerThreadState xCurrentThreadState;
        Thread xCurrentThread = Thread.currentThread();
        xCurrentThreadState = (TracerThreadState)m_stateByThread.get(newKey(xCurrentThread));
        // The root node takes the names of this thread's first traced call; later calls reuse the
        // state without replacing them.
        if (xCurrentThreadState == null)
        {
            xCurrentThreadState = 
                new TracerThreadState(m_tracerCallback,
                                            xCurrentThread, 
                                            new TracerInvocationNode(null, callingServiceName, serviceName, userName));
            m_stateByThread.put(newKey(xCurrentThread), xCurrentThreadState);
            // The high-water mark only rises here and drops only through resetThreadMaxCount:
            // three threads stored, one removed and one added again still leaves 3.
            int xCurrentThreadCount = m_stateByThread.size();
            if (xCurrentThreadCount > mphThreadMaxCount)
            {
                mphThreadMaxCount = xCurrentThreadCount;
            }
            // else: no need to update the counter
        }
        
        return (xCurrentThreadState);
    }
    

// getThreadMaxCount
    private int mphThreadMaxCount = 0;
    public int getThreadMaxCount() { return mphThreadMaxCount; }
    public void resetThreadMaxCount() { mphThreadMaxCount = 0; }
// JavaStackTraceIncluded: property declaration
    private boolean mphJavaStackTraceIncluded = false;
    public boolean isJavaStackTraceIncluded()
    {
        return mphJavaStackTraceIncluded;
    }

    public void setJavaStackTraceIncluded(boolean newValue)
    {
        mphJavaStackTraceIncluded = newValue;
    }


    /**
     * Create an object to use as a key in the map holding the state of the monitored 
     * threads. Plain java.lang.Thread instances are used directly; instances of 
     * subclasses are wrapped in a ThreadKey.
     */
    private static final Object newKey(Thread i_thread)
    {
        Object result = null;
        // A null thread yields a null key.
        if (i_thread != null)
        {
            // The exact class is compared because a subclass might override equals or hashCode,
            // while plain Thread uses identity for both and can serve as its own key.
            if (Thread.class == i_thread.getClass()) 
            {
                // Use the faster way. 
                result = i_thread;
            }
            else
            {
                // Thread is subclassed: wrap it so the key is compared by identity. 
                result = new ThreadKey(i_thread);
            }
        }
        //else: no need to continue. 
        return(result);
    }
    
    /**
     * Key wrapping instances of Thread subclasses, compared by identity. 
     */
    private static class ThreadKey
    {
        private final Thread m_key;
                
        public ThreadKey(Thread i_key)
        {
            m_key = i_key;
        }

        /**
         * Equality and hash code both rest on the wrapped thread's identity, so two wrappers made
         * for the same thread by separate newKey calls find the same map entry.
         */
        public boolean equals(Object i_obj) 
        {
            return  (this == i_obj) || 
                    ((i_obj instanceof ThreadKey) && 
                      m_key == ((ThreadKey)i_obj).m_key);
        }
        
        public int hashCode() { return System.identityHashCode(m_key); }
    }

    
    /**
     * Values are TracerThreadState objects; keys are plain threads or ThreadKey wrappers from
     * newKey.
     */
    private final Map                                       m_stateByThread;
    private final InvocationTracer.IThreadStateCallback     m_tracerCallback;

    private static final IProfiledThreadState[]   EMPTY_PROFILEDTHREADSTATE_ARRAY = new IProfiledThreadState[0];
}
