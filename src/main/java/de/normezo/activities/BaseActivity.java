/*
 * Common base of the native calculator's map screens. Back goes through returnToCaller, and
 * messages appear as toasts or dialogs. Connectivity is the default precondition. Preferences are
 * read and written in the default shared preferences. One static LocationTracker, set by
 * createLocationTracker, is what later screens read through getLocationListener. The options menu
 * mirrors three preference groups: the two boolean toggles, the home address editor, and
 * SELECTED_HOME_USE, whose stored index picks one of HOME_USE_ITEMS. Subclasses can override
 * returnToCaller, resetInputFields, checkPreconditions or handleFailedPreconditions to change
 * these hooks.
 */
package de.normezo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.maps.MapActivity;

import de.normezo.R;
import de.normezo.location.LocationTracker;
import de.normezo.util.Logger;

/**
 * Base of the native calculator's screens: back handling, messages, network and location checks,
 * preferences and the options menu that sets them.
 */
@SuppressWarnings("deprecation")
public abstract class BaseActivity extends MapActivity {

	/** SELECTED_HOME_USE 0 (ask), 1 (back home), 2 (from home) */
	private static final int[] HOME_USE_ITEMS = { R.id.menu_home_use_ask, R.id.menu_home_use_back, R.id.menu_home_use_from };

	/** Created by the splash screen, read by the screens that follow it. */
	private static LocationTracker locationTracker;

	/**
	 * Back is routed through returnToCaller, so one override changes both Back and the screen's
	 * own returns; by default the screen just finishes.
	 */
	@Override
	public void onBackPressed() {
		this.returnToCaller();
	}

	public void returnToCaller() {
		this.finish();
	}

	/**
	 * Empty hook for screens that have input fields to clear.
	 */
	public void resetInputFields() {
	}

	public void showMessage(final int resId) {
		this.showMessage(this.getString(resId));
	}

	public void showMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Short toast, unlike showMessage, which shows a long one.
	 */
	public void showNotice(final String notice) {
		Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
	}

