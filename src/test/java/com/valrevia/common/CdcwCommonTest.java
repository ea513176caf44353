/*
 * Exercises the common utilities through their static calls. Each test stands alone and keeps its
 * files in a fresh TemporaryFolder. Tests whose results depend on the default locale set it and
 * restore it in finally. The logging test swaps System.out and System.err and restores both, so a
 * failure does not leave the JVM writing to a log file.
 */
package com.valrevia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the common utilities that the start of C3 PollingSupport rests on: the port and
 * lock timestamp parsing, the properties from text, and the lock file written and read back; and
 * the date ranges, display and XML text, folder copy and logging of redirected output.
 */
public class CdcwCommonTest
{
    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so file names can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void numbersFallBackWhenMissingOrInvalid()
    {
        assertEquals(8013, CdcwFormat.intFromString("8013", -1));
        assertEquals(-1, CdcwFormat.intFromString(null, -1));
        assertEquals(-1, CdcwFormat.intFromString("80x3", -1));
        // 99999999999 is past Integer.MAX_VALUE, so overflow counts as invalid and the fallback 7
        // comes back instead of a wrapped number.
        assertEquals(7, CdcwFormat.intFromString("99999999999", 7));
        assertEquals(1700000000000L, CdcwFormat.longFromString("1700000000000", -1));
        // Surrounding whitespace is not trimmed, so a value read with its line break fails. That
        // is why the lock value is read at 163 with readTextFromFile.
        assertEquals(-1L, CdcwFormat.longFromString("1700000000000\n", -1));
        assertEquals(-1L, CdcwFormat.longFromString("", -1));
    }

    @Test
    public void propertiesFromTextAndValues()
    {
        CdcwProperties props = new CdcwProperties();
        // Comment lines are skipped and spaces around "=" are dropped, so "Port = 9100" yields
        // exactly "9100".
        assertTrue(props.fromString("# comment\nPort = 9100\nDebugging=true\n"));
        assertEquals("9100", props.getValue("Port", null));
        assertEquals("true", props.getValue("Debugging", null));
        assertEquals("def", props.getValue("Missing", "def"));

        // fromString resets what was there before
        assertTrue(props.fromString("Other=1"));
        assertNull(props.getValue("Port", null));

        // setValue returns the previous value, which is null for a new key.
        assertNull(props.setValue("Port", "8013"));
        assertEquals("8013", props.setValue("Port", "8014"));
        // A null key or a null value is rejected with null and changes nothing, so Port still
        // holds 8014 afterwards.
        assertNull(props.setValue(null, "x"));
        assertNull(props.setValue("Port", null));
        assertEquals("8014", props.getValue("Port", null));
    }

    @Test
    public void lockFileWrittenAndReadBack() throws Exception
    {
        File lock = new File(tmp.getRoot(), "C3PollingSupport.lock");
        // false overwrites the file instead of appending to it.
        assertTrue(CdcwFile.writeStringToFile(lock, "1700000000000", false));
        // With the flag true the text comes back without the trailing line break that
        // readStringFromFile keeps at 159.
        assertEquals("1700000000000", CdcwFile.readTextFromFile(lock, true));
        assertEquals("1700000000000\n", CdcwFile.readStringFromFile(lock));

        // a second write replaces the value unless appending
        assertTrue(CdcwFile.writeStringToFile(lock, "42", false));
        assertEquals(42L, CdcwFormat.longFromString(CdcwFile.readTextFromFile(lock, true), -1));
        assertTrue(CdcwFile.writeStringToFile(lock, "43", true));
        // Appending joins the strings with no separator: "42" then "43" gives "4243".
        assertEquals("4243", CdcwFile.readTextFromFile(lock, true));

        // Null content makes the write fail, and a missing file reads as null rather than
        // throwing.
        assertFalse(CdcwFile.writeStringToFile(lock, null, false));
        assertNull(CdcwFile.readTextFromFile(new File(tmp.getRoot(), "missing"), true));
    }

