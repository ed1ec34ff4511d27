package com.parablu.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A file whose upload failed. Its properties carry the names of com.pg.domain.FileInfo's, so that
 * BeanUtils.copyProperties moves the file's data over; the ids differ in type.
 */
public class FailedFileInfo {

	private ObjectId id;
	private String fileName;
	private String userName;
	private String deviceUUID;
	private List<String> chunkFiles;
	private long uploadedTimestamp;

	public ObjectId getId() {
		return id;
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
}