	/**
	 * OK has no listener, so it only dismisses the dialog.
	 */
	public void showInfoDialog(final String title, final CharSequence message) {
		new AlertDialog.Builder(this).setTitle(title).setIcon(R.drawable.ic_launcher).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * False when there is no active network (null) or when it exists but isn't connected yet, e.g.
	 * still connecting.
	 */
	public boolean isConnected() {
		final NetworkInfo network = ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * @param closeScreen - the screen closes with the dialog
	 */
	public void showConnectionDialog(final boolean closeScreen) {
		// The dismiss listener fires for OK, Back and outside taps alike, so with closeScreen the
		// screen finishes however the dialog is closed.
		new AlertDialog.Builder(this).setTitle(R.string.LABEL_NO_CONNECTION).setIcon(R.drawable.ic_launcher).setMessage(R.string.MESSAGE_NO_CONNECTION)
				.setPositiveButton(android.R.string.ok, null).setOnDismissListener(dialog -> {
					if (closeScreen) {
						this.finish();
					}
				}).show();
	}

	/**
	 * By default only the network counts; handleFailedPreconditions answers a false result with
	 * the no-connection dialog.
	 */
	public boolean checkPreconditions() {
		return this.isConnected();
	}

	public void handleFailedPreconditions(final boolean closeScreen) {
		this.showConnectionDialog(closeScreen);
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public boolean getBooleanPreference(final String key, final boolean defaultValue) {
		return this.getPreferences().getBoolean(key, defaultValue);
	}

	public String getStringPreference(final String key) {
		// Null when the key was never saved.
		return this.getPreferences().getString(key, null);
	}

	public int getIntPreference(final String key) {
		// 0 when unset, which for SELECTED_HOME_USE means ask.
		return this.getPreferences().getInt(key, 0);
	}

	public void saveAddress(final String key, final String address) {
		// apply writes to disk in the background but updates the in-memory preferences at once, so
		// a following get already sees the new address.
		this.getPreferences().edit().putString(key, address).apply();
	}

	/**
	 * Opens an editor for the home address, filled with the given one; OK saves it under HOME.
	 */
	public DialogInterface.OnClickListener createEditHomeListener(final String home) {
		// The listener ignores dialog and which, so the menu can call it directly with null and 0.
		return (dialog, which) -> {
			final EditText editor = new EditText(this);
			editor.setSingleLine();
			editor.setText(home);
			// The entry is trimmed before saving; a blank entry is stored as empty text rather
			// than removed.
			new AlertDialog.Builder(this).setTitle(R.string.LABEL_EDIT_HOME).setIcon(R.drawable.ic_launcher).setView(editor)
					.setPositiveButton(android.R.string.ok, (d, w) -> this.saveAddress("HOME", editor.getText().toString().trim()))
					.setNegativeButton(android.R.string.cancel, null).show();
		};
	}

	/**
	 * Registers a new tracker for every enabled location provider; it stays the screens' tracker.
	 */
	@SuppressLint("MissingPermission")
	public LocationTracker createLocationTracker() {
		final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Each call replaces the shared static tracker that getLocationListener returns.
		locationTracker = new LocationTracker();
		// getProviders(true) lists only enabled providers; with none enabled the tracker receives
		// no updates and its location stays null.
		for (final String provider : manager.getProviders(true)) {
			// Minimum time and distance of 0 ask for every update the provider delivers.
			manager.requestLocationUpdates(provider, 0, 0, locationTracker);
		}
		return locationTracker;
	}

	public LocationTracker getLocationListener() {
		// Null until createLocationTracker has run in this process.
		return locationTracker;
	}

	public void openGpsSettings(final int requestCode) {
		this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
	}

	public void dialNumber(final String number, final int requestCode) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		this.startActivityForResult(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), requestCode);
	}

	public void hideKeyboard(final IBinder windowToken) {
		((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * Closes the keyboard when the input of an address field is done.
	 */
	public TextView.OnEditorActionListener getEditorActionListener() {
		return (view, actionId, event) -> {
			// Only the Done action hides the keyboard; returning false lets the field's default
			// handling of the action still run.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				this.hideKeyboard(view.getWindowToken());
			}
			return false;
		};
	}

	public Thread.UncaughtExceptionHandler createExceptionHandler(final Class<?> clazz) {
		// The handler only logs the error under the given class; it doesn't rethrow it or pass it
		// to another handler.
		return (thread, e) -> Logger.error(clazz, e.getMessage(), e);
	}

	public AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Runs each time the menu is about to show, so the check marks follow preferences saved
		// since the last opening.
		menu.findItem(R.id.menu_avoid_highways).setChecked(this.getBooleanPreference("AVOID_HIGHWAYS_OPTION", false));
		menu.findItem(R.id.menu_ask_for_gps).setChecked(this.getBooleanPreference("ASK_FOR_GPS_OPTION", false));
		// Relies on SELECTED_HOME_USE being 0, 1 or 2; the default 0 checks the ask item.
		menu.findItem(HOME_USE_ITEMS[this.getIntPreference("SELECTED_HOME_USE")]).setChecked(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Both check items flip their stored boolean, e.g. unset or false becomes true.
		if (id == R.id.menu_avoid_highways || id == R.id.menu_ask_for_gps) {
			final String key = id == R.id.menu_avoid_highways ? "AVOID_HIGHWAYS_OPTION" : "ASK_FOR_GPS_OPTION";
			this.getPreferences().edit().putBoolean(key, !this.getBooleanPreference(key, false)).apply();
		} else if (id == R.id.menu_edit_home) {
			// Calls the listener directly, so the editor opens prefilled with the saved home, or
			// empty when none was saved.
			this.createEditHomeListener(this.getStringPreference("HOME")).onClick(null, 0);
		} else {
			// Any other id is matched against HOME_USE_ITEMS, and its position becomes the stored
			// home use; an id that isn't in the array changes nothing.
			for (int use = 0; use < HOME_USE_ITEMS.length; use++) {
				if (HOME_USE_ITEMS[use] == id) {
					this.getPreferences().edit().putInt("SELECTED_HOME_USE", use).apply();
				}
			}
		}
		// Returns true for every item, including ones not handled here, and never calls the
		// superclass.
		return true;
	}
}
