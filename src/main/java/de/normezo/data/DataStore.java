package de.normezo.data;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Process-wide store through which the screens and their worker threads hand values on. A key may
 * hold null; only its presence counts for {@link #contains(DataKey)}.
 */
public final class DataStore {

	private static final DataStore INSTANCE = new DataStore();

	private final Map<DataKey, Object> values = Collections.synchronizedMap(new EnumMap<DataKey, Object>(DataKey.class));

	private DataStore() {
	}

	public static DataStore getInstance() {
		return INSTANCE;
	}

	/**
	 * True when the store lost what the splash screen put in it, e.g. after the process was
	 * restarted on a later screen.
	 */
	public static boolean isReset() {
		return !INSTANCE.contains(DataKey.APPLICATION_CONTEXT);
	}

	public Object get(final DataKey key) {
		return this.values.get(key);
	}

	public void put(final DataKey key, final Object value) {
		this.values.put(key, value);
	}

	public void remove(final DataKey key) {
		this.values.remove(key);
	}

	public boolean contains(final DataKey key) {
		return this.values.containsKey(key);
	}
}
