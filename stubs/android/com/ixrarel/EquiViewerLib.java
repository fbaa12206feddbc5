/*
 * Stand-in for the maker's native viewer library (libequiviewer), which these machines lack:
 * src/main/java/com/ixrarel/EquiViewerLib.java declares its native methods and stays out of the
 * build. Only the members the built screens call are here. The purchase check stays in force:
 * validate refuses every payload and no key part is ever handed out.
 */
package com.ixrarel;

import java.security.SecureRandom;

public class EquiViewerLib {

	private static final SecureRandom random = new SecureRandom();

	/** A fresh developer payload for a purchase request. */
	public static String getParts() {
		return Long.toHexString(random.nextLong());
	}

	public static boolean validate(String key) {
		return false;
	}

	public static String getPart1() {
		throw new IllegalStateException("no key without the native library");
	}

	public static String getPart2() {
		throw new IllegalStateException("no key without the native library");
	}
}
