/*
 * Mutable record of one storage volume: a label, mount point, filesystem type and flags for
 * mounted, internal and shared, all filled in through setters by the code that scans volumes.
 */
package com.caltetor.pcassist.common;

/**
 * One storage volume as SDCardUtil finds it.
 */
public class SDCardInfo {
	private String label;
	private String mountPoint;
	// the path before symlinks were resolved, null when none
	private String sourceSymLink = null;
	/**
	 * Starts as "" rather than null, so it can be compared without a null check before it is set.
	 */
	private String vfsType = "";
	private boolean mounted;
	/**
	 * Its accessor is getIsInternal, not isInternal.
	 */
	private boolean isInternal;
	/**
	 * A volume counts as shared until setShare(false) is called.
	 */
	private boolean share = true;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public String getSourceSymLink() {
		return sourceSymLink;
	}

	public void setSourceSymLink(String sourceSymLink) {
		this.sourceSymLink = sourceSymLink;
	}

	public String getVfsType() {
		return vfsType;
	}

	public void setVfsType(String vfsType) {
		this.vfsType = vfsType;
	}

	public boolean isMounted() {
		return mounted;
	}

	public void setMounted(boolean mounted) {
		this.mounted = mounted;
	}

	public boolean getIsInternal() {
		return isInternal;
	}

	public void setIsInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}

	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}
}
