/*
 * Holds a package name with three sizes (cache, data and code), each read and written through its
 * own getter and setter. Nothing here checks or combines the values, and each size starts at zero
 * until it is set.
 */
package com.caltetor.pcassist.common;

/**
 * Sizes of one package, as PkgSizeObserver reports them.
 */
public class AppDetailsInfo {
	private String packageName;
	private long cachesize;
	private long datasize;
	private long codesize;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public long getCachesize() {
		return cachesize;
	}

	public void setCachesize(long cachesize) {
		this.cachesize = cachesize;
	}

	public long getDatasize() {
		return datasize;
	}

	public void setDatasize(long datasize) {
		this.datasize = datasize;
	}

	public long getCodesize() {
		return codesize;
	}

	public void setCodesize(long codesize) {
		this.codesize = codesize;
	}
}
