package com.cyvilor.earthquakeapp;

/**
 * Holds the name of manifest.permission.C2D_MESSAGE
 */
public final class Manifest {
	/**
	 * The nested class mirrors the manifest.permission path, so code can write
	 * Manifest.permission.C2D_MESSAGE.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cyvilor.earthquakeapp.permission.C2D_MESSAGE";
	}
}
