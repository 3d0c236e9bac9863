/*
 * Callback through which FileMonitor hands each event's full path and its raw event mask.
 */
package com.caltetor.pcassist.file;

public interface FileMonitorEvent {
	public void onFileOperations(String path, int event);
}
