/*
 * Public-field holder for one audio file's media details, with flags for the alarm, music,
 * ringtone and notification roles.
 */
package com.caltetor.pcassist.objects;

public class AudioStruct {
	public long id;
	public String path;
	public String name;
	public long size;
	public String title;
	public String artist;
	public boolean isAlarm;
	public boolean isMusic;
	public boolean isRingtone;
	public boolean isNotification;
	public long dateModified;
	public long duration;
	public String album;
}
