/*
 * Holds the separator used to join cloud paths.
 */
package com.pg.helper.constant;

public class GeneralHelperConstant {

	public static final String CLOUD_PATH_SEPARATOR = "/";

	private GeneralHelperConstant() {
	}
}
