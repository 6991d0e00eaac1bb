/*
 * Describes one profiling sample: sampler id, server name, sampling begin and end time, and the
 * highest thread count. Every constructor funnels into the four-argument one, which normalizes the
 * server name through fixedServerName. The five-argument one then sets the thread count, and the
 * copy constructors read every value from another IProfilingMetadata. After construction only the
 * end time can change, through assignSamplingEndTime. getId joins the server name and the
 * formatted begin time.
 */
package com.oblano.profiler.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractProfilingMetadata implements IProfilingMetadata
{
    private static final String k_idDefaultSep  = "-";
    private static final String k_idTimeMask    = "yyyyMMddHHmmss";

    private final ProfilingSamplerId m_samplerId;
    private final String             m_serverName;
    private final Date               m_samplingBeginTime;
    /**
     * Not final, so it can be set after construction through assignSamplingEndTime.
     */
    private Date                     m_samplingEndTime;
    /**
     * Stays 0 unless a constructor taking a thread count is used; the copy constructors do use
     * one.
     */
    private int                      m_threadMaxCount;

    protected AbstractProfilingMetadata(  ProfilingSamplerId i_profilingSamplerId
                                        , String i_serverName
                                        , Date i_samplingBeginTime)
    {
        this(i_profilingSamplerId, i_serverName, i_samplingBeginTime, null);
    }

    protected AbstractProfilingMetadata(  ProfilingSamplerId i_profilingSamplerId
            , String i_serverName
            , Date i_samplingBeginTime
            , Date i_samplingEndTime)
    {
        super();

        m_samplerId         = i_profilingSamplerId;
        // A null or blank name is replaced by UNKNOWN_SERVER, so getServerName never returns null.
        m_serverName        = fixedServerName(i_serverName);
        m_samplingBeginTime = i_samplingBeginTime;
        m_samplingEndTime   = i_samplingEndTime;
    }

    protected AbstractProfilingMetadata(  ProfilingSamplerId i_profilingSamplerId
            , String i_serverName
            , Date i_samplingBeginTime
            , Date i_samplingEndTime
            , int i_threadMaxCount)
    {
        this(i_profilingSamplerId, i_serverName, i_samplingBeginTime, i_samplingEndTime);

        // Set after the chained call because the four-argument constructor does not take a thread
        // count.
        m_threadMaxCount = i_threadMaxCount;
    }

    protected AbstractProfilingMetadata(ProfilingSamplerId i_profilingSamplerKey, Date i_samplingBeginTime)
    {
        this(i_profilingSamplerKey, UNKNOWN_SERVER, i_samplingBeginTime);
    }

    /**
     * Copies the source's sampler id, server name, begin time, end time and thread high-water mark.
     */
    protected AbstractProfilingMetadata(IProfilingMetadata i_srcMetadata)
    {
        this(i_srcMetadata, i_srcMetadata.getSamplingEndTime());
    }

    protected AbstractProfilingMetadata(  IProfilingMetadata i_srcMetadata
            , Date i_samplingEndTime)
    {
        // Begin time and thread count come from the source, but the end time comes from the
        // argument.
        this(i_srcMetadata.getSamplerId(), i_srcMetadata.getServerName(), i_srcMetadata.getSamplingBeginTime(), i_samplingEndTime, i_srcMetadata.getThreadMaxCount());
    }

    public ProfilingSamplerId getSamplerId()
    {
        return m_samplerId;
    }

    public final static String fixedServerName(String i_serverName)
    {
        if (i_serverName != null)
        {
            final String res = i_serverName.trim();
            // Surrounding spaces are dropped; e.g. "  host1 " gives "host1", while "   " trims to
            // empty and falls through to UNKNOWN_SERVER.
            if (res.length() > 0)
                return res;
        }

        return UNKNOWN_SERVER;
    }

    public String getId()
    {
        return getId(k_idDefaultSep);
    }

    public Date getSamplingBeginTime()
    {
        return m_samplingBeginTime;
    }
    public long getSamplingBeginTimeMillis()
    {
        // A missing begin time is reported as -1 rather than throwing.
        return m_samplingBeginTime == null ? -1 : m_samplingBeginTime.getTime();
    }
    public Date getSamplingEndTime()
    {
        return m_samplingEndTime;
    }
    public long getSamplingEndTimeMillis()
    {
        return m_samplingEndTime == null ? -1 : m_samplingEndTime.getTime();
    }
    public String getServerName()
    {
        return m_serverName;
    }
    public int getThreadMaxCount()
    {
        return m_threadMaxCount;
    }

    protected String getId(String i_sep)
    {
        // A new formatter on each call keeps any SimpleDateFormat instance from being shared
        // between threads. The result is the server name, the separator, then the begin time as 14
        // digits, year down to second. Formatting needs a non-null begin time.
        final SimpleDateFormat fmt = new SimpleDateFormat(k_idTimeMask);

        return new StringBuffer(m_serverName)
                        .append(i_sep)
                        .append(fmt.format(getSamplingBeginTime()))
                        .toString();
    }

    protected void assignSamplingEndTime(Date i_samplingEndTime)
    {
        m_samplingEndTime = i_samplingEndTime;
    }
}
