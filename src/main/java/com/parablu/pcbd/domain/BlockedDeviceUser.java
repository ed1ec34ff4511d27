/*
 * Mapped record that ties a device UUID to a user, with a flag for soft deletion.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class BlockedDeviceUser {

	/**
	 * There is no setter, so code here cannot assign the id; it stays null unless the mapping
	 * layer fills it.
	 */
	private ObjectId id;
	private String deviceUUID;
	private String userName;
	/**
	 * Defaults to false; setting it marks the record deleted without removing it.
	 */
	private boolean dbRecDeleted;

	public ObjectId getId() {
		return id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isDbRecDeleted() {
		return dbRecDeleted;
	}

	public void setDbRecDeleted(boolean dbRecDeleted) {
		this.dbRecDeleted = dbRecDeleted;
	}
}
