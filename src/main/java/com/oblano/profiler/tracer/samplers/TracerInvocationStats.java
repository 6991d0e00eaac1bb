/*
 * Collects merged invocation statistics for one profiling sampler, keeping one root
 * TracerInvocationNode per service name. accumCounterTree looks up or creates the root for the
 * incoming node's service name and merges the whole incoming tree into it. getRootInvocations and
 * takeSnapshot read the roots out, and all three methods hold the object's lock. The sampler id
 * and begin time are fixed when the object is built.
 */
package com.oblano.profiler.tracer.samplers;

import com.oblano.profiler.data.IInvocationNode;
import com.oblano.profiler.data.IProfilingInvocationStats;
import com.oblano.profiler.data.ProfilingSamplerId;
import com.oblano.profiler.tracer.TracerInvocationNode;
import com.oblano.profiler.tracer.samplers.snapshot.LicInvocationStatsSnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.NullArgumentException;

public final
class TracerInvocationStats implements IProfilingInvocationStats
{
    public TracerInvocationStats(ProfilingSamplerId profilingSamplerId)
    {
        // A sampler id is required, and one whose lifecycle key is NOT_APPLIABLE is refused, so
        // every stored id carries some other key.
        if (profilingSamplerId == null)
        {
            throw new NullArgumentException("profilingSamplerId");
        }
        else
        if ("NOT_APPLIABLE".equals(profilingSamplerId.getLifeCycleKey()))
        {
            throw new IllegalArgumentException("'profilingSamplerId' argument can NOT have the value SamplerLifeCycleEnum.NOT_APPLIABLE");
        }
        else
        {
            m_profilingSamplerId = profilingSamplerId;
        }
        m_rootInvocationByService = new HashMap();
        // The begin time is taken once here, when the object is created.
        m_beginTime               = new Date();
    }
    
    public final synchronized 
    void accumCounterTree(IInvocationNode source)
    {
        // A null tree is ignored, so it creates no root.
        if (source != null)
        {
            getRootInvocation(source).accumStatsTree(source);
        }
        // else: nothing to accumulate
    }

// IMPLEMENTING: IProfilingInvocationStats    
    public Date getBeginTime()
    {
        return(m_beginTime);
    }

    public 
    ProfilingSamplerId getProfilingSamplerId() 
    {
        return(m_profilingSamplerId);
    }

    public synchronized
    IInvocationNode[] getRootInvocations()
    {
        // Returns a new array of the roots in the map's iteration order, which HashMap does not
        // define.
        return((IInvocationNode[])m_rootInvocationByService.values().toArray(k_emptyIInvocationNodeArray));
    }
    
    public synchronized 
    IProfilingInvocationStats takeSnapshot()
    {
        return(LicInvocationStatsSnapshot.takeSnapshot(this)); 
    }
    
    /**
     * Retrieve the top level node for the service name of the given node. If none exists, 
     * a new node is created. 
     * 
     * @param source the node whose service name is used as a key to grab the root node
     * @return the root node, created if required.
     */
    private final TracerInvocationNode getRootInvocation(IInvocationNode source)
    {
        String xServiceName = source.getServiceName();
        
        // Roots are keyed only by service name, so sources that share a name but differ in calling
        // service or user merge into the first root made for that name, which keeps the first
        // source's calling service and first user name.
        TracerInvocationNode res = (TracerInvocationNode)m_rootInvocationByService.get(xServiceName);
        if (res == null)
        {
            String xUserName = null;
            String[] xUserNames = source.getUserNames();
            // A null user name array leaves the root without a user name.
            if (xUserNames != null)
            {
                xUserName = xUserNames[0];
            }
            
            res = new TracerInvocationNode(null, source.getCallingServiceName(), xServiceName, xUserName);
            m_rootInvocationByService.put(source.getServiceName(), res);
        }
        
        return(res);
    }
    
    private final Date                          m_beginTime;
    private final ProfilingSamplerId            m_profilingSamplerId;

    private final Map                           m_rootInvocationByService;
    
    private final static IInvocationNode[] k_emptyIInvocationNodeArray = new IInvocationNode[0];
}
