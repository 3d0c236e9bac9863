/*
 * Keeps one FileMonitor per watched folder and passes each file event on to the registered
 * processors. addCheckPath creates monitors for the given path and for every subfolder found at
 * that moment, skipping any path that contains .thumbnails. Each monitor reports back through
 * onFileOperations, which hands the event to every FileProcessor in the order they were added.
 * start and stop switch all monitors on or off, and getInstance returns the single shared
 * instance.
 */
package com.caltetor.pcassist.file;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * 该类定义监听的所有的文件夹，并通过链表管理
 */
public class FloderMonitor implements FileMonitorEvent{
	
	/**
	 * Monitors in creation order; removeCheckPath drops the first one whose base path matches.
	 */
	List<FileMonitor> watched = new ArrayList<FileMonitor>();
	/**
	 * Run in list order for each event; a processor added twice runs twice.
	 */
	List<FileProcessor> processors = new ArrayList<FileProcessor>();
	
	private final String TAG = "FloderMonitor";
	
	public FloderMonitor(){

	}
	
	/**
	 * 设置要检查的路径
	 * @param checkPath
	 */
	public void addCheckPath(String checkPath){
		// The root folder gets its own monitor even when it has no subfolders.
		createMonitor(checkPath);
		ArrayList<File> childFolderList = new ArrayList<File>();
		// Collected depth-first, with each folder listed before its own subfolders, e.g. root/a,
		// root/a/b, root/c.
		getChildFolder(childFolderList, checkPath);
		if ( childFolderList.size() > 0 ){
			int count = childFolderList.size();
			File childFolder;
			for (int index = 0; index < count; index++){
				childFolder = childFolderList.get(index);
				createMonitor(childFolder.getAbsolutePath());
			}
		}
	}
	
	private void createMonitor(String checkPath){
			FileMonitor fileMonitor = new FileMonitor(checkPath);
			fileMonitor.addListener(this);
			// Watching begins as soon as the monitor is created, so events can arrive before
			// start() is called.
			fileMonitor.startWatching();
			watched.add(fileMonitor);
			Log.v(TAG,"Demon " + checkPath);
	}
	
	private void getChildFolder(ArrayList<File> folderList, String path){
		File f = new File(path);
		File files[] = f.listFiles();
		// listFiles returns null for unreadable or missing folders
		if (files == null){
			return;
		}
		for (int index = 0; index < files.length;index++){
			File file = files[index];
			// Anything that is not a regular file is treated as a folder; a path containing
			// .thumbnails is skipped together with everything beneath it.
			if ( !file.isFile() && file.getAbsolutePath().contains(".thumbnails") == false){
				folderList.add(file);
				getChildFolder(folderList,file.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Records only the most recent start or stop call.
	 */
	private Boolean isStart = false;
	
	/**
	 * 开始收集任务
	 */
	public void start(){
		// Calls startWatching on every monitor, including ones createMonitor has already started.
		this.isStart = true;
		ListIterator<FileMonitor> watchedIterator = watched.listIterator();
		while (watchedIterator.hasNext()) {
			FileMonitor fileMonitor = watchedIterator.next();
			fileMonitor.startWatching();
			Log.v(TAG,"Folder monitor start work" + fileMonitor.getBasePath());
		}
	}
	
	public boolean isStart(){
		return isStart;
	}
	
	/**
	 * 停止收集任务
	 * 
	 */
	public void stop(){
		this.isStart = false;
		ListIterator<FileMonitor> watchedIterator = watched.listIterator();
		while (watchedIterator.hasNext()) {
			FileMonitor fileMonitor = watchedIterator.next();
			fileMonitor.stopWatching();
		}

	}
	
	/**
	 * 删除文件夹的监听
	 * @param checkPath
	 */
	public void removeCheckPath(String checkPath){
		ListIterator<FileMonitor> watchedIterator = watched.listIterator();
		while (watchedIterator.hasNext()) {
			FileMonitor fileMonitor = watchedIterator.next();
			// Matches the exact string given to addCheckPath, or a subfolder's absolute path;
			// monitors for the subfolders of a removed path stay in place.
			if ( fileMonitor.getBasePath().equals(checkPath)){
				fileMonitor.stopWatching();
				watched.remove(fileMonitor);
				// Ends the loop right after the list changes, so the iterator is never advanced
				// past a removal.
				break;
			}
		}
	}
	
	public void addProcessor(FileProcessor processor){
		Log.v(TAG,"add processor");
		if (processor == null){
			Log.e(TAG,"processor is null");
		}
		processors.add(processor);
	}
	
	/**
	 * 获取单例模式对象
	 * @return
	 */
	public static FloderMonitor getInstance(){
		return FloderMonitorHolder.instance;
	}
	
	/**
	 * 事件处理流程，当任务接收到事件后，安装添加到list的顺序执行
	 */
	@Override
	public void onFileOperations(String file, int operation) {
			// The boolean returned by each processor is ignored, so every processor sees every
			// event.
			for(FileProcessor processor:processors){
				processor.start(operation, file);
			}
	}
	
	/**
	 * 单例模式
	 */
	private static class FloderMonitorHolder{
		/**
		 * Created on the first getInstance call; class initialisation makes it exactly once.
		 */
		public static final FloderMonitor instance = new FloderMonitor();
	}
}
