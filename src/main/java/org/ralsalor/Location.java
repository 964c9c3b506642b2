/*
 * Stores a point as two doubles and hands out each axis as a Coordinate for degree-and-minute
 * display or as a map tile index.
 */
package org.ralsalor;

/**
 * A point in decimal degrees. The GsJson values are the Web Mercator tile, of 256 pixels, that
 * holds the point at a zoom.
 */
public class Location {

	private double latitude;
	private double longitude;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Coordinate getLatitude() {
		return new Coordinate(latitude);
	}

	public Coordinate getLongitude() {
		return new Coordinate(longitude);
	}

	public int getLongitudeGsJson(int zoom) {
		// The fraction of the 360-degree span is multiplied by 2^zoom tiles. At zoom 14, longitude
		// 0 gives 8192, -180 gives 0, and +180 gives 16384, one past the last tile.
		return (int) Math.floor((longitude + 180) / 360 * (1 << zoom));
	}

	public int getLatitudeGsJson(int zoom) {
		double r = Math.toRadians(latitude);
		// The Mercator y as a fraction from the top, multiplied by 2^zoom. Latitude 0 gives
		// 2^(zoom-1), and points further north give smaller values.
		return (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2
				* (1 << zoom));
	}

	/**
	 * Whole degrees with the sign, and the rest in minutes without it.
	 */
	public static class Coordinate {

		private double value;

		public Coordinate(double value) {
			this.value = value;
		}

		public double getValue() {
			return value;
		}

		public int getDegree() {
			// The cast truncates toward zero, so -9.14 gives -9 degrees. The minutes come from the
			// absolute remainder: 0.14 × 60 = 8.4.
			return (int) value;
		}

		public double getMinutesWithFractions() {
			return Math.abs(value - getDegree()) * 60;
		}
	}
}
