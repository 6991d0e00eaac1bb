package com.oblano.profiler.data;

/**
 * Names a sampler of invocation counters and the life cycle it belongs to.
 */
public final class ProfilingSamplerId
{
    /**
     * The sampler of the counters that a tracer keeps until they are reset.
     */
    public static final ProfilingSamplerId ADHOC_LEGACY = new ProfilingSamplerId("ADHOC_LEGACY", "ADHOC");

    private final String m_name;
    private final String m_lifeCycleKey;

    public ProfilingSamplerId(String i_name, String i_lifeCycleKey)
    {
        super();

        m_name         = i_name;
        m_lifeCycleKey = i_lifeCycleKey;
    }

    public String getName()
    {
        return m_name;
    }

    public String getLifeCycleKey()
    {
        return m_lifeCycleKey;
    }
}
