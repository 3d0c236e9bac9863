/*
 * Plain holder for one storage mount's path, label, file-system type, read/write mode, and total
 * and available sizes; both sizes start at 0 until set.
 */
package com.caltetor.pcassist.common;

public class MountPoint {
	private String path;
	private String label;
	private String vfsType;
	private String rwType;
	private long totalSize = 0;
	private long avaiableSize = 0;
	
	/**
	 * The path accessors are package-private, so only classes in this package can read or change
	 * the path; the other properties are public.
	 */
	String getPath() {
		return path;
	}

	void setPath(String path) {
		this.path = path;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getVfsType() {
		return vfsType;
	}

	public void setVfsType(String vfsType) {
		this.vfsType = vfsType;
	}

	public String getRwType() {
		return rwType;
	}

	public void setRwType(String rwType) {
		this.rwType = rwType;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getAvaiableSize() {
		return avaiableSize;
	}

	public void setAvaiableSize(long avaiableSize) {
		this.avaiableSize = avaiableSize;
	}
}
