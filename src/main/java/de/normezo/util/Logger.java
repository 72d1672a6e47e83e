/*
 * Thin wrapper over android.util.Log. Every message goes out under one fixed tag, prefixed with
 * the simple name of the class passed in.
 */
package de.normezo.util;

import android.util.Log;

/**
 * Logging of the native calculator, tagged with the calling class.
 */
public final class Logger {

	private static final String TAG = "NormeZo";

	private Logger() {
	}

	public static void debug(final Class<?> clazz, final String message) {
		Log.d(TAG, clazz.getSimpleName() + ": " + message);
	}

	public static void error(final Class<?> clazz, final Throwable throwable) {
		// The throwable's message may be null, in which case the log line ends in "null".
		error(clazz, throwable.getMessage(), throwable);
	}

	public static void error(final Class<?> clazz, final String message, final Throwable throwable) {
		Log.e(TAG, clazz.getSimpleName() + ": " + message, throwable);
	}
}
