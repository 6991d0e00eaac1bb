/*
 * Static helper that returns the empty string when given null, and the string unchanged otherwise.
 */
package com.oblano.profiler.data.xml;

final class StrTool
{
    private StrTool()
    {
    }

    static String nullAsEmpty(String i_value)
    {
        return (i_value == null) ? "" : i_value;
    }
}
