/*
 * Carries one SMS row's id, read, status, type and date as compared by SmsContent and
 * SmsFinalInspector, plus a state code and timestamp that those callers set.
 */
package com.caltetor.pcassist.contentObserver;

public class SmsObserverInfo {

	private long id = 0;
	private int read = 0;
	private int status = 0;
	private int type = 0;
	private long date = 0;

	// 给使用者自己用的标志
	// 0 表示不需要在列表中处理了
	// 1 待检查且需要进行修改的
	// 2 表示刚添加的只需要及时发送一次短信更新指令的
	private int stateType = 0;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * SmsContent sets this to the current time when it queues or updates a row.
	 */
	private long timestamp = 0;

	/**
	 * The field accessors are package-private, while the state and timestamp accessors are public.
	 */
	long getId() {
		return id;
	}

	void setId(long id) {
		this.id = id;
	}

	int getRead() {
		return read;
	}

	void setRead(int read) {
		this.read = read;
	}

	int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}

	int getType() {
		return type;
	}

	void setType(int type) {
		this.type = type;
	}

	long getDate() {
		return date;
	}

	void setDate(long date) {
		this.date = date;
	}

	public int getStateType() {
		return stateType;
	}

	public void setStateType(int val) {
		this.stateType = val;
	}
}
