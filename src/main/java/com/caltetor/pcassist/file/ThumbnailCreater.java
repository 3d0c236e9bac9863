/*
 * Queues paths for media scanning and thumbnail creation on a shared thread pool. addWork builds a
 * 20-thread pool the first time it is called. Each queued task starts a MediaScannerWrapper scan
 * with no MIME type, and the wrapper's callbacks do the rest.
 */
package com.caltetor.pcassist.file;

import com.caltetor.pcassist.main.GlobalApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailCreater {

	
	private ExecutorService mExecutor = null;
	
	public void addWork(String path){
		initExecutor();
		mExecutor.execute(new createWork(path));
	}
	
	private void initExecutor(){
		if ( mExecutor == null){
			mExecutor = Executors.newFixedThreadPool(20);
		}
	}
	
	
	private class createWork implements Runnable{

		String basePath;
		public createWork(String path){
			basePath = path;
		}
		@Override
		public void run() {
			MediaScannerWrapper scannerWrapper = new MediaScannerWrapper(GlobalApplication.getAppContext(), basePath, null);  
			scannerWrapper.scan();
		}
		
	}
}
