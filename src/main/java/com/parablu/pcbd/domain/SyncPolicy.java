package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class SyncPolicy {

	private ObjectId id;
	private String policyName;
	private int noOfDaysToPurgeFile;
	/** "USER" keeps chunk details apart per user; any other value shares them across the cloud. */
	private String dedup;

	public ObjectId getId() {
		return id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public int getNoOfDaysToPurgeFile() {
		return noOfDaysToPurgeFile;
	}

	public void setNoOfDaysToPurgeFile(int noOfDaysToPurgeFile) {
		this.noOfDaysToPurgeFile = noOfDaysToPurgeFile;
	}

	public String getDedup() {
		return dedup;
	}

	public void setDedup(String dedup) {
		this.dedup = dedup;
	}
}
