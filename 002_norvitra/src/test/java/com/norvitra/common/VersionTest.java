/*
 * Checks that Version's integer form orders dotted versions by their numeric parts, not as text,
 * treats a missing part as zero, and gives version "0" for an unknown product.
 */
package com.norvitra.common;

import junit.framework.TestCase;

public class VersionTest extends TestCase {

	public void testOrdering() {
		assertTrue(Version.getIntegerRepresentation("1.2.10") > Version.getIntegerRepresentation("1.2.9"));
		assertTrue(Version.getIntegerRepresentation("2.0") > Version.getIntegerRepresentation("1.99.999"));
		assertEquals(Version.getIntegerRepresentation("1.2"), Version.getIntegerRepresentation("1.2.0"));
	}

	public void testProductData() {
		String version = Version.getVersion("rtcreator") + "." + Version.getBuild("rtcreator");
		assertTrue(Version.getIntegerRepresentation(version) > 0);
		assertEquals("0", Version.getVersion("no-such-product"));
	}
}
