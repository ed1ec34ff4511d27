/*
 * Carries a single upload outcome flag, which starts as false.
 */
package com.pg.element;

public class FileStatusElement {

	private boolean uploadStatus;

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
}
