/*
 * Thin wrapper that returns a Commons Logging log named after the given class.
 */
package com.oblano.profiler.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LogTool
{
    private LogTool()
    {
    }

    public static Log getLog(Class i_class)
    {
        return LogFactory.getLog(i_class);
    }
}
