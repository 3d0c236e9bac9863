/*
 * Public-field record of one image's id, location, size, title and modification time.
 */
package com.caltetor.pcassist.objects;

public class ImageStruct {
	public long id;
	public String path;
	public String name;
	public long size;
	public String title;
	public long dateModified;
}
