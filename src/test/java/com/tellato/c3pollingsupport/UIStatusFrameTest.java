/*
 * Checks that UIStatusFrame's setup opens one new frame titled with the application name, hidden
 * when a system tray exists and then paired with exactly one tray icon. It also checks that the
 * frame's text area holds the version line, that statusUpdate refills it, and that cleanup
 * disposes the frame and removes the icon. Frames that exist before setup are recorded so the new
 * one can be told apart, and flushSwing waits for queued Swing work before each check.
 */
package com.tellato.c3pollingsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The status UI on a display (skipped headless, where setup, statusUpdate and cleanup do nothing).
 */
public class UIStatusFrameTest
{
	@Test
	public void windowShowsStatsIsRefreshedAndRemoved() throws Exception
	{
		// Runs before the headless check, so it also runs on machines where Assume then skips the
		// rest.
		ToolClient.home();
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Snapshot of the frames that already exist, so the loop below only picks a frame that
		// setup created.
		Set<Frame> before = new HashSet<Frame>(Arrays.asList(Frame.getFrames()));
		UIStatusFrame ui = new UIStatusFrame();
		ui.setup();
		// An empty invokeAndWait returns only after every event queued before it has run, so the
		// frame built by setup exists by now.
		flushSwing();

		Frame frame = null;
		// isDisplayable drops frames that are already disposed; if several new frames qualify, the
		// last one wins.
		for (Frame f : Frame.getFrames())
			if (!before.contains(f) && f.isDisplayable())
				frame = f;
		assertNotNull(frame);
		assertEquals(C3PollingSupport.APP_NAME, frame.getTitle());
		boolean tray = SystemTray.isSupported();
		// Without a tray the window shows at start; with one, the tray icon opens it.
		assertEquals(!tray, frame.isVisible());
		if (tray)
			assertEquals(1, countTrayIcons());

		final JTextArea ta = find(frame);
		assertTrue(ta.getText().startsWith("Version\t2.5 001\n"));
		// Clearing the text on the Swing thread means the next check proves that statusUpdate
		// wrote the text again.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ta.setText(""); } });
		ui.statusUpdate();
		flushSwing();
		assertTrue(ta.getText().startsWith("Version\t2.5 001\n"));

		ui.cleanup();
		// Checked with no flush, so the frame must be disposed by the time cleanup returns.
		assertFalse(frame.isDisplayable());
		if (tray)
			assertEquals(0, countTrayIcons());
	}

	/**
	 * Only icons whose tooltip equals the application name are counted, so icons from other
	 * programs in the tray do not matter.
	 */
	private static int countTrayIcons()
	{
		int n = 0;
		for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons())
			if (C3PollingSupport.APP_NAME.equals(t.getToolTip()))
				n++;
		return n;
	}

	private static void flushSwing() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
	}

	/**
	 * Depth-first search that returns the first JTextArea in component order, or null when there
	 * is none.
	 */
	private static JTextArea find(Component c)
	{
		if (c instanceof JTextArea)
			return (JTextArea) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
			{
				JTextArea t = find(k);
				if (t != null)
					return t;
			}
		return null;
	}
}
