/*
 * Holds one call-log row as kept in the call-log snapshot: its id, date, new flag, type and cached
 * name, which the comparison checks against a fresh query.
 */
package com.caltetor.pcassist.contentObserver;

public class CallObserverInfo {
	/** 
	 * ID
	 */
	private long _id;
	
	/** 
	 * 日期
	 */
	private long _date;

	public Long getid(){
		return _id;
	}

	public void setid(long val) {
		_id = val;
	}

	/** 
	 * NEW
	 */
	private long _new;
	long getNew(){
		return _new;
	}
	void setNew(long val) {
		_new = val;
	}

	
	/** 
	 * 电话类型
	 */
	private int _type;
	int getType(){
		return _type;
	}
	void setType(int val) {
		_type= val;
	}


	
	/** 
	 * 电话姓名
	 */
	private String _name;
	String getName(){
		return _name;
	}
	void setName(String val) {
		_name= val;
	}
	
	public long getDate() {
		return _date;
	}
	public void setDate(long date) {
		this._date = date;
	}
}
