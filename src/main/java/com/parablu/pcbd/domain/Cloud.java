/*
 * Mapped cloud record: its numeric id, name, customisable details, the day count used when
 * deleting files of blocked users, and an EWS access token with its expiry.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class Cloud {

	private ObjectId id;
	/**
	 * A numeric id kept apart from the ObjectId in id; UploadService takes it as an int parameter.
	 */
	private int cloudId;
	/**
	 * BlobStorageHelper uses this name, lower-cased, as the start of each container name.
	 */
	private String cloudName;
	/**
	 * Starts as an empty list, so the getter only returns null after a caller passes null to the
	 * setter.
	 */
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();
	/**
	 * Primitive int that reads 0 when unset.
	 */
	private int noDayOldFilesDelForBlockedUser;
	private String ewsAccessToken;
	/**
	 * Primitive long that reads 0 when no expiry has been set.
	 */
	private long ewsTokenExpiryTime;

	public ObjectId getId() {
		return id;
	}

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}

	public int getNoDayOldFilesDelForBlockedUser() {
		return noDayOldFilesDelForBlockedUser;
	}

	public void setNoDayOldFilesDelForBlockedUser(int noDayOldFilesDelForBlockedUser) {
		this.noDayOldFilesDelForBlockedUser = noDayOldFilesDelForBlockedUser;
	}

	public String getEwsAccessToken() {
		return ewsAccessToken;
	}

	public void setEwsAccessToken(String ewsAccessToken) {
		this.ewsAccessToken = ewsAccessToken;
	}

	public long getEwsTokenExpiryTime() {
		return ewsTokenExpiryTime;
	}

	public void setEwsTokenExpiryTime(long ewsTokenExpiryTime) {
		this.ewsTokenExpiryTime = ewsTokenExpiryTime;
	}
}
