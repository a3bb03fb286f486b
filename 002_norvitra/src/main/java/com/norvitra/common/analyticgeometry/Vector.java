/*
 * Point subtype with the same x and y, so any Vector can be passed wherever a Point is expected.
 */
package com.norvitra.common.analyticgeometry;

public class Vector extends Point {

	
	public Vector() {
		super();
	}
	
	public Vector(Vector vector){
		super(vector);
	}
	
	public Vector(double x, double y) {
		super(x, y);
	}
	
}
