/*
 * Concrete metadata snapshot whose constructors are private, so it is built only through the
 * static factories. createMetadata either takes every value explicitly or copies a source with a
 * new end time, and rejects a null begin time, end time or source. takeSnapshot copies any other
 * IProfilingMetadata, reuses an existing ProfilingMetadata and rejects null. In every case the
 * server name passes through fixedServerName.
 */
package com.oblano.profiler.data.snapshot;

import com.oblano.profiler.data.AbstractProfilingMetadata;
import com.oblano.profiler.data.IProfilingMetadata;
import com.oblano.profiler.data.ProfilingSamplerId;

import java.util.Date;

import org.apache.commons.lang.NullArgumentException;

public final class ProfilingMetadata extends AbstractProfilingMetadata
{
    private ProfilingMetadata(IProfilingMetadata i_source)
    {
        // Copies the end time as it is, so unlike the createMetadata path it may be null.
        super(i_source);
    }

    private ProfilingMetadata(IProfilingMetadata i_source, Date i_samplingEndTime)
    {
        super(i_source, i_samplingEndTime);
    }

    private ProfilingMetadata(  ProfilingSamplerId i_profilingSamplerKey
            , String i_serverName
            , Date i_samplingBeginTime
            , Date i_samplingEndTime
            , int i_threadMaxCount
                             )
    {
        super(i_profilingSamplerKey, i_serverName, i_samplingBeginTime, i_samplingEndTime, i_threadMaxCount);
    }

    public static ProfilingMetadata createMetadata(  ProfilingSamplerId i_profilingSamplerId
                                                   , String i_serverName
                                                   , Date i_samplingBeginTime
                                                   , Date i_samplingEndTime
                                                   , int i_threadMaxCount)
    {
        // The sampler id and server name are not checked; a null or blank server name becomes
        // UNKNOWN_SERVER.
        if (i_samplingBeginTime == null)
            throw new NullArgumentException("samplingBeginTime");
        if (i_samplingEndTime == null)
            throw new NullArgumentException("samplingEndTime");

        return new ProfilingMetadata(i_profilingSamplerId, i_serverName, i_samplingBeginTime, i_samplingEndTime, i_threadMaxCount);
    }

    public static ProfilingMetadata createMetadata(IProfilingMetadata i_srcMetadata, Date i_samplingEndTime)
    {
        // Only the source and the new end time are checked; the source's begin time is copied
        // without a null check.
        if (i_srcMetadata == null)
            throw new NullArgumentException("srcMetadata");
        if (i_samplingEndTime == null)
            throw new NullArgumentException("samplingEndTime");

        return new ProfilingMetadata(i_srcMetadata, i_samplingEndTime);
    }

    public static ProfilingMetadata takeSnapshot(IProfilingMetadata i_source)
    {
        if (i_source == null)
            throw new NullArgumentException("source");

        // An existing ProfilingMetadata is returned as the same instance, not copied.
        if (i_source instanceof ProfilingMetadata)
            return (ProfilingMetadata)i_source;

        return new ProfilingMetadata(i_source);
    }
}
