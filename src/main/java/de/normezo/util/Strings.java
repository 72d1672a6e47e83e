package de.normezo.util;

/**
 * String checks; blank text counts as empty.
 */
public final class Strings {

	private Strings() {
	}

	public static boolean isEmpty(final String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isNotEmpty(final String text) {
		return !isEmpty(text);
	}
}
