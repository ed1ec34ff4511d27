/*
 * Loads privacygateway.properties from the classpath once, when the class is first used, and
 * serves the values through static getters. Some getters return raw strings, and others turn them
 * into booleans, ints or a built path.
 */
package com.pg.helper.constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings in privacygateway.properties. A -Dkey=value on the java command line overrides the
 * key of the same name.
 */
public class PCHelperConstant {

	private static final Properties PROPERTIES = new Properties();

	static {
		// getResourceAsStream returns null when the file is not on the classpath, and
		// Properties.load then throws; either way class initialisation fails and every later use
		// of this class fails too.
		try (InputStream in = PCHelperConstant.class.getResourceAsStream("/privacygateway.properties")) {
			PROPERTIES.load(in);
		} catch (IOException e) {
			// The checked IOException is rethrown unchecked, because a static initialiser cannot
			// throw checked exceptions.
			throw new UncheckedIOException(e);
		}
	}

	private PCHelperConstant() {
	}

	public static String getProperty(String key) {
		// A JVM system property wins. Otherwise the file value is used, and null comes back if
		// neither has the key.
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}

	/** A trigger's job is enabled unless <trigger>.enabled says false. */
	public static boolean isJobEnabled(String triggerName) {
		// Only the value "false", in any case, disables a job: a missing key or "TRUE" gives true,
		// and "False" gives false.
		return !"false".equalsIgnoreCase(getProperty(triggerName + ".enabled"));
	}

	public static String getCronExpression(String triggerName) {
		// Reads "<trigger>.cron", so "ewsTokenUpdateJobTrigger" reads
		// "ewsTokenUpdateJobTrigger.cron"; returns null when the key is absent.
		return getProperty(triggerName + ".cron");
	}

	public static boolean isParacloud() {
		// parseBoolean returns false for null or any text other than "true" in any case.
		return Boolean.parseBoolean(getProperty("isParacloud"));
	}

	public static boolean isJobsStopEnabled() {
		// Same rule as isParacloud: only "true", in any case, gives true.
		return Boolean.parseBoolean(getProperty("stopJobsEnabled"));
	}

	public static String getComponentName() {
		return getProperty("componentName");
	}

	public static String getPropertyFileValueForParacloudUrl() {
		return getProperty("paracloudUrl");
	}

	public static int getNumOfDaysOldEmptyFolderToDelete() {
		// Throws NumberFormatException when the key is missing or the value is not a whole number.
		return Integer.parseInt(getProperty("numOfDaysOldEmptyFolderToDelete"));
	}

	public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
		// Built from the cloud name alone, not from the properties: "acme" gives
		// "/parablu/acme/upload/".
		return "/parablu/" + cloudName + "/upload/";
	}
}
