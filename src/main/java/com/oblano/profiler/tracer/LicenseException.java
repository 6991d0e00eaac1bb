package com.oblano.profiler.tracer;

/**
 * The licence does not allow what was asked. Thrown from Java and from the native library.
 */
public class LicenseException extends Exception
{
    public LicenseException(String i_message)
    {
        super(i_message);
    }
}
