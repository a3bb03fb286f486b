/*
 * Plain holder of a Point and a radius in package-private fields, without methods.
 */
package com.norvitra.common.analyticgeometry;

public class Circle {
	Point point;
	double radius;
}
