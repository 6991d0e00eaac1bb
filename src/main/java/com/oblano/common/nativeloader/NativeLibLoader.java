/*
 * Maps a library base name to a platform-specific file name using the os.name and os.arch system
 * properties, then loads it with System.loadLibrary. Each attempt records whether loading
 * succeeded and, on failure, the throwable. loadLibLoud rethrows the failure and loadLibSilent
 * turns it into a false result. isLoaded, getLoadError and printExistingErrors report on the most
 * recent attempt.
 */
package com.oblano.common.nativeloader;

public class NativeLibLoader
{
    private final String m_libraryBaseName;

    private Throwable m_libraryLoadError = null;
    private boolean m_isLoaded = false;

    public NativeLibLoader(String libraryBaseName)
    {
        m_libraryBaseName = libraryBaseName;
    }

    public String getLibraryName() {
        return getLibraryNameFromBaseName(getLibraryBaseName());
    }

    public static String getLibraryNameFromBaseName(String libBaseName)
    {
        final String xOS_Name = System.getProperty("os.name").toLowerCase();
        String xOS_Arch = System.getProperty("os.arch").toLowerCase();

        // Any "i...86" arch such as "i686", and plain "x86", becomes "i386"; e.g. Linux, "i686",
        // base "foo" gives "lnx-foo-i386".
        if ( ((xOS_Arch.startsWith("i")) && (xOS_Arch.endsWith("86"))) || (xOS_Arch.equals("x86")) )
            xOS_Arch = "i386";

        String xResult;

        // Windows and unrecognized systems use the base name unchanged, HP-UX and Solaris add only
        // a prefix, and Linux and Mac OS X also append the normalized arch.
        if (xOS_Name.startsWith("windows"))
            xResult = libBaseName;
        else if (xOS_Name.startsWith("hp-ux"))
            xResult = new StringBuffer("hpx-").append(libBaseName).toString();
        else if (xOS_Name.startsWith("sunos"))
            xResult = new StringBuffer("sol-").append(libBaseName).toString();
        else if (xOS_Name.startsWith("linux"))
            xResult = new StringBuffer("lnx-").append(libBaseName).append("-").append(xOS_Arch).toString();
        else if (xOS_Name.startsWith("mac os x"))
            xResult = new StringBuffer("osx-").append(libBaseName).append("-").append(xOS_Arch).toString();
        else
            xResult = libBaseName;

        return xResult;
    }

    public Throwable getLoadError() {
        return m_libraryLoadError;
    }

    public boolean isLoaded() {
        return m_isLoaded;
    }

    public void loadLibLoud() throws Throwable
    {
        try
        {
            System.loadLibrary(getLibraryName());

            // Clearing the error here means a success after an earlier failure leaves no stale
            // error for printExistingErrors.
            m_isLoaded = true;
            m_libraryLoadError = null;
        }
        catch (Throwable xTh)
        {
            m_isLoaded = false;
            m_libraryLoadError = xTh;

            // The same throwable is rethrown only after the failure state is stored, so callers
            // and later queries see the same error.
            throw xTh;
        }
    }

    public boolean loadLibSilent()
    {
        try
        {
            loadLibLoud();
            return true;
        }
        catch (Throwable xTh)
        {
            // The failure is not lost: getLoadError and printExistingErrors still expose it.
            return false;
        }
    }

    public void printExistingErrors()
    {
        if (null != m_libraryLoadError)
        {
            System.err.println(new StringBuffer("Error loading library: ").append(getLibraryName()).toString());
            getLoadError().printStackTrace();
        }
    }

    private String getLibraryBaseName() {
        return m_libraryBaseName;
    }

}
