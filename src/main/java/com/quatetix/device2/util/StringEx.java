/*
 * Wraps an ini line so matching can ignore case; only contains lowercases both sides, while
 * startsWith and substring stay case-sensitive.
 */
package com.quatetix.device2.util;

/**
 * A string whose contains ignores case, for reading ini lines.
 */
public class StringEx {

	private final String text;

	public StringEx(String text) {
		this.text = text;
	}

	/** True when the text holds part, in any case. */
	public boolean contains(String part) {
		return text.toLowerCase().contains(part.toLowerCase());
	}

	public boolean startsWith(String prefix) {
		return text.startsWith(prefix);
	}

	public String substring(int begin) {
		return text.substring(begin);
	}
}
