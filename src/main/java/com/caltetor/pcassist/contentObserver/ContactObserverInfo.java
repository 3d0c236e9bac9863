package com.caltetor.pcassist.contentObserver;

/**
 * Snapshot of one raw contact. status marks whether the row was seen in the current compare pass.
 * isProcessed marks that no further delete notify is due for it.
 */
public final class ContactObserverInfo {
	private long id = 0;
	private long contact_id = 0;
	/**
	 * compareVersion unboxes this with <, so it must not be null once stored.
	 */
	private Integer version = 0;
	private boolean isProcessed = false;
	
	private boolean status = false;

	
	private boolean deleted = false;
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean value) {
		deleted = value;
	}

	
	public ContactObserverInfo(long _id, long contact_id,Integer version, boolean isDeleted) {
		setId(_id);
		setContactID(contact_id);
		setVersion(version);
		this.setDeleted(isDeleted);
	}
	
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * @return the contact_id
	 */
	public long getContactID() {
		return contact_id;
	}
	/**
	 * @param contact_id the contact_id to set
	 */
	public void setContactID(long contact_id) {
		this.contact_id = contact_id;
	}
	/**
	 * @return the version
	 */
	public Integer getVersion() {
		return version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}
	public void setStatus(Boolean value) {
		status = value;
	}
	public Boolean getStatus() {
		return status;
	}
	public boolean isProcessed() {
		return isProcessed;
	}
	public void setProcessed(boolean isProcessed) {
		this.isProcessed = isProcessed;
	}
}
