/*
 * Carries only a module's name, fixed when constructed and read through getName.
 */
package com.calvodex.integrations;

public class Module {

	private String name;

	public Module(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
