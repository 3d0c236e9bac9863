/*
 * Plain holder for one file's name, path, size and modification time.
 */
package com.caltetor.pcassist.objects;

public class FileStruct {
	public String name;
	public String path;
	public long size;
	public long dateModified;
}
