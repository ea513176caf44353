package com.valrevia.common;

import java.io.File;
import java.lang.management.ManagementFactory;

/**
 * Process utility class: platform checks, the current process id, and starting or ending
 * processes
 * 
 */
public class CdcwProcUtilities
{
    /**
     * Private constructor
     */
    private CdcwProcUtilities()
    {
    }

    /**
     * Get the id of the running process
     * @return process id, -1 if it cannot be found
     */
    public static int getPID()
    {
        // The runtime name reads "pid@host" on the usual JVMs.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // at > 0 also passes over a name that starts with "@". With no "@", the whole name is
        // parsed.
        int at = name.indexOf('@');
        try
        {
            return Integer.parseInt(at > 0 ? name.substring(0, at) : name);
        }
        catch (NumberFormatException e)
        {
            // A pid part that is not a number, or is too large for an int, gives -1.
            return -1;
        }
    }

    /**
     * @return true when running on Windows
     */
    public static boolean isWindows()
    {
        return osName().startsWith("windows");
    }

    /**
     * @return true when running on Mac OS
     */
    public static boolean isMac()
    {
        return osName().startsWith("mac");
    }

    private static String osName()
    {
        // Lowercased so the prefix checks ignore case. A missing property matches neither check.
        return System.getProperty("os.name", "").toLowerCase();
    }

    /**
     * Start a process without throwing
     * @param cmdline Command line, split on white space
     * @param env Environment as "name=value" entries, null to inherit this process' environment
     * @param dir Working folder, null for this process' folder
     * @param err Receives the reason when the process cannot be started
     * @return the started process, null on failure
     */
    public static Process procSafeStart(String cmdline, String[] env, File dir, StringBuilder err)
    {
        try
        {
            // exec splits cmdline on white space, and quotes do not group words.
            return Runtime.getRuntime().exec(cmdline, env, dir);
        }
        catch (Exception e)
        {
            if (err != null) err.append(e.getMessage());
            return null;
        }
    }

    /**
     * Force a process to end on Windows
     * @param pid Process id
     * @return true if the kill command ran, false elsewhere than Windows or on failure
     */
    public static boolean killPIDWin(int pid)
    {
        if (!isWindows()) return false;

        // /F forces the end. The pid is an int, so the command gets no other words from it.
        Process p = procSafeStart("taskkill /F /PID "+pid, null, null, null);
        if (p == null) return false;
        try
        {
            // Blocks until taskkill ends. Only exit code 0 counts as success.
            return p.waitFor() == 0;
        }
        catch (InterruptedException e)
        {
            return false;
        }
    }
}
