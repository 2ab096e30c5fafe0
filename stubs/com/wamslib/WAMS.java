package com.wamslib;

/**
 * Stand-in for the WAMS ad library, which no package registry serves. It holds no ad session:
 * getInstance() gives the one instance and finish(), which ends the session, does nothing.
 */
public class WAMS {

	private static final WAMS instance = new WAMS();

	public static WAMS getInstance() {
		return instance;
	}

	public void finish() {
	}
}
