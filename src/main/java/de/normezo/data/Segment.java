package de.normezo.data;

/**
 * Days of a tariff (e.g. "Mo-Fr") with the hours in which the day rate applies: from dayStart
 * up to dayEnd; the other hours are night rate.
 */
public class Segment {

	private final String name;
	private final int dayStart;
	private final int dayEnd;

	public Segment(final String name, final int dayStart, final int dayEnd) {
		this.name = name;
		this.dayStart = dayStart;
		this.dayEnd = dayEnd;
	}

	public String getName() {
		return this.name;
	}

	public int getDayStart() {
		return this.dayStart;
	}

	public int getDayEnd() {
		return this.dayEnd;
	}
}
