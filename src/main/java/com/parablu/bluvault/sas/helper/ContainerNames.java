/*
 * Holds the product-type values: its only constant, SYNCUPLOAD, carries the string "syncupload".
 */
package com.parablu.bluvault.sas.helper;

public class ContainerNames {

	public enum TYPE {
		SYNCUPLOAD("syncupload");

		private final String productType;

		TYPE(String productType) {
			this.productType = productType;
		}

		public String getProductType() {
			return productType;
		}
	}

	private ContainerNames() {
	}
}
