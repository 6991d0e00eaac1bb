package com.oblano.profiler.data;

import java.util.Date;

public interface IProfilingMetadata
{
    /**
     * Server name used when none is given or the given one is blank.
     */
    String UNKNOWN_SERVER = "UNKNOWN";

    String getId();
    Date getSamplingBeginTime();
    long getSamplingBeginTimeMillis();
    Date getSamplingEndTime();
    long getSamplingEndTimeMillis();
    String getServerName();
    ProfilingSamplerId getSamplerId();
    /**
     * The most threads traced at once while the sample was taken.
     */
    int getThreadMaxCount();
}
