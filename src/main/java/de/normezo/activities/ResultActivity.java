/*
 * Displays the day and night fares for the route and tariff read from DataStore, and shows that
 * route on the map with origin and destination pins. onCreate fills the fare fields and decides
 * between the taxi call button and ads. It then starts this activity as a Runnable on a worker
 * thread. run resolves both addresses there and posts the overlay swap and the zoom to the UI
 * thread, in that order. The resolved addresses and routeShown, written along that path, gate the
 * share button, while the info button opens a dialog with the tariff breakdown and a day/night
 * timeline bitmap.
 */
package de.normezo.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import de.normezo.R;
import de.normezo.data.DataKey;
import de.normezo.data.DataStore;
import de.normezo.data.FareRange;
import de.normezo.data.Route;
import de.normezo.data.Segment;
import de.normezo.data.Tariff;
import de.normezo.overlay.DrawableOverlay;
import de.normezo.overlay.RouteOverlay;
import de.normezo.util.AddressResolver;
import de.normezo.util.Logger;
import de.normezo.util.Strings;

import java.text.NumberFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the fare for the route and tariff held in DataStore, and runs itself on a worker thread to
 * resolve addresses, then has the UI thread draw the route on the map.
 */
public class ResultActivity extends BaseActivity implements Runnable {

	private MapView mapView;
	private Route route;
	private Tariff tariff;
	private AdView adView;
	/**
	 * Set in onCreate only when the tariff has a non-empty phone number; buttonCallClicked dials
	 * only while this is true.
	 */
	private boolean hasPhoneNumber = false;
	/**
	 * Both address fields are written on the worker thread in showRouteOnMap and read by
	 * buttonShareClicked; they stay null until that method has run.
	 */
	private String originAddress = null;
	private String destinationAddress = null;
	/**
	 * Turns true on the UI thread only after the new overlays are in place, so sharing does
	 * nothing before then.
	 */
	private boolean routeShown = false;