    @Test
    public void dateRangesStayInTheirPeriod()
    {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // weeks start on Monday
        try
        {
            // The call fills r[0] with the start and r[1] with the end of the period, in epoch
            // milliseconds.
            long[] r = new long[2];
            assertTrue(CdcwFormat.dateRangeDefinedPeriod(CdcwFormat.DATE_DEFINEDPERIOD_THISWEEK, r));
            assertTrue(r[0] < r[1]);
            assertTrue(CdcwFormat.dateRangeDefinedPeriod(CdcwFormat.DATE_DEFINEDPERIOD_LASTWEEK, r));
            assertTrue(r[0] < r[1]);

            // this month ends on its own last day, last month runs from its 1st to its last day
            Calendar month = Calendar.getInstance(), start = Calendar.getInstance(), end = Calendar.getInstance();
            for (int period : new int[] {CdcwFormat.DATE_DEFINEDPERIOD_THISMONTH, CdcwFormat.DATE_DEFINEDPERIOD_LASTMONTH})
            {
                // month is moved back only for the second period. Calendar.add rolls January back
                // to December of the year before, and only the month field is compared.
                if (period == CdcwFormat.DATE_DEFINEDPERIOD_LASTMONTH) month.add(Calendar.MONTH, -1);
                assertTrue(CdcwFormat.dateRangeDefinedPeriod(period, r));
                start.setTimeInMillis(r[0]);
                end.setTimeInMillis(r[1]);
                assertEquals(month.get(Calendar.MONTH), start.get(Calendar.MONTH));
                assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
                assertEquals(month.get(Calendar.MONTH), end.get(Calendar.MONTH));
                // getActualMaximum follows the length of that month, for example 28 or 29 when the
                // month is February.
                assertEquals(month.getActualMaximum(Calendar.DAY_OF_MONTH), end.get(Calendar.DAY_OF_MONTH));
            }
        }
        finally
        {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void displayBytesAndXmlTextReadBack()
    {
        Locale saved = Locale.getDefault();
        // US formatting fixes the decimal point: 1536 / 1024 = 1.5, shown as "1.50 KB", which
        // converts back to "1536".
        Locale.setDefault(Locale.US);
        try
        {
            String shown = CdcwFormat.strToDisplayStr(CdcwFormat.VIEWTYPE_BYTES, "1536");
            assertEquals("1.50 KB", shown);
            assertEquals("1536", CdcwFormat.displayStrToStr(CdcwFormat.VIEWTYPE_BYTES, shown));
        }
        finally
        {
            Locale.setDefault(saved);
        }
        // A bare & or ; is left alone, while &lt;, &gt;, &amp; and &quot; are decoded.
        assertEquals("a & b; <c> & \"d\"", CdcwFormat.xmlUnescape("a & b; &lt;c&gt; &amp; &quot;d&quot;"));
        // An entity outside that set, such as &nbsp;, stays as written, and only the &amp; that
        // follows it is decoded.
        assertEquals("&nbsp;&", CdcwFormat.xmlUnescape("&nbsp;&amp;"));
    }

    @Test
    public void folderCopiedWholeOrReportedFailed() throws Exception
    {
        File src = tmp.newFolder("src");
        // The source holds a subfolder and a zero-length file, so the copy must create folders and
        // also copy empty files.
        assertTrue(new File(src, "sub").mkdir());
        assertTrue(new File(src, "empty.txt").createNewFile());
        assertTrue(CdcwFile.writeStringToFile(new File(src, "sub/a.txt"), "a", false));

        File dest = new File(tmp.getRoot(), "dest");
        assertTrue(CdcwFile.copyFolder(src, dest));
        assertTrue(new File(dest, "empty.txt").isFile());
        assertEquals("a", CdcwFile.readTextFromFile(new File(dest, "sub/a.txt"), true));
        // the destination's parent is missing, so nothing can be copied
        assertFalse(CdcwFile.copyFolder(src, new File(tmp.getRoot(), "none/dest")));

        // Expects an absolute path even when null is passed.
        assertTrue(new File(CdcwFile.getJarPath(null)).isAbsolute());
    }

    @Test
    public void redirectedOutputLoggedWhole() throws Exception
    {
        PrintStream out = System.out, err = System.err;
        File log = tmp.newFile("redirect.log");
        // The logger is created through its declared no-argument constructor, made accessible by
        // reflection.
        Constructor<CdcwLogger> c = CdcwLogger.class.getDeclaredConstructor();
        c.setAccessible(true);
        try
        {
            c.newInstance().redirectSystemOutErr();
            // a folder cannot be a log file, so the logger writes to the console
            assertFalse(CdcwLogger.setFile(tmp.getRoot().getPath()));
            // This line is written while no log file is set, so it must not appear in
            // redirect.log.
            System.out.println("to console");
            assertTrue(CdcwLogger.setFile(log.getPath()));
            // print without a line break followed by println is expected to show up as one logged
            // entry, " System abcdef".
            System.out.print("abc");
            System.out.println("def");
        }
        finally
        {
            // The real streams are restored even if an assertion fails, so later tests print to
            // the console again.
            System.setOut(out);
            System.setErr(err);
        }
        String text = CdcwFile.readTextFromFile(log, true);
        assertTrue(text, text.contains(" System abcdef"));
    }
}
