package com.valrevia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the common utilities that the start of C3 PollingSupport rests on: the port and
 * lock timestamp parsing, the properties from text, and the lock file written and read back.
 */
public class CdcwCommonTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void numbersFallBackWhenMissingOrInvalid()
    {
        assertEquals(8013, CdcwFormat.intFromString("8013", -1));
        assertEquals(-1, CdcwFormat.intFromString(null, -1));
        assertEquals(-1, CdcwFormat.intFromString("80x3", -1));
        assertEquals(7, CdcwFormat.intFromString("99999999999", 7));
        assertEquals(1700000000000L, CdcwFormat.longFromString("1700000000000", -1));
        assertEquals(-1L, CdcwFormat.longFromString("1700000000000\n", -1));
        assertEquals(-1L, CdcwFormat.longFromString("", -1));
    }

    @Test
    public void propertiesFromTextAndValues()
    {
        CdcwProperties props = new CdcwProperties();
        assertTrue(props.fromString("# comment\nPort = 9100\nDebugging=true\n"));
        assertEquals("9100", props.getValue("Port", null));
        assertEquals("true", props.getValue("Debugging", null));
        assertEquals("def", props.getValue("Missing", "def"));

        // fromString resets what was there before
        assertTrue(props.fromString("Other=1"));
        assertNull(props.getValue("Port", null));

        assertNull(props.setValue("Port", "8013"));
        assertEquals("8013", props.setValue("Port", "8014"));
        assertNull(props.setValue(null, "x"));
        assertNull(props.setValue("Port", null));
        assertEquals("8014", props.getValue("Port", null));
    }

    @Test
    public void lockFileWrittenAndReadBack() throws Exception
    {
        File lock = new File(tmp.getRoot(), "C3PollingSupport.lock");
        assertTrue(CdcwFile.writeStringToFile(lock, "1700000000000", false));
        assertEquals("1700000000000", CdcwFile.readTextFromFile(lock, true));
        assertEquals("1700000000000\n", CdcwFile.readStringFromFile(lock));

        // a second write replaces the value unless appending
        assertTrue(CdcwFile.writeStringToFile(lock, "42", false));
        assertEquals(42L, CdcwFormat.longFromString(CdcwFile.readTextFromFile(lock, true), -1));
        assertTrue(CdcwFile.writeStringToFile(lock, "43", true));
        assertEquals("4243", CdcwFile.readTextFromFile(lock, true));

        assertFalse(CdcwFile.writeStringToFile(lock, null, false));
        assertNull(CdcwFile.readTextFromFile(new File(tmp.getRoot(), "missing"), true));
    }
}
