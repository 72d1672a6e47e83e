package de.normezo.data;

/**
 * Keys of the values the screens hand to each other through the {@link DataStore}.
 */
public enum DataKey {
	APPLICATION_CONTEXT, ACTUAL_POSITION, ACTUAL_POSITION_STRING, GPS_CHECKED, MAP_START_POSITION, ORIGIN_STRING, DESTINATION_STRING, HOME_ADDRESS, ROUTE, TARIF, ADMOB_INTERSTITIAL
}
