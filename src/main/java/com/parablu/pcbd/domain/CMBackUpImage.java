/*
 * Fields of a record waiting for archiving, as UploadService reads them: productType picks the
 * container and devicePath the local file to upload.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

/** A file waiting to be archived into its product's blob container; devicePath is its path on this machine. */
public class CMBackUpImage {

	/**
	 * Read-only here; UploadService.deleteCPMgtImage removes a record by this id.
	 */
	private ObjectId id;
	private String productType;
	private String devicePath;
	/**
	 * Primitive long, so it reads 0 when unset.
	 */
	private long sizeInBytes;
	/**
	 * Defaults to false; only set when someone calls the setter.
	 */
	private boolean lastRecordForBatch;

	public ObjectId getId() {
		return id;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public boolean isLastRecordForBatch() {
		return lastRecordForBatch;
	}

	public void setLastRecordForBatch(boolean lastRecordForBatch) {
		this.lastRecordForBatch = lastRecordForBatch;
	}
}
