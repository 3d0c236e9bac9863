/*
 * Queues cleanup jobs on a pool of three threads, created on the first addWork call. Each job
 * looks up the image id for its path and asks for that image to be marked deleted. Only when the
 * mark succeeds does it remove the thumbnail record and send a DELETE update for the path.
 */
package com.caltetor.pcassist.file;

import android.content.Context;
import android.os.FileObserver;

import com.caltetor.pcassist.main.GlobalApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileCleaner {
	private ExecutorService			mExecutor	= null;
	private void initExecutor(){
		if(mExecutor == null){
			mExecutor	= Executors.newFixedThreadPool(3);
		}
	}
	public void addWork(String path) {
		initExecutor();
		mExecutor.execute(new clearWork(path));
	}
	private class clearWork implements Runnable {
	    String	basePath;
	    public clearWork(String path) {
	    	basePath	= path;	
	    }
	    @Override
	    public void run() {
	    	 Context context	= GlobalApplication.getAppContext();
	    	 int id	= ImageManager.getImageIDByPath(context, basePath);
	    	 // An id of 0 counts as no matching image, so nothing is marked or notified.
	    	 if(id != 0 ){
	    		 boolean marked 	= ImageManager.MakerDeletedImage(context, id);
	    		 if(marked) {
	    			 ImageManager.deleteThumbnailFromDB(context, id);
					 ImageManager.sendUpdatedNotify(basePath, "null", FileObserver.DELETE);
	    		 }
	    	 }
	    }
	}
	
}
