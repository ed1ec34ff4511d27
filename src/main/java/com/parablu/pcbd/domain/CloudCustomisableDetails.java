/*
 * A single named entry in a cloud's customisable details list.
 */
package com.parablu.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
