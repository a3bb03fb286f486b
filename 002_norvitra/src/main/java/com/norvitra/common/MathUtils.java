package com.norvitra.common;

/**
 * Arithmetic helpers.
 */
public class MathUtils {

	/**
	 * Greatest common divisor (Euclid).
	 */
	public static int gcd(int a, int b) {
		while (b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		return Math.abs(a);
	}
}
