package com.tellato.c3pollingsupport;

import com.valrevia.common.CdcwLogger;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Status window showing C3PollingSupport.INSTANCE.makeStats(). Where the desktop has a system tray
 * a tray icon opens it, otherwise it is shown at start. Every Swing call runs on the Swing thread;
 * headless, or when the display cannot be used, all methods do nothing and the program goes on
 * without a UI.
 */
public class UIStatusFrame
{
	private static final String NAME = "UIStatusFrame";
	
	private JFrame frame;
	private JTextArea statsTA;
	private TrayIcon trayIcon;

	//^^^^^^^^^^^^^^^^
	
	public void setup()
	{
		if (GraphicsEnvironment.isHeadless())
		{
			CdcwLogger.notify(NAME, "headless, no status UI");
			return;
		}
		// Building waits for the Swing thread, so setup returns before the window or the tray icon
		// exists.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					build();
				}
				catch (Throwable t)
				{
					// AWTError or HeadlessException when the display cannot be opened.
					CdcwLogger.issue(NAME, "no status UI: " + t);
					// With the fields cleared, later statusUpdate calls do nothing.
					removeAll();
				}
			}
		});
	}

	// Refreshes the window text from makeStats() on the Swing thread.
	public void statusUpdate()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// This is null before build has run, after cleanup, or when no UI could be made,
				// and the update is then dropped.
				if (statsTA != null)
					statsTA.setText(C3PollingSupport.INSTANCE.makeStats());
			}
		});
	}

	// Removes the tray icon and the window; waits for the Swing thread so both are gone on return.
	public void cleanup()
	{
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				removeAll();
			}
		};
		// invokeAndWait throws an Error when it is called on the Swing thread itself, so the work
		// runs directly there.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			try { SwingUtilities.invokeAndWait(r); } catch (Exception e) {}
	}

	//^^^^^^^^^^^^^^^^
	
	private void build()
	{
		statsTA = new JTextArea(C3PollingSupport.INSTANCE.makeStats());
		statsTA.setEditable(false);
		statsTA.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		statsTA.setTabSize(16);
		
		frame = new JFrame(C3PollingSupport.APP_NAME);
		frame.add(new JScrollPane(statsTA));
		frame.setSize(560, 480);
		frame.setLocationByPlatform(true);

		if (SystemTray.isSupported())
		{
			// The menu item and activation of the icon share this listener. The text is refreshed
			// before the window is shown.
			ActionListener show = new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					statsTA.setText(C3PollingSupport.INSTANCE.makeStats());
					frame.setVisible(true);
					frame.toFront();
				}
			};
			PopupMenu menu = new PopupMenu();
			MenuItem statusMI = new MenuItem("Status");
			statusMI.addActionListener(show);
			menu.add(statusMI);
			
			trayIcon = new TrayIcon(makeIconImage(), C3PollingSupport.APP_NAME, menu);
			trayIcon.setImageAutoSize(true);
			trayIcon.addActionListener(show);
			try
			{
				// add throws when the tray cannot take the icon. Clearing trayIcon then sends
				// build down the no-tray path below.
				SystemTray.getSystemTray().add(trayIcon);
			}
			catch (Exception e)
			{
				CdcwLogger.issue(NAME, "tray icon not added: " + e.getMessage());
				trayIcon = null;
			}
		}

		// With a tray icon the window hides on close and opens again from the icon; without one
		// it is shown at start and stays open.
		if (trayIcon != null)
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		else
		{
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setVisible(true);
		}
	}

	// Blank placeholder icon: a filled square, as no image file ships with the program.
	private static BufferedImage makeIconImage()
	{
		// A new ARGB image is fully transparent, so a clear one-pixel border surrounds the 14x14
		// square.
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(new Color(0x2a, 0x6f, 0xb0));
		g.fillRect(1, 1, 14, 14);
		g.dispose();
		return bi;
	}

	private void removeAll()
	{
		// A second call finds every field null and does nothing.
		if (trayIcon != null)
			SystemTray.getSystemTray().remove(trayIcon);
		trayIcon = null;
		if (frame != null)
			frame.dispose();
		frame = null;
		statsTA = null;
	}
	
}
