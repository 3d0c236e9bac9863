/*
 * Runs a media scan for one path and, when the scan completes, makes a thumbnail and announces it.
 * The calls run in this order: scan connects, onMediaScannerConnected calls scanFile, and
 * onScanCompleted continues on a background thread. That thread disconnects the connection when it
 * finishes.
 */
package com.caltetor.pcassist.file;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;

public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {

	private String mPath;
	/**
	 * Passed to scanFile unchanged; it may be null, as it is when ThumbnailCreater builds this
	 * wrapper.
	 */
	private String mMimeType;
	private MediaScannerConnection mConnection;
	Context context;

	public MediaScannerWrapper(Context ctx, String filePath, String mime) {
		mPath = filePath;
		mMimeType = mime;
		context = ctx;
		mConnection = new MediaScannerConnection(ctx, this);
	}

	public void scan() {
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mConnection.scanFile(mPath, mMimeType);
		Log.w("MediaScannerWrapper", "media file scanned: "+mPath);
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri) {
		Log.w("MediaScannerWrapper", "media file scann"+path+"complete");
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				try{
					if (uri != null) {
						// The media id is the last URI path segment, e.g. a URI ending in
						// /media/42 gives 42; a non-numeric segment throws, and the exception is
						// caught below.
						int imageID = Integer.parseInt(uri.getPathSegments().get(
								uri.getPathSegments().size() - 1));
						boolean made = ImageManager.makeThumbnail(context, path,
								imageID);
						if (made == false) {
							return;
						}
						String thumbnailPath = ImageManager.getThumbnailFilePath(
								context, imageID);
						if (thumbnailPath != null) {
							File testFile = new File(path);
							if (testFile.exists()) {
								// The size is compared in whole kilobytes: a 15,999-byte file
								// gives 15 and sends nothing, while 16,384 bytes gives 16 and
								// sends a CREATE notify.
								if (testFile.length() / 1024 > 15) {
									ImageManager.sendUpdatedNotify(path, thumbnailPath,
											FileObserver.CREATE);
								}
							}
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					// Runs on every exit path, including a null uri or a failed thumbnail.
					mConnection.disconnect();
				}		        
			}
		};
		thread.start();
	}
}
