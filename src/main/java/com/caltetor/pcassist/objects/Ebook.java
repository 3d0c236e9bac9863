/*
 * Plain holder for one e-book file's name, path, size and modification time.
 */
package com.caltetor.pcassist.objects;

public class Ebook {
	public String name;
	public String path;
	public long size;
	public long dateModified;
}
