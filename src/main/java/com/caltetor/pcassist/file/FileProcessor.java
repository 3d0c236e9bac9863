/*
 * Contract for a handler that takes an event mask and a base path and returns a boolean.
 */
package com.caltetor.pcassist.file;

public interface FileProcessor {
	public boolean	start(int event, String basePath);
}
