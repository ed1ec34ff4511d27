/*
 * Mapped record of the last time a device, given by its UUID, was heard from.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupOverView {

	private ObjectId id;
	private String deviceUUID;
	/**
	 * Primitive long that reads 0 until it is set.
	 */
	private long lastHeardTime;

	public ObjectId getId() {
		return id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getLastHeardTime() {
		return lastHeardTime;
	}

	public void setLastHeardTime(long lastHeardTime) {
		this.lastHeardTime = lastHeardTime;
	}
}
