/*
 * Turns folder events into update notifications sent through ImageManager. Only CLOSE_WRITE,
 * CREATE, DELETE, and a MOVED_TO value of the form source>>target send a notification, each on a
 * new thread of its own. Every other event is ignored, and start returns false in every case.
 */
package com.caltetor.pcassist.file;

import android.os.FileObserver;
import android.util.Log;

public class MediaFileProcessor implements FileProcessor{
	
	static final String TAG = "FileProcessor";
	
	@Override
	public boolean start(int operation, String file) {
		final String createFilePath;
		
		switch (operation) {
		case FileObserver.ACCESS:
			return false;
		case FileObserver.ATTRIB:
			return false;
		case FileObserver.ALL_EVENTS:
			return false;
		case FileObserver.CLOSE_WRITE:
			// createFilePath is final so the anonymous thread can capture it; each branch assigns
			// it exactly once.
			createFilePath = file;
			new Thread(new Runnable(){
				@Override
				public void run(){
					Log.v(TAG,"send CLose_write nofity");
					ImageManager.sendUpdatedNotify(createFilePath, null, FileObserver.CLOSE_WRITE);
				}
			}).start();
			break;
			
		case FileObserver.CREATE:
			createFilePath = file;
			new Thread(new Runnable() {
				@Override
				public void run() {
					ImageManager.sendUpdatedNotify(createFilePath, null, FileObserver.CREATE);
				}
			}).start();

			break;
		case FileObserver.DELETE:
			final String deleteFilePath = file;
			new Thread(new Runnable() {
				@Override
				public void run() {
					ImageManager.sendUpdatedNotify(deleteFilePath, null, FileObserver.DELETE);
				}
			}).start();
			break;
		case FileObserver.DELETE_SELF:
			return false;
		case FileObserver.MODIFY:
			return false;
		case FileObserver.MOVE_SELF:
			return false;
		case FileObserver.MOVED_FROM:
			return false;
		case FileObserver.MOVED_TO:
			// MOVED_TO expects "source>>target", e.g. "/a/x.jpg>>/b/x.jpg" splits into the two
			// paths; a value without ">>", or one that splits into anything other than two parts,
			// sends nothing.
			if ( file.indexOf(">>") != -1){
				final String filePathArgs[] = file.split(">>");
				if (filePathArgs.length == 2){
					final String sourceFilePath = filePathArgs[0];
					final String targetFilePath = filePathArgs[1];
					new Thread(new Runnable() {
						@Override
						public void run() {
							ImageManager.sendUpdatedNotify(sourceFilePath, targetFilePath, FileObserver.MOVED_TO);
						}
					}).start();
				}
			}
			break;
		case FileObserver.OPEN:
			return false;
		default:
			return false;
		}
		return false;
	}

}
