/*
 * Mapped record of one file: name, owner, device, chunk list, upload time and the gateway it came
 * through. CleanAndMovePGInfoService reads it from a cloud's PG store and saves it into the main
 * database.
 */
package com.pg.domain;

import java.util.List;

/** A file this gateway handles, kept in the cloud's local PG store until it is moved to the main database. */
public class FileInfo {

	/**
	 * The id is a String here, while FailedFileInfo's is an ObjectId.
	 */
	private String id;
	private String fileName;
	private String userName;
	private String deviceUUID;
	private List<String> chunkFiles;
	/**
	 * Primitive long that reads 0 until it is set.
	 */
	private long uploadedTimestamp;
	/**
	 * Empty while the record sits in the PG store; CleanAndMovePGInfoService sets it just before
	 * copying the record to the main database.
	 */
	private String gatewayName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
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

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	public String getGatewayName() {
		return gatewayName;
	}

	public void setGatewayName(String gatewayName) {
		this.gatewayName = gatewayName;
	}
}
