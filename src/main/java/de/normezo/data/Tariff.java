/*
 * Parses one tariff object of the tariff file in its constructor. A missing changeDate, basePrice,
 * waitingPrice or kmPrices throws. A missing name or phone gives empty text, and a missing night
 * or segments entry means no night rate or no segments. The night object is kept as JSON and read
 * by the night getters when called. RouteCalculator later stores the computed fares through
 * setFares, and the fare getters format them as German euro amounts.
 */
package de.normezo.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A taxi tariff as the tariff data file describes it (prices in euro, waiting price per hour),
 * with the day and night fares that the RouteCalculator computed for a route.
 */
public class Tariff {

	private final String name;
	private final Date changeDate;
	private final String phoneNumber;
	private final boolean standardTariff;
	private final double basePrice;
	private final double waitingPrice;
	private final List<FareRange> kmPrices;
	/**
	 * Null when the tariff has no night rate; hasNightRate and the night getters test this.
	 */
	private final JSONObject night;
	private final List<FareRange> nightKmPrices;
	private final List<Segment> segments = new ArrayList<Segment>();
	/**
	 * German currency format, e.g. 12.5 gives "12,50 €".
	 */
	private final NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);
	/**
	 * Both fares are 0 until setFares is called.
	 */
	private double dayFareValue;
	private double nightFareValue;

	public Tariff(final JSONObject json, final boolean standardTariff) throws JSONException, ParseException {
		this.name = json.optString("name");
		// Must be year, month and day joined by dashes; other text throws ParseException.
		// SimpleDateFormat is lenient by default, so an out-of-range day rolls over instead of
		// failing.
		this.changeDate = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(json.getString("changeDate"));
		this.phoneNumber = json.optString("phone");
		this.standardTariff = standardTariff;
		this.basePrice = json.getDouble("basePrice");
		this.waitingPrice = json.getDouble("waitingPrice");
		this.kmPrices = readRanges(json.getJSONArray("kmPrices"));
		this.night = json.optJSONObject("night");
		// Without a night rate an empty list is used, so getNightKmPrices never returns null.
		this.nightKmPrices = this.night == null ? new ArrayList<FareRange>() : readRanges(this.night.getJSONArray("kmPrices"));
		final JSONArray days = json.optJSONArray("segments");
		// The null check sits in the loop condition, so a missing segments array simply yields no
		// segments.
		for (int i = 0; days != null && i < days.length(); i++) {
			final JSONObject segment = days.getJSONObject(i);
			this.segments.add(new Segment(segment.getString("name"), segment.getInt("dayStart"), segment.getInt("dayEnd")));
		}
	}

	private static List<FareRange> readRanges(final JSONArray array) throws JSONException {
		final List<FareRange> ranges = new ArrayList<FareRange>();
		for (int i = 0; i < array.length(); i++) {
			// Ranges keep the file's order; calculateFare expects them ascending by fromKm.
			ranges.add(new FareRange(array.getJSONObject(i).getDouble("fromKm"), array.getJSONObject(i).getDouble("price")));
		}
		return ranges;
	}

	public void setFares(final double dayFareValue, final double nightFareValue) {
		this.dayFareValue = dayFareValue;
		this.nightFareValue = nightFareValue;
	}

	public String getName() {
		return this.name;
	}

	public Date getChangeDate() {
		return this.changeDate;
	}

	public String getPhoneNumber() {
		return this.phoneNumber;
	}

	public boolean isStandardTariff() {
		return this.standardTariff;
	}

	public boolean hasNightRate() {
		return this.night != null;
	}

	public double getBasePrice() {
		return this.basePrice;
	}

	public double getWaitingPrice() {
		return this.waitingPrice;
	}

	public List<FareRange> getKmPrices() {
		return this.kmPrices;
	}

	public double getNightBasePrice() {
		// optDouble returns NaN when the night object has no basePrice.
		return this.night == null ? 0 : this.night.optDouble("basePrice");
	}

	public double getNightWaitingPrice() {
		return this.night == null ? 0 : this.night.optDouble("waitingPrice");
	}

	public List<FareRange> getNightKmPrices() {
		return this.nightKmPrices;
	}

	public List<Segment> getSegments() {
		return this.segments;
	}

	public NumberFormat getNumberFormat() {
		return this.numberFormat;
	}

	public String getDayFare() {
		return this.numberFormat.format(this.dayFareValue);
	}

	public String getNightFare() {
		return this.numberFormat.format(this.nightFareValue);
	}

	/** 0 without a night rate. */
	public double getNightFareValue() {
		return this.nightFareValue;
	}
}
