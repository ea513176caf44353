package com.valrevia.common;

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An utility class for formatted console/file logging.
 * 
 */
public class CdcwLogger
{
    /**
     * A single shared Calendar, so timestamp is synchronized.
     */
    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * Vector locks each single call, because the switch methods do not lock the class.
     */
    private static Vector<String> debugSwitches = new Vector<String>(); // Debug switches that are on
    private static FileWriter fw = null;
    private static AtomicLong bytesWritten = new AtomicLong();
    /**
     * Milliseconds of the last successful write, or 0 until one is made.
     */
    private static AtomicLong lastWritten  = new AtomicLong();
    private static _RedirectOutputStream sysOutErr;
    /**
     * Stays null until redirectSystemOutErr saves the original System.out.
     */
    private static PrintStream sysOut;
        
    /**
     * Private constructor
     */
    private CdcwLogger() {}
    
    /**
     * Set a log file to write to. If not set, writes to console.
     * @param address Log file address
     * @return True is the file is set up, false otherwise
     */
    public static synchronized boolean setFile(String address)
    {
        try
        {
            // false truncates any earlier log. A new call closes the old writer before replacing
            // fw.
            if (fw != null) try { fw.close(); } catch (IOException e) { }
            fw = new FileWriter(address, false);
            bytesWritten.set(0);
            lastWritten.set(0);
            return true;
        }
        catch (IOException e)
        {
            // After a failed open, all later output goes to the console only.
            fw = null;
            return false;
        }
    }

    /**
     * Print a header text, followed by a newline.
     * Always writes out to console.
     * @param text Text to write out
     */
    public static synchronized void header(String text)
    {
        // header and startup pass true so they reach the console even when a log file is set.
        write(text, true);
        write("\n", true);
    }

    /**
     * Print an application start-up notification
     * Always writes out to console.
     * @param name Name of program
     * @param details Additional details about what was started
     */
    public static synchronized void startup(String name, String details)
    {
        // The leading mark tells the kind of line: ":" for startup, "." for notify, "*" for alarm,
        // "!" for issue and ">" for debug.
        write(": ", true);
        // The format is "YYYY-MM-DD-HH-MM-SS-mmm" in GMT, for example "2020-03-07-09-05-02-045".
        String ts = timestamp(0);
        write(ts, true);
        write(" ", true);
        write(name, true);
        write(" ", true);
        write(details, true);
        write("\n", true);
    }

    /**
     * Print an application notification
     * @param name Name of program
     * @param details Additional details about what was started
     */
    public static synchronized void notify(String name, String details)
    {
        // notify, alarm, issue and debug pass false, so they go only to the file when one is set.
        write(". ", false);
        String ts = timestamp(0);
        write(ts, false);
        write(" ", false);
        write(name, false);
        write(" ", false);
        write(details, false);
        write("\n", false);
    }
    
    /**
     * Print an alarm message to console/log file
     * @param name Name of program/function sending the alarm
     * @param severity Alarm severity level (e.g. "critical", "minor", "info", etc)
     * @param details Alarm description
     */
    public static synchronized void alarm(String name, String severity, String details)
    {
        write("* ", false);
        String ts = timestamp(0);
        write(ts, false);
        write(" ", false);
        // Severity comes before the name here, unlike in the other message kinds.
        write(severity, false);
        write(" ", false);
        write(name, false);
        write(" ", false);
        write(details, false);
        write("\n", false);        
    }
    
    /**
     * Print an issue notification, which is a custom notification
     * @param name Name of program
     * @param details Additional details about what was started
     */
    public static synchronized void issue(String name, String details)
    {
        write("! ", false);
        String ts = timestamp(0);
        write(ts, false);
        write(" ", false);
        write(name, false);
        write(" ", false);
        write(details, false);
        write("\n", false);
    }
    
    /**
     * Add a debug output switch
     * @param sw Switch name
     * @return true if added, false otherwise
     */
    public static boolean debugSwitchAdd(String sw)
    {
        if (sw == null) return false;
        // Duplicates are refused, so a single remove turns a switch off.
        if (debugSwitch(sw)) return false;
        debugSwitches.add(sw);
        return true;
    }

    /**
     * Remove a debug output switch
     * @param sw Switch name
     * @return true if removed, false otherwise
     */
    public static boolean debugSwitchRemove(String sw)
    {
        if (sw == null) return false;
        if (!debugSwitch(sw)) return false;
        debugSwitches.remove(sw);
        return true;
    }

    /**
     * Return the state of a debug output (on/off)
     * @param sw Switch name
     * @return true if on, false otherwise
     */
    public static boolean debugSwitch(String sw)
    {
        // A null sw finds nothing, since null is never added.
        if (debugSwitches.indexOf(sw) >= 0) return true;
        return false;
    }
    