	/**
	 * Draws 24 hourly columns with one row per tariff segment, each cell coloured by whether that
	 * hour lies in the segment's day window, followed by a two-row legend. Columns are 10 dp and
	 * rows 20 dp, with a left margin x0 of two columns. The bitmap is 3*5 + 20 + 240 = 275 dp wide
	 * and always 12 rows (240 dp) tall.
	 */
	private Bitmap createTimeline(final Tariff tariff) {

		final int rowHeight = this.dpToPx(20);
		final int columnWidth = this.dpToPx(10);
		final int betweenColumns = this.dpToPx(5);
		final int x0 = 2 * columnWidth;
		final Bitmap tariffImage = Bitmap.createBitmap(3 * betweenColumns + x0 + 24 * columnWidth, 12 * rowHeight,
				Config.ARGB_8888);

		final Canvas canvas = new Canvas(tariffImage);
		final Paint white = new Paint();
		white.setStrokeWidth(1);
		white.setColor(Color.WHITE);
		white.setAntiAlias(true);

		final Paint tax_day = new Paint();
		tax_day.setStrokeWidth(1);
		tax_day.setColor(this.getResources().getColor(R.color.button_yellow_dark));
		tax_day.setAntiAlias(true);

		final Paint tax_night = new Paint();
		tax_night.setStrokeWidth(1);
		tax_night.setColor(this.getResources().getColor(R.color.tr_blue_bright));
		tax_night.setAntiAlias(true);

		final Paint tax_txt_hours = new Paint();
		tax_txt_hours.setTextSize(this.dpToPx(11));
		tax_txt_hours.setTypeface(Typeface.SANS_SERIF);
		tax_txt_hours.setTextAlign(Paint.Align.CENTER);
		tax_txt_hours.setColor(Color.WHITE);
		tax_txt_hours.setAntiAlias(true);

		final Paint tax_txt_labels = new Paint();
		tax_txt_labels.setTextSize(this.dpToPx(12));
		tax_txt_labels.setTypeface(Typeface.DEFAULT);
		tax_txt_labels.setTextAlign(Paint.Align.LEFT);
		tax_txt_labels.setColor(Color.WHITE);
		tax_txt_labels.setAntiAlias(true);

		// hour labels 0..24, alternating between two heights
		for (int count = 0; count <= 24; count++) {
			// Even hours sit at rowHeight + 6 dp and odd hours at rowHeight/2 + 6 dp, so with 20
			// dp rows the labels alternate between 26 dp and 16 dp from the top, staggering
			// neighbouring numbers.
			canvas.drawText(String.valueOf(count), x0 + count * columnWidth, rowHeight / (1 + count % 2) + this.dpToPx(11) - this.dpToPx(5), tax_txt_hours);
		}

		for (int count = 0; count <= 24; count++) {
			canvas.drawLine(x0 + count * columnWidth, 1 * rowHeight / (1 + count % 2) + this.dpToPx(11), x0 + count * columnWidth, tariffImage.getHeight() - rowHeight * 3, white);
			if (count < 24) {
				canvas.drawLine(x0 + count * columnWidth, rowHeight * 2 - this.dpToPx(1), x0 + count * columnWidth + columnWidth, rowHeight * 2 - this.dpToPx(1), white);
			}
		}

		final List<Segment> segments = tariff.getSegments();

		// one row per segment, each hour coloured as day or night rate
		int row = 1;
		for (int y = 0; y < segments.size(); y++) {
			row++;
			final Segment segment = segments.get(y);
			canvas.drawText(segment.getName(), 0, row * rowHeight + rowHeight / 2, tax_txt_labels);
			for (int x = 0; x < 24; x++) {
				Paint color = white;
				// Hours before getDayStart, or at or after getDayEnd, get the night colour. For
				// example, with day start 6 and day end 22, hours 0-5 and 22-23 are night and
				// hours 6-21 are day.
				if (x < segment.getDayStart()) {
					color = tax_night;
				} else if (x >= segment.getDayEnd()) {
					color = tax_night;
				} else {
					color = tax_day;
				}
				// Each cell is inset 1 dp on the left, right and bottom, leaving a thin gap
				// between neighbouring cells.
				canvas.drawRect(x0 + x * columnWidth + this.dpToPx(1), row * rowHeight, x0 + x * columnWidth + columnWidth - this.dpToPx(1), row * rowHeight + rowHeight - this.dpToPx(1), color);
			}
		}
		// The legend skips one row after the last segment. With two segments, the segment rows are
		// 2 and 3 and the legend rows become 5 and 6. Because the height is fixed at 12 rows, the
		// second legend row stays inside the bitmap for up to seven segments.
		row++;

		// legend
		row = row + 1;
		// Top and bottom are shifted up by row/2 plain pixels, not dp, so the offset grows
		// slightly with the row number.
		canvas.drawRect(this.dpToPx(1) + x0, row * rowHeight - row / 2, x0 + columnWidth, row * rowHeight + rowHeight - this.dpToPx(1) - row / 2, tax_day);
		canvas.drawText(this.getString(R.string.TABLE_DAY_RATE), x0 + columnWidth + betweenColumns, row * rowHeight + rowHeight / 2 + this.dpToPx(1), tax_txt_labels);
		row = row + 1;
		canvas.drawRect(this.dpToPx(1) + x0, row * rowHeight - row / 2, x0 + columnWidth, row * rowHeight + rowHeight - this.dpToPx(1) - row / 2, tax_night);
		canvas.drawText(this.getString(R.string.TABLE_NIGHT_RATE), x0 + columnWidth + betweenColumns, row * rowHeight + rowHeight / 2 + this.dpToPx(1), tax_txt_labels);

		return tariffImage;

	}

