package com.norvitra.common.analyticgeometry;

/**
 * A line in its normal form: vector.x * x + vector.y * y + distance = 0.
 */
public class Line {
	Point vector;
	double distance;

	public Point getVector() {
		return vector;
	}

	public void setVector(Point vector) {
		this.vector = vector;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public String toString() {
		return vector.getX() + "*x + " + vector.getY() + "*y + " + distance + " = 0";
	}
}
