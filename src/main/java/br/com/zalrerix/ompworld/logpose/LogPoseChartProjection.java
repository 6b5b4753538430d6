/*
 * Classifies chart coordinates into zones inside a rounded-rectangle boundary and converts between
 * world coordinates and pixel indices. zoneAt checks zones in a fixed priority order, and raster
 * samples it at each pixel's unprojected position to merge each row into spans.
 */
package br.com.zalrerix.ompworld.logpose;

import java.util.ArrayList;
import java.util.List;

/** Maps world coordinates to chart zones and rasterizes the chart into zone spans. */
public record LogPoseChartProjection(int halfWidth, int halfHeight, int cornerRadius,
		int redLineHalfWidth, int grandLineHalfWidth, int calmBeltOuter) {

	public enum Zone {
		OUTSIDE,
		BLUE,
		GRAND_LINE,
		CALM_BELT,
		RED_LINE
	}

	/** Run of adjacent pixels of one zone in a raster row: [from, toExclusive). */
	public record Span(int row, int from, int toExclusive, Zone zone) {
	}

	/**
	 * Priority decides overlaps: the outside test runs first, then the red line (a central x strip
	 * or a strip along either x edge), which beats the grand line where they cross, then the calm
	 * belt, with blue as the remainder.
	 */
	public Zone zoneAt(double x, double z) {
		double absX = Math.abs(x);
		double absZ = Math.abs(z);
		if (absX > halfWidth || absZ > halfHeight || absX > boundaryXAt(z)) {
			return Zone.OUTSIDE;
		}
		if (absX <= redLineHalfWidth || Math.abs(absX - halfWidth) <= redLineHalfWidth) {
			return Zone.RED_LINE;
		}
		if (absZ <= grandLineHalfWidth) {
			return Zone.GRAND_LINE;
		}
		double polarWidth = (calmBeltOuter - grandLineHalfWidth) / 2.0D;
		// The calm belt covers both a band next to the grand line and a strip of polarWidth on
		// each side of the top and bottom boundary curve.
		if (absZ <= calmBeltOuter || Math.abs(boundaryZAt(x) - absZ) <= polarWidth) {
			return Zone.CALM_BELT;
		}
		return Zone.BLUE;
	}

	public double boundaryXAt(double z) {
		return axisLimit(Math.abs(z), halfWidth, halfHeight, cornerRadius);
	}

	public double boundaryZAt(double x) {
		return axisLimit(Math.abs(x), halfHeight, halfWidth, cornerRadius);
	}

	/**
	 * Along the cross axis the limit stays at primary until the corner begins, then follows a
	 * quarter circle. With primary 100, cross 50, corner 10 and crossAxis 45, delta is 5 and the
	 * limit is 90 + √75 ≈ 98.66.
	 */
	private static double axisLimit(double crossAxis, int primary, int cross, int corner) {
		if (corner <= 0 || crossAxis <= cross - corner) {
			return primary;
		}
		if (crossAxis >= cross) {
			return primary - corner;
		}
		double delta = crossAxis - (cross - corner);
		return primary - corner + Math.sqrt(Math.max(0.0D, corner * (double) corner - delta * delta));
	}

	/**
	 * Linear map from [-halfExtent, halfExtent] to [0, pixels-1]; with halfExtent 100 and 201
	 * pixels, coordinate 0 maps to pixel 100.
	 */
	public static int project(double coordinate, int halfExtent, int pixels) {
		return (int) Math.round(((coordinate + halfExtent) / Math.max(1.0D, halfExtent * 2.0D))
				* Math.max(0, pixels - 1));
	}

	public static double unproject(int pixel, int halfExtent, int pixels) {
		return pixels <= 1 ? 0.0D : -halfExtent + ((double) pixel / (pixels - 1)) * halfExtent * 2.0D;
	}

	/**
	 * Every pixel of each row belongs to exactly one span, ordered by row then column. The
	 * returned list is unmodifiable.
	 */
	public List<Span> raster(int width, int height) {
		if (width < 1 || height < 1) {
			throw new IllegalArgumentException("Chart dimensions must be positive");
		}
		List<Span> spans = new ArrayList<>();
		for (int row = 0; row < height; row++) {
			int z = (int) Math.round(unproject(row, halfHeight, height));
			int start = 0;
			Zone previous = zoneAt((int) Math.round(unproject(0, halfWidth, width)), z);
			for (int column = 1; column < width; column++) {
				Zone current = zoneAt((int) Math.round(unproject(column, halfWidth, width)), z);
				if (current != previous) {
					spans.add(new Span(row, start, column, previous));
					start = column;
					previous = current;
				}
			}
			spans.add(new Span(row, start, width, previous));
		}
		return List.copyOf(spans);
	}
}