	/**
	 * Reads this.tariff for its NumberFormat, so the tariff must be set. The -1 value marks min
	 * and max as unset, so the first range initialises both. Equal extremes give one value;
	 * otherwise the result is "min - max". Example: prices 1.80, 2.20 and 2.00 give min 1.80 and
	 * max 2.20, formatted as a range.
	 */
	private String formatFareRange(final List<FareRange> ranges) {

		final NumberFormat numberFormat = this.tariff.getNumberFormat();
		double min = -1;
		double max = -1;

		for (final FareRange range : ranges) {
			if (range.getPrice() < min || min == -1) {
				min = range.getPrice();
			}
			if (range.getPrice() > max || max == -1) {
				max = range.getPrice();
			}
		}

		return min == max ? numberFormat.format(max) : numberFormat.format(min) + " - " + numberFormat.format(max);

	}

	/**
	 * The banner is added to the footer first, then an ad is requested using the inherited
	 * createAdRequest; the view is kept in adView.
	 */
	private void addAdBanner(final LinearLayout layout) {
		this.adView = new AdView(this);
		this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		this.adView.setAdSize(AdSize.SMART_BANNER);
		layout.addView(this.adView);
		this.adView.loadAd(this.createAdRequest());
	}

	/**
	 * Runs on the worker thread started in onCreate. Address resolution happens before the
	 * overlays are replaced on the UI thread. The route overlay goes in first so it is drawn
	 * beneath the pins, and the set keeps that insertion order. routeShown is set last, so sharing
	 * waits for both addresses.
	 */
	private void showRouteOnMap(final Route route) {
		final Set<Overlay> overlays = new LinkedHashSet<Overlay>();
		overlays.add(new RouteOverlay(route));
		DrawableOverlay startOverlay = new DrawableOverlay(this.getResources().getDrawable(R.drawable.mapicon_origin_v3), this);
		DrawableOverlay destinationOverlay = new DrawableOverlay(this.getResources().getDrawable(R.drawable.mapicon_destination_v3), this);
		// This call blocks, which is acceptable here because the method runs from run() on the
		// worker thread. An empty result keeps buttonShareClicked inactive.
		this.originAddress = AddressResolver.resolve(this, route.getOrigin());
		this.destinationAddress = AddressResolver.resolve(this, route.getDestination());
		startOverlay.addItem(new OverlayItem(route.getOrigin(), this.getString(R.string.LABEL_ORIGIN), this.originAddress));
		destinationOverlay.addItem(new OverlayItem(route.getDestination(), this.getString(R.string.LABEL_DESTINATION), this.destinationAddress));
		overlays.add(startOverlay);
		overlays.add(destinationOverlay);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clearing first replaces overlays from any earlier call instead of stacking a
				// second route and pair of pins.
				ResultActivity.this.mapView.getOverlays().clear();
				ResultActivity.this.mapView.getOverlays().addAll(overlays);
				ResultActivity.this.routeShown = true;
			}
		});
	}

	/**
	 * Fits the map to the route. The span between bounding points 0 and 2 is enlarged by 100/90
	 * (about 11 %), and the map then pans to point 1. Example: a latitude span of 45000
	 * microdegrees becomes 45000*100/90 = 50000. Multiplying before dividing keeps integer
	 * precision. It touches the map controller, so it runs on the UI thread.
	 */
	private void zoomToRoute(final Route route) {
		final GeoPoint[] points = route.getBounds();
		final MapController mapController = this.mapView.getController();
		mapController.zoomToSpan(Math.abs(points[2].getLatitudeE6() - points[0].getLatitudeE6()) * 100 / 90,
				Math.abs(points[2].getLongitudeE6() - points[0].getLongitudeE6()) * 100 / 90);
		mapController.animateTo(points[1]);
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncation; e.g. 11 dp at density 1.5 gives
	 * 16.5 + 0.5 = 17 px.
	 */
	private int dpToPx(final int dps) {
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (dps * scale + 0.5f);
	}

	@SuppressLint("InflateParams")
	private void showStandardTariffInfo() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View infoPopUpView = inflater.inflate(R.layout.info_popup, null);
		final android.app.AlertDialog.Builder infoBox = new android.app.AlertDialog.Builder(this);

		infoBox.setTitle(R.string.LABEL_STANDARD_TARIF).setIcon(R.drawable.ic_launcher).setView(infoPopUpView);

		final AlertDialog info = infoBox.show();

		final TextView txtInfo = (TextView) infoPopUpView.findViewById(R.id.infoPopUptextView1);
		txtInfo.setText(R.string.NO_DB_RESULT_MSG);

		final ImageView closeButton = (ImageView) infoPopUpView.findViewById(R.id.closeInfoImageView);
		closeButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				info.cancel();
			}
		});
	}

	@SuppressLint("InflateParams")
	private void showDetailsDialog() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		final View detailsPopUpView = inflater.inflate(R.layout.details, null);
		final android.app.AlertDialog.Builder detailsBox = new android.app.AlertDialog.Builder(this);

		detailsBox.setTitle(R.string.LABEL_INFO_BOX_FARE).setIcon(R.drawable.ic_launcher).setView(detailsPopUpView);

		// Duration is split into whole hours and leftover minutes, with singular or plural units
		// and a comma only when both are present. Example: 3720 s gives hours 1 and minutes (3720
		// - 3600) / 60 = 2. Leftover seconds are dropped, so a duration under 60 s yields empty
		// text.
		final StringBuilder duration = new StringBuilder(20);
		final int hours = this.route.getDuration() / 3600;
		final int minutes = (this.route.getDuration() - hours * 3600) / 60;
		duration.append(hours > 0 ? hours > 1 ? hours + " " + this.getString(R.string.DURATION_TEXT_STUNDEN)
				: hours + " " + this.getString(R.string.DURATION_TEXT_STUNDE) : "").append(hours > 0 && minutes > 0 ? ", " : "").append(minutes > 0 ? minutes > 1 ? minutes + " " + this.getString(R.string.DURATION_TEXT_MINUTEN)
				: minutes + " " + this.getString(R.string.DURATION_TEXT_MINUTE) : "");
		final NumberFormat numberFormat = this.tariff.getNumberFormat();
		((TextView) detailsPopUpView.findViewById(R.id.distanceValueTextView)).setText(this.route.getDistance() + " m");
		((TextView) detailsPopUpView.findViewById(R.id.durationValueTextView)).setText(duration.toString());

		((TextView) detailsPopUpView.findViewById(R.id.tarifDetailsLabelTextView)).setText(this.getString(R.string.LABEL_TARIF_DETAILS) + " "
				+ (Strings.isNotEmpty(this.tariff.getName()) ? this.tariff.getName() : this.getString(R.string.TARIF_STANDARD_NAME)));
		((TextView) detailsPopUpView.findViewById(R.id.tarifDatumLabelTextView)).setText(
				"(" + this.getString(R.string.LABEL_CHANGE_DATE) + " " + DateFormat.getDateFormat(this.getApplicationContext()).format(this.tariff.getChangeDate()) + ")");
		((TextView) detailsPopUpView.findViewById(R.id.grundpreisValueTextView)).setText(numberFormat.format(this.tariff.getBasePrice()));
		((TextView) detailsPopUpView.findViewById(R.id.kmPreisValueTextView)).setText(this.formatFareRange(this.tariff.getKmPrices()));
		((TextView) detailsPopUpView.findViewById(R.id.wartezeitValueTextView)).setText(numberFormat.format(this.tariff.getWaitingPrice()));
		final TextView nightRateView = (TextView) detailsPopUpView.findViewById(R.id.nachttarifLabelTextView);
		final ImageView rateComparisonView = (ImageView) detailsPopUpView.findViewById(R.id.timelineImageViewPlaceholder);
		// Without a night rate, every night field and the timeline are hidden. Otherwise the night
		// prices are filled in and the timeline bitmap, built only in this branch, is attached.
		if (this.tariff == null || !this.tariff.hasNightRate()) {
			nightRateView.setVisibility(View.GONE);
			rateComparisonView.setVisibility(View.GONE);
			detailsPopUpView.findViewById(R.id.grundpreisNachtValueTextView).setVisibility(View.GONE);
			detailsPopUpView.findViewById(R.id.grundpreisNachtLabelTextView).setVisibility(View.GONE);
			detailsPopUpView.findViewById(R.id.kmPreisNachtValueTextView).setVisibility(View.GONE);
			detailsPopUpView.findViewById(R.id.kmPreisNachtLabelTextView).setVisibility(View.GONE);
			detailsPopUpView.findViewById(R.id.wartezeitNachtsValueTextView).setVisibility(View.GONE);
			detailsPopUpView.findViewById(R.id.wartezeitNachtLabelTextView).setVisibility(View.GONE);
		} else {
			((TextView) detailsPopUpView.findViewById(R.id.grundpreisNachtValueTextView)).setText(numberFormat.format(this.tariff.getNightBasePrice()));
			((TextView) detailsPopUpView.findViewById(R.id.kmPreisNachtValueTextView)).setText(this.formatFareRange(this.tariff.getNightKmPrices()));
			((TextView) detailsPopUpView.findViewById(R.id.wartezeitNachtsValueTextView)).setText(numberFormat.format(this.tariff.getNightWaitingPrice()));
			nightRateView.setText(this.getString(R.string.LABEL_NACHTTARIF));
			rateComparisonView.setImageBitmap(this.createTimeline(this.tariff));
		}
		// show() comes after all fields are filled, and the returned dialog is kept so both icon
		// listeners below can close it.
		final android.app.AlertDialog detailinfo = detailsBox.show();

		final ImageView shareButton = (ImageView) detailsPopUpView.findViewById(R.id.shareButtonImageView);
		shareButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Shares fixed resource text rather than the route result. The dialog closes
				// either way, and a missing share target is only logged.
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, ResultActivity.this.getString(R.string.SHARE_SUBJECT));
				sendIntent.putExtra(Intent.EXTRA_TEXT, ResultActivity.this.getString(R.string.SHARE_TEXT));
				try {
					ResultActivity.this.startActivity(Intent.createChooser(sendIntent, ResultActivity.this.getString(R.string.SHARE_TITLE)));
				} catch (final ActivityNotFoundException e) {
					Logger.error(ResultActivity.class, e);
				}
				detailinfo.cancel();
			}
		});

		final ImageView rateButton = (ImageView) detailsPopUpView.findViewById(R.id.rateUsButtonImageView);
		rateButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				// Opens the app's store page through a market URI. Without an app for that scheme,
				// the ActivityNotFoundException is logged and the dialog still closes.
				rateIntent.setData(Uri.parse("market://details?id=de.normezo"));
				try {
					ResultActivity.this.startActivity(rateIntent);
				} catch (final ActivityNotFoundException e) {
					Logger.error(ResultActivity.class, e);
				}
				detailinfo.cancel();
			}
		});

	}

	@Override
	public void returnToCaller() {
		this.setResult(1981);
		this.finish();
	}

	/**
	 * The value 1989 is passed through to the inherited dialNumber. Without a number, an info
	 * dialog explains that none is available.
	 */
	public void buttonCallClicked(final View view) {
		if (this.tariff != null && this.hasPhoneNumber) {
			this.dialNumber(this.tariff.getPhoneNumber(), 1989);
		} else {
			this.showInfoDialog(this.getString(R.string.LABEL_KEINE_TEL_NUMMER), this.getString(R.string.INFO_KEINE_TEL_NUMMER));
		}
	}

	public void buttonInfoClicked(final View view) {
		this.showDetailsDialog();
	}

	public void buttonShareClicked(final View view) {

		// Sharing needs the overlays in place, both addresses resolved to non-empty text and a day
		// fare; if any is missing, the tap does nothing.
		if (this.routeShown && Strings.isNotEmpty(this.originAddress)
				&& Strings.isNotEmpty(this.destinationAddress) && Strings.isNotEmpty(this.tariff.getDayFare())) {

			final StringBuilder shareText = new StringBuilder(200);
			shareText.append(this.getString(R.string.SHARE_TEXT_RESULT_1)).append("\n");
			shareText.append(" \"")
					.append(this.originAddress)
					.append("\" \n");
			shareText.append(this.getString(R.string.SHARE_TEXT_RESULT_2)).append("\n");
			shareText.append(" \"")
					.append(this.destinationAddress)
					.append("\" \n");
			shareText.append(this.getString(R.string.SHARE_TEXT_RESULT_3)).append(
					" ")
					.append(this.tariff.getDayFare());
			// The night fare is appended in parentheses only when its numeric value is non-zero,
			// the same test onCreate uses for the night field.
			if (this.tariff.getNightFareValue() != 0) {
				shareText.append(" (")
						.append(this.getString(R.string.SHARE_TEXT_RESULT_NACHT))
						.append(" ")
						.append(this.tariff.getNightFare())
						.append(")");
			}

			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.SHARE_SUBJECT_RESULT));
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
			try {
				this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.SHARE_TITLE_RESULT)));
			} catch (final ActivityNotFoundException e) {
				Logger.error(ResultActivity.class, e);
			}

		}

	}

	/**
	 * Tells the map framework that this screen displays a route.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A reset DataStore means the stored input is gone, so the activity is asked to close.
		if (DataStore.isReset()) {
			this.finish();
		}

		this.setContentView(R.layout.result);

		this.mapView = (MapView) this.findViewById(R.id.mapView);
		this.mapView.setBuiltInZoomControls(true);
		final DataStore dataStore = DataStore.getInstance();

		// Needs both data objects and the day fare view of the result layout; otherwise the screen
		// backs out through onBackPressed.
		if (dataStore.get(DataKey.ROUTE) != null
				&& dataStore.get(DataKey.TARIF) != null
				&& this.findViewById(R.id.resultFahrpreisTag) != null) {

			this.route = (Route) dataStore.get(DataKey.ROUTE);

			this.tariff = (Tariff) dataStore.get(DataKey.TARIF);

			final TextView dayRateView = (TextView) this.findViewById(R.id.resultFahrpreisTag);
			final TextView nightRateView = (TextView) this.findViewById(R.id.resultFahrpreisNacht);
			dayRateView.setText(this.tariff.getDayFare());
			// When the night fare value is 0, the night field repeats the day fare instead of
			// showing zero.
			nightRateView.setText(this.tariff.getNightFareValue() != 0d ? this.tariff.getNightFare() : this
					.tariff.getDayFare());

			if (this.tariff != null && this.tariff.isStandardTariff()) {
				this.showStandardTariffInfo();
			}

			// ads are only shown when no taxi phone number is available
			if (this.tariff != null && Strings.isNotEmpty(this.tariff.getPhoneNumber())) {
				this.hasPhoneNumber = true;
			} else {
				// The footer is emptied and fixed at 50 dp to hold the banner.
				final LinearLayout layout = (LinearLayout) this.findViewById(R.id.footer);
				layout.removeAllViews();
				final LayoutParams params = layout.getLayoutParams();
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.getResources().getDisplayMetrics());
				// An interstitial stored in DataStore is shown at once if loaded, or otherwise as
				// soon as it finishes loading.
				if (dataStore.contains(DataKey.ADMOB_INTERSTITIAL)
						&& dataStore.get(DataKey.ADMOB_INTERSTITIAL) != null) {
					final InterstitialAd interstitialAd = (InterstitialAd) dataStore.get(DataKey.ADMOB_INTERSTITIAL);
					if (interstitialAd.isLoaded()) {
						interstitialAd.show();
					} else {
						interstitialAd.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								interstitialAd.show();
							}
						});
					}
				}
				this.addAdBanner(layout);
			}

			// The addresses are resolved on a worker thread because that blocks. Without a
			// connection the map stays empty.
			if (!this.isConnected()) {
				this.showConnectionDialog(false);
			} else {
				new Thread(this).start();
			}

		} else {
			Logger.debug(ResultActivity.class, "RES-VIEW - Keine Daten vorhanden. \"OnBackPressed\" ausführen...");
			this.onBackPressed();
		}
	}

	@Override
	public void run() {
		this.showRouteOnMap(this.route);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ResultActivity.this.zoomToRoute(ResultActivity.this.route);
			}
		});
	}

}
