package com.caltetor.pcassist.common;

import java.io.File;

public class RootTools {

	/**
	 * True when su runs a command.
	 */
	public static boolean hasRootPermission() {
		return runRootCommand("true");
	}

	/**
	 * True when an su binary is on the PATH.
	 */
	public static boolean isRootAvailable() {
		String path = System.getenv("PATH");
		if (path != null) {
			for (String dir : path.split(File.pathSeparator)) {
				if (new File(dir, "su").exists())
					return true;
			}
		}
		return false;
	}

	/**
	 * Runs the command through su; true when it exits with 0.
	 */
	public static boolean runRootCommand(String command) {
		return ShellUtils.execCommand(command, true, false).result == 0;
	}
}
