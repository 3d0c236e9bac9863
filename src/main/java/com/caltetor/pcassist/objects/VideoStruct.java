/*
 * Public-field record of one video, including a thumbnail path, artist, album and duration.
 */
package com.caltetor.pcassist.objects;

public class VideoStruct {
	public long id;
	public String thumbnailPath;
	public String path;
	public String name;
	public long size;
	public String title;
	public String artist;
	public long duration;
	public long dateModified;
	public String album;
}
