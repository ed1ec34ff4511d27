/*
 * Mapped user record: name, the name of a sync policy, and a blocked flag.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class User {

	private ObjectId id;
	private String userName;
	/**
	 * Plain string, and nothing in this class links it to a policy record.
	 */
	private String syncPolicyName;
	/**
	 * Defaults to false.
	 */
	private boolean blocked;

	public ObjectId getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}

	public void setSyncPolicyName(String syncPolicyName) {
		this.syncPolicyName = syncPolicyName;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}
}
