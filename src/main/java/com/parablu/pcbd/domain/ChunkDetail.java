/*
 * Mapped record of one chunk: its md5, the user it belongs to and a count of references to it.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class ChunkDetail {

	private ObjectId id;
	private String md5;
	private String userName;
	/**
	 * Primitive int, so it reads 0 until it is set.
	 */
	private int refCount;

	public ObjectId getId() {
		return id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getRefCount() {
		return refCount;
	}

	public void setRefCount(int refCount) {
		this.refCount = refCount;
	}
}
