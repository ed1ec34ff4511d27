/*
 * Mapped device record: its UUID, name and owner, a blocked flag, a flag for storage-related file
 * deletion, and the collection that holds its backups.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class Device {

	/**
	 * The constant names match OfficeBackupPolicy.TYPE, as that class's comment says.
	 */
	public enum TYPE {
		ONEDRIVE, OUTLOOK, SHAREPOINT
	}

	private ObjectId id;
	private String deviceUUID;
	private String deviceName;
	private String userName;
	/**
	 * Defaults to false.
	 */
	private boolean blocked;
	/**
	 * Defaults to false until it is set.
	 */
	private boolean filesDelStorageIssue;
	/** The collection that holds this device's backup records. */
	private String destCollection;

	public ObjectId getId() {
		return id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isFilesDelStorageIssue() {
		return filesDelStorageIssue;
	}

	public void setFilesDelStorageIssue(boolean filesDelStorageIssue) {
		this.filesDelStorageIssue = filesDelStorageIssue;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}
}
