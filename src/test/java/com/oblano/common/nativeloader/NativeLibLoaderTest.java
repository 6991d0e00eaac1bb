/*
 * Tests two things about NativeLibLoader: the library name it derives from a base name under
 * different os.name and os.arch values, and how a failed load shows up in its status getters.
 */
package com.oblano.common.nativeloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeLibLoaderTest
{
    @Test
    public void theNameFollowsTheSystemAndArchitecture()
    {
        final String xOsName = System.getProperty("os.name");
        final String xOsArch = System.getProperty("os.arch");
        // These properties are global to the JVM, so the finally block puts the saved values back
        // even when an assertion fails, and later tests see the real system.
        try
        {
            // By these expectations, i686 maps to i386 on Linux, while Windows and FreeBSD get the
            // bare base name.
            assertEquals("lnx-foo-i386", nameOn("Linux", "i686"));
            assertEquals("lnx-foo-amd64", nameOn("Linux", "amd64"));
            assertEquals("osx-foo-x86_64", nameOn("Mac OS X", "x86_64"));
            assertEquals("foo", nameOn("Windows 10", "x86"));
            assertEquals("sol-foo", nameOn("SunOS", "sparc"));
            assertEquals("hpx-foo", nameOn("HP-UX", "ia64"));
            assertEquals("foo", nameOn("FreeBSD", "amd64"));
        }
        finally
        {
            System.setProperty("os.name", xOsName);
            System.setProperty("os.arch", xOsArch);
        }
    }

    @Test
    public void aFailedLoadIsRecorded()
    {
        final NativeLibLoader xLoader = new NativeLibLoader("no_such_library");
        assertFalse(xLoader.loadLibSilent());
        assertFalse(xLoader.isLoaded());
        assertTrue(xLoader.getLoadError() instanceof UnsatisfiedLinkError);
    }

    private static String nameOn(String i_osName, String i_osArch)
    {
        System.setProperty("os.name", i_osName);
        System.setProperty("os.arch", i_osArch);
        return NativeLibLoader.getLibraryNameFromBaseName("foo");
    }
}
