package com.parablu.pcbd.domain;

public class OfficeBackupPolicy {

	/** Names match Device.TYPE, so either names a product's batch. */
	public enum TYPE {
		SHAREPOINT
	}
}
