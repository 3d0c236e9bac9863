/*
 * Watches one directory and forwards writes, creations, moves and deletions to listeners as full
 * paths under the base path. CREATE, DELETE and MOVE_SELF go out at once. CLOSE_WRITE and MOVED_TO
 * for a name are held in the events map, and a Timer task reports them about a second later. If
 * the same name is queued again while one is still held, the held entry is dropped and the event
 * goes out at once. A MOVED_FROM is parked under its name so a following MOVED_TO of that name can
 * be paired with it.
 */
package com.caltetor.pcassist.file;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class FileMonitor extends FileObserver {
	final int eventtimeout = 30;
	final String TAG = "FileMonitor";
	/**
	 * The flags are distinct bits, so their sum equals their bitwise OR.
	 */
	static final int observerEvent = 	FileObserver.CLOSE_WRITE + 
												FileObserver.CREATE + 
												FileObserver.MOVED_FROM + 
												FileObserver.MOVED_TO + 
												FileObserver.DELETE + 
												FileObserver.MOVE_SELF;
	List<FileMonitorEvent>	listener	= new ArrayList<FileMonitorEvent>(); 
	/**
	 * Shared between the observer's callback thread and the Timer thread, so a concurrent map is
	 * used.
	 */
	ConcurrentHashMap<String, eventStack> events = new ConcurrentHashMap<String, eventStack>();
	Timer eventChecker = null;
	String	basePath;
	public FileMonitor(String path) {
		super(path, observerEvent);
		basePath = path;
		Log.v(TAG, "start Monitor " + basePath);
		
	}

	@Override
	public void onEvent(int event, String path) {
		// Only the event type bits are switched on; listeners still receive the unmasked event.
		int rawEvent = event & FileObserver.ALL_EVENTS;
		boolean bProcess = false;
		boolean bQueue = false;
		String fullmove = null;
		switch (rawEvent) {
		case FileObserver.CLOSE_WRITE:
			bQueue = true;
			break;
		case FileObserver.MOVED_FROM: {
			eventStack opStack = new eventStack(event, path);
			events.put(path, opStack);
			break;
		}
		case FileObserver.MOVED_TO:
			if (events.containsKey(path)){
				eventStack movedFrom = events.get(path);
				if (movedFrom.event ==  FileObserver.MOVED_FROM){
					// The source path gets a ">>" suffix and is put in front of the target path
					// when the event goes out at once.
					fullmove = basePath + File.separator + movedFrom.path +">>";
					events.remove(path);
				}
			}
			bQueue = true;
			break;
		case FileObserver.CREATE:
		case FileObserver.DELETE:
		case FileObserver.MOVE_SELF:
			bProcess = true;
			break;
		
		default:
			break;
		}
		if (bQueue) {
			eventStack ef = new eventStack(event, path);
			if (!events.containsKey(path)) { // reported later by checkEventTask
				events.put(path, ef); 
				if (eventChecker == null){
					eventChecker = new Timer();
				}
				// Each newly held event schedules its own check, so several checks can be pending
				// at the same time.
				eventChecker.schedule(new checkEventTask(), 1000);	
			} else {
				events.remove(path);
				bProcess = true;
			}
		}
		if(bProcess){
		String	filePath = basePath + File.separator + path;
			if(fullmove != null){
				filePath = fullmove + filePath;
			}
			onFileOperation(event, filePath);
		}
	}
	public String getBasePath(){
		return basePath;
	}
	
	private class eventStack {
		public eventStack(int event_, String path_) {
			event	= event_;
			path	= path_;
			timeStamp	= System.currentTimeMillis();
		}
		public int event;
		public String path;
		public long timeStamp;
	};
	class checkEventTask extends TimerTask{
		@Override
		public void run() {
			long currentTime	= System.currentTimeMillis();
			Iterator<Map.Entry<String,eventStack>> it 	=   events.entrySet().iterator();
			while (it.hasNext()){
				Map.Entry<String,eventStack> entry 		= it.next();
				
				eventStack	opevent	= entry.getValue();
				// Only entries held longer than 500 ms are reported; newer ones wait for a later
				// check.
				if (currentTime - opevent.timeStamp > 500 ){
					String	filePath = FileMonitor.this.basePath + File.separator + opevent.path;
					FileMonitor.this.onFileOperation(opevent.event, filePath);
					it.remove();
				}
			}
			// The task reschedules itself every 500 ms until the map is empty.
			if(events.size() > 0){
				FileMonitor.this.eventChecker.schedule(new checkEventTask(), 500);
			}
		}
		
	}
	public void addListener(FileMonitorEvent monitor) {
		listener.add(monitor);
	}
	private void onFileOperation(int event, String path) {
		
		for (FileMonitorEvent monitor: listener){
			monitor.onFileOperations(path, event);
		}
	}
};
