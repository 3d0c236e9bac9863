/*
 * Record for one MMS message. The constructor fills every field except the subject, which only
 * setSub sets. A null status is stored as "-1", so getSt returns non-null after construction
 * unless setSt is later given null.
 */
package com.caltetor.pcassist.objects;

public class MMS {
 private String id;
 private String read;
 private String msgbox;
 private String sub;
 private String st;
 private long date;
 private String address;
 private String text;
 private String sim;
 private int threadId;
 public int getThreadId() {
	return threadId;
}
public void setThreadId(int threadId) {
	this.threadId = threadId;
}
public MMS(String id,String read,String msgbox,String st,long date,String address,String text,String sim,int threadId)
 {
	 this.id = id;
	 this.read = read;
	 this.msgbox = msgbox;
	 // Only the constructor applies the "-1" default; setSt stores whatever it is given.
	 if(st != null)
		 this.st = st;
	 else
		 this.st = "-1";
	 this.threadId = threadId;
	 this.date = date;
	 this.address = address;
	 this.text = text;
	 this.sim = sim;
 }
public String getId() {
	return id;
}
public void setId(String id) {
	this.id = id;
}
public String getRead() {
	return read;
}
public void setRead(String read) {
	this.read = read;
}
public String getMsgbox() {
	return msgbox;
}
public void setMsgbox(String msgbox) {
	this.msgbox = msgbox;
}
public String getSub() {
	return sub;
}
public void setSub(String sub) {
	this.sub = sub;
}
public String getSt() {
	return st;
}
public void setSt(String st) {
	this.st = st;
}
public long getDate() {
	return date;
}
public void setDate(long date) {
	this.date = date;
}
public String getAddress() {
	return address;
}
public void setAddress(String address) {
	this.address = address;
}
public String getText() {
	return text;
}
public void setText(String text) {
	this.text = text;
}
public String getSim() {
	return sim;
}
public void setSim(String sim) {
	this.sim = sim;
}
}
