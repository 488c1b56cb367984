package com.telvovan.tech;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * A frequency in Hz. Its text form is "<number> <unit>", for example "462.47 MHz", which parse
 * reads back.
 */
public class Frequency {
	protected final long value;

	public Frequency(long hz) {
		this.value = hz;
	}

	public long getValue() {
		return value;
	}

	/**
	 * Reads "<number> [Hz|kHz|MHz|GHz]" (unit case ignored, no unit means Hz), for example
	 * "200 kHz" or "1 GHz". Throws NumberFormatException or IllegalArgumentException on other
	 * text.
	 */
	public static Frequency parse(String str) {
		String[] tokens = str.trim().split("\\s+");
		if (tokens.length > 2) {
			throw new IllegalArgumentException("Invalid frequency: " + str);
		}
		Unit unit = Unit.HZ;
		if (tokens.length > 1) {
			unit = Unit.fromLabel(tokens[1]);
		}
		BigDecimal hz = new BigDecimal(tokens[0]).multiply(BigDecimal.valueOf(unit.getMagnitude()));
		return new Frequency(hz.setScale(0, RoundingMode.HALF_UP).longValueExact());
	}

	@Override
	public String toString() {
		return Unit.toBestString(value, true);
	}

	public enum Unit {
		HZ("Hz", 1L),
		KHZ("kHz", 1000L),
		MHZ("MHz", 1000000L),
		GHZ("GHz", 1000000000L);

		private final String label;
		private final long magnitude;

		private Unit(String label, long magnitude) {
			this.label = label;
			this.magnitude = magnitude;
		}

		/** Hz per unit. */
		public long getMagnitude() {
			return magnitude;
		}

		static Unit fromLabel(String label) {
			for (Unit u : values()) {
				if (u.label.equalsIgnoreCase(label)) {
					return u;
				}
			}
			throw new IllegalArgumentException("Unknown frequency unit: " + label);
		}

		/**
		 * The largest unit not above |hz|; Hz for values below 1 kHz, zero and negatives.
		 */
		public static Unit getBestUnit(long hz) {
			Unit best = HZ;
			for (Unit u : values()) {
				if (Math.abs(hz) >= u.magnitude) {
					best = u;
				}
			}
			return best;
		}

		/** Exact value in the best unit, with the unit, e.g. "462.47 MHz". */
		public static String toBestString(long hz) {
			return toBestString(hz, true);
		}

		public static String toBestString(long hz, boolean showUnit) {
			Unit unit = getBestUnit(hz);
			return unit.toFrequencyMagnitudeString(hz) + (showUnit ? " " + unit : "");
		}

		/** Value in the best unit with precision decimals. */
		public static String toBestString(long hz, int precision, boolean showUnit) {
			Unit unit = getBestUnit(hz);
			return unit.toFrequencyMagnitudeString(hz, precision) + (showUnit ? " " + unit : "");
		}

		/** The exact number of this unit in hz, plain '.' decimal without unit, e.g. "462.47". */
		public String toFrequencyMagnitudeString(long hz) {
			return BigDecimal.valueOf(hz).divide(BigDecimal.valueOf(magnitude)).stripTrailingZeros().toPlainString();
		}

		/** The number of this unit in hz with precision decimals, e.g. "4.0123". */
		public String toFrequencyMagnitudeString(long hz, int precision) {
			return String.format(Locale.US, "%." + precision + "f", (double) hz / magnitude);
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
