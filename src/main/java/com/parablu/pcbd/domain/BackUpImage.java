/*
 * Mapped record of one backed-up file: its owner, where it sits on the device and in the file
 * store, its status, its size and the chunks it is made of. The class holds state only and has no
 * logic; every field has a plain getter and setter.
 */
package com.parablu.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

public class BackUpImage {

	/**
	 * Record id; it stays null until it is set or the mapping layer fills it.
	 */
	private ObjectId id;
	private String fileName;
	private String userName;
	private String devicePath;
	/**
	 * The accessors are named getfSPath and setfSPath, so bean tools see the property as "fSPath".
	 */
	private String fSPath;
	/**
	 * Free-form string; no values are checked in this class.
	 */
	private String status;
	/**
	 * Primitive long, so a record that has not been filled reads 0 rather than null.
	 */
	private long size;
	/**
	 * Epoch-style long with no unit given here; it defaults to 0 when unset.
	 */
	private long lastServerModifiedTime;
	/**
	 * Chunks that make up the file, each named by an md5; null until it is set.
	 */
	private List<ChunkFile> chunkFiles;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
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

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getfSPath() {
		return fSPath;
	}

	public void setfSPath(String fSPath) {
		this.fSPath = fSPath;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
