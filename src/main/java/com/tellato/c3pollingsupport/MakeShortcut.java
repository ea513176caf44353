/*
 * Creates a Start menu shortcut to the given executable. On Windows it fills the exe path and its
 * directory into a VBScript template, writes the script to the temp directory and launches it with
 * wscript.exe. The Mac branch only logs and returns false, and other platforms return false. A
 * true result means the script was started, not that the shortcut exists.
 */
package com.tellato.c3pollingsupport;

import com.valrevia.common.CdcwFile;
import com.valrevia.common.CdcwLogger;
import com.valrevia.common.CdcwProcUtilities;

import java.io.File;

public class MakeShortcut {
	private static final String FILE_SHORTCUTSCRIPT = "c3pollingsupportshortcutscript.vbs";

	private static final String SYMBOL_PATH = "__PATH__";
	private static final String SYMBOL_DIR = "__DIR__";
	
	/**
	 * The script creates PollingSupport.lnk in the user's Start menu with the exe as target and
	 * icon. It then walks the item's shell verbs and invokes the one named "Pin to Start Menu"
	 * after removing '&' accelerator marks.
	 */
	private static final String SCRIPT_WIN_DESKTOPSHORTCUT 
		= "set WshShell = WScript.CreateObject(\"WScript.Shell\") \n"
		+ "strStartmenu = WshShell.SpecialFolders(\"Startmenu\") \n"
		+ "set oShellLink = WshShell.CreateShortcut(strStartmenu & \"\\PollingSupport.lnk\") \n"
		+ "oShellLink.TargetPath = \""+SYMBOL_PATH+"\" \n"
		+ "oShellLink.WindowStyle = 1 \n"
		+ "oShellLink.IconLocation = \""+SYMBOL_PATH+"\" \n"
		+ "oShellLink.Description = \"C3 PollingSupport app\" \n"
		+ "oShellLink.WorkingDirectory = \""+SYMBOL_DIR+"\" \n"
		+ "oShellLink.Save \n"
		+ "Set objShell = CreateObject(\"Shell.Application\") \n"
		+ "Set objFolder = objShell.Namespace(strStartmenu) \n"
		+ "Set objFolderItem = objFolder.ParseName(\"PollingSupport.lnk\") \n"
		+ "Set colVerbs = objFolderItem.Verbs \n"
		+ "For Each objVerb In colVerbs \n"
		+ "  If Replace(objVerb.name, \"&\", \"\") = \"Pin to Start Menu\" Then objVerb.DoIt \n"
		+ "Next"
		;
	
	//returns true if shortcut was created
	public static boolean makeShortcut(File exe)
	{
		if (CdcwProcUtilities.isWindows())
			return makeWinDesktopShortcut(exe);
		else
			if (CdcwProcUtilities.isMac())
				return makeMacDesktopAlias(exe);
			else
				return false;
	}
	
	//returns number of occurrences found. -1 on error
	private static int replaceSymbol(StringBuilder sb, String symbol, String value)
	{
		if ((symbol == null) || (symbol.length() == 0))
			return -1;
		if (value == null)
			return -1;
		
		int count = 0;
		int i;

		// Each pass searches from the start and replaces the first remaining occurrence; for
		// example, "__PATH__ x __PATH__" with "C:\a" takes two passes and returns 2.
		while ((i = sb.indexOf(symbol)) >= 0)
		{
			count++;
			sb.delete(i, i + symbol.length());
			sb.insert(i, value);
		}
		
		return count;
	}
	
	private static boolean makeWinDesktopShortcut(File exe)
	{
		if (exe == null)
			return false;
		if (!exe.exists())
		{
			CdcwLogger.issue("Windows desktop shortcut failed", "exe target does not exist: "+exe.getAbsolutePath());
			return false;
		}
		
		//create script in temp file
		String dir = CdcwFile.getDir(exe.getAbsolutePath());
		String path = exe.getAbsolutePath();
		StringBuilder sb = new StringBuilder(SCRIPT_WIN_DESKTOPSHORTCUT);
		// The return counts are ignored; the template holds two __PATH__ symbols and one __DIR__
		// symbol.
		replaceSymbol(sb, SYMBOL_PATH, path);
		replaceSymbol(sb, SYMBOL_DIR, dir);
				
		// The script name is fixed, so each run overwrites the previous script in the temp
		// directory.
		String scriptPath = CdcwFile.tempDir()+FILE_SHORTCUTSCRIPT;
		File scriptFile = new File(scriptPath);
		if (!CdcwFile.writeStringToFile(scriptFile, sb.toString(), false))
		{
			CdcwLogger.issue("Windows desktop shortcut failed", "Could not write script file: "+scriptPath);
			return false;
		}

		//run script
		String cmdln = "wscript.exe "+scriptPath;
		StringBuilder err = new StringBuilder();
		// A null result from starting the process counts as failure; only the start is checked,
		// and nothing here reads the script's outcome.
		if (null == CdcwProcUtilities.procSafeStart(cmdln, null, new File(CdcwFile.tempDir()), err))
		{
			CdcwLogger.issue("Windows desktop shortcut failed", "Could not start script: "+err.toString());
			return false;
		}
		
		//delete script file on exit
		scriptFile.deleteOnExit();
		
		//report success in logging
		CdcwLogger.notify("Created windows desktop shortcut", path);
		
		return true;
	}
	
	private static boolean makeMacDesktopAlias(File exe)
	{
		CdcwLogger.issue("MacOS desktop shortcut failed", "not implemented: "+exe.getAbsolutePath());
		
		return false;
	}
	
}
