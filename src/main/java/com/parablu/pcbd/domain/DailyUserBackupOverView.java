/*
 * Mapped daily snapshot of one user's device storage: a total stored as a long, a map of per-key
 * amounts, and the date of the snapshot.
 */
package com.parablu.pcbd.domain;

import java.util.Map;

import org.bson.types.ObjectId;

public class DailyUserBackupOverView {

	private ObjectId id;
	private String userName;
	private String deviceUUID;
	private String deviceName;
	/**
	 * Primitive long, so it defaults to 0.
	 */
	private long storageUtilizedInPg;
	/**
	 * Null until set; the keys are not checked here.
	 */
	private Map<String, Long> blukryptStorageUtilized;
	/**
	 * The snapshot's date stored as a long; it reads 0 until it is set.
	 */
	private long storageDate;

	public ObjectId getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public long getStorageUtilizedInPg() {
		return storageUtilizedInPg;
	}

	public void setStorageUtilizedInPg(long storageUtilizedInPg) {
		this.storageUtilizedInPg = storageUtilizedInPg;
	}

	public Map<String, Long> getBlukryptStorageUtilized() {
		return blukryptStorageUtilized;
	}

	public void setBlukryptStorageUtilized(Map<String, Long> blukryptStorageUtilized) {
		this.blukryptStorageUtilized = blukryptStorageUtilized;
	}

	public long getStorageDate() {
		return storageDate;
	}

	public void setStorageDate(long storageDate) {
		this.storageDate = storageDate;
	}
}
