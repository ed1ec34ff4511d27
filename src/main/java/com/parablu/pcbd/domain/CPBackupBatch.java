/*
 * Mapped record of one archiving batch: product type, status, whether it was started by hand, an
 * error code, a progress counter and an end time.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class CPBackupBatch {

	/**
	 * Named states for a batch; the status field stores them as plain strings.
	 */
	public enum STATUS {
		STARTED, COMPLETED
	}

	private ObjectId id;
	private String productType;
	/**
	 * A String rather than STATUS, so compare it with STATUS.X.name(); no check stops other
	 * values.
	 */
	private String status;
	private boolean manualJob;
	/**
	 * Null when nothing has gone wrong, as far as this class goes; it sets no default.
	 */
	private String errorCode;
	/** Files uploaded so far and files in the batch, as "uploaded/total". */
	private String uploadedFiles;
	/**
	 * Primitive long that stays 0 until the batch is given an end time.
	 */
	private long batchEndTimestamp;

	public ObjectId getId() {
		return id;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isManualJob() {
		return manualJob;
	}

	public void setManualJob(boolean manualJob) {
		this.manualJob = manualJob;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	/**
	 * UploadService.countUploadedFile splits this on "/" and adds one to the first part, so "3/10"
	 * becomes "4/10". A value with no "/", or a first part that is not a number, makes that step
	 * throw.
	 */
	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}
}
