package com.norvitra.common.analyticgeometry;

/**
 * A point of the plane (also the end point of a vector starting at zero).
 */
public class Point {
	double x;
	double y;

	public Point() {
	}

	public Point(Point point) {
		this(point.x, point.y);
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public String toString() {
		return "[" + x + ", " + y + "]";
	}
}
