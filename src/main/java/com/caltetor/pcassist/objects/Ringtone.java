/*
 * Public-field record of one ringtone file, including its duration and a default flag.
 */
package com.caltetor.pcassist.objects;

public class Ringtone {
	public int id;
	public String path;
	public String name;
	public long size;
	public String title;
	public long dateModified;
	public long duration;
	public boolean isDefault;
}
