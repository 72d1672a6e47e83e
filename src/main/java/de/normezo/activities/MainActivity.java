/*
 * Drives the main screen, where the user enters an origin and a destination, fills either field
 * from the device position, a stored home address or a map, and starts a route and tariff
 * calculation. Each long job runs on a worker thread whose body is this activity's run(). The UI
 * thread first records the job in pendingAction and shows a cancelable progress dialog. The worker
 * reads that field, stores its results in the shared DataStore, and its finally block always posts
 * one message to the handler. The handler dismisses the dialog, clears the job and then fills a
 * field, shows a notice, opens the result or map screen, or chains into a route calculation.
 */
package de.normezo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.maps.GeoPoint;

import de.normezo.R;
import de.normezo.calculation.RouteCalculator;
import de.normezo.data.DataKey;
import de.normezo.data.DataStore;
import de.normezo.data.Route;
import de.normezo.data.Tariff;
import de.normezo.util.AddressAdapter;
import de.normezo.util.AddressResolver;
import de.normezo.util.Logger;
import de.normezo.util.Strings;

import java.util.List;
import java.util.Locale;

/**
 * Implements Runnable so the same instance is the body of every worker thread; the anonymous
 * Handler field is created while the activity is constructed on the UI thread, so its messages are
 * processed there.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseActivity implements Runnable {

	/**
	 * Identifies the job the next worker run performs and how the handler reacts once it finishes.
	 */
	private enum PendingAction {
		LOCATION_SEARCH_DESTINATION, LOCATION_SEARCH_ORIGIN, LOCATION_SELECT, ROUTE_CALCULATION, ROUTE_CALCULATION_BACK_HOME, ROUTE_CALCULATION_FROM_HOME
	}

	/**
	 * The dialog shown for the current worker run; the handler dismisses it and the route branch
	 * of run() updates its text.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Shared between threads: set on the UI thread before a worker starts, read by run(), set to
	 * null by run() when preconditions fail, and cleared by the handler.
	 */
	private PendingAction pendingAction = null;

	/**
	 * The most recent worker, kept so a dialog's cancel listener can interrupt it.
	 */
	private Thread workerThread = null;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			DataStore ds = DataStore.getInstance();

			// The local copy drives this message, and clearing the field first leaves it free for
			// a job started below, such as the route calculation chained through buttonGoClicked.
			PendingAction pa = pendingAction;
			pendingAction = null;

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// A null job means run() found the preconditions failed, or that no job had been
			// recorded.
			if (pa == null) {
				handleFailedPreconditions(false);
			} else if (PendingAction.LOCATION_SEARCH_ORIGIN.equals(pa) || PendingAction.LOCATION_SEARCH_DESTINATION.equals(pa) || PendingAction.ROUTE_CALCULATION_BACK_HOME.equals(pa) || PendingAction.ROUTE_CALCULATION_FROM_HOME.equals(pa)) {
				if (ds.get(DataKey.ACTUAL_POSITION) != null) {

					// Origin searches and the back-home route write the position into the origin
					// field; for example, with the home use set to 1, home is already the
					// destination, so the position fills the origin.
					int fieldId = PendingAction.LOCATION_SEARCH_ORIGIN.equals(pa) || PendingAction.ROUTE_CALCULATION_BACK_HOME.equals(pa) ? R.id.start_adresse : R.id.ziel_adresse;

					AutoCompleteTextView field = (AutoCompleteTextView) findViewById(fieldId);
					field.setFocusable(false);
					field.setFocusableInTouchMode(false);
					field.setText((String) ds.get(DataKey.ACTUAL_POSITION_STRING));
					field.setFocusable(true);
					field.setFocusableInTouchMode(true);

					// Both fields are now filled, so buttonGoClicked validates them and starts the
					// route calculation; null is passed because that method never reads its view.
					if (PendingAction.ROUTE_CALCULATION_BACK_HOME.equals(pa) || PendingAction.ROUTE_CALCULATION_FROM_HOME.equals(pa)) {

						// a route calculation is pending: continue

						buttonGoClicked(null);

					} else {

						// default: just a location search - inform the user

						String msg = getString(R.string.INFO_LOCATION_FOUND_1_2) + " " + (((Location) ds.get(DataKey.ACTUAL_POSITION)).getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) ? getString(R.string.PROVIDER_TEXT_GPS) : getString(R.string.PROVIDER_TEXT_NETWORK)) + " " + getString(R.string.INFO_LOCATION_FOUND_2_2);

						showNotice(msg);
					}

				} else {

					// The origin searches (LOCATION_SEARCH_ORIGIN and BACK_HOME) get the origin
					// warning; the other two actions get the destination warning.
					String msg = PendingAction.LOCATION_SEARCH_ORIGIN.equals(pa) || PendingAction.ROUTE_CALCULATION_BACK_HOME.equals(pa) ? getString(R.string.WARNING_NO_LOCATION_FOUND_ORIGIN) : getString(R.string.WARNING_NO_LOCATION_FOUND_DEST);

					showNotice(msg);
				}

			} else if (PendingAction.ROUTE_CALCULATION.equals(pa)) {
				// The checks run in this order and only the first failing one is reported; the
				// distance must lie between 1 and 9998999 inclusive, so a distance of 0 shows the
				// too-low warning and the result screen stays closed.
				if (!ds.contains(DataKey.ROUTE)) {
					showMessage(R.string.ERROR_NO_RESULT_FOUND);
				} else if (((Route) ds.get(DataKey.ROUTE)).getDistance() < 1) {
					showMessage(R.string.WARNING_DISTANCE_TOO_LOW);
				} else if (((Route) ds.get(DataKey.ROUTE)).getDistance() > 9998999) {
					showMessage(R.string.WARNING_DISTANCE_TOO_HIGH);
				} else if (!ds.contains(DataKey.TARIF)) {
					showMessage(R.string.ERROR_LOAD_TARIF);
				} else {
					openResultActivity();
				}
			} else if (PendingAction.LOCATION_SELECT.equals(pa)) {
				// The map always opens; the warning only appears when neither a geocoded start
				// position nor a device position exists.
				if (!ds.contains(DataKey.MAP_START_POSITION) && ds.get(DataKey.ACTUAL_POSITION) == null) {
					showMessage(R.string.WARNING_NO_LOCATION_FOUND);
				}
				openMapActivity();
			}
		}
	};

	/**
	 * Focus is switched off while the text is written and switched back on afterwards; the handler
	 * repeats the same sequence inline for the located position.
	 */
	private void setAddressText(int fieldId, String text) {
		AutoCompleteTextView field = (AutoCompleteTextView) findViewById(fieldId);
		field.setFocusable(false);
		field.setFocusableInTouchMode(false);
		field.setText(text);
		field.setFocusable(true);
		field.setFocusableInTouchMode(true);
	}

	/**
	 * Origin is checked before destination, and the equality test trims and ignores case, so "
	 * Berlin" and "berlin " count as the same place and produce the start-equals-destination
	 * warning.
	 */
	private boolean validateInput(final String origin, final String destination) {

		boolean valid = false;

		if (Strings.isEmpty(origin)) {
			showMessage(R.string.WARNING_INPUT_MISSING_START);
		} else if (Strings.isEmpty(destination)) {
			showMessage(R.string.WARNING_INPUT_MISSING_DEST);
		} else if (origin.trim().equalsIgnoreCase(destination.trim())) {
			showMessage(R.string.WARNING_START_EQUALS_DEST);
		} else {
			valid = true;
		}

		return valid;
	}

	private void setStartAddress(String address) {
		setAddressText(R.id.start_adresse, address);
	}

	private void setDestinationAddress(String address) {
		setAddressText(R.id.ziel_adresse, address);
	}

	private String getStartAddress() {
		AutoCompleteTextView position = (AutoCompleteTextView) findViewById(R.id.start_adresse);
		return position.getText().toString();
	}

	private String getDestinationAddress() {
		AutoCompleteTextView destination = (AutoCompleteTextView) findViewById(R.id.ziel_adresse);
		return destination.getText().toString();
	}

	/**
	 * The ad starts loading first so it can load while the worker waits; the job is recorded
	 * before start() so run() sees ROUTE_CALCULATION.
	 */
	private void startRouteCalculation() {
		this.loadInterstitialAd();

		pendingAction = PendingAction.ROUTE_CALCULATION;
		workerThread = new Thread(this);
		workerThread.setUncaughtExceptionHandler(this.createExceptionHandler(this.getClass()));

		// The dialog is indeterminate and cancelable. The back key interrupts the worker, its
		// sleep then throws, run() logs the exception, and the finally block still notifies the
		// handler.
		progressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.INFO_CALCULATING_ROUTE_1), true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// executed when back-button is pressed
				if (workerThread.isAlive()) {
					workerThread.interrupt();
				}
			}
		});
		workerThread.start();
	}

	/**
	 * Callers set pendingAction first, because the dialog text, the branch taken in run() and the
	 * handler's reaction all depend on it.
	 */
	private void startLocationSearch() {
		DataStore ds = DataStore.getInstance();

		// The GPS prompt appears only with the option on and only while GPS_CHECKED is absent.
		// When GPS is off, the dialog is shown, the key is stored and no search starts; the
		// dialog's cancel button then calls this method again, and with the key present the search
		// proceeds.
		if (getBooleanPreference("ASK_FOR_GPS_OPTION", false) && !ds.contains(DataKey.GPS_CHECKED) && !ensureGpsEnabled()) {

			// GPS is disabled and the dialog is shown: ask only once
			ds.put(DataKey.GPS_CHECKED, null);

		} else {

			// reset the already attained position from any previous search
			ds.remove(DataKey.ACTUAL_POSITION);

			workerThread = new Thread(this);
			workerThread.setUncaughtExceptionHandler(this.createExceptionHandler(this.getClass()));

			// Map selection gets its own waiting text; every other job shows the location-search
			// text.
			progressDialog = ProgressDialog.show(MainActivity.this, "", PendingAction.LOCATION_SELECT.equals(pendingAction) ? getString(R.string.INFO_LOCATE_ON_MAP) : getString(R.string.INFO_SEARCHING_LOCATION), true, true, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// executed when back-button is pressed
					if (workerThread.isAlive()) {
						workerThread.interrupt();
					}
				}
			});
			workerThread.start();
		}
	}

	/**
	 * Returns whether the GPS provider is on. When it is off, the dialog is shown without
	 * blocking, and its buttons act later through their listeners.
	 */
	@SuppressLint("InflateParams")
	private boolean ensureGpsEnabled() {
		LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			LayoutInflater layoutInflater = LayoutInflater.from(this);
			final View gpsDialog = layoutInflater.inflate(R.layout.no_gps, null);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(R.string.LABEL_NO_GPS).setIcon(R.drawable.ic_launcher).setView(gpsDialog);

			final AlertDialog dialog = alertDialogBuilder.show();

			ImageView noButton = (ImageView) gpsDialog.findViewById(R.id.noGpsCancelButtonImageView);
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining retries the search for any location-dependent job; the stored
					// GPS_CHECKED key keeps the dialog from reappearing.
					if (PendingAction.LOCATION_SEARCH_ORIGIN.equals(pendingAction) || PendingAction.LOCATION_SEARCH_DESTINATION.equals(pendingAction) || PendingAction.LOCATION_SELECT.equals(pendingAction) || PendingAction.ROUTE_CALCULATION_BACK_HOME.equals(pendingAction) || PendingAction.ROUTE_CALCULATION_FROM_HOME.equals(pendingAction)) {
						startLocationSearch();
					}

					dialog.cancel();
				}
			});

			ImageView yesButton = (ImageView) gpsDialog.findViewById(R.id.noGpsYesButtonImageView);
			yesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Each job opens the settings with its own request code, and onActivityResult
					// maps that code back to restart the same job; other jobs open nothing.
					if (PendingAction.LOCATION_SEARCH_ORIGIN.equals(pendingAction)) {

						openGpsSettings(1984);

					} else if (PendingAction.LOCATION_SEARCH_DESTINATION.equals(pendingAction)) {

						openGpsSettings(1985);

					} else if (PendingAction.LOCATION_SELECT.equals(pendingAction)) {

						openGpsSettings(1986);

					} else if (PendingAction.ROUTE_CALCULATION_BACK_HOME.equals(pendingAction)) {

						openGpsSettings(1990);

					} else if (PendingAction.ROUTE_CALCULATION_FROM_HOME.equals(pendingAction)) {

						openGpsSettings(1991);
					}

					dialog.cancel();
				}
			});
		}

		// Re-read after the non-blocking dialog, so this still reports false whenever the provider
		// was off.
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Also used by resetInputFields to clear both fields back to their hints.
	 */
	private void initInputFields() {

		AutoCompleteTextView startAddressEditor = (AutoCompleteTextView) findViewById(R.id.start_adresse);
		AutoCompleteTextView destinationAdressEditor = (AutoCompleteTextView) findViewById(R.id.ziel_adresse);

		startAddressEditor.setText("");
		destinationAdressEditor.setText("");

		startAddressEditor.setSingleLine();
		destinationAdressEditor.setSingleLine();

		startAddressEditor.setHint(R.string.hint_for_input_origin);
		destinationAdressEditor.setHint(R.string.hint_for_input_destination);

		startAddressEditor.setOnEditorActionListener(getEditorActionListener());
		destinationAdressEditor.setOnEditorActionListener(getEditorActionListener());
	}

	/**
	 * Each field gets its own AddressAdapter instance built with the same item layout.
	 */
	private void initAutoCompleteAdapters() {

		AutoCompleteTextView startAddressEditor = (AutoCompleteTextView) findViewById(R.id.start_adresse);
		AutoCompleteTextView destinationAdressEditor = (AutoCompleteTextView) findViewById(R.id.ziel_adresse);

		startAddressEditor.setAdapter(new AddressAdapter(this, R.layout.autocomplete_item));
		destinationAdressEditor.setAdapter(new AddressAdapter(this, R.layout.autocomplete_item));
	}

	/**
	 * Checks presence and non-null values again before launching the result screen with request
	 * code 0.
	 */
	private void openResultActivity() {
		DataStore ds = DataStore.getInstance();
		if (!ds.contains(DataKey.ROUTE) || ds.get(DataKey.ROUTE) == null) {
			showMessage(R.string.ERROR_NO_RESULT_FOUND);
		} else if (!ds.contains(DataKey.TARIF) || ds.get(DataKey.TARIF) == null) {
			showMessage(R.string.ERROR_LOAD_TARIF);
		} else {
			startActivityForResult(new Intent(this, ResultActivity.class), 0);
		}
	}

	/**
	 * Addresses picked on the map come back through DataStore strings, which onActivityResult
	 * applies when the result code is 1988.
	 */
	private void openMapActivity() {
		startActivityForResult(new Intent(this, ShowMapActivity.class), 1988);
	}

	/**
	 * A fresh ad is created for every calculation, and the put replaces any earlier one in the
	 * shared store.
	 */
	private void loadInterstitialAd() {

		InterstitialAd ad = new InterstitialAd(this);
		DataStore.getInstance().put(DataKey.ADMOB_INTERSTITIAL, ad);

		ad.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		ad.loadAd(this.createAdRequest());
	}

	@Override
	public void resetInputFields() {
		this.initInputFields();
	}

	/*
	 * Button Event Handler
	 */
	public void buttonGoClicked(View view) {

		// The destination field's window token identifies this window for hiding the soft
		// keyboard.
		this.hideKeyboard(this.findViewById(R.id.ziel_adresse).getWindowToken());

		if (this.validateInput(this.getStartAddress(), this.getDestinationAddress())) {
			this.startRouteCalculation();
		}
	}

	/**
	 * The home flow picks the field from the home-use preference.
	 */
	public void buttonGoHomeClicked(View view) {
		this.useHomeAddress();
	}

	/**
	 * Each GPS or map button records its job and then starts the shared location search.
	 */
	public void buttonGpsDestinationClicked(View view) {
		this.pendingAction = PendingAction.LOCATION_SEARCH_DESTINATION;
		this.startLocationSearch();
	}

	public void buttonGpsOriginClicked(View view) {
		this.pendingAction = PendingAction.LOCATION_SEARCH_ORIGIN;
		this.startLocationSearch();
	}

	public void buttonMapClicked(View view) {
		this.pendingAction = PendingAction.LOCATION_SELECT;
		this.startLocationSearch();
	}

	@SuppressLint("NewApi")
	public void buttonShowPreferencesClicked(View view) {
		openOptionsMenu();
	}

	/**
	 * A home-use value of 1 treats home as the destination and 2 as the origin; both then search
	 * the position and continue into a route calculation. Any other value shows a chooser.
	 */
	@SuppressLint("InflateParams")
	protected void useHomeAddress() {
		final String home = this.getStringPreference("HOME");

		if (Strings.isNotEmpty(home)) {

			int homeUse = this.getIntPreference("SELECTED_HOME_USE");

			if (homeUse == 1) {

				// home is the destination, the current position the origin
				this.hideKeyboard(this.findViewById(R.id.ziel_adresse).getWindowToken());
				this.setDestinationAddress(home);
				this.pendingAction = PendingAction.ROUTE_CALCULATION_BACK_HOME;
				this.startLocationSearch();

			} else if (homeUse == 2) {

				// home is the origin, the current position the destination
				this.hideKeyboard(this.findViewById(R.id.ziel_adresse).getWindowToken());
				this.setStartAddress(home);
				this.pendingAction = PendingAction.ROUTE_CALCULATION_FROM_HOME;
				this.startLocationSearch();

			} else {

				// let the user choose how to use the home address
				View homeSelectView = LayoutInflater.from(this).inflate(R.layout.homeselect_popup, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

				alertDialogBuilder.setTitle(R.string.LABEL_HOME_USE).setIcon(R.drawable.ic_launcher).setView(homeSelectView);

				final AlertDialog dialog = alertDialogBuilder.show();

				((TextView) homeSelectView.findViewById(R.id.homeSelectPopUpTextView1)).setText(home);

				ImageView originButton = (ImageView) homeSelectView.findViewById(R.id.homeSelectOriginButtonImageView);
				originButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setStartAddress(home);
						dialog.cancel();
					}
				});

				ImageView destinationButton = (ImageView) homeSelectView.findViewById(R.id.homeSelectDestinationButtonImageView);
				destinationButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setDestinationAddress(home);
						dialog.cancel();
					}
				});
			}

		} else {

			// no home address stored yet
			View noHomeView = LayoutInflater.from(this).inflate(R.layout.nohome_popup, null);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(R.string.LABEL_NO_HOME).setIcon(R.drawable.ic_launcher).setView(noHomeView);

			final AlertDialog dialog = alertDialogBuilder.show();

			ImageView noButton = (ImageView) noHomeView.findViewById(R.id.noHomeNoButtonImageView);
			noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});

			ImageView yesButton = (ImageView) noHomeView.findViewById(R.id.noHomeYesButtonImageView);
			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the home editor seeded with the current stored home value.
					createEditHomeListener(getStringPreference("HOME")).onClick(null, 0);
					dialog.cancel();
				}
			});
		}
	}

	/**
	 * Reports to the base class that this screen displays no route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		DataStore ds = DataStore.getInstance();

		// After returning from the GPS settings of a search or map job, GPS updates are requested
		// with zero minimum time and distance through the listener that run() polls.
		if (1985 == requestCode || 1984 == requestCode || 1986 == requestCode) {

			LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.getLocationListener());
			}
		}

		// Replays the matching button handler to restart the interrupted job; the decor view is
		// passed only to satisfy the signature.
		if (1985 == requestCode) {

			this.buttonGpsDestinationClicked(this.getWindow().getDecorView());
		}

		if (1984 == requestCode) {

			this.buttonGpsOriginClicked(this.getWindow().getDecorView());
		}

		if (1986 == requestCode) {

			this.buttonMapClicked(this.getWindow().getDecorView());
		}

		// Result codes are checked independently of the request code, so any child screen
		// returning 1981 resets both fields.
		if (1981 == resultCode) {

			this.resetInputFields();
		}

		// Each picked string is applied once and then removed, so it is not reapplied on a later
		// result.
		if (1988 == resultCode) {

			if (ds.contains(DataKey.ORIGIN_STRING)) {
				this.setStartAddress((String) ds.get(DataKey.ORIGIN_STRING));
				ds.remove(DataKey.ORIGIN_STRING);
			}

			if (ds.contains(DataKey.DESTINATION_STRING)) {
				this.setDestinationAddress((String) ds.get(DataKey.DESTINATION_STRING));
				ds.remove(DataKey.DESTINATION_STRING);
			}
		}

		// Returning from the GPS settings of a home route (request codes 1990 and 1991) restarts
		// the home-address flow from the beginning.
		if (1990 == requestCode || 1991 == requestCode) {

			this.buttonGoHomeClicked(this.getWindow().getDecorView());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.main);

		this.initInputFields();
		this.initAutoCompleteAdapters();

		this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * The status starts at 1 and becomes 0 only when a map start position was geocoded from the
	 * entered text.
	 */
	@Override
	public void run() {

		int status = 1;

		try {
			GeoPoint startPosition = null;

			// Clearing the job skips every branch below, and the handler then takes its
			// failed-preconditions path.
			if (!checkPreconditions()) {
				pendingAction = null;
			}

			DataStore ds = DataStore.getInstance();

			if (PendingAction.LOCATION_SELECT.equals(pendingAction)) {

				// The entered origin is geocoded first and the destination only as a fallback,
				// with at most one result each.
				Geocoder coder = new Geocoder(this, Locale.getDefault());
				List<Address> fromLocationAdresses = null;

				if (Strings.isNotEmpty(getStartAddress())) {
					fromLocationAdresses = coder.getFromLocationName(getStartAddress(), 1);

					if (fromLocationAdresses.size() > 0) {
						startPosition = AddressResolver.toGeoPoint(fromLocationAdresses.get(0));
					}
				}

				if (startPosition == null && Strings.isNotEmpty(getDestinationAddress())) {
					fromLocationAdresses = coder.getFromLocationName(getDestinationAddress(), 1);

					if (fromLocationAdresses.size() > 0) {
						startPosition = AddressResolver.toGeoPoint(fromLocationAdresses.get(0));
					}
				}

				if (startPosition != null) {
					ds.put(DataKey.MAP_START_POSITION, startPosition);
					status = 0;
				}
			}

			// the current position is needed unless the map start position
			// could be taken from the entered addresses
			if (PendingAction.LOCATION_SEARCH_DESTINATION.equals(pendingAction) || PendingAction.LOCATION_SEARCH_ORIGIN.equals(pendingAction) || PendingAction.ROUTE_CALCULATION_BACK_HOME.equals(pendingAction) || PendingAction.ROUTE_CALCULATION_FROM_HOME.equals(pendingAction) || (PendingAction.LOCATION_SELECT.equals(pendingAction) && status != 0)) {

				// poll the position for up to five seconds, accepting one
				// only after the first second
				Logger.debug(this.getClass(), "LOCATION - Die Position des Ger\u00e4tes wird ermittelt...");

				// Polls for up to 5000 ms but accepts a fix only after 1000 ms. For example, with
				// a first fix at 300 ms, the loop keeps reading and at about 1001 ms stores that
				// reading and its address string. Without a fix, the last reading stays, and the
				// handler treats a null reading as not found.
				long now = System.currentTimeMillis();

				long timeOutPoint = now + 5 * 1000L;
				long waitForGpsStatusInitialization = now + 1 * 1000L;

				while (System.currentTimeMillis() < timeOutPoint) {
					ds.put(DataKey.ACTUAL_POSITION, getLocationListener().getLocation());

					if (ds.get(DataKey.ACTUAL_POSITION) != null) {
						if (System.currentTimeMillis() > waitForGpsStatusInitialization) {

							ds.put(DataKey.ACTUAL_POSITION_STRING, AddressResolver.toAddressString(this, (Location) ds.get(DataKey.ACTUAL_POSITION)));
							Logger.debug(this.getClass(), "LOCATION - Position wurde ermittelt. Dauer: " + (System.currentTimeMillis() - now) + "[ms]");

							Logger.debug(this.getClass(), "LOCATION - Provider der aktuellen Position: " + ((Location) ds.get(DataKey.ACTUAL_POSITION)).getProvider());

							break;
						}
					}
				}

				if (ds.get(DataKey.ACTUAL_POSITION) == null) {
					Logger.debug(this.getClass(), "LOCATION - Position konnte nicht ermittelt werden.");
				}

				// Returning inside try still runs the finally block, so the handler is notified.
				return;

			} else if (PendingAction.ROUTE_CALCULATION.equals(pendingAction)) {

				// The old route is removed first, so a calculation that throws leaves no stale
				// route and the handler reports no result.
				ds.remove(DataKey.ROUTE);

				String orig = getStartAddress();
				String dest = getDestinationAddress();

				Route route = new Route(orig, dest, getBooleanPreference("AVOID_HIGHWAYS_OPTION", false), this);
				Tariff tariff = RouteCalculator.calculateTariff(route, this);

				ds.put(DataKey.ROUTE, route);
				ds.put(DataKey.TARIF, tariff);

				// wait a few seconds so the AdMob interstitial can be shown
				Logger.debug(this.getClass(), "LOA_ADMO - Warte auf die AdMob-Anzeige...");

				// Waits about 4 seconds in two 2-second phases; the dialog belongs to the UI
				// thread, so its text changes through runOnUiThread.
				long endTimePart1 = System.currentTimeMillis() + 2 * 1000L;
				long endTimePart2 = endTimePart1 + 2 * 1000L;

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.setMessage(getString(R.string.INFO_CALCULATING_ROUTE_2));
					}
				});

				while (System.currentTimeMillis() < endTimePart1) {
					Thread.sleep(10);
				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog.setMessage(getString(R.string.INFO_CALCULATING_ROUTE_3));
					}
				});

				while (System.currentTimeMillis() < endTimePart2) {
					Thread.sleep(10);
				}
			}
		} catch (Exception ex) {
			// Failures are only logged; the handler decides what to show from what the store
			// contains.
			Logger.error(this.getClass(), ex.getMessage(), ex);
		} finally {
			// Exactly one message per worker run, whether it finished, returned early or threw.
			this.handler.sendEmptyMessage(0);
		}
	}
}
