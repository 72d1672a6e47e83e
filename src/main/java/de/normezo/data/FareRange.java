package de.normezo.data;

/**
 * Price per km that applies from a distance on, up to the start of the next range.
 */
public class FareRange {

	private final double fromKm;
	private final double price;

	public FareRange(final double fromKm, final double price) {
		this.fromKm = fromKm;
		this.price = price;
	}

	public double getFromKm() {
		return this.fromKm;
	}

	public double getPrice() {
		return this.price;
	}
}