    /**
     * Print a debug text line.
     * @param name Name of program/function that wants to print
     * @param text Text to write out
     */
    public static synchronized void debug(String name, String text)
    {
        // debug does not look at the switches itself.
        write("> ", false);
        String ts = timestamp(0);
        write(ts, false);
        write(" ", false);
        write(name, false);
        write(" ", false);
        write(text, false);
        write("\n", false);
    }

    /**
     * Create a timestamp
     * @param ts Timestamp or 0 for current time
     * @return Timestamp string
     */
    public static synchronized String timestamp(long ts)
    {
        StringBuilder sb = new StringBuilder();
        // Zero or a negative value means the current time.
        if (ts <= 0) ts = System.currentTimeMillis();
        calendar.setTimeInMillis(ts);
        
        int year = calendar.get(Calendar.YEAR);
        sb.append(year);
        sb.append('-');
        // Calendar months start at 0, so March reads 2 and prints as "03".
        int mo = calendar.get(Calendar.MONTH) + 1;
        if (mo < 10) sb.append('0');
        sb.append(mo);
        sb.append('-');
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day < 10) sb.append('0');
        sb.append(day);
        sb.append('-');
        int hr = calendar.get(Calendar.HOUR_OF_DAY);
        if (hr < 10) sb.append('0');
        sb.append(hr);
        sb.append('-');
        int min = calendar.get(Calendar.MINUTE);
        if (min < 10) sb.append('0');
        sb.append(min);
        sb.append('-');
        int sec = calendar.get(Calendar.SECOND);
        if (sec < 10) sb.append('0');
        sb.append(sec);
        sb.append('-');
        int ms = calendar.get(Calendar.MILLISECOND);
        // Both checks pad milliseconds to three digits: 5 becomes "005" and 45 becomes "045".
        if (ms < 10) sb.append('0');
        if (ms < 100) sb.append('0');
        sb.append(ms);

        return sb.toString();
    }
    
    /**
     * Write a text string to the log output (console/file).
     * @param v Test
     * @param alwaysConsole true - always write out to console even if writing to file also
     * @return true if written, false otherwise (e.g. nothing to write)
     */
    private static boolean write(String v, boolean alwaysConsole)
    {
        // The public methods that call this are synchronized on the class, so the parts of one
        // message from one thread are not mixed with those of another.
        if (v == null) return false;
        try
        {
            if (fw != null)
            {
                fw.write(v);
                // With no file set, output goes to the console either way. Once System.out is
                // redirected to this logger, the console is the saved original.
                if (alwaysConsole) (sysOut != null ? sysOut : System.out).print(v);
                fw.flush(); // To prevent a partial line
            }
            else
            {
                (sysOut != null ? sysOut : System.out).print(v);
            }
            // Counts characters, not encoded bytes.
            bytesWritten.addAndGet(v.length());
            // The counters change only when no exception was thrown.
            lastWritten.set(System.currentTimeMillis());
            return true;
        }
        catch (Exception e)
        {
            // Write errors are dropped. The caller keeps logging the remaining parts of the line.
            return false;
        }
    }

    /**
     * Call to redirect System.out/err to the logger, so messages can be logged
     */
    protected void redirectSystemOutErr()
    {
        // This must run at most once. A second call would save the redirecting stream as sysOut,
        // and echoed lines would feed back into the logger.
        sysOutErr = new _RedirectOutputStream();
        // The original System.out is kept so echoed output does not return to the redirect.
        sysOut = System.out;
        // Autoflush pushes text out on each println instead of holding it in the stream's buffer.
        System.setOut(new PrintStream(sysOutErr, true));
        System.setErr(new PrintStream(sysOutErr, true));        
    }
    
    /**Private class redirecting System.out/err to the logger
     * 
     */
    private class _RedirectOutputStream extends OutputStream
    {

        /**
         * Holds text since the last newline. It is logged and reset after a newline.
         */
        private StringBuffer sb = new StringBuffer();

        /**
         * Constructor
         */
        public _RedirectOutputStream()
        {
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(int b) throws IOException
        {
            // Single bytes are echoed to the saved console but never logged.
            if (sysOut != null) sysOut.print((char) b);
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        @Override
        public void write(byte[] b) throws IOException
        {
        }

        /* (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // Bytes are decoded with the platform default charset.
            String s = new String(b, off, len);
            sb.append(s);
            // Only a newline flushes. Text after it in the same chunk is logged with it and is not
            // kept for the next line.
            if (s.indexOf("\n") >= 0)
            {
                // notify writes to the console when there is no log file. That console is the
                // saved sysOut, not System.out, which is this stream once redirected.
                CdcwLogger.notify("System", sb.toString());
                // Throws NullPointerException if sysOut was not saved first.
                sysOut.println(sb);
                // Reset after logging so the next line starts empty.
                sb.setLength(0);
            }
        }
    }

}
