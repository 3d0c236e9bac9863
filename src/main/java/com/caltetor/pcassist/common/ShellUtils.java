package com.caltetor.pcassist.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Runs a command through sh, or through su when isRoot is set.
 */
public class ShellUtils {

	public static class CommandResult {
		// exit code of the shell, -1 when it could not be started
		public int result;
		// stdout lines joined with "\n", never null
		public String successMsg;

		public CommandResult(int result, String successMsg) {
			this.result = result;
			this.successMsg = successMsg;
		}
	}

	public static CommandResult execCommand(String command, boolean isRoot, boolean needResultMsg) {
		try {
			final Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			OutputStream os = process.getOutputStream();
			os.write((command + "\nexit\n").getBytes("utf8"));
			os.close();
			// stderr is read and dropped, so that a full pipe never stops the command
			Thread errReader = new Thread(new Runnable() {
				@Override
				public void run() {
					readLines(process.getErrorStream());
				}
			});
			errReader.start();
			String out = readLines(process.getInputStream());
			int result = process.waitFor();
			errReader.join();
			return new CommandResult(result, needResultMsg ? out : "");
		} catch (Exception e) {
			return new CommandResult(-1, "");
		}
	}

	private static String readLines(InputStream stream) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (text.length() > 0)
					text.append("\n");
				text.append(line);
			}
			reader.close();
		} catch (IOException e) {
		}
		return text.toString();
	}
}
